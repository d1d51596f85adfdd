/*
 * Runs scripts for an in-process JDBC driver. getInstance builds one shared Server and reads
 * dfxConfig.xml for limits, JNDI data sources and remote node names. Connections are numbered by
 * nextId and kept in a ConnectionList. executeSql rewrites each statement into a call or callx
 * script, binds the parameters through toParamSequence and evaluates it in a fresh job space,
 * while a counter guarded by slotLock caps how many run at once. generateResultSet then turns
 * whatever the script returned into a ResultSet, with getType inferring each column's SQL type.
 * executeSql reads its limits from the shared instance, so getInstance must have run before the
 * first statement.
 */
package com.ralbetix.jdbc;

import com.brirotec.cellset.datamodel.Command;
import com.brirotec.cellset.datamodel.SqlCommand;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.DBTypes;
import com.brirotec.common.Escape;
import com.brirotec.common.JNDIConfig;
import com.brirotec.common.JNDISessionFactory;
import com.brirotec.common.Logger;
import com.brirotec.common.UUID;
import com.brirotec.dm.Context;
import com.brirotec.dm.DataStruct;
import com.brirotec.dm.Env;
import com.brirotec.dm.JobSpaceManager;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;
import com.brirotec.expression.function.Evaluator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.sql.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Process-wide engine state: configuration read once, the live connection registry, and the static
 * slot counter that all executeSql calls share.
 */
public class Server
{
  /**
   * Public constant; no code in this class reads it.
   */
  public static final int FETCH_DEFAULT = 1000;
  /**
   * Created lazily by getInstance and kept for the life of the class loader; the static slot
   * methods read their limits from it.
   */
  private static Server instance = null;
  private boolean alive;
  private Monitor monitor;
  /**
   * Configured upper bound on concurrent script runs, from the maxConcurrents element; it stays
   * Integer.MAX_VALUE when the element is missing, blank or not a number.
   */
  private int maxConcurrents = 2147483647;
  /**
   * Set to Integer.MAX_VALUE in init before it is compared with maxConcurrents, so the -1 here is
   * never used in that comparison.
   */
  private int defaultMaxConcurrents = -1;
  /**
   * Names of JNDI data sources whose config has autoConnect set to true, in file order.
   */
  private List jndiAutoConnects = new ArrayList();
  /**
   * Trimmed, non-blank host names from the nodes element; when non-empty, scripts not found
   * locally are sent to these hosts through callx.
   */
  private List hostNames = new ArrayList();
  private int timeout = 1800;
  /**
   * Effective cap checked by acquireSlot; init sets it to the smaller of defaultMaxConcurrents and
   * maxConcurrents.
   */
  private int maxConnection = 2147483647;
  /**
   * Milliseconds acquireSlot waits for a free slot, taken from the maxWaitTime element; it is 0
   * unless configured.
   */
  private long maxWaitTime;
  private ConnectionList connections = new ConnectionList();
  /**
   * Last id handed out by nextId; package-private and changed only inside the synchronized nextId.
   */
  int connectionId = 0;
  /**
   * Number of executeSql calls currently holding a slot, read and written only while holding
   * slotLock.
   */
  private static int activeCount = 0;

  /**
   * Monitor for activeCount; waiters in acquireSlot sleep on it and releaseSlot wakes them.
   */
  private static Object slotLock = new Object();

  private Server() {
  }

  /**
   * Builds the instance and loads the configuration on first use, then returns the same object on
   * every call.
   */
  public static Server getInstance() { if (instance==null){
      instance = new Server();
      instance.init();
    }
    return instance;
  }

  public boolean isAlive() {
    return this.alive;
  }

  /**
   * Marks the server alive and starts a new Monitor thread; each call creates a fresh Monitor.
   */
  public void start() {
    this.alive = true;
    this.monitor = new Monitor();
    this.monitor.start();
  }

  /**
   * Deactivates the monitor and drops every registered connection; start must have run first,
   * because monitor is only set there.
   */
  public void stop() {
    this.monitor.setActive(false);
    this.connections.clear();
    this.alive = false;
  }

  /**
   * Maps each .dfx file's full path to its name without the extension. It scans only the direct
   * children of each directory returned by Env.getPaths, so same-named scripts in two directories
   * both appear under different keys.
   */
  public Map getDfxList() {
    Map dfxList = new HashMap();
    Utils.Log(getClass().getClassLoader() + "---------" + Thread.currentThread().getContextClassLoader());
    String allpath = null;
    String[] paths = Env.getPaths();
    File file;
    File[] files;
    int i;
    // allpath is set to null just above, so only the Env.getPaths loop below adds entries.
    if (allpath != null) {
        file = new File(allpath);
        files = file.listFiles();
        for (i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.isFile() && (f.getName().endsWith(".dfx"))) {
                dfxList.put(f.getPath(), f.getName().replaceAll(".dfx", ""));
            }
        }
    }
    if (paths != null) {
        for (i = 0; i < paths.length; i++) {
            file = new File(paths[i]);
            files = file.listFiles();
            for (int j = 0; j < files.length; j++) {
                File f = files[j];
                if (f.isFile() && (f.getName().endsWith(".dfx"))) {
                    dfxList.put(f.getPath(), f.getName().replaceAll(".dfx", ""));
                }
            }
        }
    }
    return dfxList;
  }

  /**
   * Opens a script by bare name. The class path is searched first, then each Env path in order,
   * and the first match wins. Returns null when nothing matches. The caller owns the returned
   * stream and must close it.
   */
  public InputStream getDfxInputStream(String name) throws Exception {
    String[] paths = Env.getPaths();
    ClassLoader loader = Server.class.getClassLoader();
    // A resource on the class path named name plus ".dfx" takes precedence over files in the
    // configured directories.
    InputStream is = loader.getResourceAsStream(name + ".dfx");
    if (is != null) {
        return is;
    }
    if (paths != null) {
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            File[] files = file.listFiles();
            for (int j = 0; j < files.length; j++) {
                File f = files[j];
                // Only the file name is compared, so a script in a subdirectory of a configured
                // path is not found by this loop.
                if ((f.isFile()) && (f.getName().endsWith(".dfx")) && (name.equals(f.getName().replaceAll(".dfx", "")))) {
                    return new FileInputStream(f);
                }
            }
        }
    }
    return null;
  }

  /**
   * Returns the live list, not a copy; callers that change it change the server's state.
   */
  public List getJNDIAutoConnects()
  {
    return this.jndiAutoConnects;
  }

  public List getHostNames() {
    return this.hostNames;
  }

  /**
   * Runs once, right after construction. Example: with maxConcurrents 8 in dfxConfig.xml,
   * defaultMaxConcurrents becomes Integer.MAX_VALUE, and maxConnection becomes the smaller value,
   * 8.
   */
  private void init() {
    loadConfig();
    this.defaultMaxConcurrents = Integer.MAX_VALUE;
    this.maxConnection = (this.defaultMaxConcurrents > this.maxConcurrents ? this.maxConcurrents : this.defaultMaxConcurrents);
  }

  /**
   * Reads dfxConfig.xml and applies each top-level element it recognizes; unknown elements are
   * ignored. A missing file leaves all defaults in place. Numbers that fail to parse are logged
   * and skipped, so the previous value stays.
   */
  private void loadConfig() {
    InputStream infConf = new LocalFile("dfxConfig.xml", "s").getInputStream();
    Logger.debug("dfxConfig.xml:" + infConf);
    if (infConf == null) {
        return;
    }
    SAXReader saxReader = new SAXReader();
    try {
        // do not resolve external entities or DTDs
        saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (Exception e) {
        // parser does not support these features
    }
    Document doc = null;
    try {
        doc = saxReader.read(infConf);
    } catch (Exception e1) {
        e1.printStackTrace();
    }
    // Each child of the root is dispatched by name, ignoring case, so MaxConcurrents and
    // maxconcurrents are both accepted.
    Element root = doc.getRootElement();
    List list = root.elements();
    for (int i = 0; i < list.size(); i++) {
        Element ele = (Element)list.get(i);
        if ("maxConcurrents".equalsIgnoreCase(ele.getName())) {
        if (ele.getText() != null) {
            String mc = ele.getText();
            if (mc != null) {
                mc = mc.trim();
                try {
                    if (mc.length() > 0) {
                        this.maxConcurrents = Integer.parseInt(mc);
                    }
                } catch (Exception e) {
                      Logger.warn(e.getMessage(), e);
                }
            }
        }
      }
      else if ("maxWaitTime".equalsIgnoreCase(ele.getName())) {
          if (ele.getText() != null) {
              String maxWaitTime = ele.getText();
              if (maxWaitTime != null) {
                  maxWaitTime = maxWaitTime.trim();
                  try {
                      if (maxWaitTime.length() > 0) {
                          // Interpreted as milliseconds by acquireSlot, both for the wait call and
                          // for the elapsed-time check.
                          this.maxWaitTime = Long.parseLong(maxWaitTime);
                      }
                  } catch (Exception e) {
                      Logger.warn(e.getMessage(), e);
                  }
              }
          }
      }
      else if ("log".equalsIgnoreCase(ele.getName())) {
          if (ele.getText() != null) {
              // The text names a properties file, resolved through LocalFile, whose contents
              // replace the Logger configuration.
              String log = ele.getText().trim();
              Logger.debug("log file = " + log);
              InputStream logConf = new LocalFile(log, "s").getInputStream();
              boolean result = false;
              if (logConf != null) {
                  Properties prop = new Properties();
                  try {
                      // If loading fails, the exception is swallowed and result stays false; the
                      // debug line below is the only trace.
                      prop.load(logConf);
                      Logger.setPropertyConfig(prop);
                      result = true;
                      logConf.close();
                  } catch (Exception e) {
                  }
              }
            Logger.debug("log properties loaded: " + result);
          }
      }
      else if ("jndi-ds-configs".equalsIgnoreCase(ele.getName())) {
        // Two passes over the children. The first finds the prefix, so it applies to every data
        // source no matter where jndi-prefix appears among them. Unlike the other names,
        // jndi-prefix is matched case-sensitively.
        List subElems = ele.elements();
        String jndiPrefix = "";
        for (int j = 0; j < subElems.size(); j++) {
            Element subele = (Element)subElems.get(j);
            if ("jndi-prefix".equals(subele.getName())) {
                if (subele.getText() != null) {
                    String jp = subele.getText();
                    if (jp != null) {
                        jndiPrefix = jp.trim();
                    }
                }
            }
        }
        // Guarantees exactly one separator. Example: prefix "java:comp/env" becomes
        // "java:comp/env/", and a source named ds1 gets the JNDI name "java:comp/env/ds1". An
        // empty prefix leaves the bare name.
        if ((jndiPrefix.length() > 0) && (!jndiPrefix.endsWith("/"))) {
            jndiPrefix = jndiPrefix + "/";
        }
        // Each jndi-ds-config sits in its own try block, so one bad entry is logged and the rest
        // still load.
        for (int j = 0; j < subElems.size(); j++) {
            Element subele = (Element)subElems.get(j);
            if ("jndi-ds-config".equalsIgnoreCase(subele.getName())) {
                try {
                    List attrs = subele.elements();

                    int autoConnect = 0;
                    String clientCharset = null;
                    String dbCharset = null;
                    String name = null;

                    boolean needTranContent = false;
                    boolean needTranSentence = false;
                    int dbType = 0;
                    for (int k = 0; k < attrs.size(); k++) {
                        Element attr = (Element)attrs.get(k);
                        String attrName = attr.getName();
                        if (attrName.equalsIgnoreCase("name")) {
                            if (attr.getText() != null) {
                                String n = attr.getText();
                                if (n != null) {
                                    n = n.trim();
                                }
                                name = n;
                            }
                        }
                        else if (attrName.equalsIgnoreCase("dbType")) {
                            if (attr.getText() != null) {
                                String t = attr.getText();
                                if (t != null) {
                                    t = t.trim();
                                }
                                try {
                                    // Accepts either a number or a database type name; a
                                    // non-numeric value is upper-cased and looked up through
                                    // DBTypes.getDBType.
                                    dbType = Integer.parseInt(t);
                                } catch (Exception e) {
                                    dbType = DBTypes.getDBType(t.toUpperCase());
                                }
                            }
                        }
                        else if (attrName.equalsIgnoreCase("dbCharset")) {
                            if (attr.getText() != null) {
                                String c = attr.getText();
                                if (c != null) {
                                    c = c.trim();
                                }
                                dbCharset = c;
                            }
                        }
                        else if (attrName.equalsIgnoreCase("clientCharset")) {
                                if (attr.getText() != null) {
                                    String c = attr.getText();
                                    if (c != null) {
                                        c = c.trim();
                                    }
                                    clientCharset = c;
                                }
                        }
                        else if (attrName.equalsIgnoreCase("needTranContent")) {
                            if (attr.getText() != null) {
                                String t = attr.getText();
                                if (t != null) {
                                    t = t.trim();
                                }
                                // Boolean.parseBoolean yields true only for "true" in any case;
                                // any other text, such as "yes", gives false.
                                needTranContent = Boolean.parseBoolean(t);
                            }
                        }
                        else if (attrName.equalsIgnoreCase("needTranSentence")) {
                            if (attr.getText() != null) {
                                String t = attr.getText();
                                if (t != null) {
                                    t = t.trim();
                                }
                                needTranSentence = Boolean.parseBoolean(t);
                            }
                        }
                        else if ((attrName.equalsIgnoreCase("autoConnect")) &&
                          (attr.getText() != null)) {
                            String a = attr.getText();
                            if (a != null) {
                                a = a.trim();
                            }
                            // Only the text "true", ignoring case, enables auto-connect; any other
                            // value leaves it off.
                            if ("true".equalsIgnoreCase(a)) {
                                autoConnect = 1;
                            }
                        }
                    }
                    JNDIConfig jndiConfig = new JNDIConfig(0);
                    jndiConfig.setClientCharset(clientCharset);
                    jndiConfig.setDBCharset(dbCharset);
                    jndiConfig.setName(name);
                    // The lookup name is the prefix plus the raw name; a source with no name
                    // element gets null for its name.
                    jndiConfig.setJNDI(jndiPrefix + name);

                    jndiConfig.setNeedTranContent(needTranContent);
                    jndiConfig.setNeedTranSentence(needTranSentence);
                    if (autoConnect != 0) {
                        this.jndiAutoConnects.add(jndiConfig.getName());
                    }
                    JNDISessionFactory dbSessionFactory = new JNDISessionFactory(jndiConfig);
                    // Registers the factory under the plain name, without the prefix. Scripts
                    // refer to the source by that name, and a later entry with the same name
                    // replaces the earlier one.
                    Env.setDBSessionFactory(jndiConfig.getName(), dbSessionFactory);
                    Logger.debug("load jndi [" + jndiConfig.getName() + "]");
                } catch (Exception e) {
                    Logger.warn(e.getMessage(), e);
                }
            }
        }
      } else if ("nodes".equalsIgnoreCase(ele.getName())) {
          List subElems = ele.elements();
          for (int x = 0; x < subElems.size(); x++) {
              Element subele2 = (Element)subElems.get(x);
              // The node tag is matched case-sensitively; entries whose text is blank after
              // trimming are dropped.
              if ("node".equals(subele2.getName())) {
                  String hostname = subele2.getText();
                  if ((hostname != null) && (hostname.trim().length() > 0))
                      this.hostNames.add(hostname.trim());
              }
          }
      }
    }
      if (infConf != null)
          try {
              infConf.close();
          } catch (IOException e) {
          }
  }

  public void setTimeout(int timeout)
  {
    this.timeout = timeout;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public int getMaxConnection() {
    return this.maxConnection;
  }

  /**
   * Numbers the connection through the singleton's nextId and adds it to the registry that
   * getConnection searches.
   */
  public InternalConnection connect(InternalDriver driver, String address) throws SQLException { InternalConnection con = new InternalConnection(driver, getInstance().nextId(), address);
    this.connections.add(con);
    return con;
  }

  public ConnectionList getConnections() {
    return this.connections;
  }

  /**
   * Linear search by id over the registry; returns null when no connection has that id.
   */
  public InternalConnection getConnection(int cid) throws SQLException {
    for (int i = 0; i < this.connections.count(); i++) {
      InternalConnection con = this.connections.get(i);
      if (con.getID() == cid) {
        return con;
      }
    }
    return null;
  }

  /**
   * Synchronized, so concurrent connects never receive the same id. The first id is 1. Once the
   * counter reaches Integer.MAX_VALUE it is reset to 1 and then incremented, so the next id after
   * that is 2.
   */
  synchronized int nextId() {
    if (this.connectionId == 2147483647)
      this.connectionId = 1;
    this.connectionId++;
    return this.connectionId;
  }

  // Waits for a free execution slot; fails if none is freed within maxWaitTime ms.
  private static void acquireSlot() {
        // Start time is taken before the lock, so time spent waiting to enter the synchronized
        // block counts toward maxWaitTime.
        long start = System.currentTimeMillis();
        synchronized (slotLock) {
            // A loop rather than an if, because a woken thread must recheck the count: another
            // thread may have taken the freed slot first, or the wake-up may be spurious.
            while (activeCount >= instance.maxConnection) {
                try {
                    slotLock.wait(instance.maxWaitTime);
                } catch (InterruptedException e) {
                }
                long now = System.currentTimeMillis();
                // Gives up with a RuntimeException once the total wait since start reaches
                // maxWaitTime. executeSql wraps that exception in an SQLException.
                if (now - start >= instance.maxWaitTime) {
                    throw new RuntimeException("timeout");
                }
            }
            // Taken only after the count is below maxConnection. Every successful acquire must be
            // matched by exactly one releaseSlot.
            activeCount += 1;
        }
    }

    private static void releaseSlot() {
        synchronized (slotLock) {
            activeCount -= 1;
            // Wakes a single waiter; one slot was freed, so only one thread can proceed.
            slotLock.notify();
        }
    }


  /**
   * Rewrites the statement text into a script expression and evaluates it on con's context with
   * the bound parameters. The slot is always released and the job space always closed in the
   * finally block, whichever branch returns or throws. Any failure, including an SQLException
   * raised inside, reaches the caller wrapped as a new SQLException with the original as its
   * cause.
   */
  public static Object executeSql(String sql, ArrayList params, InternalConnection con) throws SQLException {
    String jobSpaceId = null;
    boolean acquired = false;
    try
    {
      acquireSlot();
      // Set only after acquireSlot returns, so a timeout in acquireSlot does not lead to a release
      // of a slot that was never taken.
      acquired = true;

      String s = sql.trim();
      Logger.info("SQL:[" + s + "]");
      Utils.Log("sql === " + s);

      Logger.info("param size : [" + (params == null ? "0,null" : new StringBuilder().append("").append(params.size()).toString()) + "]");
      Logger.debug("fp7 = " + Sequence.getFunctionPoint((byte)1, 7) + ", fp2=" + Sequence.getFunctionPoint((byte)1, 2));
      // Cleared before every statement, so state left by an earlier statement on the same
      // connection is reset first.
      con.resetContext();
      boolean needReturn = true;
      // ">" runs an expression without returning a result, "=" evaluates an expression
      if (s.startsWith(">")) {
        needReturn = false;
        s = s.substring(1);
        // Both the ">" and "=" forms evaluate raw expressions, so both require the same
        // function-point check before anything runs.
        if (!Sequence.getFunctionPoint((byte)1, 2))
          throw new SQLException("need JDBC advance permission!");
      }
      else if (s.toLowerCase().startsWith("=")) {
        if (!Sequence.getFunctionPoint((byte)1, 2)) {
          throw new SQLException("need JDBC advance permission!");
        }
        s = s.substring(1);
      }
      else if (s.startsWith("call") || s.startsWith("{call")) {
        // JDBC escape syntax: "{call x(?)}" has its braces removed, leaving "call x(?)". A leading
        // brace without a closing one is kept and fails the check below.
        if ((s.startsWith("{")) && (s.endsWith("}")))
        {
          s = s.substring(1, s.length() - 1);
        }

        if (!s.startsWith("call")) {
          throw new SQLException("execute StoredProcedure must state with 'call '");
        }

        // The call( form puts the script name as the first argument. Example: call(report,?) gives
        // the name "report.dfx" and the argument text "?". The name is quoted with
        // Escape.addEscAndQuote, and the arguments follow after a comma.
        if (s.startsWith("call(")) {
          int index = s.indexOf(",");
          if (index == -1) {
            // With no comma there are no arguments: the call( prefix, every ")" and every double
            // quote are stripped, leaving the bare name.
            String dfxName = s.replaceAll("call\\(", "").replaceAll("\\)", "").replaceAll("\"", "").trim();
            if (!dfxName.toLowerCase().endsWith(".dfx")) {
              dfxName = dfxName + ".dfx";
            }
            String nodesString = getNodesString(dfxName);
            if (nodesString != null)
              s = "callx(" + Escape.addEscAndQuote(dfxName, '"') + nodesString + ")(1)";
            else
              s = "call(" + Escape.addEscAndQuote(dfxName, '"') + ")";
          }
          else {
            String dfxName = s.substring(0, index);
            String argText = s.substring(index + 1).trim();
            if (argText.endsWith(")")) {
              argText = argText.substring(0, argText.length() - 1).trim();
            }
            dfxName = dfxName.replaceAll("call\\(", "").replaceAll("\"", "").trim();
            if (!dfxName.toLowerCase().endsWith(".dfx")) {
              dfxName = dfxName + ".dfx";
            }
            String nodesString = getNodesString(dfxName);
            if (nodesString != null)
              s = "callx(" + Escape.addEscAndQuote(dfxName, '"') + (argText.length() > 0 ? "," + argText : "") + nodesString + ")(1)";
            else {
              s = "call(" + Escape.addEscAndQuote(dfxName, '"') + (argText.length() > 0 ? "," + argText : "") + ")";
            }
          }
        }
        else {
          // The "call name(args)" form. Example: "call testJDBC(?)" gives s_tmp "testJDBC(?)", so
          // dfxName is "testJDBC.dfx" and argText is "?". "call testJDBC" gets "()" appended
          // first, so it has no arguments.
          String s_tmp = s.replaceAll("call ", "");
          if ((s_tmp.indexOf('(') == -1) && (s_tmp.indexOf(')') == -1))
          {
            s_tmp = s_tmp + "()";
          }
          // Parentheses must close the text; "call a(b)c" is rejected here, before the name is
          // taken.
          if (!s_tmp.endsWith(")")) {
            throw new SQLException("execute StoredProcedure must end with ')'");
          }
          int index = s_tmp.indexOf('(');
          if (index == -1) {
            throw new SQLException("execute StoredProcedure must contain '()'");
          }
          if (index == 0) {
            throw new SQLException("execute StoredProcedure must contain a name");
          }
          // Single quotes are removed, so call 'x'() names x.dfx.
          String dfxName = s_tmp.substring(0, index).replaceAll("'", "");
          String argText = s_tmp.substring(index + 1, s_tmp.length() - 1).trim();
          if (!dfxName.toLowerCase().endsWith(".dfx"))
          {
            dfxName = dfxName + ".dfx";
          }
          String nodesString = getNodesString(dfxName);
          if (nodesString != null)
            s = "callx(" + Escape.addEscAndQuote(dfxName, '"') + (argText.length() > 0 ? "," + argText : "") + nodesString + ")(1)";
          else
            s = "call(" + Escape.addEscAndQuote(dfxName, '"') + (argText.length() > 0 ? "," + argText : "") + ")";
        }
      }
      else if (s.startsWith("$")) {
        // A "$" statement is parsed as a Command. An SQL command is executed directly on the
        // connection and returns at once, without a job space, so the finally block only releases
        // the slot. Any other command text is treated as a script name plus arguments.
        Command cmd = Command.parse(s);
        if (cmd.getType() == Command.SQL) {
          return con.runSqlCmd((SqlCommand)cmd);
        }
        s = buildCallScript(s);
      }
      else {
        s = buildCallScript(s);
      }

      Context ctx = con.getCtx();
      // Each evaluation gets its own job space under a random id; the finally block closes it
      // whether the script succeeds or fails.
      jobSpaceId = UUID.randomUUID().toString();
      ctx.setJobSpace(JobSpaceManager.getSpace(jobSpaceId));
      // The parameter list becomes a single Sequence, one element per JDBC parameter, passed
      // alongside the script to Evaluator.calc.
      Object obj = Evaluator.calc(s, toParamSequence(params), null, ctx);
      // For the ">" form, the result is computed and then discarded, so the caller sees null.
      if (!needReturn)
        obj = null;
      return obj;
    } catch (Exception e) {
      e.printStackTrace();
      SQLException se = new SQLException(e.getMessage());
      se.initCause(e);
      throw se;
    } finally {
      if (jobSpaceId != null) JobSpaceManager.closeSpace(jobSpaceId);
      if (acquired) releaseSlot();
    }
  }

  /**
   * Converts JDBC parameter values into one Sequence, in order. Arrays become nested Sequences or
   * Tables, and everything else is added as is. Null or empty input gives an empty Sequence.
   */
  private static Sequence toParamSequence(List params) throws SQLException {
    Sequence seq = new Sequence();
    if ((params != null) && (params.size() > 0)) {
      for (int i = 0; i < params.size(); i++) {
        Object obj = params.get(i);
        if ((obj instanceof Array)) {
          // A java.sql.Array is unwrapped first, so its Java array is converted by the branches
          // below just like a plain array.
          obj = ((Array)obj).getArray();
        }
        Sequence tempSeq = new Sequence();
        Object[] args = null;
        short[] args_short = null;
        int[] args_int = null;
        long[] args_long = null;
        double[] args_double = null;
        float[] args_float = null;
        boolean[] args_boolean = null;

        // a two-dimensional array becomes a table whose first row holds the field names
        if ((obj instanceof Object[][])) {
          Object[][] rows = (Object[][])obj;
          Table table = null;
          if (rows.length >= 1) {
            String fns1 = null;
            String fns2 = null;
            String[] fields = new String[rows[0].length];
            String[] newFields = new String[rows[0].length];
            DataStruct ds = new DataStruct();
            for (int k = 0; k < rows[0].length; k++) {
              Object field = rows[0][k];
              // A null header cell becomes the field name "".
              if (field != null) {
                fns1 = field.toString();
                fns2 = field.toString();
                fields[k] = fns1;
                newFields[k] = fns2;
              } else {
                fns1 = "";
                fns2 = "";
                fields[k] = fns1;
                newFields[k] = fns2;
              }
            }
            DataStruct dataStruct = new DataStruct(fields);

            table = new Table(dataStruct);
          } else {
            // An empty outer array gives a Table with no declared structure and no rows.
            table = new Table();
          }
          // Data starts at row 1, since row 0 held the names; each row's cells are set by
          // position.
          for (int k = 1; k < rows.length; k++) {
            Record r = table.newLast();
            for (int j = 0; j < rows[k].length; j++) {
              r.set(j, rows[k][j]);
            }
          }
          seq.add(table);
        } else if ((obj instanceof Object[])) {
          args = (Object[])obj;
          for (int k = 0; k < args.length; k++)
            tempSeq.add(args[k]);
          seq.add(tempSeq);
        } else if ((obj instanceof short[])) {
          args_short = (short[])obj;
          for (int k = 0; k < args_short.length; k++)
            tempSeq.add(new Short(args_short[k]));
          seq.add(tempSeq);
        } else if ((obj instanceof int[])) {
          args_int = (int[])obj;
          for (int k = 0; k < args_int.length; k++)
            tempSeq.add(new Integer(args_int[k]));
          seq.add(tempSeq);
        } else if ((obj instanceof long[])) {
          args_long = (long[])obj;
          for (int k = 0; k < args_long.length; k++)
            tempSeq.add(new Long(args_long[k]));
          seq.add(tempSeq);
        } else if ((obj instanceof double[])) {
          args_double = (double[])obj;
          for (int k = 0; k < args_double.length; k++)
            tempSeq.add(new Double(args_double[k]));
          seq.add(tempSeq);
        } else if ((obj instanceof float[])) {
          args_float = (float[])obj;
          for (int k = 0; k < args_float.length; k++)
            tempSeq.add(new Float(args_float[k]));
          seq.add(tempSeq);
        } else if ((obj instanceof boolean[])) {
          args_boolean = (boolean[])obj;
          for (int k = 0; k < args_boolean.length; k++)
            tempSeq.add(new Boolean(args_boolean[k]));
          seq.add(tempSeq);
        }
        else {
          // Scalars and null go in unchanged, keeping their position, so a script sees the
          // parameters in the order they were bound.
          seq.add(obj);
        }

        Logger.debug("param" + (i + 1) + "=[" + obj + "]");
      }
    }

    return seq;
  }

  /**
   * Handles plain "name args" text. Example: "sales 10,20" gives the name "sales.dfx", and the
   * arguments "10,20" are passed verbatim after a comma. Empty or null text is rejected with
   * SQLException.
   */
  private static String buildCallScript(String sql)
    throws SQLException
  {
    String script = sql;
    if ((script == null) || (script.length() == 0)) {
      throw new SQLException("The dfx name is empty.");
    }
    script = script.trim();
    ArgumentTokenizer at = new ArgumentTokenizer(script, ' ');
    String dfxFile = script;
    String params = null;
    if (at.hasNext()) {
      // The first token from ArgumentTokenizer, split on spaces, is the script name; everything
      // after it, trimmed, is the argument text.
      dfxFile = at.next();
      if (dfxFile.length() < script.length()) {
        params = script.substring(dfxFile.length(), script.length());
        if (params != null) {
          params = params.trim();
        }
      }
    }
    // The extension is added only if missing, ignoring case, so "a.DFX" is left as it is.
    if (!dfxFile.toLowerCase().endsWith(".dfx")) {
      dfxFile = dfxFile + ".dfx";
    }
    String nodesString = getNodesString(dfxFile);
    if (nodesString != null)
      script = "callx(" + Escape.addEscAndQuote(dfxFile, '"') + (params != null ? new StringBuilder().append("").append(params.length() > 0 ? new StringBuilder().append(",").append(params).toString() : "").toString() : "") + nodesString + ")(1)";
    else {
      script = "call(" + Escape.addEscAndQuote(dfxFile, '"') + (params != null ? new StringBuilder().append("").append(params.length() > 0 ? new StringBuilder().append(",").append(params).toString() : "").toString() : "") + ")";
    }
    return script;
  }

  // Returns the node list argument for callx, or null when the dfx exists locally or no nodes are configured.
  public static String getNodesString(String dfxFile)
  {
    // A script found through LocalFile always runs locally, even when nodes are configured.
    LocalFile file = new LocalFile(dfxFile, "s");
    if (file.exists()) {
      return null;
    }
    List hostNames = getInstance().getHostNames();
    if (hostNames.isEmpty()) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < hostNames.size(); i++) {
      String hostName = (String)hostNames.get(i);
      if (i > 0) {
        sb.append(",");
      }
      sb.append(Escape.addEscAndQuote(hostName, '"'));
    }
    // Example: hosts h1 and h2 give ";[" followed by each quoted host name, separated by a comma,
    // then "]"; the callers append this after the last argument.
    return ";[" + sb.toString() + "]";
  }

  /**
   * Turns a script result into a JDBC ResultSet. Tables, Sequences and Records become in-memory
   * rows, a cursor is wrapped for streaming, and any other value becomes one row and one column
   * named fn. Returns null when the result is null.
   */
  public static ResultSet generateResultSet(Object obj, String fn) throws SQLException {
    if (obj == null) return null;

    String[] fns = null;
    ArrayList rowList = null;
    ResultSetMetaData metaData = null;
    int[] types = null;
    Object value = null;
    if ((obj instanceof Table)) {
      Table table = (Table)obj;
      fns = table.dataStruct().getAllFieldNames();
      types = new int[fns.length];
      // flag[k] marks that column k already has a type. Only the first non-null value decides it,
      // so a column holding null, 5, "x" is typed INTEGER.
      int[] flag = new int[fns.length];
      rowList = new ArrayList(table.length());
      for (int i = 1; i <= table.length(); i++) {
        ArrayList colList = new ArrayList(fns.length);
        Object object = table.get(i);
        // A slot that is not a Record still takes up a row, filled with nulls, so the row count
        // always equals the table length.
        if ((object != null) && ((object instanceof Record))) {
          value = null;
          Record record = (Record)table.get(i);
          for (int k = 0; k < fns.length; k++) {
            value = record.getFieldValue(fns[k]);
            colList.add(value);
            if ((value != null) && (flag[k] != 1))
            {
              types[k] = getType(value, types[k]);
              flag[k] = 1;
            }
          }
        } else {
          for (int k = 0; k < fns.length; k++) {
            colList.add(null);
          }
        }
        rowList.add(colList);
      }
    }
    else if ((obj instanceof Sequence)) {
      Sequence sequence = (Sequence)obj;
      // An empty Sequence gives one column named fn with no rows. Its type stays 0, which is
      // java.sql.Types.NULL.
      if (sequence.length() == 0) {
        fns = new String[] { fn };
        types = new int[fns.length];
        rowList = new ArrayList(sequence.length());
      }
      else {
        Object tempObj = sequence.get(1);
        // The first element decides the shape: if it is a Record, its field names become the
        // columns for every row, and later records are read by those names.
        if ((tempObj != null) && ((tempObj instanceof Record))) {
          Record record = (Record)tempObj;
          fns = record.dataStruct().getAllFieldNames();
          types = new int[fns.length];
          int[] flag = new int[fns.length];
          rowList = new ArrayList(sequence.length());
          for (int i = 1; i <= sequence.length(); i++) {
            ArrayList colList = new ArrayList(fns.length);
            Object object = sequence.get(i);
            if ((object != null) && ((object instanceof Record))) {
              value = null;
              record = (Record)sequence.get(i);
              for (int k = 0; k < fns.length; k++) {
                value = record.getFieldValue(fns[k]);
                colList.add(value);
                if ((value != null) && (flag[k] != 1))
                {
                  types[k] = getType(value, types[k]);
                  flag[k] = 1;
                }
              }
            } else {
              for (int k = 0; k < fns.length; k++) {
                colList.add(null);
              }
            }
            rowList.add(colList);
          }
        }
        else {
          fns = new String[] { fn };
          types = new int[fns.length];
          int[] flag = new int[fns.length];
          rowList = new ArrayList(sequence.length());
          for (int i = 1; i <= sequence.length(); i++) {
            value = sequence.get(i);
            ArrayList colList = new ArrayList(1);
            colList.add(value);
            rowList.add(colList);
            if (value != null) {
              // In the single-column case, the type is widened by every non-null value, not just
              // the first. Example: 1 gives INTEGER, then 2L widens it to BIGINT, then "x" turns
              // it to VARCHAR.
              types[0] = getType(value, types[0]);
              if (flag[0] != 1) {
                types[0] = getType(value, types[0]);
                flag[0] = 1;
              }
            }
          }
        }
      }
    }
    else if ((obj instanceof Record)) {
      Record record = (Record)obj;
      fns = record.dataStruct().getAllFieldNames();
      types = new int[fns.length];
      rowList = new ArrayList(1);
      ArrayList colList = new ArrayList(fns.length);
      for (int i = 0; i < fns.length; i++) {
        // A lone Record becomes one row, read by field position rather than by name.
        value = record.getFieldValue(i);
        colList.add(value);
        if (value != null) {
          types[i] = getType(value, types[i]);
        }
      }
      rowList.add(colList);
    }
    else if ((obj instanceof ICursor)) {
      ICursor cursor = (ICursor)obj;
      // A cursor is passed through as is; no rows are read here, and no metadata is built.
      return new ResultSet(cursor);
    }
    else {
      fns = new String[] { fn };
      types = new int[1];
      rowList = new ArrayList(1);
      ArrayList colList = new ArrayList(1);
      colList.add(obj);
      if (obj != null) {
        types[0] = getType(obj, types[0]);
      }
      rowList.add(colList);
    }

    // Column types that never saw a non-null value stay 0, which is Types.NULL.
    metaData = new ResultSetMetaData(fns, types);
    return new ResultSet(rowList, metaData);
  }

  public static ResultSet generateResultSet(Object obj) throws SQLException {
    return generateResultSet(obj, "Field");
  }

  // Widens the column's java.sql.Types code to fit the value; incompatible types fall back to VARCHAR.
  public static int getType(Object value, int colType) {
    // colType 0, which is Types.NULL, means no type has been seen yet. Numeric widening is kept
    // inside the integer family and inside FLOAT/DOUBLE. Example: an Integer with colType 0 gives
    // INTEGER, with BIGINT stays BIGINT, and with DOUBLE gives JAVA_OBJECT.
    int type = colType;
    if ((value instanceof String)) {
      if ((colType == 0) || (colType == Types.VARCHAR)) {
        type = Types.VARCHAR;
      }
      else
        type = Types.JAVA_OBJECT;
    }
    else if ((value instanceof Byte)) {
      if ((colType == 0) || (colType == Types.TINYINT))
        type = Types.TINYINT;
      else if ((colType == Types.SMALLINT) || (colType == Types.INTEGER) || (colType == Types.BIGINT))
        type = colType;
      else
        type = Types.JAVA_OBJECT;
    }
    else if ((value instanceof Short)) {
      if ((colType == 0) || (colType == Types.TINYINT) || (colType == Types.SMALLINT))
        type = Types.SMALLINT;
      else if ((colType == Types.INTEGER) || (colType == Types.BIGINT))
        type = colType;
      else
        type = Types.JAVA_OBJECT;
    }
    else if ((value instanceof Integer)) {
      if ((colType == 0) || (colType == Types.TINYINT) || (colType == Types.SMALLINT) || (colType == Types.INTEGER))
        type = Types.INTEGER;
      else if (colType == Types.BIGINT)
        type = colType;
      else
        type = Types.JAVA_OBJECT;
    }
    else if ((value instanceof Long)) {
      if ((colType == 0) || (colType == Types.TINYINT) || (colType == Types.SMALLINT) || (colType == Types.INTEGER) || (colType == Types.BIGINT))
      {
        type = Types.BIGINT;
      }
      else
        type = Types.JAVA_OBJECT;
    }
    else if ((value instanceof Float)) {
      if ((colType == 0) || (colType == Types.FLOAT))
        type = Types.FLOAT;
      else if (colType == Types.DOUBLE)
        type = colType;
      else
        type = Types.JAVA_OBJECT;
    }
    else if ((value instanceof Double)) {
      if ((colType == 0) || (colType == Types.FLOAT) || (colType == Types.DOUBLE))
        type = Types.DOUBLE;
      else
        type = Types.JAVA_OBJECT;
    }
    else if ((value instanceof BigDecimal)) {
      // Decimal, date and time values and byte[] set their type without regard to colType.
      type = Types.DECIMAL;
    }
    else if ((value instanceof Timestamp)) {
      type = Types.TIMESTAMP;
    }
    else if ((value instanceof Time)) {
      type = Types.TIME;
    }
    else if ((value instanceof Date)) {
      type = Types.DATE;
    }
    else if ((value instanceof byte[]))
      type = Types.BLOB;
    else {
      type = Types.JAVA_OBJECT;
    }

    // JAVA_OBJECT is never returned: mixed or unknown values are reported as VARCHAR.
    if (type == Types.JAVA_OBJECT) {
      type = Types.VARCHAR;
    }
    return type;
  }

  /**
   * Small demonstration client: it loads the driver, opens a local connection, calls testJDBC with
   * 11, and prints each row with its columns separated by commas.
   */
  public static void main(String[] argv) {
    Logger.setLevel(Level.DEBUG);
    java.sql.Connection con = null;
    java.sql.PreparedStatement statement = null;
    try {
      Class.forName("com.ralbetix.jdbc.InternalDriver");
      con = DriverManager.getConnection("jdbc:ralbetix:local://");
      statement = con.prepareCall("call testJDBC(?)");
      statement.setInt(1, 11);
      java.sql.ResultSet resultSet = statement.executeQuery();
      int cc = resultSet.getMetaData().getColumnCount();
      while (resultSet.next()) {
        for (int c = 0; c < cc; c++) {
          if (c > 0) System.out.print(",");
          System.out.print(resultSet.getObject(c + 1));
        }
        System.out.println();
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Statement and connection are closed in reverse order of opening, and close failures are
      // ignored so that both are attempted.
      if (statement != null)
        try {
          statement.close();
        } catch (SQLException e) {
        }
      if (con != null)
        try {
          con.close();
        }
        catch (Exception e)
        {
        }
    }
  }
}
