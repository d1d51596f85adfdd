/*
 * Implements a prepared statement that ships its SQL text and parameter values to a remote
 * endpoint over HTTP instead of running them locally. Each setter stores its value at slot
 * parameterIndex-1 of the shared parameters list, padding any gap with nulls. execute() and
 * executeQuery() wrap the connection id, the statement id, the SQL and that list in a Request,
 * send it through HttpSender to the connection's URL, and read the outcome from the returned
 * Response. Every execute path first checks that the connection is still open. The String
 * overloads replace the SQL and empty the list before delegating.
 */
package com.ralbetix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class PreparedStatement extends Statement implements java.sql.PreparedStatement {
    /**
     * Ordered parameter values, where index i holds the value bound to placeholder i+1 and unbound
     * gaps are null. The same list object, not a copy, is handed to each Request through
     * setParams.
     */
    protected ArrayList parameters = new ArrayList();

    public PreparedStatement(Connection connt, int id) {
        super(connt, id);
    }

    /**
     * Stores the SQL text that the no-argument execute() and executeQuery() will send. The
     * two-argument constructor leaves sql as Statement initialises it.
     */
    public PreparedStatement(Connection connt, int id, String sql) {
        super(connt, id);
        this.sql = sql;
    }

    /**
     * Replaces this statement's SQL and drops every bound parameter, so values set before this
     * call are never sent. It then runs the shared executeQuery() path.
     */
    public java.sql.ResultSet executeQuery(String sql) throws SQLException {
        if (connt.isClosed()) throw new SQLException("connection has closed!");
        // Text beginning with ">" is refused here and again in executeQuery(), so it can only be
        // run through execute().
        if (sql.startsWith(">")) throw new SQLException("Sentence start with > can't return a ResultSet.");
        this.sql = sql;
        this.parameters.clear();
        return executeQuery();
    }

    /**
     * Like executeQuery(String), this overwrites sql and clears the parameters, then delegates to
     * execute().
     */
    public boolean execute(String sql) throws SQLException {
        if (connt.isClosed()) throw new SQLException("connection has closed!");
        this.sql = sql;
        this.parameters.clear();
        return execute();
    }

    /**
     * Sends an SP_EXE request carrying the connection id, this statement's ID, the SQL and the
     * current parameters. It returns the boolean result flag from the Response and reads no result
     * set.
     */
    public boolean execute() throws SQLException {
        if (connt.isClosed()) throw new SQLException("connection has closed!");
        Request request = new Request(Request.SP_EXE);
        request.setConId(connt.getID());
        request.setSpId(ID);
        request.setSql(sql);
        request.setParams(this.parameters);

        // Writes the SQL, the connection catalog and the statement ID to standard output on every
        // execution.
        System.out.println("SQL:[" + sql + "]_" + connt.getCatalog() + "_" + ID);

        // Blocks on the HTTP round trip. Any error inside the Response is not inspected here, so
        // only the result flag comes back to the caller.
        Response response = HttpSender.send(request, connt.getUrl());
        return response.isResult();
    }

    /**
     * Sends an SP_EXE_QUERY request with the same fields as execute(). The returned ResultSet
     * comes from the Response, which carries a result set only when its result flag is true.
     */
    public java.sql.ResultSet executeQuery() throws SQLException {
        if (connt.isClosed()) throw new SQLException("connection has closed!");
        if (sql.startsWith(">")) throw new SQLException("Sentence start with > can't return a ResultSet.");
        Request request = new Request(Request.SP_EXE_QUERY);
        request.setConId(connt.getID());
        request.setSpId(ID);
        request.setSql(sql);
        request.setParams(this.parameters);
        System.out.println("SQL:[" + sql + "]_" + connt.getCatalog() + "_" + ID);
        Response response = HttpSender.send(request, connt.getUrl());
        // When the flag is false, set is left untouched and whatever it already holds is returned.
        if (response.isResult()) {//execute query has result
            this.set = response.getResultSet();
        }
        return set;
    }

    public int executeUpdate() throws SQLException {
        throw new UnsupportedOperationException("Method executeUpdate() not yet implemented.");
    }

    public void setArray(int parameterIndex, java.sql.Array x) throws SQLException {
        // Shared binding rule: a slot that already exists is overwritten. Otherwise nulls are
        // appended until the list holds parameterIndex-1 entries, and the value is added after
        // them. Example: an empty list with parameterIndex 3 gains null, null and then x, giving
        // size 3. parameterIndex 0 makes the first test true and set(-1) throws
        // IndexOutOfBoundsException.
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            // After the padding loop, size equals parameterIndex-1, so this add puts x at the end.
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        Utils.Log("CallableStatement-129");
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        Utils.Log("CallableStatement-130");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    /**
     * Reads at most length bytes from the stream into a byte array and binds that array, not the
     * stream, as the parameter value.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        Utils.Log("CallableStatement-131");
        try {
            // A negative length throws NegativeArraySizeException here, before anything is read.
            byte[] bs = new byte[length];
            int n = 0, r;
            while (n < length && (r = x.read(bs, n, length - n)) > 0) n += r;
            // Trims the array to the bytes actually read. Example: with length 10 and a 4-byte
            // stream, n ends at 4 and a 4-byte array is stored.
            if (n < length) bs = Arrays.copyOf(bs, n);
            if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, bs);
            else {
                while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
                this.parameters.add(parameterIndex - 1, bs);
            }
        } catch (IOException e) {
            // Only the IOException message is kept, and the original exception is not attached as
            // a cause.
            throw new SQLException(e.getMessage());
        }
    }

    public void setBlob(int parameterIndex, java.sql.Blob x) throws SQLException {
        Utils.Log("CallableStatement-132");
        // The Blob must be this package's Blob class; any other implementation fails with
        // ClassCastException. Its bytes are stored as a byte[] parameter.
        byte[] bytes = ((com.ralbetix.jdbc.Blob) x).getBytes();
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, bytes);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, bytes);
        }
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        Utils.Log("CallableStatement-133");
        // Primitives are boxed before being stored, because the list holds only objects.
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new Boolean(x));
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, new Boolean(x));
        }
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        Utils.Log("CallableStatement-134");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new Byte(x));
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, new Byte(x));
        }
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        Utils.Log("CallableStatement-135");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    /**
     * Reads up to length characters and binds them as a String. A short reader yields a shorter
     * string, and a negative length throws NegativeArraySizeException.
     */
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        Utils.Log("CallableStatement-136");
        try {
            char[] cs = new char[length];
            int n = 0, r;
            while (n < length && (r = reader.read(cs, n, length - n)) > 0) n += r;
            // Only the n characters actually read go into the string. Example: length 8 with "abc"
            // available gives "abc".
            String s = new String(cs, 0, n);
            // Both branches store the same text: this one as a new String copy, the other as s
            // itself.
            if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new String(s));
            else {
                while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
                this.parameters.add(parameterIndex - 1, s);
            }
        } catch (IOException e) {
            throw new SQLException(e.getMessage());
        }
    }

    public void setClob(int parameterIndex, java.sql.Clob x) throws SQLException {
        Utils.Log("CallableStatement-137");
        // The Clob must be this package's Clob class, or a ClassCastException is thrown. Its text
        // is bound as a plain String.
        String string = ((com.ralbetix.jdbc.Clob) x).getString();
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, string);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, string);
        }
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        Utils.Log("CallableStatement-138");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    public void setDate(int i, Date date, Calendar calendar) throws SQLException {
        Utils.Log("CallableStatement-139");
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        Utils.Log("CallableStatement-140");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new Double(x));
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, new Double(x));
        }
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        Utils.Log("CallableStatement-141");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new Float(x));
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, new Float(x));
        }
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        Utils.Log("CallableStatement-142");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new Integer(x));
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, new Integer(x));
        }
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        Utils.Log("CallableStatement-143");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new Long(x));
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, new Long(x));
        }
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        Utils.Log("CallableStatement-144");
    }

    public void setNull(int i, int i2, String string) throws SQLException {
        Utils.Log("CallableStatement-145");
    }

    public void setObject(int parameterIndex, Object x) throws SQLException {
        Utils.Log("CallableStatement-146");
        // The object is stored as given, with no type conversion, so its wire form depends on how
        // Utils.writeArrayList handles its class.
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    public void setObject(int i, Object obj, int i2) throws SQLException {
        Utils.Log("CallableStatement-147");
    }

    public void setObject(int i, Object obj, int i2, int i3) throws SQLException {
        Utils.Log("CallableStatement-148");
    }

    public void setRef(int i, Ref ref) throws SQLException {
        Utils.Log("CallableStatement-149");
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        Utils.Log("CallableStatement-150");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, new Short(x));
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, new Short(x));
        }
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        Utils.Log("CallableStatement-151");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        Utils.Log("CallableStatement-152");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    public void setTime(int i, Time time, Calendar calendar) throws SQLException {
        Utils.Log("CallableStatement-153");
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        Utils.Log("CallableStatement-154");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    public void setTimestamp(int i, Timestamp timestamp, Calendar calendar) throws SQLException {
        Utils.Log("CallableStatement-155");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        Utils.Log("CallableStatement-156");
        if (this.parameters.size() > parameterIndex - 1) this.parameters.set(parameterIndex - 1, x);
        else {
            while (this.parameters.size() < parameterIndex - 1) this.parameters.add(null);
            this.parameters.add(parameterIndex - 1, x);
        }
    }

    public void addBatch() throws SQLException {
    }

    /**
     * Empties the list, so the next execution sends an empty parameter list until setters are
     * called again.
     */
    public void clearParameters() throws SQLException {
        this.parameters.clear();
    }

    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        return null;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        return null;
    }

    public void setUnicodeStream(int i, InputStream inputStream, int i2) throws SQLException {
    }

    public void setAsciiStream(int i, InputStream inputStream) throws SQLException {
    }

    public void setAsciiStream(int i, InputStream inputStream, long l) throws SQLException {
    }

    public void setBinaryStream(int i, InputStream inputStream) throws SQLException {
    }

    public void setBinaryStream(int i, InputStream inputStream, long l) throws SQLException {
    }

    public void setBlob(int i, InputStream inputStream) throws SQLException {
    }

    public void setBlob(int i, InputStream inputStream, long l) throws SQLException {
    }

    public void setCharacterStream(int i, Reader reader) throws SQLException {
    }

    public void setCharacterStream(int i, Reader reader, long l) throws SQLException {
    }

    public void setClob(int i, Reader reader) throws SQLException {
    }

    public void setClob(int i, Reader reader, long l) throws SQLException {
    }

    public void setNCharacterStream(int i, Reader reader) throws SQLException {
    }

    public void setNCharacterStream(int i, Reader reader, long l) throws SQLException {
    }

    public void setNClob(int i, NClob nClob) throws SQLException {
    }

    public void setNClob(int i, Reader reader) throws SQLException {
    }

    public void setNClob(int i, Reader reader, long l) throws SQLException {
    }

    public void setNString(int i, String s) throws SQLException {
    }

    public void setRowId(int i, RowId rowId) throws SQLException {
    }

    public void setSQLXML(int i, SQLXML sqlXml) throws SQLException {
    }

	/**
	 * Reports the statement as open regardless of the connection state that the execute methods
	 * check.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return false;
	}

	@Override
	public boolean isPoolable() throws SQLException {
		return false;
	}

	@Override
	public void setPoolable(boolean arg0) throws SQLException {
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException {
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException {
		return null;
	}
}
