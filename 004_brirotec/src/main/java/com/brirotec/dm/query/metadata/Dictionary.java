package com.brirotec.dm.query.metadata;

/**
 * Holds only the owning LogicMetaData passed in at construction.
 */
public class Dictionary {
	// field
	private LogicMetaData logicMetaData = null;

	// methods
	public Dictionary(LogicMetaData logicMetaData) {
		this.logicMetaData = logicMetaData;
	}
}
