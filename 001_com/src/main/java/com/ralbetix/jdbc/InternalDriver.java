/*
 * Registers itself with DriverManager when the class loads and turns accepted URLs into in-process
 * connections. connect starts the shared Server once, then asks it for a connection using the text
 * after the prefix. It stamps that connection with the URL, the properties and the user name.
 */
package com.ralbetix.jdbc;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The in-process driver for "jdbc:ralbetix:local://[config file]". The text after "//" names the
 * connection's config file (config.xml when empty). The first connection starts the Server.
 */
public class InternalDriver implements java.sql.Driver {
    public static final String PREFIX = "jdbc:ralbetix:local://";

    static {
        // A failed registration becomes a RuntimeException, so loading the class itself fails.
        try {
            DriverManager.registerDriver(new InternalDriver());
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public java.sql.Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null for a foreign URL lets DriverManager try its other drivers.
            return null;
        }
        Server server = Server.getInstance();
        // The check and the start share one lock on the server, so two concurrent first connects
        // cannot both start it.
        synchronized (server) {
            if (!server.isAlive()) {
                server.start();
            }
        }
        InternalConnection con = server.connect(this, url.substring(PREFIX.length()));
        con.setUrl(url);
        con.setInfo(info);
        if (info != null) {
            con.setUsername(info.getProperty("user"));
        }
        return con;
    }

    public boolean acceptsURL(String url) throws SQLException {
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
