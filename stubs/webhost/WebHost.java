/*
 * Each web.xml servlet whose class loads gets a holder with its init-params, start order and
 * url-patterns; a class that fails to load is reported and skipped. A DefaultServlet on / serves
 * the folder's files, and port 0 picks a free port, read back from the first connector.
 */
package webhost;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the application server that hosts the product's servlets: deploys one web folder on
 * embedded Jetty 9.4 at 127.0.0.1, from its WEB-INF/web.xml (servlets, init-params,
 * load-on-startup, mappings), or only its files when it has none. Usage: WebHost webDir [port] [contextPath].
 */
public class WebHost {
	public static Server start(String webDir, int port, String ctxPath) throws Exception {
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", port));
		ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
		ctx.setContextPath(ctxPath);
		ctx.setResourceBase(new File(webDir).getAbsolutePath());
		File webXml = new File(webDir, "WEB-INF/web.xml");
		Document doc = webXml.exists() ? DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml) : null;
		NodeList sl = doc == null ? null : doc.getElementsByTagName("servlet");
		for (int i = 0; sl != null && i < sl.getLength(); i++) {
			Element s = (Element) sl.item(i);
			String name = text(s, "servlet-name");
			Class<? extends javax.servlet.Servlet> c;
			try {
				c = Class.forName(text(s, "servlet-class")).asSubclass(javax.servlet.Servlet.class);
			} catch (Throwable t) {
				System.err.println("Servlet " + name + " not deployed: " + t);
				continue;
			}
			ServletHolder h = new ServletHolder(name, c);
			NodeList ps = s.getElementsByTagName("init-param");
			for (int j = 0; j < ps.getLength(); j++)
				h.setInitParameter(text((Element) ps.item(j), "param-name"), text((Element) ps.item(j), "param-value"));
			if (text(s, "load-on-startup") != null) {
				h.setInitOrder(Integer.parseInt(text(s, "load-on-startup")));
			}
			ctx.getServletHandler().addServlet(h);
			NodeList ml = doc.getElementsByTagName("servlet-mapping");
			for (int j = 0; j < ml.getLength(); j++)
				if (name.equals(text((Element) ml.item(j), "servlet-name")))
					ctx.getServletHandler().addServletMapping(mapping(name, text((Element) ml.item(j), "url-pattern")));
		}
		ctx.addServlet(DefaultServlet.class, "/");
		server.setHandler(ctx);
		server.start();
		return server;
	}

	private static org.eclipse.jetty.servlet.ServletMapping mapping(String name, String pattern) {
		org.eclipse.jetty.servlet.ServletMapping m = new org.eclipse.jetty.servlet.ServletMapping();
		m.setServletName(name);
		m.setPathSpec(pattern);
		return m;
	}

	private static String text(Element e, String tag) {
		NodeList nl = e.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : nl.item(0).getTextContent().trim();
	}

	public static void main(String[] args) throws Exception {
		Server s = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8080, args.length > 2 ? args[2] : "/");
		System.out.println("Serving " + args[0] + " on http://127.0.0.1:" +
				((org.eclipse.jetty.server.ServerConnector) s.getConnectors()[0]).getLocalPort());
		s.join();
	}
}
