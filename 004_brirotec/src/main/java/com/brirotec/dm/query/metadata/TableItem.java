package com.brirotec.dm.query.metadata;

/**
 * 逻辑数据表信息类
 *
 */
public class TableItem {
	/**
	 * 逻辑元数据
	 */
	private LogicMetaData logicMetaData = null;

	/**
	 * 构造逻辑数据表信息
	 * @param lmd LogicMetaData 逻辑元数据
	 */
	public TableItem(LogicMetaData lmd){
		// Only the logic metadata is kept; there is no other state.
		logicMetaData = lmd;
	}
}
