/*
 * Keeps the process settings in static fields, so every reader sees the value set last and there
 * is no instance to create. Paths, formats, charset name, buffer size and parallel counts are
 * plain fields, read and written without locking. Only the named DB session factories are guarded,
 * by locking on their map. The parameter list is one object for the life of the process.
 */
package com.brirotec.dm;

import java.util.HashMap;

import com.brirotec.common.ISessionFactory;

/**
 * The settings of this process: main path and search paths, temp path, DB session factories,
 * formats, file buffer size, parallel counts and the local host/port of this node.
 */
public class Env {
	/**
	 * Default for fileBufSize, 64 KiB; FileObject reads the current value when it opens block
	 * input streams.
	 */
	public static final int FILE_BUFSIZE = 65536;
	private static String mainPath;
	/**
	 * Search paths that LocalFile tries, in order, for a relative name with option s when the name
	 * is not under the main path.
	 */
	private static String[] paths;
	private static String tempPath;
	/**
	 * Used by FileObject and LineImporter when no charset was given.
	 */
	private static String defaultCharsetName = "UTF-8";
	private static String dateFormat = "yyyy-MM-dd";
	private static String timeFormat = "HH:mm:ss";
	private static String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
	private static int fileBufSize = FILE_BUFSIZE;
	private static int parallelNum = 1;
	private static int callxParallelNum = 1;
	private static int nodeParallelNum = 1;
	private static String localHost;
	private static int localPort;
	private static final HashMap<String, ISessionFactory> dbsfs = new HashMap<String, ISessionFactory>();
	private static final ParamList paramList = new ParamList();

	public static String getMainPath() { return mainPath; }
	public static void setMainPath(String path) { mainPath = path; }
	/**
	 * The caller gets the array that was set, not a copy, so changing its entries changes the
	 * search paths.
	 */
	public static String[] getPaths() { return paths; }
	public static void setPaths(String[] p) { paths = p; }
	public static String getTempPath() { return tempPath; }
	public static void setTempPath(String path) { tempPath = path; }
	public static String getDefaultCharsetName() { return defaultCharsetName; }
	public static void setDefaultCharsetName(String name) { defaultCharsetName = name; }
	public static String getDateFormat() { return dateFormat; }
	public static void setDateFormat(String f) { dateFormat = f; }
	public static String getTimeFormat() { return timeFormat; }
	public static void setTimeFormat(String f) { timeFormat = f; }
	public static String getDateTimeFormat() { return dateTimeFormat; }
	public static void setDateTimeFormat(String f) { dateTimeFormat = f; }
	public static int getFileBufSize() { return fileBufSize; }
	public static void setFileBufSize(int size) { fileBufSize = size; }
	public static int getParallelNum() { return parallelNum; }
	public static void setParallelNum(int n) { parallelNum = n; }
	public static int getCallxParallelNum() { return callxParallelNum; }
	public static void setCallxParallelNum(int n) { callxParallelNum = n; }
	public static int getNodeParallelNum() { return nodeParallelNum; }
	public static void setNodeParallelNum(int n) { nodeParallelNum = n; }
	public static String getLocalHost() { return localHost; }
	public static void setLocalHost(String host) { localHost = host; }
	public static int getLocalPort() { return localPort; }
	public static void setLocalPort(int port) { localPort = port; }

	/** The global parameters of the process. */
	public static ParamList getParamList() { return paramList; }

	/**
	 * A name that was never set, or was set to null, gives null.
	 */
	public static ISessionFactory getDBSessionFactory(String name) {
		synchronized (dbsfs) { return dbsfs.get(name); }
	}

	public static void setDBSessionFactory(String name, ISessionFactory sf) {
		synchronized (dbsfs) { dbsfs.put(name, sf); }
	}

	public static void clearDBSessionFactories() {
		synchronized (dbsfs) { dbsfs.clear(); }
	}
}
