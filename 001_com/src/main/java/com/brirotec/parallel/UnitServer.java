/*
 * Runs a node that serves one request per TCP connection, each on its own thread, and answers
 * multicast probes with its host:port. A connection reads a filtered serialized Object[],
 * dispatches it through execute, and writes back the result or the failure as an Exception. Script
 * runs are kept in tasks under an increasing id together with their thread. A cancel arriving on
 * another connection can then record its type and interrupt the runner. A shutdown reply is
 * written before the server socket closes, which ends the accept loop.
 */
package com.brirotec.parallel;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.Logger;
import com.brirotec.dm.CanceledException;
import com.brirotec.dm.Context;
import com.brirotec.dm.Env;
import com.brirotec.dm.LocalFile;
import com.brirotec.dm.Param;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Table;

import java.io.File;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Node server. Each connection carries one request, an Object[] {command, args...}, and gets one
 * reply object (an Exception on failure): "alive", "tasks" (Table TaskId,DfxName,ArgDesc,BeginTime),
 * "params" (Env parameters by space), "run" dfx Object[] (the script's first result), "cancel"
 * taskId [type] (the task stops, its caller gets a CanceledException), "shutdown"; "p.*" partition
 * file requests (PartitionUtil).
 */
public class UnitServer {
  private String host;
  private int port;
  private ServerSocket server;
  private int taskId = 0;
  /**
   * Task id to {dfx name, argument text, start millis, running thread, cancel type or null}. The
   * concurrent map lets tasks and cancel read it while runs add and remove entries.
   */
  private Map<Integer, Object[]> tasks = new ConcurrentHashMap<Integer, Object[]>();

  public UnitServer(String host, int port) {
    this.host = host;
    this.port = port;
  }

  /** path as is when absolute, else below start.home (or the working folder). */
  public static String getAbsolutePath(String path) {
    if (new File(path).isAbsolute()) {
        return path;
    }
    // A relative path resolves against the start.home system property, or user.dir when that is
    // unset.
    return new File(System.getProperty("start.home", System.getProperty("user.dir")), path).getAbsolutePath();
  }

  /** Serves until a shutdown request. */
  public void run() throws Exception {
    server = new ServerSocket(port, 50, InetAddress.getByName(host));
    Logger.info("Unit server started on " + host + ":" + port);
    // Started after the server socket exists, since its loop tests server.isClosed.
    answerMulticast();
    while (!server.isClosed()) {
      Socket s;
      try {
        // accept throws once shutdown closes the socket, which leaves the loop.
        s = server.accept();
      } catch (Exception e) {
        break;
      }
      // A thread per connection keeps a long run from blocking other requests, including a cancel
      // for that run.
      new Thread(() -> serve(s)).start();
    }
  }

  private void answerMulticast() {
    Thread t = new Thread(() -> {
      try (MulticastSocket ms = new MulticastSocket(MulticastMonitor.PORT)) {
        ms.joinGroup(InetAddress.getByName(MulticastMonitor.GROUP));
        // The probe's content is never read; only its sender address is used.
        byte[] buf = new byte[64];
        while (!server.isClosed()) {
          DatagramPacket p = new DatagramPacket(buf, buf.length);
          ms.receive(p);
          byte[] b = (host + ":" + port).getBytes("UTF-8");
          // The reply goes straight back to the prober, not to the group.
          ms.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
        }
      } catch (Exception e) {
        Logger.debug(e);
      }
    });
    t.setDaemon(true);
    t.start();
  }

  private void serve(Socket s) {
    // try-with-resources closes the socket after the one reply, whether or not the request
    // succeeded.
    try (Socket sock = s) {
      ObjectInputStream in = new ObjectInputStream(sock.getInputStream());
      // Only what the clients send: the request array with names, numbers, flags, path lists, file maps and the
      // script values of a run.
      in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.lang.Object;java.lang.String;java.lang.Number;"
          + "java.lang.Integer;java.lang.Long;java.lang.Double;java.lang.Boolean;java.math.BigDecimal;java.math.BigInteger;"
          + "java.util.Date;java.sql.Date;java.sql.Time;java.sql.Timestamp;java.util.ArrayList;java.util.CollSer;"
          + "java.util.ImmutableCollections$List*;java.util.HashMap;java.util.Map$Entry;com.brirotec.dm.Sequence;"
          + "com.brirotec.dm.Table;com.brirotec.dm.Record;com.brirotec.dm.DataStruct;com.brirotec.dm.ListBase1;!*"));
      // Any class not in the filter makes readObject throw. That is only logged, and the
      // connection closes without a reply.
      Object[] req = (Object[]) in.readObject();
      Object reply;
      try {
        reply = execute(req);
      } catch (Throwable e) {
        // Errors such as StackOverflowError are turned into an Exception with their text, so the
        // reply is still an Exception.
        reply = e instanceof Exception ? e : new Exception(e.toString());
      }
      ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
      out.writeObject(reply);
      out.flush();
      // Closing only after the reply is flushed lets the shutdown caller receive TRUE. The accept
      // loop then ends and main exits.
      if ("shutdown".equals(req[0])) {
          server.close();
      }
    } catch (Exception e) {
      Logger.debug(e);
    }
  }

  private Object execute(Object[] req) throws Exception {
    String cmd = (String) req[0];
    if (cmd.equals("alive") || cmd.equals("shutdown")) {
        return Boolean.TRUE;
    }
    if (cmd.equals("tasks")) {
      Table t = new Table(new String[] { "TaskId", "DfxName", "ArgDesc", "BeginTime" });
      for (Map.Entry<Integer, Object[]> e : tasks.entrySet()) {
        Object[] v = e.getValue();
        t.newLast(new Object[] { e.getKey(), v[0], v[1], v[2] });
      }
      return t;
    }
    if (cmd.equals("params")) {
      ParamList pl = Env.getParamList();
      // A missing parameter list gives an empty array, still under the single key Env.
      Param[] ps = new Param[pl == null ? 0 : pl.count()];
      for (int i = 0; i < ps.length; i++) {
          ps[i] = pl.get(i);
      }
      HashMap<String, Param[]> map = new HashMap<String, Param[]>();
      map.put("Env", ps);
      return map;
    }
    if (cmd.equals("cancel")) {
      // Removing first makes a second cancel of the same id return false.
      Object[] v = tasks.remove(req[1]);
      if (v != null) {
        // The type is stored before the interrupt, so runDfx can read it when it catches the
        // CanceledException.
        v[4] = req.length > 2 ? req[2] : CanceledException.TYPE_OTHER;
        ((Thread) v[3]).interrupt();
      }
      return v != null;
    }
    if (cmd.equals("run")) {
        return runDfx((String) req[1], (Object[]) req[2]);
    }
    if (cmd.startsWith("p.")) {
        return PartitionUtil.local(req);
    }
    throw new Exception("Unknown request: " + cmd);
  }

  private Object runDfx(String dfx, Object[] args) {
    Integer id;
    synchronized (this) {
      // The counter is taken under the server's lock so concurrent runs get distinct ids.
      id = ++taskId;
    }
    // The current thread is the one serve started for this connection, so a cancel interrupts
    // exactly this run.
    Object[] task = { dfx, java.util.Arrays.toString(args), System.currentTimeMillis(), Thread.currentThread(), null };
    tasks.put(id, task);
    try {
      PgmCellSet pcs = new LocalFile(dfx, "s").readPgmCellSet();
      ParamList pl = pcs.getParamList();
      Context ctx = new Context();
      // Arguments bind to the script's parameters by position. Extra arguments are dropped, and
      // parameters beyond the arguments are not set in ctx.
      for (int i = 0; args != null && i < args.length && pl != null && i < pl.count(); i++) {
        ctx.setParamValue(pl.get(i).getName(), args[i]);
      }
      pcs.reset();
      pcs.setContext(ctx);
      pcs.calculateResult();
      return pcs.nextResult();
    } catch (CanceledException e) {
      // The engine stops at its next cell; the caller gets the cancel with the type it was sent.
      throw task[4] == null ? e : new CanceledException((Integer) task[4]);
    } finally {
      // Removing in finally keeps tasks limited to running scripts, whether a run ended, failed or
      // was cancelled.
      tasks.remove(id);
    }
  }

  /** Starts the node named by the argument host:port, else the first free unit of config/unit.xml. */
  public static void main(String[] args) throws Exception {
    UnitContext uc = new UnitContext();
    com.brirotec.app.config.ConfigUtil.apply((com.brirotec.app.config.BrirotecConfig) uc.getConfigBean(), (byte) 1);
    String host = uc.getLocalHost();
    int port = uc.getLocalPort();
    // An argument with a colon after its first character overrides the configured address.
    // Splitting at the last colon keeps hosts that contain colons, such as a bracketed IPv6
    // literal.
    if (args.length > 0 && args[0].indexOf(':') > 0) {
      host = args[0].substring(0, args[0].lastIndexOf(':'));
      port = Integer.parseInt(args[0].substring(args[0].lastIndexOf(':') + 1));
    }
    new UnitServer(host, port).run();
    // System.exit also ends connection threads that are still running a script after shutdown.
    System.exit(0);
  }
}
