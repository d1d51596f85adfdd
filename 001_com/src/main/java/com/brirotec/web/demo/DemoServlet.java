/*
 * Serves a browser front end for editing and running a 20-row by 5-column cell program kept in
 * each HTTP session. init records the config file path, and loadConfig reads global settings into
 * the environment and registers every JDBC and JNDI data source. The first JDBC source registered
 * becomes dsName. service dispatches on the numeric action parameter. It can rebuild the session's
 * cell set from the cmds text, start a CalculateThread and poll it until it finishes or times out,
 * report per-cell results, render one cell as a table, clear values, stop the running thread, or
 * return a stored program file as delimited text.
 */
package com.brirotec.web.demo;

import com.ralbetix.jdbc.ResultSet;
import com.ralbetix.jdbc.Server;
import com.brirotec.cellset.IColCell;
import com.brirotec.cellset.INormalCell;
import com.brirotec.cellset.IRowCell;
import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.CellLocation;
import com.brirotec.common.DBConfig;
import com.brirotec.common.DBSession;
import com.brirotec.common.DBSessionFactory;
import com.brirotec.common.DBTypes;
import com.brirotec.common.JNDIConfig;
import com.brirotec.common.JNDISessionFactory;
import com.brirotec.common.Logger;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;
import com.brirotec.util.CellSetUtil;
import com.brirotec.web.view.IReportConfigManager;
import com.brirotec.web.view.JDBCDsConfigModel;
import com.brirotec.web.view.JNDIDsConfigModel;
import com.brirotec.web.view.ReportConfigManagerImpl;
import com.brirotec.web.view.ReportConfigModel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DemoServlet extends HttpServlet {
	/**
	 * Values of the action request parameter; anything that does not parse falls back to
	 * ACTION_CALCALL.
	 */
	public static final int ACTION_CALCALL = 1;
	public static final int ACTION_CALCACELL = 2;
	public static final int ACTION_GETRESULT = 3;
	public static final int ACTION_CLEARRESULT = 4;
	public static final int ACTION_STOPRUN = 5;
	public static final int ACTION_LOADDFX = 6;
	/**
	 * Data source used by CalculateThread. It is set from the first JDBC source that registers
	 * successfully and is never replaced after that.
	 */
	public static String dsName;
	/**
	 * Limit on sessions that may own a cell set, checked in cmds2dfx; the maxUsers config
	 * parameter can override it.
	 */
	public static int maxUsers = 20;
	/**
	 * Seconds service waits for a calculation before killing its thread; the maxCalcTime config
	 * parameter can override it.
	 */
	public static int maxCalcTime = 30;
	/**
	 * Maps session id to DBSession. CalculateThread.newContext fills it lazily and destroy closes
	 * every entry.
	 */
	public static HashMap conns = new HashMap();

	public void init() throws ServletException {
		System.out.println("ralbeTix demo initing......");

		ServletContext application = this.getServletContext();

		// 设置配置文件的路径
		String configFilePath = this.getServletConfig().getInitParameter("configFile");
		// loadConfig(ServletContext) reads the path back from this attribute, so it must be stored
		// first. A failed load is only printed, and init still completes.
		application.setAttribute("___ralbeTixConfigFile", configFilePath);

		try {
			loadConfig(application);
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("ralbeTix demo inited......");
	}

	public static void loadConfig(ServletContext application) throws Exception {
		String configFilePath = (String) application.getAttribute("___ralbeTixConfigFile");
		if("".equals(configFilePath) || configFilePath == null){
			throw new ServletException("No ralbeTix config file!");
		}

		loadConfig(application, configFilePath);
	}

	public static void loadConfig(ServletContext application,
			String configFilePath) throws Exception {
		IReportConfigManager config = ReportConfigManagerImpl.getInstance();
		// Every init parameter below is read from this stream. An unset or blank parameter leaves
		// the current value unchanged.
		config.setInputStream(application.getResourceAsStream(configFilePath));

		String logConfig = config.getInitParameter("logConfig");
		if (logConfig != null && logConfig.trim().length() > 0) {
			InputStream lcis = application.getResourceAsStream(logConfig);
			if (lcis != null) {
				Properties p = new Properties();
				try {
					p.load(lcis);
					Logger.setPropertyConfig(p);
					// Errors while loading the log properties are ignored, and logging keeps its
					// earlier setup.
					lcis.close();
				} catch (Exception e) {
				}
			}
		}

		String users = config.getInitParameter("maxUsers");
		if (users != null && users.trim().length() > 0) {
			try {
				// A non-numeric value is ignored and the current limit stays, 20 users or 30
				// seconds by default.
				maxUsers = Integer.parseInt(users);
			} catch (Exception e) {
			}
		}

		String times = config.getInitParameter("maxCalcTime");
		if (times != null && times.trim().length() > 0) {
			try {
				maxCalcTime = Integer.parseInt(times);
			} catch (Exception e) {
			}
		}
		String regCode = config.getInitParameter("regCode");
		if (regCode != null && regCode.trim().length() > 0) {
			Sequence.setRegCode(regCode);
		}

		String ralbeTixDateFormat = config.getInitParameter("ralbeTixDateFormat");
		if (ralbeTixDateFormat != null && ralbeTixDateFormat.trim().length() > 0) {
			Env.setDateFormat(ralbeTixDateFormat);
		}

		String ralbeTixTimeFormat = config.getInitParameter("ralbeTixTimeFormat");
		if (ralbeTixTimeFormat != null && ralbeTixTimeFormat.trim().length() > 0) {
			Env.setTimeFormat(ralbeTixTimeFormat);
		}

		String ralbeTixDatetimeFormat = config.getInitParameter("ralbeTixDatetimeFormat");
		if (ralbeTixDatetimeFormat != null && ralbeTixDatetimeFormat.trim().length() > 0) {
			Env.setDateTimeFormat(ralbeTixDatetimeFormat);
		}

		String ralbeTixMainPath = config.getInitParameter("ralbeTixMainPath");
		if (ralbeTixMainPath != null && ralbeTixMainPath.trim().length() > 0) {
			Env.setMainPath(toAbsFilePath(application, ralbeTixMainPath));
		}

		String ralbeTixTempPath = config.getInitParameter("ralbeTixTempPath");
		if (ralbeTixTempPath != null && ralbeTixTempPath.trim().length() > 0) {
			Env.setTempPath(toAbsFilePath(application, ralbeTixTempPath));
		}

		String ralbeTixSearchPath = config.getInitParameter("ralbeTixSearchPath");
		if (ralbeTixSearchPath != null && ralbeTixSearchPath.trim().length() > 0) {
			// Search paths are comma-separated and each one goes through toAbsFilePath. For
			// example, "lib,data" becomes two paths under the web root unless those names already
			// exist on disk.
			ArgumentTokenizer at = new ArgumentTokenizer(ralbeTixSearchPath, ',');
			String[] paths = new String[at.countTokens()];
			int k = 0;
			while (at.hasMoreTokens()) {
				paths[k++] = toAbsFilePath(application, at.nextToken());
			}

			Env.setPaths(paths);
		}

		String ralbeTixFileBufferSize = config.getInitParameter("ralbeTixFileBufferSize");
		if (ralbeTixFileBufferSize != null && ralbeTixFileBufferSize.trim().length() > 0) {
			// Unlike the limits above, a non-numeric buffer size throws out of loadConfig.
			Env.setFileBufSize(Integer.parseInt(ralbeTixFileBufferSize));
		}

		// 处理所有的数据源信息
		processJDBCDsConfig(config.getReportConfigModel());
		processJNDIDsConfig(config.getReportConfigModel());
	}

	/**
	 * Returns the path unchanged when it exists on disk. Otherwise it is treated as web-app
	 * relative: backslashes become slashes and a leading slash is added, so "WEB-INF\dfx" is
	 * looked up as "/WEB-INF/dfx". getRealPath may return null when the container cannot map the
	 * path.
	 */
	private static String toAbsFilePath(ServletContext application, String path) {
		File file = new File(path);
		if (file.exists())
			return path;

		path = StringUtils.replace(path, "\\", "/");
		if (!path.startsWith("/"))
			path = "/" + path;

		return application.getRealPath(path);
	}

	private static void processJDBCDsConfig(ReportConfigModel _config) {
		if (_config == null)
			return;

		String[] jcmKeys = _config.listDsModelKeys();
		for (int i = 0; i < jcmKeys.length; i++) {
			String jcmKey = jcmKeys[i];
			if (jcmKey == null || "".equals(jcmKey))
				continue;

			JDBCDsConfigModel jcm = _config.getDsValue(jcmKey);
			if (jcm == null)
				continue;

			DBConfig cfg = new DBConfig();
			cfg.setCaseSentence(s2Boolean(jcm.caseSentence));
			cfg.setClientCharset(jcm.clientCharset);
			cfg.setDBCharset(jcm.dbCharset);

			// dbType may be a number or a type name. A name is upper-cased before the DBTypes
			// lookup, so "oracle" and "ORACLE" resolve the same way.
			int dbtype = 1;
			try {
				dbtype = Integer.parseInt(jcm.dbType);
			} catch (Exception e) {
				dbtype = DBTypes.getDBType(jcm.dbType.toUpperCase());
			}// end try
			cfg.setDBType(dbtype);

			cfg.setDriver(jcm.driver);
			cfg.setName(jcmKey);
			cfg.setNeedTranContent(s2Boolean(jcm.needTranContent));
			cfg.setNeedTranSentence(s2Boolean(jcm.needTranSentence));
			// A missing password or user name becomes an empty string.
			cfg.setPassword((jcm.password == null ? "" : jcm.password));
			cfg.setUrl(jcm.url);
			cfg.setUser((jcm.userName == null ? "" : jcm.userName));
			cfg.setUseSchema(s2Boolean(jcm.useSchema));
			cfg.setAddTilde(s2Boolean(jcm.addTilde));

			try {
				DBSessionFactory dbsf = new DBSessionFactory(cfg);
				Env.setDBSessionFactory(jcmKey, dbsf);
				if(dsName==null) dsName = jcmKey;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static void processJNDIDsConfig(ReportConfigModel _config) {
		if (_config == null)
			return;

		String[] jcmKeys = _config.listJndiDsModelKeys();
		for (int i = 0; i < jcmKeys.length; i++) {//循环所有的数据源配置
			String jcmKey = jcmKeys[i];
			if (jcmKey == null || "".equals(jcmKey))
				continue;

			JNDIDsConfigModel jcm = _config.getJndiDsValue(jcmKey);
			if (jcm == null)
				continue;

			int dbtype = 1;
			try {
				dbtype = Integer.parseInt(jcm.dbType);
			} catch (Exception e) {
				dbtype = DBTypes.getDBType(jcm.dbType.toUpperCase());
			}

			JNDIConfig cfg = new JNDIConfig(0);
			cfg.setClientCharset(jcm.clientCharset);
			cfg.setDBCharset(jcm.dbCharset);
			cfg.setName(jcmKey);
			// The JNDI lookup name is the configured prefix followed by the source key, for
			// example "java:comp/env/" and "demo" give "java:comp/env/demo".
			cfg.setJNDI(jcm.jndiPrefix + jcmKey);
			cfg.setNeedTranContent(s2Boolean(jcm.needTranContent));
			cfg.setNeedTranSentence(s2Boolean(jcm.needTranSentence));

			try {
				JNDISessionFactory jndisf = new JNDISessionFactory(cfg);
				Env.setDBSessionFactory(jcmKey, jndisf);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns true for "1" or for "true" in any case; null, "0" and every other value give false.
	 */
	private static boolean s2Boolean(String s) {
		if (s == null)
			return false;
		if (s.equals("1"))
			return true;
		if (s.equals("0"))
			return false;
		if (s.equalsIgnoreCase("true"))
			return true;
		return false;
	}
	
	public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		PrintWriter pw = null;
		try {
			request.setCharacterEncoding("UTF-8");
			String tmp = request.getParameter("action");
			// A missing or non-numeric action leaves ACTION_CALCALL, so a bare request runs the
			// whole program.
			int action = DemoServlet.ACTION_CALCALL;
			try {
				action = Integer.parseInt(tmp);
			}catch(Throwable t){
			}

			ServletContext application = getServletContext();
			response.setContentType("text/html; charset=UTF-8");
			pw = response.getWriter();
			HttpSession session = request.getSession();

			String cmds = request.getParameter("cmds");
			String cellId = request.getParameter("cellId");
			// When cmds is present, the session's cell set is created if needed and its
			// expressions are overwritten. Without cmds the existing set, which may be null, is
			// used as it is.
			PgmCellSet dfx = cmds2dfx(session, cmds);
			CalculateThread ct = null;

			switch (action) {
			case DemoServlet.ACTION_CALCALL:
				ct = new CalculateThread(dfx, session);
				ct.start();
				// Stored so that a later ACTION_STOPRUN request can reach this thread.
				session.setAttribute("currThread", ct);

				// Polls every 300 ms. Once more than maxCalcTime seconds have passed (30000 ms by
				// default), kill sets isOver and the timeout message, and the loop falls through
				// to report it.
				long t1 = System.currentTimeMillis();
				while (true) {
					if (ct.isOver) {

					} else {
						long t2 = System.currentTimeMillis();
						if ((t2 - t1) > (maxCalcTime * 1000)) { // 超时处理
							ct.kill();
						} else {
							Thread.currentThread();
							Thread.sleep(300);
							continue;
						}
					}

					String msg = ct.getErrorMsg();
					if (msg == null) {
						// On success the reply is the per-cell flag list; any failure is sent as
						// "error:" followed by the message.
						pw.println(getCellsResult(dfx));
					}else {
						pw.println("error:" + msg);
					}
					break;
				}
				break;
			case DemoServlet.ACTION_CALCACELL:
				ct = new CalculateThread(dfx, session);
				// cellId names the only cell to run; the polling below works the same way as for
				// ACTION_CALCALL.
				ct.setRunCell(cellId);
				ct.start();
				session.setAttribute("currThread", ct);

				t1 = System.currentTimeMillis();
				while (true) {
					if (ct.isOver) {

					} else {
						long t2 = System.currentTimeMillis();
						if ((t2 - t1) > (maxCalcTime * 1000)) { // 超时处理
							ct.kill();
						} else {
							Thread.currentThread();
							Thread.sleep(300);
							continue;
						}
					}

					String msg = ct.getErrorMsg();
					if (msg == null) {
						pw.println(getCellsResult(dfx));
					} else {
						pw.println("error:" + msg);
					}

					break;
				}
				break;
			case DemoServlet.ACTION_GETRESULT:
				if (dfx == null) {
					pw.println("");
					break;
				}

				// The label parameter names the value column and defaults to "value". A null cell
				// value gives an empty reply.
				Object cellValue = dfx.getCell(cellId).getValue();
				String result = "";
				if (cellValue != null) {
					String valueLabel = request.getParameter("label");
					if(valueLabel == null) valueLabel = "value";
					ResultSet rs = Server.generateResultSet(cellValue, valueLabel);
					HtmlTable ht = new HtmlTable(rs);
					result = ht.generateHtml();
				}
				pw.println(result);
				break;
			case DemoServlet.ACTION_CLEARRESULT:
				// Clearing values also resets isFirst to "1", so the next single-cell run builds a
				// new context.
				clearCellValue(session);
				setIsFirst(session, "1");
				break;
			case DemoServlet.ACTION_STOPRUN:
				ct = (CalculateThread) session.getAttribute("currThread");
				if (ct != null)
					ct.stopMe();
				break;
			case DemoServlet.ACTION_LOADDFX:
				String dfxName = request.getParameter("dfx");

				// The name is resolved under WEB-INF, and a resolved path whose canonical location
				// is outside that directory is refused. For example, "../x" resolves to the web
				// root and fails.
				String dfxPath = application.getRealPath("/WEB-INF/" + dfxName);
				if (dfxPath != null && !isInDir(application.getRealPath("/WEB-INF/"), dfxPath)) {
					throw new Exception("Invalid dfx file: " + dfxName);
				}
				String exps = readDfx(dfxPath);

				pw.print(exps);
				
				break;
			}
		} catch (Throwable t) {
			String msg = t.getMessage();
			// Every error, including the busy message from cmds2dfx, reaches the client as
			// "error:" plus its message. Null messages and the busy message are not logged.
			if(msg != null && !msg.startsWith("The server is busy now")) {
				Logger.error(t.getMessage(), t);
			}
			
			if(pw != null)
				pw.println("error:" + t.getMessage());
		}finally{
			try{
				pw.close();
			}catch(Exception ex){}
		}
	}

	private PgmCellSet cmds2dfx(HttpSession session, String cmds)throws Exception {
		PgmCellSet dfx = (PgmCellSet) session.getAttribute("dfx");
		
		if (cmds == null) {
			return dfx;
		}
		
		// A session gets its cell set the first time it sends cmds. The user count in the dfxs
		// attribute is checked and raised while holding the ServletContext lock, so two concurrent
		// first requests cannot both get past the limit. With maxUsers 20 and dfxs already at 20,
		// the request fails with the busy message.
		if(dfx==null){
			ServletContext application = session.getServletContext();
			synchronized(application){
				Integer dfxs = (Integer)application.getAttribute("dfxs");
				if(dfxs!=null && dfxs.intValue()>=maxUsers){
					throw new Exception("The server is busy now, please try again later.");
				}
				
				if(dfxs==null){
					dfxs = new Integer(1);
				}else{
					dfxs = new Integer(dfxs.intValue()+1);
				}
				
				application.setAttribute("dfxs", dfxs);
				System.out.println("A new ralbeTix user comes in, now there are "+dfxs.intValue()+" users.");
			}
			
			// Fixed at 20 rows by 5 columns, the same grid that readDfx sends.
			dfx = new PgmCellSet(20, 5);
			session.setAttribute("dfx", dfx);
		}

		// Rows are split on "(|||)" and columns on "($$$)", and cell positions count from 1. For
		// example, "=1($$$)=2(|||)=3" sets row 1 columns 1 and 2, then row 2 column 1. Blank text
		// clears that cell's expression.
		ArrayList rows = str2list(cmds, "(|||)");
		for (int i = 0; i < rows.size(); i++) {
			String s = (String) rows.get(i);
			ArrayList cols = str2list(s, "($$$)");
			for (int j = 0; j < cols.size(); j++) {
				String s1 = (String) cols.get(j);
				if(s1.trim().length()==0){
					s1 = null;
				}
				dfx.getCell(i + 1, j + 1).setExpString(s1);
			}
		}

		return dfx;
	}

	/**
	 * Splits on the literal delimiter (not a regex) and keeps empty pieces. For example,
	 * "a(|||)(|||)b" gives "a", "" and "b", and a trailing delimiter adds a final empty string.
	 */
	private ArrayList str2list(String s, String delim) {
		ArrayList list = new ArrayList();
		int pos = -1;
		while((pos=s.indexOf(delim))>=0){
			list.add(s.substring(0,pos));
			s = s.substring(pos+delim.length());
		}
		
		list.add(s);
		return list;
	}

	/**
	 * Resolves both paths canonically, then walks up from the file's parent and returns true once
	 * the base is reached. A file directly in the base counts as inside, but the base itself does
	 * not, and a null dir always gives false.
	 */
	private static boolean isInDir(String dir, String path) throws IOException {
		if (dir == null)
			return false;
		File base = new File(dir).getCanonicalFile();
		File f = new File(path).getCanonicalFile().getParentFile();
		while (f != null) {
			if (f.equals(base))
				return true;
			f = f.getParentFile();
		}
		return false;
	}

	/**
	 * isFirst "0" tells CalculateThread that the cell set already has a context; any other value,
	 * or none, makes the next single-cell run create one.
	 */
	public static void setIsFirst(HttpSession session, String yesno) {
		session.setAttribute("isFirst", yesno);
	}

	/**
	 * Loads a stored program and flattens its first 20 rows by 5 columns into one string. The 100
	 * expressions come first in row order, joined by "($$)", followed by "($$)" and 5
	 * comma-separated column widths, then "($$)" and 20 row heights. A missing cell gives an empty
	 * expression, and a missing row or column gives a size of 20.
	 */
	private String readDfx(String path) throws Throwable {
		StringBuffer sb = new StringBuffer();

		PgmCellSet pcs = CellSetUtil.readPgmCellSet(path);
		String heights = "";
		String widths = "";
		for (int row = 1; row <= 20; row++) {
			IRowCell rowCell = null;
			try{
				rowCell = pcs.getRowCell(row);
			}catch(Throwable t){}
			if (heights.length() > 0) {
				heights += ",";
			}
			if(rowCell!=null) heights  += (int)rowCell.getHeight();
			else heights  += "20";
			
			for (int col = 1; col <= 5; col++) {
				String exp = "";
				INormalCell cell = null;
				try{
					cell = pcs.getCell(row, col);
				}catch(Throwable t){}
				
				if (cell != null) {
					exp = cell.getExpString();
				}
				if (exp == null)
					exp = "";
				// The separator goes before every cell except the first, so the 100 expressions
				// have 99 separators between them.
				if (row > 1 || col > 1) {
					sb.append("($$)");
				}
				sb.append(exp);
				
				//收集列宽
				if(row == 1) {
					// Widths are collected only during the first row, so each of the 5 columns
					// appears once.
					IColCell colCell = null;
					try{
						colCell = pcs.getColCell(col);
					}catch(Throwable t){}
					
					if (widths.length() > 0) {
						widths += ",";
					}
					if(colCell!=null) widths  += (int)colCell.getWidth();
					else widths  += "20";
				}
			}
		}

		sb.append("($$)").append(widths).append("($$)").append(heights);
		return sb.toString();
	}
	
	/**
	 * Lists every cell as id:flag, joined by commas. The flag is "1" only when the value is
	 * non-null and produces at least one result row; otherwise it is "0", including when the
	 * conversion throws.
	 */
	private String getCellsResult(PgmCellSet dfx){
		StringBuffer sb = new StringBuffer();
		for (int r = 1; r <= dfx.getRowCount(); r++) {
			for (int c = 1; c <= dfx.getColCount(); c++) {
				String cellId = CellLocation.getCellId(r, c);
				
				Object cellValue = dfx.getCell(cellId).getValue();
				String value = "0";
				if (cellValue != null) {
					try{
						ResultSet rs = Server.generateResultSet(cellValue, "value");
						if(rs.next()) {
							value = "1";
						}
					}catch(Exception ex){}
				}
				if(sb.length()>0) sb.append(",");
				sb.append(cellId).append(":").append(value);
			}
		}

		return sb.toString();
	}
	
	/**
	 * Sets the values of rows 1 to 10, columns 1 to 5, to null and leaves their expressions in
	 * place. Does nothing when the session has no cell set.
	 */
	private void clearCellValue(HttpSession session) {
		PgmCellSet dfx = (PgmCellSet) session.getAttribute("dfx");
		if(dfx==null) return;
		
		for (int row = 1; row <= 10; row++) {
			for (int col = 1; col <= 5; col++) {
				INormalCell cell = dfx.getCell(row, col);
				cell.setValue(null);
			}
		}		
	}
	
	/**
	 * Closes each stored DBSession at shutdown; a failure on one does not stop the others from
	 * closing.
	 */
	public void destroy() {
		Iterator it = conns.keySet().iterator();
		while(it.hasNext()){
			String id = (String)it.next();
			
			DBSession dbs = (DBSession)conns.get(id);
			try{
				dbs.close();
			}catch(Throwable t){}
		}
	}
}
