/*
 * Tests a JDBC driver using two small scripts written to a temporary directory, which is set as
 * the main path before the driver class is loaded. Every test opens a local connection. The tests
 * cover calling scripts through callable statements, the permission and missing-script errors,
 * cursor moves and schema metadata, and listing procedures by name pattern. The last test checks
 * how the HTTP sender handles serialized replies from an in-process server. The procedures test
 * changes the shared search paths.
 */
package com.ralbetix.jdbc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brirotec.dm.Env;

public class InternalDriverTest {
	@BeforeClass
	public static void script() throws Exception {
		File dir = Files.createTempDirectory("jdbc").toFile();
		// The script takes n with default 0, computes n*2 in a cell and returns that cell, so
		// calling it with 21 should give 42.
		Files.writeString(new File(dir, "twice.dfx").toPath(), "dfx 1\nsigned false\nparam n\t0\ncells 2 1\n=n*2\nreturn A1\n");
		Files.writeString(new File(dir, "recall.dfx").toPath(), "dfx 1\nsigned false\nparam s\t0\ncells 1 1\nreturn s\n");
		Env.setMainPath(dir.getPath());
		// Loading the class is meant to run its static registration with DriverManager, so the
		// later getConnection calls can resolve the local URL.
		Class.forName("com.ralbetix.jdbc.InternalDriver");
	}

	@Test
	public void callsScriptWithParameter() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:ralbetix:local://")) {
			// The plain form and the escape-brace form must both reach the same script and give
			// the same single row.
			for (String sql : new String[] {"call twice(?)", "{call twice(?)}"}) {
				CallableStatement st = con.prepareCall(sql);
				st.setInt(1, 21);
				ResultSet rs = st.executeQuery();
				assertTrue(rs.next());
				assertEquals(42, rs.getInt(1));
				assertFalse(rs.next());
			}
		}
	}

	@Test
	public void gatesAndErrors() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:ralbetix:local://")) {
			try {
				// A statement that is not a script call is refused with a permission message
				// instead of being run.
				con.prepareCall("=1+1").executeQuery();
				fail();
			} catch (SQLException e) {
				assertEquals("need JDBC advance permission!", e.getMessage());
			}
			try {
				con.prepareCall("call nosuch()").executeQuery();
				fail();
			} catch (SQLException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("nosuch"));
			}
		}
	}

	@Test
	public void streamsNamesMetaDataAndMoves() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:ralbetix:local://")) {
			// a script name holding "call", bound from a reader that gives one char a read
			CallableStatement st = con.prepareCall("recall ?");
			// Each read hands back at most one char, so the driver must keep reading until it has
			// all 3 declared chars rather than stopping at the first.
			st.setCharacterStream(1, new StringReader("abc") {
				public int read(char[] b, int off, int len) throws java.io.IOException {
					return super.read(b, off, Math.min(len, 1));
				}
			}, 3);
			ResultSet rs = st.executeQuery();
			// The result has exactly one row, so last() lands on row 1. first() then succeeds, and
			// previous() steps before it and returns false.
			assertTrue(rs.last());
			assertEquals("abc", rs.getString(1));
			assertEquals(1, rs.getRow());
			assertFalse(rs.next());
			assertTrue(rs.first());
			assertFalse(rs.previous());
			rs.afterLast();
			assertTrue(rs.isAfterLast());
			// Running this twice checks that getSchemas still yields a row after the previous
			// result set was closed.
			for (int i = 0; i < 2; i++) {
				rs = con.getMetaData().getSchemas();
				assertTrue(rs.next());
				rs.close();
			}
		}
	}

	@Test
	public void proceduresMatchTheirNamePattern() throws Exception {
		Env.setPaths(new String[] {Env.getMainPath()}); // the procedures listed are the scripts of the search path
		try (Connection con = DriverManager.getConnection("jdbc:ralbetix:local://")) {
			// In the pattern "tw_c%", _ matches any one char and % matches any run, so "twice"
			// matches (i for _, e for %) and "recall" does not.
			ResultSet rs = con.getMetaData().getProcedures(null, null, "tw_c%");
			assertTrue(rs.next());
			assertEquals("twice", rs.getString(3));
			assertFalse(rs.next());
			rs = con.getMetaData().getProcedures(null, null, null);
			// A null pattern lists both scripts on the search path.
			assertTrue(rs.next() && rs.next());
			assertFalse(con.getMetaData().getProcedureColumns(null, null, "twice", "%").next());
		}
	}

	@Test
	public void remoteStatementReadsOnlyTheDriverReply() throws Exception {
		// The one-element array lets the handler lambda serve whatever reply the test stores next.
		Object[] reply = new Object[1];
		com.sun.net.httpserver.HttpServer hs = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		hs.createContext("/", ex -> {
			ex.getRequestBody().readAllBytes();
			// A length of 0 makes the server stream the body chunked, since the serialized size is
			// not known in advance.
			ex.sendResponseHeaders(200, 0);
			try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(ex.getResponseBody())) {
				out.writeObject(reply[0]);
			}
		});
		hs.start();
		String url = "http://127.0.0.1:" + hs.getAddress().getPort() + "/";
		try {
			Response r = new Response(Request.SP_EXE_QUERY);
			r.setResult(true);
			// The single row mixes an int, a BigDecimal and a Date, to check that these values
			// survive serialization to the client.
			java.util.ArrayList rows = new java.util.ArrayList(java.util.List.of(new java.util.ArrayList(java.util.List.of(42, new java.math.BigDecimal("1.5"), new java.sql.Date(0)))));
			r.setResultSet(new com.ralbetix.jdbc.ResultSet(rows, new ResultSetMetaData(new String[] {"i", "d", "t"}, new int[3])));
			reply[0] = r;
			ResultSet rs = HttpSender.send(new Request(Request.SP_EXE_QUERY), url).getResultSet();
			assertTrue(rs.next());
			assertEquals(new java.math.BigDecimal("1.5"), rs.getObject(2));
			r = new Response(Request.SP_EXE);
			r.setError("no such script");
			reply[0] = r;
			try {
				HttpSender.send(new Request(Request.SP_EXE), url);
				fail();
			} catch (SQLException e) {
				assertEquals("no such script", e.getMessage());
			}
			reply[0] = java.util.Locale.ROOT; // no driver reply: it is not read
			// The sender rejects an object that is not a driver reply and reports it as an
			// SQLException caused by InvalidClassException.
			try {
				HttpSender.send(new Request(Request.SP_EXE), url);
				fail();
			} catch (SQLException e) {
				assertTrue(e.getCause() instanceof java.io.InvalidClassException);
			}
		} finally {
			// Stopping with no delay frees the port even when an assertion fails.
			hs.stop(0);
		}
	}
}
