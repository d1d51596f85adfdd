/*
 * Holds the state every statement shares: its connection, id, text and latest ResultSet. It
 * implements the plain java.sql.Statement calls on top of the execute(String) left to subclasses.
 * The update forms all run execute and report -1, so results come back only through set. Fetch
 * size, row limit and timeout are stored and returned but read by nothing else here.
 */
package com.ralbetix.jdbc;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The statement base of the driver: its connection, id, text and last result.
 */
public abstract class Statement implements java.sql.Statement {
    protected Connection connt;
    /**
     * Two statements sharing an id are removed together by StatementList.removeByID.
     */
    protected int ID;
    protected String sql;
    /**
     * Holds the result of the latest run; getResultSet hands it out and close closes it.
     */
    protected java.sql.ResultSet set;
    private boolean closed;
    /**
     * Starts at Server.FETCH_DEFAULT until setFetchSize overrides it. There is no range check, so
     * zero or negative values are kept as given.
     */
    private int fetchSize = Server.FETCH_DEFAULT;
    private int maxRows;
    private int queryTimeout;

    public Statement(Connection connt, int id) {
        this.connt = connt;
        this.ID = id;
    }

    public int getID() {
        return ID;
    }

    public java.sql.ResultSet getResultSet() throws SQLException {
        return set;
    }

    public java.sql.Connection getConnection() throws SQLException {
        return connt;
    }

    public void close() throws SQLException {
        // Closing the last result first means a ResultSet obtained earlier is closed along with
        // the statement. A second close finds set null and only sets the flag again.
        if (set != null) {
            set.close();
        }
        set = null;
        closed = true;
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * Returns -1 even after a change, since no update count is kept, and getUpdateCount agrees.
     */
    public int executeUpdate(String sql) throws SQLException {
        execute(sql);
        return -1;
    }

    public int getUpdateCount() throws SQLException {
        return -1;
    }

    public boolean getMoreResults() throws SQLException {
        // Drops the reference without closing the ResultSet, so a caller still holding it can keep
        // reading.
        set = null;
        return false;
    }

    public void setFetchSize(int rows) throws SQLException {
        this.fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public void setMaxRows(int max) throws SQLException {
        this.maxRows = max;
    }

    public int getMaxRows() throws SQLException {
        return maxRows;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        this.queryTimeout = seconds;
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    public int getResultSetType() throws SQLException {
        return java.sql.ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getResultSetConcurrency() throws SQLException {
        return java.sql.ResultSet.CONCUR_READ_ONLY;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper of " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public int getMaxFieldSize() throws SQLException { return 0; }
    public void setMaxFieldSize(int arg0) throws SQLException { }
    public void setEscapeProcessing(boolean arg0) throws SQLException { }
    public void cancel() throws SQLException { }
    public void clearWarnings() throws SQLException { }
    public void setCursorName(String arg0) throws SQLException { }
    public void setFetchDirection(int arg0) throws SQLException { }
    public int getFetchDirection() throws SQLException { return java.sql.ResultSet.FETCH_FORWARD; }
    public void addBatch(String arg0) throws SQLException { }
    public void clearBatch() throws SQLException { }
    public int[] executeBatch() throws SQLException { return null; }
    public boolean getMoreResults(int arg0) throws SQLException { return false; }
    public java.sql.ResultSet getGeneratedKeys() throws SQLException { return null; }
    /**
     * These overloads ignore their key and column arguments and each runs the plain one-argument
     * form.
     */
    public int executeUpdate(String arg0, int arg1) throws SQLException { return executeUpdate(arg0); }
    public int executeUpdate(String arg0, int[] arg1) throws SQLException { return executeUpdate(arg0); }
    public int executeUpdate(String arg0, String[] arg1) throws SQLException { return executeUpdate(arg0); }
    public boolean execute(String arg0, int arg1) throws SQLException { return execute(arg0); }
    public boolean execute(String arg0, int[] arg1) throws SQLException { return execute(arg0); }
    public boolean execute(String arg0, String[] arg1) throws SQLException { return execute(arg0); }
    public int getResultSetHoldability() throws SQLException { return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public void closeOnCompletion() throws SQLException { }
    public boolean isCloseOnCompletion() throws SQLException { return false; }
}
