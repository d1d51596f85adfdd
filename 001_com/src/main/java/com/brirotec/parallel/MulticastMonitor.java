/*
 * One unbound socket does both jobs: broadcast sends the query from it, and run, on a daemon
 * thread, reads replies at that same socket for as long as it is open, so the thread must be
 * started to receive anything.
 */
package com.brirotec.parallel;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Finds running units: broadcast() sends "unit?" to the unit group; each UnitServer answers with
 * "host:port", which this thread passes to the listener.
 */
public class MulticastMonitor extends Thread {
  public static final String GROUP = "231.1.1.1";
  public static final int PORT = 18281;
  private MulticastListener listener;
  private MulticastSocket socket;

  public MulticastMonitor(MulticastListener listener) {
    this.listener = listener;
    try {
      socket = new MulticastSocket();
      socket.setTimeToLive(0); // the broadcast stays on this machine
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
    setDaemon(true);
  }

  public void broadcast() {
    try {
      byte[] b = "unit?".getBytes("UTF-8");
      socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(GROUP), PORT));
    } catch (Exception e) {
      com.brirotec.common.Logger.debug(e);
    }
  }

  public void run() {
    // One 256-byte buffer is reused for every reply; longer replies are cut off.
    byte[] buf = new byte[256];
    while (!socket.isClosed()) {
      try {
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        socket.receive(p);
        String s = new String(p.getData(), 0, p.getLength(), "UTF-8");
        // Splitting at the last colon keeps colons in the host, e.g. "::1:9000" gives "::1" and
        // 9000; a reply with no colon or a bad port throws, is logged, and the loop goes on.
        int i = s.lastIndexOf(':');
        listener.addUnitClient(s.substring(0, i), Integer.parseInt(s.substring(i + 1)));
      } catch (Exception e) {
        com.brirotec.common.Logger.debug(e);
      }
    }
  }
}
