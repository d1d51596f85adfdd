/*
 * Gives each accepted socket its own thread and its own statement and result maps, numbering ids
 * from 1 in arrival order. Every command after login reads a connection id that the code never
 * uses. The JDBC connection opened at login is closed once the client sends close or the stream
 * ends.
 */
package odbcserver;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.alvorix.app.DataType;

/**
 * Stand-in for the ODBC bridge server, which is not part of this project. It answers the bridge
 * protocol that org.alvorix.app.TestODBC speaks (1000 login, 1001 prepare, 1002 execute, 1010 column
 * names, 1011 fetch, 1020 close result, 1111 close) and runs each statement, such as "call f(1,2)",
 * through the project's in-process JDBC driver. A failure answers -1 and the message; the end of a
 * result's rows answers -2. It listens on 127.0.0.1:8501, where TestODBC
 * connects, and is started in the script folder.
 */
public class OdbcServer {
	public static void main(String[] args) throws Exception {
		Class.forName("com.ralbetix.jdbc.InternalDriver");
		ServerSocket ss = new ServerSocket(8501, 50, InetAddress.getLoopbackAddress());
		System.out.println("ODBC bridge stand-in listening on " + ss.getLocalPort());
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		Map<Integer, String> statements = new HashMap<Integer, String>();
		Map<Integer, ResultSet> results = new HashMap<Integer, ResultSet>();
		Connection con = null;
		try (Socket sock = s; InputStream is = s.getInputStream(); OutputStream os = s.getOutputStream()) {
			while (true) {
				int cmd = DataType.readInt(is);
				try {
					if (cmd == 1000) {
						DataType.readString(is);
						DataType.readString(is);
						con = DriverManager.getConnection("jdbc:ralbetix:local://");
						DataType.writeInt(os, 1);
						continue;
					}
					DataType.readInt(is); // connection id
					if (cmd == 1111) {
						DataType.writeInt(os, 0);
						return;
					}
					if (cmd == 1001) {
						String sql = DataType.readString(is);
						DataType.readRowData(is);
						statements.put(statements.size() + 1, sql);
						DataType.writeInt(os, statements.size());
						continue;
					}
					int stateId = DataType.readInt(is);
					if (cmd == 1002) {
						CallableStatement st = con.prepareCall(statements.get(stateId));
						ResultSet rs = st.executeQuery();
						int id = results.size() + 1;
						results.put(id, rs);
						DataType.writeInt(os, rs == null ? 0 : 1);
						if (rs != null) {
							DataType.writeInt(os, id);
						}
						continue;
					}
					ResultSet rs = results.get(DataType.readInt(is));
					if (cmd == 1010) {
						int n = rs.getMetaData().getColumnCount();
						DataType.writeInt(os, n);
						for (int i = 1; i <= n; i++) {
							DataType.writeString(os, rs.getMetaData().getColumnName(i));
						}
					} else if (cmd == 1011) {
						int max = DataType.readInt(is), n = rs.getMetaData().getColumnCount();
						List<Object[]> rows = new ArrayList<Object[]>();
						while (rows.size() < max && rs.next()) {
							Object[] row = new Object[n];
							for (int i = 0; i < n; i++) {
								row[i] = rs.getObject(i + 1);
							}
							rows.add(row);
						}
						if (rows.isEmpty()) {
							DataType.writeInt(os, -2);
						} else {
							DataType.writeInt(os, 0);
							DataType.writeTable(os, rows.toArray(new Object[0][]));
						}
					} else if (cmd == 1020) {
						rs.close();
						DataType.writeInt(os, 0);
					}
				} catch (SQLException e) {
					DataType.writeInt(os, -1);
					DataType.writeString(os, e.getMessage());
				}
			}
		} catch (Exception e) {
			// the client closed the connection
		} finally {
			try {
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
			}
		}
	}
}
