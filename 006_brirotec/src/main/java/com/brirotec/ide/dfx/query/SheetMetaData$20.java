/*
 * A dialog that, on each data change, calls access$0 with true. When tab 0 of access$43 is
 * selected and access$1 holds a non-root node, it also reloads the table access$44 already shows,
 * against access$18.
 */
package com.brirotec.ide.dfx.query;

import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.ide.dfx.query.dialog.DialogFKMapAnalyze;

class SheetMetaData$20 extends DialogFKMapAnalyze {

	private static final long serialVersionUID = 1L;
	final SheetMetaData owner;

	SheetMetaData$20(SheetMetaData sheetMetaData,
			FKMapConfig config, LogicMetaData metaData) {
		owner = sheetMetaData;
		super(config, metaData);
	}

	public void dataChanged() {
		SheetMetaData.access$0(owner, true);
		// 配置修改后需要同时更新属性窗口中的表级列表
		if (SheetMetaData.access$43(owner).getSelectedIndex() == 0
				&& SheetMetaData.access$1(owner) != null
				&& !SheetMetaData.access$1(owner).isRoot()) {
			SheetMetaData.access$44(owner).setTable(SheetMetaData.access$44(owner).getTable(),
					SheetMetaData.access$18(owner));
		}
	}
}
