/*
 * One instance keeps a single session string for all clients, and handle is synchronized, so
 * requests run one at a time and a new login replaces the session. Every error, an unknown action
 * included, goes back inside the ServerReply with status 200. Names are resolved against the
 * canonical root, and any outside it are refused.
 */
package reportcenter;

import com.brirotec.common.DBConfig;
import com.brirotec.ide.custom.FileInfo;
import com.brirotec.ide.custom.server.ReportCenterServer;
import com.brirotec.ide.custom.server.ServerAsk;
import com.brirotec.ide.custom.server.ServerReply;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the report-center server that ReportCenterServer talks to (not part of this tree):
 * on 127.0.0.1, POST of a serialized ServerAsk, reply a serialized ServerReply. Login (3) checks
 * the one user given and sets a session cookie that the other actions need: logout 5, open 18,
 * save 19, datasources 20 (one HSQLDB demo source), files 21, upload 22 (isCover). Files live
 * under the root folder. Usage: ReportCenterStub root [port] [user] [password].
 */
public class ReportCenterStub {
	private final File root;
	private final String user, pwd;
	private String session;

	public ReportCenterStub(File root, String user, String pwd) {
		this.root = root;
		this.user = user;
		this.pwd = pwd;
	}

	public HttpServer start(int port) throws Exception {
		HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 10);
		hs.createContext("/", this::handle);
		hs.start();
		return hs;
	}

	private synchronized void handle(HttpExchange ex) throws java.io.IOException {
		ServerReply r = new ServerReply();
		try {
			ServerAsk ask = (ServerAsk) new ObjectInputStream(ex.getRequestBody()).readObject();
			int action = Integer.parseInt(ask.getAction());
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (action == ReportCenterServer.ACTION_LOGIN) {
				if (!user.equals(ask.getUser()) || !pwd.equals(ask.getPassword())) {
					throw new Exception("Invalid user or password");
				}
				session = "RCSESSION=" + UUID.randomUUID();
				ex.getResponseHeaders().add("Set-Cookie", session + "; Path=/");
			} else if (session == null || !session.equals(cookie)) {
				throw new Exception("Not logged in");
			} else if (action == ReportCenterServer.ACTION_LOGOUT) {
				session = null;
			} else if (action == ReportCenterServer.ACTION_OPEN) {
				r.setAttr("filename", Files.readAllBytes(file((String) ask.getAttr("filename")).toPath()));
			} else if (action == ReportCenterServer.ACTION_SAVE || action == ReportCenterServer.ACTION_UPLOAD) {
				File f = file((String) ask.getAttr("filename"));
				if (action == ReportCenterServer.ACTION_UPLOAD && f.exists() && !Boolean.TRUE.equals(ask.getAttr("isCover"))) {
					throw new Exception("File exists: " + f.getName());
				}
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), (byte[]) ask.getAttr("data"));
			} else if (action == ReportCenterServer.ACTION_DATASOURCES) {
				DBConfig db = new DBConfig();
				db.setName("demo");
				db.setDriver("org.hsqldb.jdbc.JDBCDriver");
				db.setUrl("jdbc:hsqldb:mem:demo");
				db.setUser("SA");
				List<DBConfig> dbs = new ArrayList<DBConfig>();
				dbs.add(db);
				r.setAttr("datasources", dbs);
			} else if (action == ReportCenterServer.ACTION_FILES) {
				List<FileInfo> files = new ArrayList<FileInfo>();
				File[] fs = file((String) ask.getAttr("path")).listFiles();
				for (int i = 0; fs != null && i < fs.length; i++) {
					FileInfo fi = new FileInfo();
					fi.setFilename(fs[i].getName());
					fi.setType(fs[i].isDirectory() ? 1 : 0);
					fi.setMode(7);
					fi.setLastModified(fs[i].lastModified());
					files.add(fi);
				}
				r.setAttr("files", files);
			} else {
				throw new Exception("Unknown action " + action);
			}
		} catch (Exception e) {
			r.setError(e.getMessage());
		}
		ex.sendResponseHeaders(200, 0);
		try (ObjectOutputStream out = new ObjectOutputStream(ex.getResponseBody())) {
			out.writeObject(r);
		}
	}

	private File file(String name) throws Exception {
		File f = new File(root, name == null ? "" : name).getCanonicalFile();
		if (!f.toPath().startsWith(root.getCanonicalFile().toPath())) {
			throw new Exception("Outside the root: " + name);
		}
		return f;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8090;
		new ReportCenterStub(new File(args[0]), args.length > 2 ? args[2] : "demo", args.length > 3 ? args[3] :
				"demo").start(port);
		System.out.println("Report center stand-in on http://127.0.0.1:" + port + "/");
	}
}
