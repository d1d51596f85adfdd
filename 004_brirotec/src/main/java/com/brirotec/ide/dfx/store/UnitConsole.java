/*
 * A command-line entry point that either opens the DataStoreConsole window or starts or stops unit
 * servers. It reads -s (start), -x (shutdown) and -b (set isGraph to false), and takes every other
 * bare argument as host:port. With neither -s nor -x it opens the window. Otherwise it acts on the
 * given hosts, or on every unit from UnitContext.listNodes when none are given. After a start or
 * shutdown it always calls System.exit(0).
 */
package com.brirotec.ide.dfx.store;

import com.brirotec.app.common.Section;
import com.brirotec.common.Logger;
import com.brirotec.parallel.UnitClient;
import com.brirotec.parallel.UnitContext;

import java.util.ArrayList;

/**
 * 存储节点管理控制台
 * 
 */
public class UnitConsole {
	public static void main(String[] args) {
		boolean isGraph = true;

		String usage = "Usage: UnitConsole <option> <host:ip>\r\n"
				+ "where possible option include:\r\n"
				+ "-s <host:port>             Specify the host[multi] to be started\r\n"
				+ "-x <host:port>             Specify the host[multi] to be shutdowned\r\n"
				+ "-b \t\t           Start server in black window\r\n"
				+ "-?                         Print out these messages.\r\n"
				+ "Example:\r\n"
				+ "UnitConsole     Start server console\r\n"
				+ "UnitConsole -s  127.0.0.1:8001 127.0.0.1:8002     Start two server\r\n"
				+ "UnitConsole -x  Shutdown all server\r\n";

		if (args.length == 1) {
			String arg = args[0].trim();
			if (arg.trim().indexOf(" ") > 0 && arg.charAt(1) != ':') {
				Section st = new Section(arg, ' ');
				args = st.toStringArray();
			}
		}

		ArrayList<String> hosts = new ArrayList<String>();
		ArrayList<Integer> ports = new ArrayList<Integer>();

		Boolean startServer = null;
		if (args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				String arg = args[i].toLowerCase();
				if (arg.equalsIgnoreCase("com.brirotec.ide.dfx.store.UnitConsole")) continue;

				// Options are lowercased and matched by prefix, so "-S" and "-start" both mean
				// start. When both -s and -x appear, the later one wins.
				if (arg.startsWith("-s")) {
					startServer = true;
				} else if (arg.startsWith("-x")) {
					startServer = false;
				} else if (arg.startsWith("-b")) {
					isGraph = false;
				} else if (!arg.startsWith("-")) {
					Section st = new Section(arg, ':');
					String[] tmp = st.toStringArray();
					// Anything other than exactly host and port prints the usage text and exits. A
					// non-numeric port throws a NumberFormatException from the Integer
					// constructor.
					if (tmp.length == 2) {
						hosts.add(tmp[0]);
						ports.add(new Integer(tmp[1]));
					} else {
						System.out.println(usage);
						System.exit(0);
					}
				} else {
					System.out.println(usage);
					System.exit(0);
				}

			}
		}
		// Null means neither -s nor -x was given. The window opens, and any hosts or -b are
		// ignored.
		if (startServer == null) {

			DataStoreConsole storeFrame;
			storeFrame = new DataStoreConsole();
			storeFrame.setVisible(true);
			return;
		}
		if (startServer) {
			String host, cmds[];
			// With no hosts on the command line, every unit listed by UnitContext is started.
			if (hosts.isEmpty()) {
				try {
					ArrayList<UnitContext.UnitInfo> localDefines = UnitContext.listNodes();
					for (UnitContext.UnitInfo ui : localDefines) {
						String tmph = ui.getHost();
						int port = ui.getPort();
						host = tmph + ":" + port;
						cmds = NodeTree.getStartCmd(host, isGraph);
						try {
							System.out.println("Launching " + host);
							// exec spawns the command built by NodeTree.getStartCmd and does not
							// wait for the process. "OK" only means the launch call returned.
							Runtime.getRuntime().exec(cmds);
							System.out.println("OK");
						} catch (Exception e) {
							Logger.debug(args[0] + " " + args[1]);
							e.printStackTrace();
						}
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
				int c = hosts.size();
				for (int i = 0; i < c; i++) {
					host = hosts.get(i) + ":" + ports.get(i);

					cmds = NodeTree.getStartCmd(host, isGraph);
					try {
						System.out.println("Launching " + host);
						Runtime.getRuntime().exec(cmds);
						System.out.println("OK");
					} catch (Exception e) {
						Logger.debug(args[0] + " " + args[1]);
						e.printStackTrace();
					}
				}

			}
		} else {
			if (hosts.isEmpty()) {
				try {
					ArrayList<UnitContext.UnitInfo> localDefines = UnitContext.listNodes();
					for (UnitContext.UnitInfo ui : localDefines) {
						String host = ui.getHost();
						int port = ui.getPort();
						System.out.println("Try to shutdown " + host + ":"
								+ port);
						// Each unit gets a separate UnitClient shutdown call. An exception stops
						// the loop and skips the remaining units.
						UnitClient uc = new UnitClient(host, port);
						uc.shutDown();
					}
				} catch (Exception x) {
					x.printStackTrace();
				}
			} else {
				int c = hosts.size();
				for (int i = 0; i < c; i++) {
					String host = hosts.get(i);
					int port = ports.get(i).intValue();
					System.out.println("Try to shutdown " + host + ":" + port);
					UnitClient uc = new UnitClient(host, port);
					uc.shutDown();
				}

			}
		}
		System.out.println("UnitConsole end");
		// Exits the JVM explicitly after a start or shutdown. Only the window path returns without
		// exiting.
		System.exit(0);
	}
}
