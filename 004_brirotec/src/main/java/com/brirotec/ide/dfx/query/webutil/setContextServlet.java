/*
 * Servlet whose init prepares the IDE environment only when the system property isIDE equals "1".
 * It resets the install directories, copies start.home into the home property, and loads the
 * options and the Ralbetix data through GTM. It then checks this machine against the license's IP
 * or host limits. Every failure, a failed check included, is only printed, so servlet start-up
 * goes on.
 */
package com.brirotec.ide.dfx.query.webutil;

import com.brirotec.app.config.ConfigUtil;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.common.StringUtils;
import com.brirotec.dm.Sequence;
import com.brirotec.ide.dfx.query.GTM;
import com.brirotec.ide.dfx.query.common.ConfigOptions;
import com.brirotec.ide.dfx.query.common.GM;
import com.brirotec.ide.dfx.query.webutil.resources.ServerMessage;

import java.io.InputStream;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class setContextServlet extends HttpServlet{
	public void init() throws ServletException{
		try{
			if(!"1".equals(System.getProperty("isIDE"))) return;
			System.out.println(WebMsg.get().getMessage("startEnv"));
			GTM.resetInstallDirectories();
			// brirotec.home must be set before ConfigOptions.load runs.
			System.setProperty("brirotec.home", System.getProperty("start.home"));
			ConfigOptions.load();
			GTM.loadRalbetix();
			try {
				checkRalbetixHostIp();
 			} catch (Exception e) {
 				// When the check fails, the built-in license resource is read through
 				// Sequence.readLicense before rethrowing; errors while reading it are ignored. The
 				// rethrown exception ends in the outer catch.
 				InputStream is = null;
 				try {
 					String licFile = ConfigUtil.getBuiltinLicenseFileName((byte) 1);
 					is = GM.class.getResourceAsStream(licFile);
 					if (is != null) {
 						Sequence.readLicense((byte) 1, is);
 					}
 				} catch (Throwable t) {
 				}	

 				throw e;
 			}
		}catch(Throwable ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The check passes when neither an IP range nor a host list is set, or when reading them
	 * failed. A non-empty IP list takes precedence, and in that case the host list is not checked
	 * at all.
	 */
	public static void checkRalbetixHostIp() throws Exception {
		String hosts = null;
		String ips = null;
		
		try {
			ips = Sequence.getIPRange((byte)1);
			hosts = Sequence.getHost((byte)1);
		} catch (Throwable t) {
		}

		if((hosts == null || hosts.trim().length() == 0) && (ips == null || ips.trim().length() == 0)) {
			return; // 版本没有主机限制
		}
		
		if(ips!=null&&ips.trim().length()>0){
			String thisIp="unknown";
			try {
				thisIp = InetAddress.getLocalHost().getHostAddress();
			} catch (Throwable t) {
			}
			
			boolean bPass = false;
			
			ArgumentTokenizer at = new ArgumentTokenizer(ips, ',');
			while (at.hasMoreTokens()) {
				String tmpIp = at.nextToken().trim();
				if (thisIp.equals(tmpIp)) {
					bPass = true;
					break;
				}
			}
			
			if (!bPass) {
				throw new Exception(ServerMessage.get().getMessage("license.esprocerrorip", thisIp, ips));
			}
		}else{
			if (!StringUtils.checkHosts(hosts)) {
				String host = null;
				try {
					host = InetAddress.getLocalHost().getHostName();
				}catch (Throwable t) {
				}
				
				throw new Exception(ServerMessage.get().getMessage("license.esprocerrorhost", host, hosts));
			}
		}
	}	 
}
