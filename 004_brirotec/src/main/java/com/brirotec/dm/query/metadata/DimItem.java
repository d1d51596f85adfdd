package com.brirotec.dm.query.metadata;

/**
 * Holds only the owning LogicMetaData passed in at construction.
 */
public class DimItem {
	// field
	private LogicMetaData logicMetaData = null;

	// methods
	public DimItem(LogicMetaData logicMetaData) {
		this.logicMetaData = logicMetaData;
	}
}
