/*
 * ServerThread takes connection ids from m_ai with getAndIncrement, so the first id is 1 and ids
 * stay distinct across threads.
 */
package com.brirotec.docker.utils;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/** State shared by the docker server's connection threads. */
public class ImCommon {
	public String m_serverIP = null;
	public int m_serverPort = 9001;
	public boolean m_bManager = false;
	public Logger m_loger = Logger.getLogger("docker");
	// connection ids handed to users
	public AtomicInteger m_ai = new AtomicInteger(1);
}
