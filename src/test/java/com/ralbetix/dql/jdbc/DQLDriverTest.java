/*
 * DqlSample writes the sample data into a temporary folder, and dql.xml points its mainPath there
 * for the config part of the JDBC URL. A first connection is opened with the path of demo.glmd in
 * its Properties and closed at once. A second, with user and password, runs a parameterized query
 * and one on an unknown table.
 */
package com.ralbetix.dql.jdbc;

import static org.junit.Assert.*;

import com.brirotec.dm.query.dql.DqlSample;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DQLDriverTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void publishThenQuery() throws Exception {
		DqlSample.write(tmp.getRoot());
		File cfg = tmp.newFile("dql.xml");
		Files.writeString(cfg.toPath(), "<Config><mainPath>" + tmp.getRoot() + "</mainPath></Config>");
		// Class.forName loads and initializes DQLDriver so that it can register with DriverManager
		// before getConnection looks for a driver matching the URL.
		Class.forName(DQLDriver.class.getName());
		String url = "jdbc:ralbetix:dql://lmd=[pub.glmd]&config=" + cfg;
		Properties info = new Properties();
		info.setProperty("", new File(tmp.getRoot(), "demo.glmd").getPath());
		DriverManager.getConnection(url, info).close();
		try (Connection con = DriverManager.getConnection(url, "root", "root")) {
			// ?1 is a numbered placeholder, bound by setString(1, ...); London rows are expected
			// as orders 101, 102 and 104 in Id_O order.
			PreparedStatement st = con.prepareStatement("select Id_O, Id_P.Name from Orders where Id_P.City = ?1 order by Id_O");
			st.setString(1, "London");
			ResultSet rs = st.executeQuery();
			StringBuilder sb = new StringBuilder();
			while (rs.next()) sb.append(rs.getInt(1)).append(rs.getString(2)).append(' ');
			assertEquals("101Ann 102Ann 104Cid ", sb.toString());
			try {
				// Any SQLException passes; its message is not checked.
				con.createStatement().executeQuery("select Id_O from Nope");
				fail();
			} catch (SQLException e) {
			}
		}
	}
}
