/*
 * Replaces each source that the IDE's list holds after construction with a designer DataSource
 * copy, so getDataSource can cast them.
 */
package com.brirotec.ide.dfx.query.common;

/** The IDE's data-source list, holding the designer's DataSource. */
public class DataSourceListModel extends com.brirotec.ide.common.DataSourceListModel {
	private static final long serialVersionUID = 1L;

	public DataSourceListModel() {
		// Runs on whatever the superclass constructor put in the list; entries are swapped in
		// place at the same index.
		for (int i = 0; i < size(); i++) {
			set(i, new DataSource((com.brirotec.ide.common.DataSource) get(i)));
		}
	}

	public DataSource getDataSource(String name) {
		// The cast holds for entries copied in the constructor; entries added later must also be
		// designer DataSources.
		return (DataSource) super.getDataSource(name);
	}
}
