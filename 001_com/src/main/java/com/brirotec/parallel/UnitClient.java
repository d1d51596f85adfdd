/*
 * Sends Object[] requests, command first, to a UnitServer; ask opens a fresh socket per call and
 * reads exactly one serialized reply, so connect and close hold no state. The task, parameter,
 * untyped cancel and shutdown helpers log failures and return null or nothing, while connect,
 * execute and the typed cancel throw.
 */
package com.brirotec.parallel;

import com.brirotec.common.Logger;
import com.brirotec.dm.Param;
import com.brirotec.dm.Table;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;

/** Client of a UnitServer; every call is one request on its own connection. */
public class UnitClient {
  private String host;
  private int port;

  public UnitClient(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  /** Throws when the unit does not answer. */
  public void connect() throws Exception {
    ask("alive");
  }

  public void close() {
  }

  /** Runs a dfx on the unit with its arguments by position and returns its first result. */
  public Object execute(String dfx, Object[] args) throws Exception {
    return ask("run", dfx, args);
  }

  /** The running tasks, or null when the unit cannot be reached. */
  public Table getTaskList() {
    try {
      return (Table) ask("tasks");
    } catch (Exception e) {
      Logger.debug(e);
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  public HashMap<String, Param[]> getEnvParamList() {
    try {
      return (HashMap<String, Param[]>) ask("params");
    } catch (Exception e) {
      Logger.debug(e);
      return null;
    }
  }

  public void cancel(Integer taskId) {
    try {
      ask("cancel", taskId);
    } catch (Exception e) {
      Logger.debug(e);
    }
  }

  /** Cancels a task; the cancel type (CanceledException.TYPE_*) goes along, a failure is thrown. */
  public void cancel(Integer taskId, int cancelType) throws Exception {
    ask("cancel", taskId, cancelType);
  }

  public void shutDown() {
    try {
      ask("shutdown");
    } catch (Exception e) {
      Logger.debug(e);
    }
  }

  public String toString() {
    return host + ":" + port;
  }

  Object ask(Object... req) throws Exception {
    try (Socket s = new Socket()) {
      // Connecting waits at most 3000 ms, but no read timeout is set, so a long run call blocks
      // until the dfx ends.
      s.connect(new InetSocketAddress(host, port), 3000);
      // The output stream is made before the input stream because each ObjectInputStream first
      // reads the other side's header; the server reads first, so the reverse order here would
      // stall both sides.
      ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
      out.writeObject(req);
      out.flush();
      Object o = new ObjectInputStream(s.getInputStream()).readObject();
      // A failure travels as an Exception object and is rethrown, so callers see the server's own
      // exception.
      if (o instanceof Exception) {
        throw (Exception) o;
      }
      return o;
    }
  }
}
