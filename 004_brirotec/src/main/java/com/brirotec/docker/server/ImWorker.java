/*
 * Performs the container work for one connection. m_user holds the user being served; checkUser
 * loads it, or the caller assigns it, and it must be set before startDocker, the exec methods or
 * copyConfigXmlFile read its fields. Each action builds a command line from the ImConfig script
 * paths and runs it through "sh -c" via ImUtils.execCmd. The captured output is left in m_sbuf for
 * the caller to forward.
 */
package com.brirotec.docker.server;

import com.brirotec.docker.utils.ImConfig;
import com.brirotec.docker.utils.ImUserInfo;
import com.brirotec.docker.utils.ImUserParseXml;
import com.brirotec.docker.utils.ImUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class ImWorker {
	public ImUserInfo m_user = null;
	public StringBuffer m_sbuf = null;
	private Logger m_loger = null;
	public ImWorker(Logger log){
		m_loger = log;
		m_sbuf = new StringBuffer();
	}
	
	/**
	 * Parses docker_users.xml, resolved against the working directory, with a handler filtered by
	 * the credentials. Exactly one match is accepted and stored in m_user. Zero or several
	 * matches, or a parse error, return null and leave m_user unchanged.
	 */
	public ImUserInfo checkUser(String username,String passwd){
		ImUserInfo  uRet = null;
		SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			SAXParser parser = factory.newSAXParser();
			ImUserParseXml handler = new ImUserParseXml(username,passwd);
			parser.parse("docker_users.xml", handler);
			
			if(handler.getUserList().size() == 1){
				uRet = handler.getUserList().get(0);
				m_user = uRet;
			}
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return uRet;
	}
	// 1 start docker instance 
	public boolean startDocker(String user,int port) throws Exception
	{
		// Records the port in m_user first so that execSingleDfx later targets it. It then runs
		// the stop script for the same name, ignoring its result, before the start script. The
		// start script receives name, memory, cpu, home path, port and share path in that order.
		// The result is false when the start command fails or its output contains "Error".
		boolean bRet = false;
		m_user.c_port = port;
		String cmd_start = null,cmd_stop = null;
		cmd_start = String.format("%s %s %s %s %s %d %s",ImConfig.docker_shell_start,shellQuote(user),shellQuote(m_user.m_mem),shellQuote(m_user.m_cpu),shellQuote(m_user.m_homePath),m_user.c_port,ImConfig.docker_share_path);
		System.out.println("cmd_start= "+cmd_start);
		cmd_stop = String.format("%s %s",ImConfig.docker_shell_stop,shellQuote(user));
		String[] c_stop = {"sh", "-c", cmd_stop};
		String[] c_start = {"sh", "-c", cmd_start};
		ImUtils.execCmd(c_stop,0);
		List<String> vals = new ArrayList<String>();
		if(ImUtils.execCmd(c_start,vals))
			bRet = true;
		m_sbuf.delete(0, m_sbuf.length());
		for(String line : vals){
			m_sbuf.append(line+"\n");
		}
		if(m_sbuf != null && m_sbuf.indexOf("Error") >= 0){
			System.out.println(m_sbuf);
			bRet = false;
		}
		return bRet;
	}
	//3 stop docker instance 
	public boolean stopDocker(String user) throws IOException{
		// Returns true when the stop script's command reports success; its output is not kept.
		boolean bRet = false;
		String cmd_stop = String.format("%s %s",ImConfig.docker_shell_stop,shellQuote(user));
		String[] c_stop = {"sh", "-c", cmd_stop};
		
		if(ImUtils.execCmd(c_stop,0))
			bRet = true;
		return bRet;
	}
	//2 exec single dfx
	public boolean execSingleDfx(String dfxFile) throws IOException
	{
		// Runs the single-node client against the port saved by startDocker; any "Exception" in
		// the output turns the result false.
		boolean bRet = false;
		String cmd_dfx = String.format("%s %s %d",ImConfig.docker_client_exec,dfxFile,m_user.c_port);
		String[] c_dfx = {"sh", "-c", cmd_dfx};
		m_loger.info(cmd_dfx);
		List<String> vals = new ArrayList<String>();
		if(ImUtils.execCmd(c_dfx,vals))
			bRet = true;
		m_sbuf.delete(0, m_sbuf.length());
		for(String line : vals){
			m_sbuf.append(line+"\n");
		}
		if(m_sbuf.toString().indexOf("Exception") >= 0)
				bRet = false;
		System.out.println("exec:"+m_sbuf.toString());
		return bRet;
	}
	//2 exec  dfx
	public boolean execDfx(String dfxFile) throws IOException
	{
		// Passes each buddy as a space-separated "ip:port" argument; buddies at h1:9002 and
		// h2:9003 give "file h1:9002 h2:9003" after the script path.
		boolean bRet = false;
		String unit = "";
		Iterator<ImUserInfo.Buddy> it = m_user.m_buddies.iterator();
		ImUserInfo.Buddy d = null;
		while(it.hasNext()){
			d = it.next();
			unit = unit+" "+String.format("%s:%d", d.getIp(),d.getPort());
		}
		String cmd_dfx = String.format("%s %s%s",ImConfig.docker_client_mexec,dfxFile,unit);
		System.out.println(cmd_dfx);
		String[] c_dfx = {"sh", "-c", cmd_dfx};
		m_loger.info(cmd_dfx);
		List<String> vals = new ArrayList<String>();
		if(ImUtils.execCmd(c_dfx,vals))
			bRet = true;
		m_sbuf.delete(0, m_sbuf.length());
		for(String line : vals){
			m_sbuf.append(line+"\n");
		}
		if(m_sbuf.toString().indexOf("Exception") >= 0)
				bRet = false;
		System.out.println("exec:"+m_sbuf.toString());
		return bRet;
	}

	/**
	 * Returns true only when the image command succeeds and its first output line equals
	 * "ralbetix" exactly, case included.
	 */
	public boolean isDockerLive(String user) throws IOException{
		boolean bRet = false;
		// docker images
		String cmd_image = String.format("%s %s",ImConfig.docker_shell_image,user);
		String[] c_image = {"sh", "-c", cmd_image};
		List<String> vals = new ArrayList<String>();
		if(ImUtils.execCmd(c_image,vals) && vals.size() > 0){
			String s = vals.get(0);
			if(s.equals("ralbetix")) bRet = true;
		}
		return bRet;
	}
	
	/**
	 * Wraps the value in single quotes and turns each inner quote into '\'' so that sh reads it as
	 * one word; for example, it's becomes 'it'\''s'.
	 */
	private static String shellQuote(Object v){
		return "'" + String.valueOf(v).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Returns null for a null user or a missing key.
	 */
	public static  ImUserInfo searchUser(Map<String,ImUserInfo> m,String user){
		ImUserInfo ret = null;
		if(user == null)
			return null;
		if(m.containsKey(user))
			ret = m.get(user);
		return ret;
	}
	
	/**
	 * Creates the home directory and its demo subdirectory, one level each with mkdir. It then
	 * copies fileName from the share path unless the destination already exists, which also counts
	 * as success. A missing source or an IOException returns false with a warning.
	 */
	public boolean copyConfigXmlFile(String fileName){
		// copy brirotec config for container .
		boolean bRet = false;
		try{
			String dstConfig = m_user.m_homePath;
			File dstFile = new File(dstConfig);
			if(!dstFile.exists() && !dstFile.isDirectory()){
				dstFile.mkdir();
			}
			dstConfig += File.separator+"demo";
			dstFile = new File(dstConfig);
			if(!dstFile.exists() && !dstFile.isDirectory()){
				dstFile.mkdir();
			}
			dstConfig += File.separator+fileName;
			dstFile = new File(dstConfig);
			if(dstFile.exists())
				return true;
			
			String srcConfig = ImConfig.docker_share_path+File.separator+fileName;
			File srcFile = new File(srcConfig);
			if (srcFile.exists()){
				ImUtils.copyFile(srcFile,dstFile);
				bRet = true;
			}
			else{
				m_loger.warning(String.format("srcFile:%s not existed", srcConfig));
				bRet = false;
			}
		}
		catch(IOException e){
			m_loger.warning(e.getMessage());
		}
		return bRet;
	}
	
}
