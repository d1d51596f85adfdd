/*
 * Implements a JDBC Connection whose statements run against a computation Context tied to a lazily
 * created job space. The constructor loads a config file or uses the one passed in, checks the
 * local host settings, builds the context (opening auto-connect database sessions) and starts a
 * multicast monitor. Table and column metadata come either from local lookups or, when onlyServer
 * is set, from a remote unit reached through a lazily connected UnitClient bound to the same job
 * space ID. close() tears down statements, the monitor, context-held connections, the unit client
 * and the job space, then removes itself from the Server registry. Transaction, savepoint and JDBC
 * 4 factory methods only log or return fixed values.
 */
package com.ralbetix.jdbc;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.app.config.BrirotecConfig;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.DBSession;
import com.brirotec.common.ISessionFactory;
import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.common.UUID;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.FileObject;
import com.brirotec.dm.JobSpace;
import com.brirotec.dm.JobSpaceManager;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Table;
import com.brirotec.parallel.MulticastMonitor;
import com.brirotec.parallel.UnitClient;
import com.brirotec.util.CellSetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

//数据库连接对象类。
public class InternalConnection implements Connection, Serializable {
	private static final long serialVersionUID = 1L;
	private InternalDriver driver = null; //Simple驱动对象
	private String url = null;            //连接串URL
	private Properties info = null;       //扩展参数
	/**
	 * Starts true and is set false by the constructor and true again by close(); getStatement,
	 * getDriver, createStatement, prepareCall, getMetaData and getStats throw once it is true.
	 */
	private boolean closed = true;        //连接是否关闭
	/**
	 * A statement is added only if Server reported alive when it was created; getStatement
	 * searches this list and close() closes every entry in it.
	 */
	private StatementList statements = new StatementList(); //所有语句对象的列表
	/**
	 * Refreshed on construction, by createStatement, by prepareCall and by updateLastVisitTime,
	 * and read back through getLastVisitTime.
	 */
	private long lastVisitTime; //最后一次访问的时间
	private DatabaseMetaData metaData; //元数据对象
	private String username = null; //用户名
	private Context ctx;
	private String env =null;
	private int id; //当前连接ID号
	private int statementIdCounter = 0; //语句计数器
	/**
	 * When true, getTables and getColumns go through the remote unit client instead of local
	 * JDBCUtil lookups.
	 */
	private boolean onlyServer = false;//连接是否总是连接到集中式的Server
	private UnitClient unitClient = null;
	/**
	 * Connection number returned by the remote JDBCConnect call; it stays 0 until getUnitClient
	 * first succeeds and is then passed to every remote metadata call.
	 */
	private int connId;

	/**
	 * Created once by getJobSpace and shared by the local context and the remote unit, which is
	 * given this space's ID.
	 */
	private JobSpace jobSpace = null;

	/**
	 * Passed unchanged to both the local and the remote table and column lookups.
	 */
	private boolean plus = false;
	private MulticastMonitor monitor;

	/**
	 * Order matters: loadConfig runs first so a readable config file takes precedence over the
	 * passed config, which is used only when nothing was loaded. resetContext must come after
	 * both, because it reads config to open the auto-connect sessions. A named but unreadable
	 * config file makes the constructor throw.
	 */
	public InternalConnection(InternalDriver drv, int id, String sconfig,
			BrirotecConfig config) throws SQLException {
		Utils.Log("InternalConnection-2");
		
		lastVisitTime = System.currentTimeMillis();
		closed = false;
		driver = drv;
		this.id = id;
		loadConfig(sconfig); //尝试加载集算器配置文件

		// 再次校验配置文件中的本地机器名是否是有效的IP或者主机名
		try {
			// Any failure of the host check is rethrown as SQLException, so the connection is
			// never built with bad host settings.
			ConfigUtil.checkIPAndHosts((byte) 1);//server
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		
		//如果没有加载到配置文件，使用传入的配置
		if (this.config == null) {
			this.config = config;
		}
		resetContext();
		
		monitor = new MulticastMonitor((byte) 1);
		// 发布服务
		monitor.start();
	}
	
	//获得下一个Statement对象的ID。语句共用连接的ID计数器
	synchronized int nextId() {
		Utils.Log("InternalConnection-1");
		if (statementIdCounter == Integer.MAX_VALUE) { //如果已用完，重置为1
			statementIdCounter = 1;
		}

		statementIdCounter++;
		return statementIdCounter;
	}

	/**
	 * Lazily registers a space under a random UUID and returns that same space for the rest of the
	 * connection's life; close() releases it through JobSpaceManager by its ID.
	 */
	protected synchronized JobSpace getJobSpace() {
		if (jobSpace==null) {
			String uuid = UUID.randomUUID().toString();
			jobSpace = JobSpaceManager.getSpace(uuid);
		}
		return jobSpace;
	}

	/**
	 * Set either by loadConfig from a file or by the constructor fallback; null means no
	 * auto-connect sessions are opened.
	 */
	private BrirotecConfig config = null;

	// 尝试加载集算器配置文件
	private synchronized void loadConfig(String config) throws SQLException {
		if (this.config != null)
			return; // 已经加载过了，以后用内存中的对象就可以了

		if (!StringUtils.isValidString(config))
			return; // 没有设置集算器配置文件的情况

		String fileName = config;
		
		InputStream is = null;
		if (config != null && config.trim().length() > 0) {
			try {
				// Exceptions while opening are swallowed here on purpose; the null stream then
				// produces the "config not found" error below.
				LocalFile lf = new LocalFile(config, "s");
				is = lf.getInputStream();
			} catch (Exception ex) {
			}
		}
		if (is != null) {
			try {	
				this.config = ConfigUtil.load(is, (byte) 3); // server
				Logger.info(JDBCMessage.get().getMessage("error.configloaded", fileName));
			} catch (Exception e) {
				String errorMessage = JDBCMessage.get().getMessage("error.confignotfound", fileName);
				Logger.error(errorMessage);
				throw new SQLException(errorMessage + " : " + e.getMessage(), e);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		} else {
			String errorMessage = JDBCMessage.get().getMessage("error.confignotfound", fileName);
			Logger.error(errorMessage);
			throw new SQLException(errorMessage);
		}
	}

	public BrirotecConfig getConfig() {
		return config;
	}

	/**
	 * Replaces the context with a new one, but getJobSpace returns the cached space, so the job
	 * space survives a reset. close() only walks the current context, so sessions opened in a
	 * replaced context are not reached by it.
	 */
	public void resetContext() {
		ctx = new Context();
		ctx.setJobSpace(getJobSpace());
		
		// Auto-connect runs from two sources, the config's list and the Server's JNDI list, and
		// only when a config exists.
		if (config != null) {
			connectAutoList(config.getAutoConnectList(), ctx);
			connectAutoList(Server.getInstance().getJNDIAutoConnects(), ctx);
		}
	}

	/**
	 * For each name the global Env factory is tried first, then the context's own. A failure is
	 * logged and skipped so one bad source does not stop the others or abort construction.
	 */
	private void connectAutoList(List autoList, Context ctx) {
		if (autoList == null)
			return;
		for (int i = 0; i < autoList.size(); i++) {
			String name = (String) autoList.get(i);
			try {
				Logger.debug("connect db [" + name + "]");
				ISessionFactory isf = Env.getDBSessionFactory(name);
				if (isf == null) {
					isf = ctx.getDBSessionFactory(name);
				}
				if (isf != null) {
					ctx.setDBSession(name, isf.getSession());
				}
			} catch (Exception e) {
				Logger.debug("connect db [" + name + "] failed: "
						+ e.getMessage());
				e.printStackTrace();
			}
		}
	}

	//根据Statement对象的ID返回对象实例。找不到返回null，连接已关闭时抛出异常
	public InternalCStatement getStatement(int id) throws SQLException {
		Utils.Log("InternalConnection-3");
		if (closed)//如果连接已关闭，抛出异常
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));

		for (int i = 0; i < statements.count(); i++) {
			InternalCStatement ist = statements.get(i);

			if (ist.getID() == id)
				return ist;
		}

		return null;
	}

	//设置连接是否总是连接到集中式的Server对象
	public void setOnlyServer(boolean isOnlyServer) {
		onlyServer = isOnlyServer;
	}

	//检查连接是否总是连接到集中式的Server对象
	public boolean isOnlyServer() {
		return onlyServer;
	}

	//返回驱动对象
	public InternalDriver getDriver() throws SQLException {
		Utils.Log("InternalConnection-4");
		if (closed)
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));

		return driver;
	}

	//创建语句对象
	public Statement createStatement() throws SQLException {
		Utils.Log("InternalConnection-5");
		if (closed)
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));

		lastVisitTime = System.currentTimeMillis();
		InternalCStatement st = new InternalCStatement(this, nextId());

		if (Server.getInstance().isAlive()) { //服务器联系正常，继续
			statements.add(st);
		}
		return st;
	}

	//创建预编译的SQL语句，由prepareCall创建
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		Utils.Log("InternalConnection-6");
		return prepareCall(sql); //预编译SQL语句
	}

	//创建SQL语句对象
	public CallableStatement prepareCall(String sql) throws SQLException {
		Utils.Log("InternalConnection-7");
		if (closed)//如果连接已关闭，抛出异常
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));

		lastVisitTime = System.currentTimeMillis();
		InternalCStatement st = new InternalCStatement(this, nextId(), sql);
		if (Server.getInstance().isAlive()) { //服务器联系正常，继续
			statements.add(st);
		}
		return st; //返回
	}

	//更新最后的访问时间，防止超时
	public void updateLastVisitTime(long time) {
		Utils.Log("InternalConnection-8");
		lastVisitTime = time;
	}

	//把输入的SQL语法转化为标准语法。不支持，返回null
	public String nativeSQL(String sql) throws SQLException {
		Utils.Log("InternalConnection-9");
		return null;
	}

	//批处理语句的验证行为。单机版不支持
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		Utils.Log("InternalConnection-10");
	}

	//批处理语句的验证行为。单机版不支持
	public boolean getAutoCommit() throws SQLException {
		Utils.Log("InternalConnection-11");
		return false;
	}

	//提交当前的数据更新。当自动验证的批处理行为关闭后，
	//用本方法执行SQL语句序列的提交。单机版不支持
	public void commit() throws SQLException {
		Utils.Log("InternalConnection-12");
	}

	//回滚当前的数据更新。当自动验证的批处理行为关闭后，
	//用本方法执行回滚。单机版不支持
	public void rollback() throws SQLException {
		Utils.Log("InternalConnection-13");
	}

	//关闭连接
	public void close() throws SQLException {
		Utils.Log("InternalConnection-14");
		for (int i = 0; i < statements.count(); i++) {
			statements.get(i).close(); //一个一个关闭语句，这些语句全部中断执行
		}

		try {
			if (monitor!=null) {
				monitor.stopThread();
			}
		} catch (Exception e) {
			// Only logged, so a monitor failure does not keep the sessions and job space from
			// being released.
			Logger.error(e);
		}
		
		//关闭连接池
		Map map = ctx.getDBSessionMap();
		if (map != null) {
			Iterator iter = map.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next().toString();
				DBSession sess = ctx.getDBSession(name);
				// Only sessions that are still open and whose underlying object is a
				// java.sql.Connection are closed; other session types are left as they are.
				if (sess != null && !sess.isClosed()) {
					Object o = ctx.getDBSession(name).getSession();
					if (o != null && o instanceof Connection) {
						try {
							((Connection) o).close();
						} catch (Exception e) {
							Logger.warn(e.getMessage(), e);
						}
					}
				}
			}
		}
		
		//关闭参数中的连接
		ParamList pl = ctx.getParamList();
		// Any context parameter whose value is a Connection is closed too, and each failure is
		// logged without stopping the loop.
		for (int i = 0; i < pl.count(); i++) {
			Object o = pl.get(i).getValue();
			if (o != null && o instanceof Connection) {
				try {
					((Connection) o).close();
				} catch (Exception e) {
					Logger.warn(e.getMessage(), e);
				}
			}
		}

		if (unitClient != null) {
			unitClient.close();
		}
		if (jobSpace != null) {
			JobSpaceManager.closeSpace(jobSpace.getID());
		}
		// Removal uses the ID given to the constructor, so the Server registry must hold this
		// connection under that same ID.
		Server.getInstance().getConnections().removeByID(id);
		closed = true;
	}

	//查询当前连接是否关闭
	public boolean isClosed() throws SQLException {
		Utils.Log("InternalConnection-15");
		return closed;
	}

	//获得数据库元数据
	public java.sql.DatabaseMetaData getMetaData() throws SQLException {
		Utils.Log("InternalConnection-16");
		if (closed)//如果连接已关闭，抛出异常
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));

		if (metaData == null) {//第一次进入时构造一个元数据对象
			metaData = new DatabaseMetaData(this, url, username, driver
					.getClass().getName(), driver.getMajorVersion(), driver
					.getMinorVersion());
		}

		return metaData;
	}

	//获取存储过程
	public ResultSet getProcedures(String procedureNamePattern)
			throws SQLException {
		Map<String, String> map = Server
				.getDfxList(procedureNamePattern);
		Iterator<String> iter = map.keySet().iterator();
		String[] names = new String[map.size()];
		String[] files = new String[map.size()];
		int count = 0;

		while (iter.hasNext()) {
			String key = iter.next().toString();
			String value = map.get(key).toString();
			names[count] = value;
			files[count] = key;
			count++;
		}
		ArrayList procs = new ArrayList();
		procs.add(names);
		procs.add(files);
		return new ResultSet((byte) 1, procs);
	}

	//获取存储过程执行参数
	public ResultSet getProcedureColumns(String procedureNamePattern,
			String columnNamePattern) throws SQLException {
		Map<String, String> map = Server.getDfxList(procedureNamePattern);
		List<String> dfxNames = new ArrayList<String>();
		List<ParamList> plList = new ArrayList<ParamList>();
		Iterator<String> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next().toString();
			String value = map.get(key).toString();
			String dfxName = value;
			String dfxPath = key;
			FileObject fo = new FileObject(dfxPath, "s", getCtx()); // 打开文件
			InputStream is = null;
			try {
				is = fo.getInputStream(); // 打开文件
				PgmCellSet cs = CellSetUtil.readPgmCellSet(is); // 读取
				ParamList pl = cs.getParamList();
				if (pl == null)
					continue;
				dfxNames.add(dfxName);
				plList.add(pl);
			} catch (Exception e) {
				throw new SQLException(e.getMessage(), e);
			} finally {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		ArrayList params = new ArrayList();
		params.add(dfxNames);
		params.add(plList);
		return new ResultSet((byte) 2, params);
	}

	/**
	 * The remote path connects the unit client on first use and keeps SQLExceptions as they are,
	 * wrapping any other exception. Both paths produce a single Table wrapped as result kind 4.
	 */
	public ResultSet getTables(String tableNamePattern) throws SQLException {
		Table t = null;
		if (isOnlyServer()) {
			UnitClient uc = getUnitClient();
			int connId = getConnId();
			try {
				t = uc
						.JDBCGetTables(connId, tableNamePattern, isPlus());
			} catch (Exception e) {
				if (e instanceof SQLException)
					throw (SQLException) e;
				throw new SQLException(e.getMessage(), e);
			}
		} else {
			t = JDBCUtil.getTables(tableNamePattern, isPlus());
		}
		java.util.ArrayList paramList = new java.util.ArrayList();
		paramList.add(t);
		return new ResultSet((byte) 4, paramList);
	}

	/**
	 * Same routing as getTables; only the local lookup also receives the context, and the result
	 * is kind 5.
	 */
	public ResultSet getColumns(String tableNamePattern,
			String columnNamePattern) throws SQLException {
		Table t = null;
		if (isOnlyServer()) {
			UnitClient uc = getUnitClient();
			int connId = getConnId();
			try {
				t = uc.JDBCGetColumns(connId, tableNamePattern,
						columnNamePattern, isPlus());
			} catch (Exception e) {
				if (e instanceof SQLException)
					throw (SQLException) e;
				throw new SQLException(e.getMessage(), e);
			}
		} else {
			t = JDBCUtil.getColumns(tableNamePattern, columnNamePattern,
					getCtx(), isPlus());
		}
		java.util.ArrayList paramList = new java.util.ArrayList();
		paramList.add(t);
		return new ResultSet((byte) 5, paramList);
	}

	//设置当前连接是否只读
	public void setReadOnly(boolean readOnly) throws SQLException {
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setReadOnly()"));
	}

	//返回当前连接是否只读
	public boolean isReadOnly() throws SQLException {
		return true;
	}

	//设置当前连接的Catalog环境
	public void setCatalog(String catalog) throws SQLException {
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setCatalog()"));
	}

	//返回当前连接的Catalog环境
	public String getCatalog() throws SQLException {
		Utils.Log("InternalConnection-20");
		return null;
	}

	//设置当前连接的事务隔离级别
	public void setTransactionIsolation(int level) throws SQLException {
		Utils.Log("InternalConnection-21");
	}

	//返回当前连接的事务隔离级别
	public int getTransactionIsolation() throws SQLException {
		Utils.Log("InternalConnection-22");
		return 0;
	}

	//返回错误和警告信息
	public SQLWarning getWarnings() throws SQLException {
		Utils.Log("InternalConnection-23");
		return null;
	}

	//清空错误和警告信息
	public void clearWarnings() throws SQLException {
		Utils.Log("InternalConnection-24");
	}

	//创建语句对象
	public Statement createStatement(int resultSetType, int resultSetConcurrency)
			throws SQLException {
		Utils.Log("InternalConnection-25");
		return createStatement();
	}

	//创建SQL语句
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		Utils.Log("InternalConnection-26");
		return prepareStatement(sql);
	}

	//创建SQL语句序列。
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency) throws SQLException {
		Utils.Log("InternalConnection-27");
		return prepareCall(sql);
	}

	public Map getTypeMap() throws SQLException {
		Utils.Log("InternalConnection-28");
		return null;
	}

	//设置连接的保存点模式。单机版不支持，整个语句只能是成功或失败
	public void setHoldability(int holdability) throws SQLException {
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setHoldability()"));
	}

	//查询连接的保存点模式。单机版只支持整个语句要么成功，要么失败。所以所有连接只能是
	//ResultSet.HOLD_CURSORS_OVER_COMMIT，即提交前后ResultSet可以正常有效
	public int getHoldability() throws SQLException {
		return java.sql.ResultSet.HOLD_CURSORS_OVER_COMMIT;
	}

	//创建一个保存点。未用
	public Savepoint setSavepoint() throws SQLException {
		return null;
	}

	//用指定的名字创建一个保存点。未用
	public Savepoint setSavepoint(String name) throws SQLException {
		return null;
	}

	//回滚到指定的保存点。未用
	public void rollback(Savepoint savepoint) throws SQLException {
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "rollback()"));
	}

	//删除和指定的保存点相关的数据。未用
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "releaseSavepoint()"));
	}

	//创建语句对象
	public Statement createStatement(int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		Utils.Log("InternalConnection-36");
		return createStatement();
	}

	//创建SQL语句
	public PreparedStatement prepareStatement(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		Utils.Log("InternalConnection-37");
		return prepareStatement(sql);
	}

	//创建SQL语句
	public CallableStatement prepareCall(String sql, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		Utils.Log("InternalConnection-38");
		return prepareCall(sql);
	}

	//创建SQL语句
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
			throws SQLException {
		Utils.Log("InternalConnection-39");
		return prepareStatement(sql);
	}

	//用指定列序号创建SQL语句
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes)
			throws SQLException {
		Utils.Log("InternalConnection-40");
		return prepareStatement(sql);
	}

	//用指定列的名字创建SQL语句
	public PreparedStatement prepareStatement(String sql, String[] columnNames)
			throws SQLException {
		Utils.Log("InternalConnection-41");
		return prepareStatement(sql);
	}

	//得到连接的ID号
	public int getID() {
		Utils.Log("InternalConnection-42");
		return id;
	}

	//得到当前连接拥有的所有语句对象
	public StatementList getStats() throws SQLException {
		Utils.Log("InternalConnection-43");
		if (closed)//如果连接已关闭，抛出异常
			throw new SQLException(JDBCMessage.get().getMessage("error.conclosed"));
		return statements;
	}

	//获取连接最后的访问时间
	public long getLastVisitTime() {
		Utils.Log("InternalConnection-44");
		return lastVisitTime;
	}

	//得到用户名称
	public String getUsername() {
		Utils.Log("InternalConnection-45");
		return username;
	}

	//设置用户名称
	public void setUsername(String username) {
		Utils.Log("InternalConnection-46");
		this.username = username;
	}

	//查询连接的参数值
	public Properties getInfo() {
		Utils.Log("InternalConnection-47");
		return info;
	}

	//设置连接参数值。直接引用传入的info
	public void setInfo(Properties info) {
		Utils.Log("InternalConnection-48");
		this.info = info;
	}

	//查询连接的URL
	public String getUrl() {
		Utils.Log("InternalConnection-49");
		return url;
	}

	//设置连接的URL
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

	/**
	 * These JDBC 4 factory methods return null instead of throwing, so callers must check the
	 * result themselves.
	 */
	public java.sql.Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		return null;
	}

	public java.sql.Blob createBlob() throws SQLException {
		return null;
	}

	public java.sql.Clob createClob() throws SQLException {
		return null;
	}

	public NClob createNClob() throws SQLException {
		return null;
	}

	public SQLXML createSQLXML() throws SQLException {
		return null;
	}

	public Struct createStruct(String typeName, Object[] attributes)
			throws SQLException {
		return null;
	}

	// 取客户信息
	public Properties getClientInfo() throws SQLException {
		return null;
	}

	// 设置客户信息
	public void setClientInfo(Properties properties)
			throws SQLClientInfoException {
	}

	// 验证连接有效性
	public boolean isValid(int timeout) throws SQLException {
		return false;
	}

	// 取客户信息
	public String getClientInfo(String name) throws SQLException {
		return null;
	}

	// 设置客户信息
	public void setClientInfo(String name, String value)
			throws SQLClientInfoException {
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	// 设置类型映射关系
	public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException {
		Logger.debug(JDBCMessage.get().getMessage("error.methodnotimpl", "setTypeMap()"));
	}

	/**
	 * Synchronized lazy connect. Hosts come from the Server as "ip:port" strings and are picked at
	 * random. A malformed entry or port throws at once, while a blank or unreachable host is
	 * recorded as failed and another is tried. On success the remote side is bound to this
	 * connection's job space ID and connId is stored.
	 */
	public synchronized UnitClient getUnitClient() throws SQLException {
		if (unitClient == null) {
			List hosts = null;
			hosts = Server.getInstance().getHostNames();
			if (hosts == null || hosts.isEmpty()) {
				throw new SQLException(JDBCMessage.get().getMessage("jdbcutil.noserverconfig"));
			} else {
				int unitCount = hosts.size();
				HashSet<Integer> errorIndex = new HashSet<Integer>();
				// Exits only by return or exception; a random pick may hit an already failed
				// index, which just loops again.
				while (true) {
					int index = randomIndex(unitCount);
					if(errorIndex.contains(new Integer(index))){
						continue;
					}
					String host = (String) hosts.get(index);
					if (StringUtils.isValidString(host)) {
						// Needs a non-empty part before the colon, so ":8281" and "node" both
						// throw; "node:8281" gives ip "node" and port 8281.
						int sepIndex = host.indexOf(":");
						if (sepIndex <= 0) {
							throw new SQLException(JDBCMessage.get().getMessage("jdbcutil.errorhostformat", host));
						}
						String ip = host.substring(0, sepIndex);
						String sport = host.substring(sepIndex + 1);
						int port;
						try {
							port = Integer.parseInt(sport);
						} catch (Exception e) {
							throw new SQLException(JDBCMessage.get().getMessage("jdbcutil.errorportformat", sport));
						}
						UnitClient uc = new UnitClient(ip, port);
						if (uc.isAlive()) {
							try {
								connId = uc.JDBCConnect(getJobSpace().getID());//由ID连接到服务器中预创建的JobSpace上
							} catch (Exception e) {
								throw new SQLException(e.getMessage(), e);
							}
							unitClient = uc;
							return unitClient;
						} else {
							errorIndex.add(new Integer(index));
							Logger.info("Unit: " + host + " is not alive.");
						}
					} else {
						errorIndex.add(new Integer(index));
						Logger.info("Unit " + (index + 1) + " is null.");
					}
					// Checked after every failure, so the loop ends with an error once each index
					// has failed once.
					if(errorIndex.size()==unitCount){
						throw new SQLException("All units are not alive.");
					}
				}
			}
		} else {
			return unitClient;
		}
	}

	public int getConnId() {
		return connId;
	}

	//随机选取一个分机序号，范围是0到count-1
	private int randomIndex(int count) {
		int index = (int) (Math.random() * (count + 1) % count);
		if (index < 0) {
			index = 0;
		} else if (index > count - 1) {
			index = count - 1;
		}
		return index;
	}

	public boolean isPlus(){
		return plus;
	}
	
	public void setPlus(boolean isPlus){
		plus = isPlus;
	}



}
