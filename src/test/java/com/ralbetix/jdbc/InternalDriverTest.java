package com.ralbetix.jdbc;

import static org.junit.Assert.*;

import java.io.File;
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
		Files.writeString(new File(dir, "twice.dfx").toPath(), "dfx 1\nsigned false\nparam n\t0\ncells 2 1\n=n*2\nreturn A1\n");
		Env.setMainPath(dir.getPath());
		Class.forName("com.ralbetix.jdbc.InternalDriver");
	}

	@Test
	public void callsScriptWithParameter() throws Exception {
		try (Connection con = DriverManager.getConnection("jdbc:ralbetix:local://")) {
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
}
