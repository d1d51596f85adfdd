/*
 * Runs the TCP accept loop for one node. The constructor reads docker_server.xml: the first Config
 * value is "host:port", the second is the shared directory stored in ImConfig, and an optional
 * third value "manager" makes this node a manager. Each accepted socket gets its own thread,
 * ServerThread on a manager and ServerBuddy otherwise, and all of them share one ImCommon.
 */
package com.brirotec.docker.server;

import com.brirotec.docker.utils.ImCommon;
import com.brirotec.docker.utils.ImConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class ImServer extends Thread{
	private ServerSocket server = null;
	private ImCommon m_common;
	public ImServer(){
		try{
			int port = 9001;
			ImConfig.init();
			m_common = new ImCommon();
			ImParseXml xml = new ImParseXml("docker_server.xml");
			List<String> list = xml.readXml("Config");
			// With fewer than two values the server falls back to port 9001 on all interfaces.
			// With "node1:9100" it binds port 9100 on node1's address, with a backlog of one.
			if(list.size() >= 2){
				String hostname = list.get(0);
				String[] vals = hostname.split(":");
				port = Integer.parseInt(vals[1]);
				m_common.m_serverIP = vals[0];
				InetAddress addr = InetAddress.getByName(vals[0]);
				ImConfig.docker_share_path = list.get(1);
				if(list.size() >= 3 && list.get(2).equalsIgnoreCase("manager"))
					m_common.m_bManager = true;
				server = new ServerSocket(port,1,addr);
			}
			else
				server = new ServerSocket(port);

			m_common.m_serverPort = port;
		}
		catch(Exception e){
			e.printStackTrace();
		}

	}
	  // 覆写Thread类的run()方法
	public void run(){
		try{

			while (true) {
				// A failure in the constructor leaves server null, so the loop ends at once.
				if(server == null){
					m_common.m_loger.warning("illegal quit......");
					break;
				}
				Socket sock = server.accept() ;
				if(sock != null){
					if(m_common.m_bManager)
					{
						ServerThread th = new ServerThread(m_common,sock);
						th.start();
						
					}
					else
					{
						ServerBuddy th = new ServerBuddy(m_common,sock);
						th.start();	
					}
				}
				// Waits one second before the next accept, so new connections are taken at most
				// about once a second.
				this.sleep(1000);
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			try {
				if(server != null)
					server.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		try{
			ImServer sv = new ImServer();
		    sv.start() ;
		    sv.m_common.m_loger.info("server start with port:9001");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


}
