/*
 * Sends a Request to a server in one HTTP POST and returns the Response it answers with, both as
 * Java serialized objects. The request is written and its stream closed before the answer is
 * opened, so the whole body is flushed before reading. An answer that carries an exception is
 * thrown as that SQLException, and any other failure comes back wrapped in a SQLException.
 */
package com.ralbetix.jdbc;

import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;

/**
 * Posts a serialized Request to a driver server's url and reads back its serialized Response.
 */
public class HttpSender {
    public static Response send(Request request, String url) throws SQLException {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
                out.writeObject(request);
            }
            try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
                // Only what a driver server answers: the response, its error, its result set and the values of its rows.
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("com.ralbetix.jdbc.Response;"
                        + "com.ralbetix.jdbc.ResultSet;com.ralbetix.jdbc.ResultSetMetaData;java.lang.*;java.math.BigDecimal;"
                        + "java.math.BigInteger;java.util.Date;java.sql.*;java.util.Collections$EmptyList;java.util.ArrayList;"
                        + "com.brirotec.common.RQException;com.brirotec.dm.Sequence;com.brirotec.dm.Table;com.brirotec.dm.Record;"
                        + "com.brirotec.dm.DataStruct;com.brirotec.dm.ListBase1;!*"));
                Response response = (Response) in.readObject();
                // A server-side error arrives inside an otherwise normal Response and is raised
                // here instead of being returned.
                if (response.getException() != null) {
                    throw response.getException();
                }
                return response;
            }
        } catch (SQLException e) {
            // Rethrown as is, so the catch below does not wrap an SQLException a second time.
            throw e;
        } catch (Exception e) {
            // The original exception stays as the cause, and its message becomes the
            // SQLException's message.
            throw new SQLException(e.getMessage(), e);
        }
    }
}
