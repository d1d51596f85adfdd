/*
 * A dimension panel that holds none of its data itself. Level functions are read from, written to
 * and checked through access$29. The RvsFunction, its dim and its validity go through access$31.
 * Data changes call access$0 with true, and tab activation calls access$25 with 1.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LevelFunction;
import com.brirotec.dm.query.metadata.RvsFunction;
import com.brirotec.ide.dfx.query.base.PanelDim;

import java.util.List;

class SheetMetaData$9 extends PanelDim {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$9(SheetMetaData sheetMetaData) {
		owner = sheetMetaData;
		super();
	}

	public void dataChanged() {
		SheetMetaData.access$0(owner, true);
	}

	public void selectActiveTab() {
		SheetMetaData.access$25(owner, (byte) 1);
	}

	public List<LevelFunction> getLevelList() {
		return SheetMetaData.access$29(owner).getLevelList();
	}

	public void setLevelList(List<LevelFunction> levelList) {
		// The new level list is passed together with the current dim field names from access$30.
		SheetMetaData.access$29(owner).setLevelList(levelList,
				SheetMetaData.access$30(owner).getDimFieldNames());
	}

	public boolean isValidLevelList() {
		return SheetMetaData.access$29(owner).isValidData();
	}

	public RvsFunction getRvsFunction() {
		return SheetMetaData.access$31(owner).getRvsFunction();
	}

	public void setDim(Field dim) {
		SheetMetaData.access$31(owner).setDim(dim);
	}

	public boolean isValidRvsFunction() {
		return SheetMetaData.access$31(owner).isValidData();
	}

	/**
	 * 外键字段名称改变时调用
	 */
	public void dimNameChanged(String newDimName) {
		SheetMetaData.access$31(owner).setDimName(newDimName);
	}
}
