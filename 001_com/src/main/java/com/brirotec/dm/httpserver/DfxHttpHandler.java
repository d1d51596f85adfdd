/*
 * Runs a script cellset named in the request path, with arguments taken from the parentheses after
 * its name, and writes the text of its first result back as the response body. A second cellset
 * named after the closing parenthesis, if present, receives that first result as its first
 * parameter, and its output is sent instead. Requests from an address other than the server's own
 * local address fail. Paths without ".dfx" get an empty 200. Any failure is returned as "error:"
 * plus the stack trace, still with status 200. Script paths are resolved under
 * DfxHttpServer.dfxHome.
 */
package com.brirotec.dm.httpserver;

import com.brirotec.cellset.datamodel.PgmCellSet;
import com.brirotec.common.ArgumentTokenizer;
import com.brirotec.dm.Context;
import com.brirotec.dm.ParamList;
import com.brirotec.dm.Record;
import com.brirotec.dm.Sequence;
import com.brirotec.dm.Table;
import com.brirotec.expression.function.store.Export;
import com.brirotec.util.CellSetUtil;
import com.brirotec.util.Variant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class DfxHttpHandler implements HttpHandler {
	public void handle(HttpExchange exchange) throws IOException {
		String value = "";
		try {
			// 安全
			if (!exchange.getRemoteAddress().getAddress().toString().equals(exchange.getLocalAddress().getAddress().toString())) {
				throw new Exception("ralbeTix http服务只能在服务器本机访问");
			}

			// 例子：http://ip:port/log.logout.dfx(“aa bb”)/page.dfx
			String uri = exchange.getRequestURI().getPath();
			if (uri.indexOf(".dfx") < 0) {
				// A length of 0 selects chunked encoding, and closing the body at once ends the
				// response with no content.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().close();
				return;
			}
			
			uri = uri.trim();
			int end = uri.lastIndexOf(")");
			if (end < 0) {
				throw new Exception("The uri '" + uri + "' is error!");
			}
			String uri1 = uri.substring(0, end);
			String uri2 = "";
			if (end < uri.length() - 1) {
				uri2 = uri.substring(end + 1).trim();
			}

			int start = uri1.indexOf("(");
			if (start < 0) {
				throw new Exception("The uri '" + uri1 + ")' is error!");
			}
			String args = uri1.substring(start + 1).trim();
			PgmCellSet pcs = CellSetUtil.readPgmCellSet(resolveDfx(DfxHttpServer.dfxHome, uri1.substring(0, start).trim()));
			ParamList pl = pcs.getParamList();
			ArgumentTokenizer at = new ArgumentTokenizer(args, ',');
			Context ctx = new Context();
			// Tokens are bound to parameters by position. An empty token leaves that parameter
			// unset but still moves the index forward.
			for (int i = 0; at.hasMoreTokens(); ++i) {
				String token = at.nextToken();
				if (token != null && token.trim().length() != 0) {
					ctx.setParamValue(pl.get(i).getName(), Variant.parse(token));
				}
			}
			pcs.reset();
			pcs.setContext(ctx);
			pcs.calculateResult();
			// Only the first result of the cellset is used.
			Object result1 = pcs.nextResult();
			if (uri2.length() == 0) {
				value = toText(result1);
			} else {
				if (!uri2.startsWith("/")) uri2 = "/" + uri2;
				PgmCellSet pcs2 = CellSetUtil.readPgmCellSet(resolveDfx(DfxHttpServer.dfxHome, uri2));
				ParamList pl2 = pcs2.getParamList();
				Context ctx2 = new Context();
				ctx2.setParamValue(pl2.get(0).getName(), result1);
				pcs2.reset();
				pcs2.setContext(ctx2);
				pcs2.calculateResult();
				value = toText(pcs2.nextResult());
			}
		} catch (Throwable t) {
			value = "error:";
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				PrintStream log = new PrintStream(bytes);
				t.printStackTrace(log);
			} finally {
				bytes.close();
			}
			value = "error:" + bytes.toString();
			t.printStackTrace();
		}

		// The header length and the body both come from getBytes() in the default charset, so the
		// declared length matches the bytes written.
		exchange.sendResponseHeaders(200, value.getBytes().length);
		OutputStream os = exchange.getResponseBody();
		os.write(value.getBytes());
		os.close();
	}

	/**
	 * Joins home and name, then compares their canonical forms so that ".." cannot leave home.
	 * With home "/opt/dfx", the name "/../x.dfx" becomes "/opt/x.dfx" and is rejected.
	 * Path.startsWith compares whole name elements, so "/opt/dfx2" is not under "/opt/dfx". The
	 * joined, non-canonical path is returned.
	 */
	private static String resolveDfx(String home, String name) throws Exception {
		String path = home + name;
		File base = new File(String.valueOf(home)).getCanonicalFile();
		File file = new File(path).getCanonicalFile();
		if (!file.toPath().startsWith(base.toPath())) {
			throw new Exception("The uri '" + name + "' is error!");
		}
		return path;
	}

	/**
	 * A null result throws NullPointerException at toString, which handle turns into an error
	 * response.
	 */
	private String toText(Object result) {
		String value = "";
		if (result instanceof Table) {
			value = Export.export(((Table) result), null, null, null, "t", new Context());
		} else if (result instanceof Sequence) {
			value = ((Sequence) result).toExportString();
		} else if (result instanceof Record) {
			value = ((Record) result).toString("td");
		} else {
			value = result.toString();
		}
		return value;
	}
}
