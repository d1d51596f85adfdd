/*
 * Serves one accepted socket connection on its own thread, reading integer command codes and
 * acting on each until a start or stop command ends the loop. Code 1004 checks the sent user
 * against the server's records and receives a file into that user's home. Code 1010 reads a user
 * record, starts one container per buddy and replies with a connection id or an error. Code 1011
 * stops a numbered run of containers. The finally block in run closes the socket on every exit.
 */
package com.brirotec.docker.server;

import com.brirotec.docker.utils.DataType;
import com.brirotec.docker.utils.ImCommon;
import com.brirotec.docker.utils.ImUploadFile;
import com.brirotec.docker.utils.ImUserInfo;
import com.brirotec.docker.utils.ImUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;

/*
 * 服务端运行时的线程类
 */
class ServerBuddy extends Thread {
	
	private Socket m_sock = null;			//服务器端的Socket对象
	private OutputStream m_out = null;		//输出流对象
	private InputStream m_in = null;		//输入流对象
	private ImWorker m_work = null;
	private ImCommon m_common;

	//自定义构造函数
	public ServerBuddy(ImCommon common,Socket sk){
		try
		{
			m_common = common;
			m_sock = sk;
			m_work = new ImWorker(m_common.m_loger);
			m_out = sk.getOutputStream();
			m_in = sk.getInputStream();
			m_common.m_loger.info("ServerThread start...");
		}
		catch(IOException e)
		{
			e.printStackTrace();
			m_common.m_loger.warning("buddy Error: "+e.getMessage());
		}
	}

	
	/**
	 * Reads a 4-byte int. A value of -1 means an error string follows, which is logged. The -1 is
	 * still returned, so it matches no case in run and the loop reads again.
	 */
	private int response(InputStream is) throws Exception
	{
		DataInputStream dis = new DataInputStream(is);
		int result = dis.readInt();
		if(result == -1)
		{
			String errMsg = DataType.readString(is);
			m_common.m_loger.warning(errMsg);
		}
		return result;
	}

	//覆写Thread类的run()方法
	public void run(){
		int reqType = 0;
		boolean bLoop = true;
		try {
			while(bLoop)
			{
				// Codes other than 1004, 1010 and 1011 are ignored and the next code is read.
				reqType = response(m_in);
				switch (reqType) {
				case 1004: // Receive data from your buddy  
					{
						System.out.println("buddy NET_CMD_TRANSMIT");
						ImUserInfo uInfo = (ImUserInfo)DataType.readSerial(m_in);
						// The file goes into the home of the server's own record of the user, not the one sent.
						uInfo = m_work.checkUser(uInfo.m_name, uInfo.m_passwd);
						if(uInfo == null)
							throw new Exception("invalid user or password");
						ImUploadFile upd = new ImUploadFile(m_sock,m_common.m_loger);
						upd.recvFile(uInfo.m_homePath+File.separator+"demo");
					}
					break;
				case 1010: // start docker instance 
					{
						System.out.println("buddy NET_CMD_START ");
						doBuddyStart();
						// After a start or stop reply the loop ends, so each such request ends its
						// connection.
						bLoop = false;
					}
					break;
				case 1011: // stop docker instance 
					{
						doBuddyStop();
						bLoop = false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("buddy.run "+e.getMessage());
		}finally{
			try {
				if(m_sock != null)
				{
					m_sock.close();
					m_sock = null;
				}
				m_common.m_loger.info("buddy quit xxxxxxx\n");
			} catch (Exception e) {
				e.printStackTrace(); 
			}
		}
	}
	/**
	 * On Windows nothing is started and success is reported.
	 */
	private boolean doStart(String user,int port)  throws Exception
	{
		if(ImUtils.isWindows())
			return true;
		else
			return m_work.startDocker(user,port);
	}
	
	private int doBuddyStart() throws Exception{
		int nRet =0;
		ImUserInfo uInfo = (ImUserInfo)DataType.readSerial(m_in);
		if(uInfo != null){
			m_work.m_user = uInfo;
			// Ids come from the counter m_ai held in the shared ImCommon, so connections draw from
			// one sequence.
			m_work.m_user.m_connId = m_common.m_ai.getAndIncrement();
			if(!ImUtils.doConfigXml())
				m_common.m_loger.warning("do xml config false");
			int nUser = 0;
			Iterator<ImUserInfo.Buddy> it = uInfo.m_buddies.iterator();
			ImUserInfo.Buddy d = null;
			while(it.hasNext()){
				d = it.next();
				// A user "ann" with three buddies gets ann_0, ann_1 and ann_2, the same names
				// doBuddyStop rebuilds from a count.
				String sUser = String.format("%s_%d",uInfo.m_name,nUser++);
				if(!doStart(sUser,d.getPort())){
					m_common.m_loger.warning("buddyServer:"+uInfo.m_name+" start docker false");
					nRet = -3;
					// The first failure replies -3 plus the worker's message buffer and skips the
					// remaining buddies.
					DataType.writeInt(m_out,nRet);
					DataType.writeString(m_out,m_work.m_sbuf.toString());
					break;
				}
			}
			if(nRet >= 0){
				// Success reply is the connection id, then "name&uuid".
				DataType.writeInt(m_out,m_work.m_user.m_connId);
				DataType.writeString(m_out,m_work.m_user.m_name+"&"+m_work.m_user.m_uuid);
				m_common.m_loger.info("user="+uInfo.m_name+" login ok");
			}
		}else{
			System.out.println("buddy Start uInfo is null");
		}
		// Runs even when the record is null, in which case nothing was written and 0 is returned.
		m_out.flush();
		return nRet;
	}
	
	private void doBuddyStop() throws Exception {
		String user = DataType.readString(m_in);
		int nCnt = DataType.readInt(m_in); 
		if(user != null){
			// A count of zero or less stops nothing. A count of 2 stops user_0 and user_1.
			for(int i = 0; i < nCnt; ++i){
				String sUser= String.format("%s_%d",user,i);
				System.out.println("buddy NET_CMD_STOP="+sUser);
				m_work.stopDocker(sUser);
			}
		}
	}

}
