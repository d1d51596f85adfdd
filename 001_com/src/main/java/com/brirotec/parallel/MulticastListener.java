/*
 * Called on the monitor's thread once per reply, so a unit that answers twice is reported twice.
 */
package com.brirotec.parallel;

/** Told of each unit that answers a MulticastMonitor broadcast. */
public interface MulticastListener {
  void addUnitClient(String host, int port);
}
