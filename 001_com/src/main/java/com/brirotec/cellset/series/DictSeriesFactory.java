/*
 * Builds SQL from a dictionary configuration and delegates the query to SQLSeriesFactory. It
 * resolves the data source, passes that source's DBConfig to toSQL, and copies the shared settings
 * into a new SQLSeriesConfig.
 */
package com.brirotec.cellset.series;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBSession;
import com.brirotec.dm.Context;
import com.brirotec.dm.Sequence;

/**
 * 按数据字典配置生成SQL，再由SQLSeriesFactory取数
 */
public class DictSeriesFactory implements ISeriesFactory {
	public Sequence create(Context ctx, ISeriesConfig config, boolean bTrueCreate) {
		// Other configuration types return null, as the factory contract requires.
		if (!(config instanceof DictSeriesConfig)) {
			return null;
		}

		String dsName = config.getDataSourceName();
		if (dsName == null || dsName.trim().length() == 0) {
			// A blank or whitespace-only name falls back to the context's default session, and
			// that resolved name is also passed on.
			dsName = ctx.getDefDBsessionName();
		}

		DBSession session = ctx.getDBSession(dsName);
		// dbc is null when there is no session or its info is not a DBConfig, and toSQL then
		// receives null.
		DBConfig dbc = session != null && session.getInfo() instanceof DBConfig ? (DBConfig)session.getInfo() : null;
		String sql = ((DictSeriesConfig)config).toSQL(dbc);
		// No SQL means no sequence.
		if (sql == null) {
			return null;
		}

		// Connection, upper-casing and listener settings are copied so that SQLSeriesFactory
		// applies them exactly as for a hand-written SQL series.
		SQLSeriesConfig sc = new SQLSeriesConfig();
		sc.setName(config.getName());
		sc.setSQL(sql);
		sc.setDataSourceName(dsName);
		sc.setAutoConnected(config.getAutoConnected());
		sc.setUPTable(config.isUPTable());
		sc.setListenerClass(config.getListenerClass());
		return new SQLSeriesFactory().create(ctx, sc, bTrueCreate);
	}
}
