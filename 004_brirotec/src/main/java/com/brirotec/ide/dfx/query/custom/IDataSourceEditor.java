/*
 * The call order is init with a model, then showEditor, then read the edited model back.
 */
package com.brirotec.ide.dfx.query.custom;

import com.brirotec.ide.dfx.query.common.DataSourceListModel;

/** An editor of a remote server's data sources; the system config may name one. */
public interface IDataSourceEditor {
	void init(DataSourceListModel dsModel);

	void showEditor();

	DataSourceListModel getDataSourceListModel();
}
