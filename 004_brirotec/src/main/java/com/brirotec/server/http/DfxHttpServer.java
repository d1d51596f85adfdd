/*
 * Reads serverConfig.xml under a root directory, publishes its settings into the static Env (main
 * path, date formats, temp and search paths, buffer size and one DB session factory per JDBC data
 * source), then starts a JDK HttpServer that sends every request to DfxHttpHandler. The port,
 * backlog and server instance are static, so initConfig must run before startServer for the
 * configured port and maxLinks to apply. main ties the two together for a command-line start.
 */
package com.brirotec.server.http;

import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.DBConfig;
import com.brirotec.common.DBSessionFactory;
import com.brirotec.common.DBTypes;
import com.brirotec.common.Logger;
import com.brirotec.common.MessageManager;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Env;
import com.brirotec.dm.Sequence;
import com.brirotec.resources.ParallelMessage;
import com.brirotec.dm.httpserver.DfxHttpHandler;
import com.brirotec.web.view.IReportConfigManager;
import com.brirotec.web.view.JDBCDsConfigModel;
import com.brirotec.web.view.ReportConfigManagerImpl;
import com.brirotec.web.view.ReportConfigModel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

public class DfxHttpServer{
	private static int maxLinks = 50;
	private static int port = 8088;
	private static HttpServer httpServer;
	
	public static String dfxHome;
	static MessageManager mm = ParallelMessage.get();

	//加载配置信息 	
	public void initConfig(String rootDir) throws Exception {
		InputStream is = null;
		try {
			// Backslashes become forward slashes, so the later string concatenations always join
			// with "/".
			rootDir = StringUtils.replace(rootDir, "\\", "/");
			IReportConfigManager config = ReportConfigManagerImpl.getInstance();
			is = new FileInputStream(rootDir+"/serverConfig.xml");
			config.setInputStream(is);
			String sport = config.getInitParameter("port");
			if(sport!=null && sport.trim().length()>0){
				port = Integer.parseInt(sport);
			}
			String mls = config.getInitParameter("maxLinks");
			if(mls!=null &&mls.trim().length()>0){
				maxLinks = Integer.parseInt(mls);
			}
			
			String tmp = config.getInitParameter("ralbeTixMainPath");
			if(tmp==null || tmp.trim().length()==0){
				// A main path is required; without it, configuration stops before any Env setting
				// is made.
				throw new Exception(mm.getMessage("DfxHttpServer.emptyMainPath"));
			}
			tmp = StringUtils.replace(tmp, "\\", "/");
			File f = new File(tmp);
			// An existing ralbeTixMainPath is used as given; otherwise it is taken as relative to
			// rootDir, so "dfx" becomes rootDir + "/dfx".
			if(f.exists()){
				dfxHome = tmp ;
			}else{
				if(!tmp.startsWith("/")){
					tmp = "/"+tmp;
				}
				dfxHome = rootDir+tmp;
			}
			Env.setMainPath(dfxHome);
			// The resolved home is copied into the class of the same simple name in another
			// package, which keeps its own static copy.
			com.brirotec.dm.httpserver.DfxHttpServer.dfxHome = dfxHome;
			processJDBCDsConfig(config.getReportConfigModel());
			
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
			
			String ralbeTixTempPath = config.getInitParameter("ralbeTixTempPath");
			if(ralbeTixTempPath != null && ralbeTixTempPath.trim().length() > 0){
				Env.setTempPath(toAbsFilePath(rootDir, ralbeTixTempPath));
			}
			
			String ralbeTixSearchPath = config.getInitParameter("ralbeTixSearchPath");
			if(ralbeTixSearchPath != null && ralbeTixSearchPath.trim().length() > 0){
				// Entries are comma-separated, and each is resolved like ralbeTixTempPath.
				ArgumentTokenizer at = new ArgumentTokenizer(ralbeTixSearchPath, ',');
				String[] paths = new String[at.countTokens()];
				for(int k=0; at.hasMoreTokens(); k++){
					paths[k]= toAbsFilePath(rootDir, at.nextToken());
				}
				Env.setPaths(paths);
			}
			
			String ralbeTixFileBufferSize = config.getInitParameter("ralbeTixFileBufferSize");
			if(ralbeTixFileBufferSize != null && ralbeTixFileBufferSize.trim().length() > 0){
				Env.setFileBufSize(Integer.parseInt(ralbeTixFileBufferSize));
			}
		} finally {
			// If the file could not be opened, is is still null; the empty catch absorbs the close
			// failure as well, so the original exception propagates.
			try {
				is.close();
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Resolves a path like ralbeTixMainPath: an existing path comes back untouched, backslashes
	 * included, while "temp" under rootDir "C:/app" becomes "C:/app/temp". rootDir is expected to
	 * be slash-normalised already.
	 */
	private static String toAbsFilePath(String rootDir, String path){
		File file = new File(path);
		if(file.exists()) return path;
		
		path = StringUtils.replace(path, "\\", "/");
		if(!path.startsWith("/")){
			path = "/"+path;
		}
		return rootDir + path;
	}
	
	/**
	 * Builds a DBConfig for each named data source and registers its session factory in Env under
	 * that name. A null model or blank key is skipped, and a factory that fails to build is only
	 * printed, so the remaining sources are still registered.
	 */
	private static void processJDBCDsConfig(ReportConfigModel _config) {
		if (_config == null)
			return;
		String[] jcmKeys = _config.listDsModelKeys();
		for (int i = 0; i < jcmKeys.length; i++) {
			String jcmKey = jcmKeys[i];
			if (jcmKey == null || "".equals(jcmKey))
				continue;
			JDBCDsConfigModel jcm = _config.getDsValue(jcmKey);
			if (jcm != null) {
				DBConfig cfg = new DBConfig();
				cfg.setCaseSentence(s2Boolean(jcm.caseSentence));
				cfg.setClientCharset(jcm.clientCharset);
				cfg.setDBCharset(jcm.dbCharset);
				int dbtype = 1;
				try {
					// dbType may be a number such as "3" or a type name; a non-numeric value is
					// upper-cased and looked up in DBTypes.
					dbtype = Integer.parseInt(jcm.dbType);					
				} catch (Exception ex) {
					dbtype = DBTypes.getDBType(jcm.dbType.toUpperCase());
				}
				cfg.setDBType(dbtype);
				cfg.setDriver(jcm.driver);
				cfg.setName(jcmKey);				
				cfg.setNeedTranContent(s2Boolean(jcm.needTranContent));
				cfg.setNeedTranSentence(s2Boolean(jcm.needTranSentence));
				// Missing credentials become empty strings rather than null.
				cfg.setPassword(jcm.password==null?"":jcm.password);
				cfg.setUrl(jcm.url);
				cfg.setUser(jcm.userName==null?"":jcm.userName);
				cfg.setUseSchema(s2Boolean(jcm.useSchema));
				cfg.setAddTilde(s2Boolean(jcm.addTilde));
				try {
					DBSessionFactory dbsf = new DBSessionFactory(cfg);
					Env.setDBSessionFactory(jcmKey, dbsf);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Only "1" and "true" in any case give true; null, "0", "yes" and every other text give false.
	 */
	private static boolean s2Boolean(String s) {
		if (s == null) {
			return false;
		} else {
			if (s.equals("1")) {
				return true;
			} else if (s.equals("0")) {
				return false;
			} else {
				if (s.equalsIgnoreCase("true")) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
		
	public void  startServer() throws Exception{
		// A second call does nothing, because the server is held in a static field.
		if (httpServer!=null) return;
		
		// Startup is refused with a localized message when Sequence.checkExpiration returns false.
		boolean isExpired = !Sequence.checkExpiration();
		if (isExpired){
			throw new Exception(mm.getMessage("UnitServer.licenseExpire"));
		}
		InetSocketAddress inetSock = new InetSocketAddress(port);
		// maxLinks is passed as the socket backlog, i.e. how many pending connections may queue.
		httpServer = HttpServer.create(inetSock, maxLinks);
		httpServer.createContext("/", new DfxHttpHandler());
		// A null executor makes the server use its default executor for the handler.
		httpServer.setExecutor(null);
		httpServer.start();
		Logger.debug(mm.getMessage("DfxHttpServer.startinfo", port));
	}
	
	/**
	 * 第一个参数为rootpath	 
	 * @param args
	 */
	public static void main(String[] args) {
		try{
			DfxHttpServer server = new DfxHttpServer();
			// With no argument, args[0] throws ArrayIndexOutOfBoundsException, which is caught and
			// printed like any start-up failure.
			server.initConfig(args[0]);
			server.startServer();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
