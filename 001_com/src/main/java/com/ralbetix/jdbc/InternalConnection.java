/*
 * Implements a JDBC connection that runs against an in-process engine Context rather than a
 * network link. The constructor loads a config file, falling back to config.xml, then builds a
 * fresh Context and opens sessions for each auto-connect name listed in the config and in the
 * Server's JNDI list. Statements get ids from a per-connection counter and are tracked in a
 * statement list only while the Server reports itself alive. getStatement looks them up by id, and
 * close() closes them along with any java.sql.Connection held in the context, then removes this
 * connection from the Server's registry. runSqlCmd evaluates a SqlCommand against a DBObject that
 * is cached across calls.
 */
package com.ralbetix.jdbc;

import com.brirotec.app.common.ConfigBean;
import com.brirotec.app.common.ConfigUtil;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.cellset.datamodel.SqlCommand;
import com.brirotec.common.DBSession;
import com.brirotec.common.ISessionFactory;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.RQException;
import com.brirotec.dm.Context;
import com.brirotec.dm.DBObject;
import com.brirotec.dm.Env;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.ParamList;
import com.brirotec.expression.Expression;
import com.brirotec.expression.IParam;
import com.brirotec.expression.ParamInfo2;
import com.brirotec.resources.EngineMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InternalConnection implements Connection, Serializable {
	private static final long serialVersionUID = 1L;

	private InternalDriver driver = null;
	private String url = null;
	private Properties info = null;
	/**
	 * Starts true, and the constructor sets it false. Every method that checks it throws
	 * SQLException once close() has run.
	 */
	private boolean closed = true;
	/**
	 * Holds only statements created while the Server was alive. getStatement and close() work from
	 * this list alone.
	 */
	private StatementList statements = new StatementList();
	/**
	 * Set at construction, on each createStatement or prepareCall, and through
	 * updateLastVisitTime. It is read back through getLastVisitTime.
	 */
	private long lastVisitTime;
	/**
	 * Built on the first getMetaData call and returned unchanged after that.
	 */
	private DatabaseMetaData metaData;
	private String username = null;
	private Context ctx;
	private String env = null;
	/**
	 * The datasource number given to the constructor. close() uses it as the key to remove this
	 * connection from the Server's connection list.
	 */
	private int id;
	private int statementCounter = 0;
	/**
	 * Stays null when no config stream could be opened or parsed. resetContext then opens no
	 * auto-connections.
	 */
	private ConfigBean config = null;

	/**
	 * Transient, so it is not serialized. It remembers the DBObject last chosen by runSqlCmd so
	 * that later commands with no database expression reuse it.
	 */
	private transient DBObject dbObject = null;

	/**
	 * Synchronized so concurrent statement creation gets distinct ids. At Integer.MAX_VALUE the
	 * counter is reset to 1 before the increment, so the id after MAX_VALUE is 2 and ids never go
	 * negative.
	 */
	synchronized int nextId() {
		Utils.Log("InternalConnection-1");
		if (statementCounter == Integer.MAX_VALUE)
			statementCounter = 1;
		return ++statementCounter;
	}

	public InternalConnection(InternalDriver driver, int datasource, String configFile) throws SQLException {
		Utils.Log("InternalConnection-2");
		{
			lastVisitTime = System.currentTimeMillis();
		}
		closed = false;
		this.driver = driver;
		this.id = datasource;
		// loadConfig must run before resetContext, because resetContext reads config to decide
		// which sessions to open.
		loadConfig(configFile);
		resetContext();
	}

	private void loadConfig(String configFile) {
		Logger.debug("config=" + configFile);
		InputStream is = null;
		// A null or whitespace-only name skips the named file and goes straight to the default.
		if (configFile != null && configFile.trim().length() > 0) {
			LocalFile file = new LocalFile(configFile, "s");
			is = file.getInputStream();
		}

		String def = "config.xml";
		// The default is tried whenever the named file gave no stream.
		if (is == null) {
			LocalFile file = new LocalFile(def, "s");
			is = file.getInputStream();
		}

		if (is != null) {
			try {
				config = ConfigUtil.load(is);
				Logger.debug("callxParallelNum=" + config.getCallxParallel());
				Logger.debug("nodeParallelNum=" + config.getNodeParallel());
				Logger.debug("bufSize=" + config.getBufSize());

			} catch (Exception e) {
				Logger.debug("Load config faild [" + configFile + "] ");
				e.printStackTrace();
			} finally {
				// The stream is closed in finally on both success and failure; errors from close
				// are ignored.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			// With no name given, the missing-file message reports the default name instead of
			// null.
			if (configFile == null) {
				configFile = def;
			}
			Logger.debug("File[" + configFile + "] not exist");
		}
	}

	/**
	 * Replaces the Context wholesale, so sessions and params from the earlier context are no
	 * longer reachable through getCtx.
	 */
	public void resetContext() {
		this.ctx = new Context();
		if (config != null) {
			connectAll(config.getAutoConnectList(), ctx);
			connectAll(Server.getInstance().getJNDIAutoConnects(), ctx);
		}
	}

	/**
	 * A null list does nothing. For each name, a factory registered in Env is preferred over one
	 * in the context, and names with no factory are skipped. A failure on one name is logged and
	 * does not stop the rest.
	 */
	private void connectAll(List autoConnectList, Context ctx) {
		if (autoConnectList == null) {
			return;
		}
		for (int i = 0; i < autoConnectList.size(); i++) {
			String name = (String) autoConnectList.get(i);
			try {
				Logger.debug("connect db [" + name + "]");
				ISessionFactory sessionFactory = Env.getDBSessionFactory(name);
				if (sessionFactory == null)
					sessionFactory = ctx.getDBSessionFactory(name);
				if (sessionFactory != null)
					ctx.setDBSession(name, sessionFactory.getSession());
			} catch (Exception e) {
				Logger.debug("connect db failed [" + name + "] " + e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Linear scan by id. It returns null when no tracked statement matches, which includes
	 * statements created while the Server was not alive.
	 */
	public InternalCStatement getStatement(int stat) throws SQLException {
		Utils.Log("InternalConnection-3");
		if (closed) {
			throw new SQLException("connection has closed!");
		}
		for (int i = 0; i < statements.count(); ++i) {
			InternalCStatement s = statements.get(i);
			if (s.getID() == stat) {
				return s;
			}
		}
		return null;
	}

	// ########################################################################
	// ### Connection
	// ########################################################################
	public InternalDriver getDriver() throws SQLException {
		Utils.Log("InternalConnection-4");
		if (closed) {
			throw new SQLException("connection has closed!");
		}
		return driver;
	}

	public java.sql.Statement createStatement() throws SQLException {
		Utils.Log("InternalConnection-5");
		if (closed) {
			throw new SQLException("connection has closed!");
		}
		{
			lastVisitTime = System.currentTimeMillis();
		}
		InternalCStatement st = new InternalCStatement(this, nextId());
		// The statement is returned either way, but when the Server is not alive it is never
		// tracked, so getStatement cannot find it and close() will not close it.
		if (Server.getInstance().isAlive()) {
			statements.add(st);
		}
		return st;
	}

	public java.sql.PreparedStatement prepareStatement(String sql) throws SQLException {
		Utils.Log("InternalConnection-6");
		// Both prepare paths produce the same InternalCStatement carrying the SQL text.
		return prepareCall(sql);
	}

	public java.sql.CallableStatement prepareCall(String sql) throws SQLException {
		Utils.Log("InternalConnection-7");
		if (closed) {
			throw new SQLException("connection has closed!");
		}

		{
			lastVisitTime = System.currentTimeMillis();
		}
		InternalCStatement st = new InternalCStatement(this, nextId(), sql);

		if (Server.getInstance().isAlive()) {
			statements.add(st);
		}
		return st;
	}

	/**
	 * Lets callers set the visit time to any value, not only the current time.
	 */
	public void updateLastVisitTime(long lastVisitTime) {
		Utils.Log("InternalConnection-8");
		this.lastVisitTime = lastVisitTime;
	}

	public String nativeSQL(String sql) throws SQLException {
		Utils.Log("InternalConnection-9");
		return null;
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		Utils.Log("InternalConnection-10");

	}

	public boolean getAutoCommit() throws SQLException {
		Utils.Log("InternalConnection-11");
		return false;
	}

	public void commit() throws SQLException {
		Utils.Log("InternalConnection-12");
	}

	public void rollback() throws SQLException {
		Utils.Log("InternalConnection-13");
	}

	/**
	 * Does not check the closed flag. Steps run in a fixed order: statements first, then
	 * connections behind context sessions, then connections stored as parameters, then removal
	 * from the Server registry, and finally the flag.
	 */
	public void close() throws SQLException {
		Utils.Log("InternalConnection-14");

		for (int i = 0; i < statements.count(); ++i) {
			InternalCStatement st = statements.get(i);
			st.close();
		}

		// Only sessions that are still open are touched, and their underlying object is closed
		// only when it is a java.sql.Connection. Each failure is logged, so one bad session does
		// not stop the others.
		Map map = ctx.getDBSessionMap();
		if (map != null) {
			for (Object object : map.keySet()) {
				String name = object.toString();
				DBSession session = ctx.getDBSession(name);
				if (session != null && !session.isClosed()) {
					Object conn = ctx.getDBSession(name).getSession();
					if (conn != null && conn instanceof java.sql.Connection) {
						try {
							((java.sql.Connection) conn).close();
						} catch (Exception x) {
							Logger.warn(x.getMessage(), x);
						}
					}
				}
			}
		}

		// Context parameters whose value is a java.sql.Connection are closed the same way, each
		// failure logged separately.
		ParamList param = ctx.getParamList();
		for (int i = 0; i < param.count(); ++i) {
			Object value = param.get(i).getValue();
			if (value != null && value instanceof java.sql.Connection) {
				try {
					((java.sql.Connection) value).close();
				} catch (Exception e) {
					Logger.warn(e.getMessage(), e);
				}
			}
		}

		// Deregistration happens before the flag is set, so the Server stops listing this
		// connection even though the flag changes last.
		Server.getInstance().getConnections().removeByID(id);
		closed = true;
	}

	public boolean isClosed() throws SQLException {
		Utils.Log("InternalConnection-15");
		return closed;
	}

	public java.sql.DatabaseMetaData getMetaData() throws SQLException {
		Utils.Log("InternalConnection-16");
		if (closed) {
			throw new SQLException("connection has closed!");
		}

		// Built only once, so procedures added to the Server's dfx map later are not reflected.
		if (metaData == null) {
			metaData = new DatabaseMetaData(this, url, username, driver.getClass().getName(), driver.getMajorVersion(),
					driver.getMinorVersion());

			Map dfxList = Server.getInstance().getDfxList();

			// Two parallel arrays in the map's iteration order: names receives each value and name
			// each key. For example, a map {a -> x} gives names = ["x"] and name = ["a"].
			String[] names = new String[dfxList.size()];
			String[] name = new String[dfxList.size()];

			int i = 0;
			for (Object object : dfxList.keySet()) {
				String key = object.toString();
				names[i] = dfxList.get(key).toString();
				name[i] = key;
				i++;
			}

			// Result set types: 1 procedures, 2 procedure columns, 3 schemas, 4 tables
			ArrayList list = new ArrayList();
			list.add(names);
			list.add(name);
			metaData.setProcedures(new ResultSet((byte) 1, list));

			ArrayList list2 = new ArrayList();
			// Procedure columns and tables are given empty columns, and schemas get a null list.
			list2.add(new String[0]);
			list2.add(new String[0]);
			metaData.setProcedureColumns(new ResultSet((byte) 2, list2));

			// Schema
			metaData.setSchemas(new ResultSet((byte) 3, null));

			ArrayList list4 = new ArrayList();
			list4.add(new String[0]);
			metaData.setTables(new ResultSet((byte) 4, list4));
		}

		return metaData;
	}

	public void setReadOnly(boolean readOnly) throws SQLException {
		Logger.debug("Method setReadOnly() not yet implemented.");
	}

	public boolean isReadOnly() throws SQLException {
		// Always true, whatever setReadOnly was passed.
		return true;
	}

	public void setCatalog(String catalog) throws SQLException {
		Logger.debug("Method setCatalog() not yet implemented.");
	}

	public String getCatalog() throws SQLException {
		Utils.Log("InternalConnection-20");
		return null;
	}

	public void setTransactionIsolation(int level) throws SQLException {
		Utils.Log("InternalConnection-21");

	}

	public int getTransactionIsolation() throws SQLException {
		Utils.Log("InternalConnection-22");
		return 0;
	}

	public SQLWarning getWarnings() throws SQLException {
		Utils.Log("InternalConnection-23");
		return null;
	}

	public void clearWarnings() throws SQLException {
		Utils.Log("InternalConnection-24");

	}

	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		Utils.Log("InternalConnection-25");
		// Throws an unchecked UnsupportedOperationException rather than SQLException, so callers
		// catching only SQLException will not see it.
		throw new java.lang.UnsupportedOperationException("Method createStatement() not yet implemented.");
	}

	public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		Utils.Log("InternalConnection-26");
		// The result set type and concurrency arguments are dropped; the plain prepareStatement
		// path handles the SQL.
		return prepareStatement(sql);
	}

	public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		Utils.Log("InternalConnection-27");
		return prepareCall(sql);
	}

	public Map getTypeMap() throws SQLException {
		Utils.Log("InternalConnection-28");
		return null;
	}

	public void setHoldability(int holdability) throws SQLException {
		Logger.debug("Method setHoldability() not yet implemented.");

	}

	public int getHoldability() throws SQLException {
		// A fixed value that does not change with setHoldability.
		return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	public Savepoint setSavepoint() throws SQLException {
		return null;
	}

	public Savepoint setSavepoint(String name) throws SQLException {
		return null;
	}

	public void rollback(Savepoint savepoint) throws SQLException {
		Logger.debug("Method setTypeMap() not yet implemented.");

	}

	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		Logger.debug("Method setTypeMap() not yet implemented.");

	}

	public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		Utils.Log("InternalConnection-36");
		throw new java.lang.UnsupportedOperationException("Method createStatement() not yet implemented.");
	}

	public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		Utils.Log("InternalConnection-37");
		return prepareStatement(sql);
	}

	public java.sql.CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		Utils.Log("InternalConnection-38");
		return prepareCall(sql);
	}

	public java.sql.PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		// The key-generation hint and the column selections in these overloads are ignored.
		Utils.Log("InternalConnection-39");
		return prepareStatement(sql);
	}

	public java.sql.PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		Utils.Log("InternalConnection-40");
		return prepareStatement(sql);
	}

	public java.sql.PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		Utils.Log("InternalConnection-41");
		return prepareStatement(sql);
	}

	public int getID() {

		Utils.Log("InternalConnection-42");
		return id;

	}

	/**
	 * Returns the live list itself, so changes the caller makes affect what close() and
	 * getStatement see.
	 */
	public StatementList getStats() throws SQLException {

		Utils.Log("InternalConnection-43");
		if (closed) {
			throw new SQLException("connection has closed!");
		}
		return statements;

	}

	public long getLastVisitTime() {

		Utils.Log("InternalConnection-44");

		return lastVisitTime;

	}

	public String getUsername() {

		Utils.Log("InternalConnection-45");
		return username;


	}

	public void setUsername(String u) {

		Utils.Log("InternalConnection-46");
		this.username = u;


	}

	public Properties getInfo() {

		Utils.Log("InternalConnection-47");

		return info;


	}

	public void setInfo(Properties metaData) {

		Utils.Log("InternalConnection-48");
		this.info = metaData;


	}

	public String getUrl() {

		Utils.Log("InternalConnection-49");

		return url;


	}

	public void setUrl(String url) {

		Utils.Log("InternalConnection-50");
		this.url = url;


	}

	public Context getCtx() {
		return ctx;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	@Override
	public java.sql.Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return null;
	}

	@Override
	public java.sql.Blob createBlob() throws SQLException {
		return null;
	}

	@Override
	public java.sql.Clob createClob() throws SQLException {
		return null;
	}

	@Override
	public NClob createNClob() throws SQLException {
		return null;
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return null;
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return null;
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// Always false, whatever the state of the connection.
		return false;
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public void setTypeMap(Map<String, Class<?>> paramMap) throws SQLException {
		Logger.debug("Method setTypeMap() not yet implemented.");
	}

	// 开始执行SQL指令，返回结果
	public Object runSqlCmd(SqlCommand sqlcmd) {
		// A fresh, empty PgmCellSet is used only as the setting for evaluating the command's
		// database and parameter expressions.
		PgmCellSet pcs = new PgmCellSet();
		Context ctx = getCtx();
		DBObject dbobj;
		Expression dbExp = sqlcmd.getDbExpression(pcs, ctx);
		// The DBObject is chosen in priority order: the value of an explicit database expression,
		// which must be a DBObject or an RQException is thrown; otherwise the cached dbObject;
		// otherwise a new DBObject wrapping the context's default session.
		if (dbExp != null) {
			Object o = dbExp.calculate(ctx);
			if (!(o instanceof DBObject)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException(sqlcmd.getDb() + mm.getMessage("engine.dbsfNotExist"));
			}

			dbobj = (DBObject) o;
			// An explicitly named database replaces the cache, so following commands without a
			// database expression keep using it.
			dbObject = dbobj;
		} else {
			if (dbObject == null) {
				// With no cache and no default session in the context, the command cannot run and
				// RQException is raised.
				DBSession session = ctx.getDBSession();
				if (session == null) {
					MessageManager mm = EngineMessage.get();
					throw new RQException(mm.getMessage("engine.dbsfNotExist"));
				}

				dbobj = new DBObject(session);
				dbObject = dbobj;
			} else {
				dbobj = dbObject;
			}
		}

		String sql = sqlcmd.getSql();
		// The SQL check comes after database resolution, so a missing database still throws even
		// when there is no SQL to run.
		if (sql == null)
			return null;

		IParam param = sqlcmd.getParam(pcs, ctx);
		Object[] paramValues = null;
		byte[] inputMode = null;

		if (param != null) {
			// The parsed parameter yields two value lists: the first gives the bind values and the
			// second the per-parameter input modes.
			ParamInfo2 pi = ParamInfo2.parse(param, "SQL command", true, false);
			paramValues = pi.getValues1(ctx);

			Object[] ioarr = pi.getValues2(ctx);
			int paramCount = ioarr.length;
			inputMode = new byte[paramCount];
			for (int i = 0; i < paramCount; ++i) {
				// A null mode leaves the byte at 0; a non-number mode is rejected. For example,
				// modes [null, 2] give inputMode [0, 2].
				if (ioarr[i] != null) {
					if (!(ioarr[i] instanceof Number)) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("SQL command" + mm.getMessage("function.paramTypeError"));
					}
					inputMode[i] = ((Number) ioarr[i]).byteValue();
				}
			}
		}

		String opt = sqlcmd.getOption();
		Object result;
		if (sqlcmd.isQuery()) {
			// A '1' anywhere in the option selects query1, and other queries go through query with
			// the context. Non-query commands always use execute.
			if (opt != null && opt.indexOf('1') != -1) {
				result = dbobj.query1(sql, paramValues, inputMode, opt);
			} else {
				result = dbobj.query(sql, paramValues, inputMode, opt, ctx);
			}
		} else {
			result = dbobj.execute(sql, paramValues, inputMode, opt);
		}
		return result;
	}

	public void setSchema(String schema) throws SQLException {
	}

	public String getSchema() throws SQLException {
		return null;
	}

	public void abort(java.util.concurrent.Executor executor) throws SQLException {
		// The executor is ignored and the connection is closed synchronously on the calling
		// thread.
		close();
	}

	public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
	}

	public int getNetworkTimeout() throws SQLException {
		return 0;
	}
}
