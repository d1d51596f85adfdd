/*
 * Reuses the level-table editor for base tables by converting in both directions. getLevelTables
 * wraps each BaseTable as a LevelTable with the same table name and aggregation list.
 * getBaseTableList turns the edited level tables back into new BaseTable objects. Both conversions
 * build their objects with the stored LogicMetaData.
 */
package com.brirotec.ide.dfx.query.base;

import com.brirotec.dm.query.metadata.BaseTable;
import com.brirotec.dm.query.metadata.Field;
import com.brirotec.dm.query.metadata.LevelTable;
import com.brirotec.dm.query.metadata.LogicMetaData;
import com.brirotec.dm.query.metadata.Table;
import com.brirotec.ide.dfx.query.usermodel.ErrorData;

import java.util.ArrayList;
import java.util.List;

/** The base tables of a table (name and aggregated fields), edited like level tables. */
public abstract class PanelBaseTable extends PanelLevelTable {
	private static final long serialVersionUID = 1L;
	private LogicMetaData lmd;

	/**
	 * lmd is stored before setLevelTableList runs, because getLevelTables builds new LevelTable
	 * objects with it.
	 */
	public void setBaseTableList(Table t, LogicMetaData lmd) {
		this.lmd = lmd;
		setLevelTableList(t, lmd);
	}

	/**
	 * A table without base tables gives an empty list, never null.
	 */
	protected List<LevelTable> getLevelTables(Table t) {
		List<LevelTable> l = new ArrayList<LevelTable>();
		if (t.getBaseTableList() != null) {
			for (BaseTable bt : t.getBaseTableList()) {
				LevelTable lt = new LevelTable(lmd);
				lt.setTableName(bt.getTableName());
				lt.setAggrInfoList(bt.getAggrInfoList());
				l.add(lt);
			}
		}
		return l;
	}

	public List<BaseTable> getBaseTableList() {
		List<BaseTable> l = new ArrayList<BaseTable>();
		// A new list is built on each call, so the returned objects are fresh and not the ones
		// passed in earlier.
		for (LevelTable lt : getLevelTableList()) {
			BaseTable bt = new BaseTable(lmd);
			bt.setTableName(lt.getTableName());
			bt.setAggrInfoList(lt.getAggrInfoList());
			l.add(bt);
		}
		return l;
	}

	/** Before a table is shown (lmd unset) there are no table names to offer. */
	public void resetEnv() {
		if (lmd != null) {
			super.resetEnv();
		}
	}

	/** The fields of the table changed: the field choices are built again. */
	public void resetFieldList(List<Field> fieldList) {
		resetLogicField();
	}

	public void switch2ErrorData(ErrorData ed) {
		selectActiveTab();
	}
}
