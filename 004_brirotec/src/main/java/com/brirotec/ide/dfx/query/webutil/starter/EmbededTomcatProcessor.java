/*
 * The IDE side calls process and a child JVM runs main. Both read the same app XML, so main
 * listens on the same shutdown port that a stop call connects to, 6005 when the root has no port.
 * Any first argument other than "stop" starts the app.
 */
package com.brirotec.ide.dfx.query.webutil.starter;

import com.brirotec.ide.dfx.query.webutil.StartUtil;
import com.brirotec.ide.dfx.query.webutil.command.CommandExecutor;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.startup.Tomcat;
import org.w3c.dom.Element;

/**
 * Starts and stops a web app in embedded Tomcat. The app is described by
 * {@code <start.home>/web/webapps/<app>.xml}:
 * {@code <Server port="6005"><Connector port="6001" URIEncoding="UTF-8"/><Context path="/demo" docBase="..."/></Server>}
 * (port: shutdown port; docBase relative to start.home). process("start", app, isIDE) runs the app in
 * its own JVM, registered as process "process__catalina_start_<app>"; process("stop", app) sends
 * SHUTDOWN to its shutdown port. Both listen on 127.0.0.1 only.
 */
public class EmbededTomcatProcessor {
	public void process(String[] args) throws Exception {
		String app = args[1];
		if ("stop".equals(args[0])) {
			// Connecting and writing SHUTDOWN sends the command that Tomcat's await waits for in
			// main, and the try block closes the socket.
			try (Socket s = new Socket("127.0.0.1", port(config(app), null, 6005))) {
				OutputStream os = s.getOutputStream();
				os.write("SHUTDOWN".getBytes("US-ASCII"));
				os.flush();
			}
			return;
		}
		String cp = System.getProperty("java.class.path");
		ClassLoader cl = getClass().getClassLoader();
		// When a RunqianClassLoader loaded this class, its class directories and jars are appended
		// so the child JVM can load the same classes.
		if (cl instanceof RunqianClassLoader) {
			for (String d : ((RunqianClassLoader) cl).getClassDirs()) {
				cp += File.pathSeparator + d;
			}
			for (String j : ((RunqianClassLoader) cl).getJarFiles()) {
				cp += File.pathSeparator + j;
			}
		}
		String[] cmd = { System.getProperty("java.home") + "/bin/java", "-cp", cp, "-Dstart.home=" + StartUtil.getStartHome(),
				"-DisIDE=" + (args.length > 2 && "true".equals(args[2]) ? "1" : "0"), getClass().getName(), app };
		new CommandExecutor("process__catalina_start_" + app, cmd, new PrintWriter(OutputStream.nullOutputStream())).process();
	}

	private static Element config(String app) throws Exception {
		File f = new File(StartUtil.getStartHome(), "web/webapps/" + app + ".xml");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
	}

	private static int port(Element root, String tag, int def) {
		Element e = tag == null ? root : (Element) root.getElementsByTagName(tag).item(0);
		String p = e == null ? "" : e.getAttribute("port");
		// A missing element or an empty port attribute gives def, since DOM getAttribute returns
		// "" for an absent attribute; a non-numeric port throws NumberFormatException.
		return p.length() == 0 ? def : Integer.parseInt(p);
	}

	/** Runs the app until SHUTDOWN arrives on its shutdown port. */
	public static void main(String[] args) throws Exception {
		Element root = config(args[0]);
		Element ctx = (Element) root.getElementsByTagName("Context").item(0);
		String home = StartUtil.getStartHome();
		Tomcat tomcat = new Tomcat();
		// Each app gets its own base directory, so two apps' work files stay apart.
		tomcat.setBaseDir(new File(home, "tmp/tomcat_" + args[0]).getAbsolutePath());
		// setPort must come before the first getConnector call, because that call creates the
		// connector with this port.
		tomcat.setPort(port(root, "Connector", 6001));
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		Element con = (Element) root.getElementsByTagName("Connector").item(0);
		if (con != null && con.hasAttribute("URIEncoding")) {
			tomcat.getConnector().setURIEncoding(con.getAttribute("URIEncoding"));
		}
		tomcat.getServer().setAddress("127.0.0.1");
		tomcat.getServer().setPort(port(root, null, 6005));
		// Tomcat adds no default web.xml to the app, so only the app's own descriptor applies.
		tomcat.setAddDefaultWebXmlToWebapp(false);
		String docBase = ctx.getAttribute("docBase");
		tomcat.addWebapp(ctx.getAttribute("path"), new File(docBase).isAbsolute() ? docBase :
				new File(home, docBase).getAbsolutePath());
		tomcat.start();
		System.out.println("Web app " + args[0] + " started on http://127.0.0.1:" +
				tomcat.getConnector().getLocalPort() + ctx.getAttribute("path"));
		// await blocks until SHUTDOWN reaches the shutdown port; then Tomcat is stopped and
		// destroyed, and main returns.
		tomcat.getServer().await();
		tomcat.stop();
		tomcat.destroy();
	}
}
