/*
 * Runs a statement's text inside the same process. execute checks the connection, then hands sql
 * and the inherited parameters to Server.executeSql together with this statement's connection. It
 * turns the returned object into a ResultSet through Server.generateResultSet. executeQuery and
 * executeUpdate both go through execute, and the latest result stays in the inherited set field
 * for getResultSet. Every member that CallableStatement adds throws
 * SQLFeatureNotSupportedException: output parameters, value getters and binding by parameter name.
 * So the callable side adds no way to bind or read values.
 */
package com.ralbetix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The in-process statement: prepared and callable statements run their text through
 * Server.executeSql on their own connection. Output parameters are not supported.
 */
public class InternalCStatement extends PreparedStatement implements java.sql.CallableStatement {
    /**
     * Both constructors pass straight to the superclass. The connection is typed
     * InternalConnection here because execute later casts connt to that class.
     */
    public InternalCStatement(InternalConnection con, int id) {
        super(con, id);
    }

    /**
     * This form also hands over the statement text. executeQuery calls sql.startsWith, so the text
     * must be non-null before that call.
     */
    public InternalCStatement(InternalConnection con, int id, String sql) {
        super(con, id, sql);
    }

    /**
     * Fails fast on a closed connection before anything reaches the Server. The flag is true only
     * when generateResultSet produced a result. The previous value of set is replaced either way,
     * and becomes null when nothing came back.
     */
    public boolean execute() throws SQLException {
        if (connt.isClosed()) {
            throw new SQLException("connection has closed!");
        }
        // The cast holds because both constructors accept only an InternalConnection, and the
        // inherited parameters field travels with the text.
        Object obj = Server.executeSql(sql, parameters, (InternalConnection) connt);
        set = Server.generateResultSet(obj);
        return set != null;
    }

    /**
     * Texts beginning with > are refused before anything runs; for example, ">x" throws and the
     * server never sees it. Other texts can still give null here when Server.generateResultSet
     * returns none.
     */
    public java.sql.ResultSet executeQuery() throws SQLException {
        if (sql.startsWith(">")) {
            throw new SQLException("Sentence start with > can't return a ResultSet.");
        }
        execute();
        return set;
    }

    /**
     * Unlike executeQuery, this path also accepts texts starting with >. It reports -1, the JDBC
     * value for no update count, whatever the server did, and any result stays readable through
     * getResultSet.
     */
    public int executeUpdate() throws SQLException {
        execute();
        return -1;
    }

    /**
     * Output parameters cannot be registered in any form, so a caller following the usual callable
     * sequence fails at registration, before any execute.
     */
    public void registerOutParameter(int arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void registerOutParameter(int arg0, int arg1,
            int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * With no output parameters there is never a last-read value, so wasNull throws instead of
     * answering.
     */
    public boolean wasNull() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The index getters throw before looking at arg0, so a valid index, 0 or a negative one all
     * give the same SQLFeatureNotSupportedException. Query values are read from the ResultSet that
     * executeQuery returns.
     */
    public String getString(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean getBoolean(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public byte getByte(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public short getShort(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getInt(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public long getLong(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public float getFloat(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public double getDouble(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The scale-taking variant behaves like the rest, and arg1 is never read.
     */
    public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public byte[] getBytes(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public BigDecimal getBigDecimal(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No type map is consulted; both getObject forms with a Map throw whatever arg1 holds, null
     * included.
     */
    public Object getObject(int arg0, Map<String,
            Class<?>> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Ref, Blob, Clob and Array values are not returned by index either.
     */
    public Ref getRef(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Blob getBlob(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Clob getClob(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Array getArray(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The Calendar forms throw without using the Calendar, so no time zone conversion ever happens
     * here.
     */
    public Date getDate(int arg0, Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(int arg0, Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The form taking a user-defined type name fails just like the plain registration.
     */
    public void registerOutParameter(int arg0, int arg1,
            String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Registration by name fails in all three forms, so named and indexed outputs are equally
     * unavailable.
     */
    public void registerOutParameter(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void registerOutParameter(String arg0, int arg1,
            int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void registerOutParameter(String arg0, int arg1,
            String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Every setter keyed by a parameter name throws before storing anything. The parameters that
     * execute sends therefore never gain an entry from these calls.
     */
    public void setURL(String arg0, URL arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNull(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBoolean(String arg0, boolean arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setByte(String arg0, byte arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setShort(String arg0, short arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setInt(String arg0, int arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setLong(String arg0, long arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setFloat(String arg0, float arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setDouble(String arg0, double arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBigDecimal(String arg0, BigDecimal arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setString(String arg0, String arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBytes(String arg0, byte[] arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setDate(String arg0, Date arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(String arg0, Time arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTimestamp(String arg0, Timestamp arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Stream setters with an int length throw without reading or closing the stream, so the caller
     * keeps ownership of arg1.
     */
    public void setAsciiStream(String arg0, InputStream arg1,
            int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(String arg0, InputStream arg1,
            int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * None of the by-name setObject forms inspect the target type or scale before throwing.
     */
    public void setObject(String arg0, Object arg1, int arg2,
            int arg3) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setObject(String arg0, Object arg1, int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setObject(String arg0, Object arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(String arg0, Reader arg1,
            int arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The Calendar setters ignore the Calendar as well.
     */
    public void setDate(String arg0, Date arg1,
            Calendar arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTime(String arg0, Time arg1,
            Calendar arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setTimestamp(String arg0, Timestamp arg1,
            Calendar arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * setNull with a type name throws like setNull(String, int).
     */
    public void setNull(String arg0, int arg1, String arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The by-name getters mirror the indexed ones. No name lookup takes place, so an unknown name
     * and a known one fail alike.
     */
    public String getString(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean getBoolean(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public byte getByte(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public short getShort(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getInt(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public long getLong(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public float getFloat(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public double getDouble(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public byte[] getBytes(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public BigDecimal getBigDecimal(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Object getObject(String arg0, Map<String,
            Class<?>> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Ref getRef(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Blob getBlob(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Clob getClob(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public java.sql.Array getArray(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Date getDate(String arg0, Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Time getTime(String arg0, Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public URL getURL(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * RowId values are neither read nor bound, by index or by name.
     */
    public RowId getRowId(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public RowId getRowId(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * These by-name setters throw before reading any Reader or InputStream, which stay open for
     * the caller to close. They cover RowId, national strings, NClob, Clob and Blob.
     */
    public void setRowId(String arg0, RowId arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNString(String arg0, String arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(String arg0, Reader arg1,
            long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(String arg0, NClob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(String arg0, Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(String arg0, InputStream arg1,
            long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(String arg0, Reader arg1, long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * NClob and SQLXML getters fail for index and name alike.
     */
    public NClob getNClob(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public NClob getNClob(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setSQLXML(String arg0, SQLXML arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public SQLXML getSQLXML(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * National and character stream getters never produce a Reader, so nothing is handed out that
     * the caller would need to close.
     */
    public String getNString(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getNString(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getNCharacterStream(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getNCharacterStream(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getCharacterStream(int arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public Reader getCharacterStream(String arg0) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The remaining by-name setters, with a long length or none, throw before using arg1, and a
     * length argument is never checked.
     */
    public void setBlob(String arg0, java.sql.Blob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(String arg0, java.sql.Clob arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(String arg0, InputStream arg1,
            long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(String arg0, InputStream arg1,
            long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(String arg0, Reader arg1,
            long arg2) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setAsciiStream(String arg0, InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBinaryStream(String arg0,
            InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setCharacterStream(String arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNCharacterStream(String arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setClob(String arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setBlob(String arg0, InputStream arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public void setNClob(String arg0, Reader arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The typed getObject forms throw before inspecting the requested Class.
     */
    public <T> T getObject(int arg0, Class<T> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public <T> T getObject(String arg0, Class<T> arg1) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
