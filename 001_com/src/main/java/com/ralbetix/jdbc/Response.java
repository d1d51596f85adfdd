/*
 * Carries a reply from the remote endpoint back to the client, serialised by hand through
 * Externalizable. Every message begins with a header: a constant marker byte, the type code, an
 * error string and an SQLException, either of which may be null. A payload chosen by the same
 * Request type codes follows the header: new ids for connect and create, a result flag for
 * execution, and a ResultSet for queries and metadata. readExternal and writeExternal must handle
 * the header and each payload in the same order.
 */
package com.ralbetix.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

public class Response implements Externalizable {
    private byte type;
    private String error;
    /**
     * Sent as a serialised object in every reply. It is set directly or built from a message by
     * setError.
     */
    private SQLException exception;
    private int conId;
    private ResultSet resultSet;
    private int spId;
    /**
     * For query-type replies this flag also tells whether a ResultSet follows on the wire.
     */
    private boolean result;

    public Response() {
    }

    public Response(byte msgType) {
        type = msgType;
    }

    /**
     * The first byte written by writeExternal is read and discarded without checking its value.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readByte();
        type = in.readByte();
        Object ob = in.readObject();
        error = (ob == null) ? null : ob.toString();

        ob = in.readObject();
        // Any non-null object here must be an SQLException, or the cast throws ClassCastException.
        exception = (ob == null) ? null : (SQLException) ob;

        if (type == Request.CON_CONNECT) {
            conId = in.readInt();
        } else if (type == Request.SP_CREATE) {
            spId = in.readInt();
        } else if (type == Request.SP_EXE) {
            result = in.readBoolean();
        } else if (type == Request.CON_PREPARECALL) {
            spId = in.readInt();
        } else if (type == Request.SP_EXE_QUERY) {
            result = in.readBoolean();
            // SP_EXE_QUERY and SP_GET_RESULT read a ResultSet only when the flag is true, which
            // matches the conditional write.
            if (result) resultSet = (ResultSet) in.readObject();
        } else if (type == Request.CON_METADATA) {
            // Metadata replies always carry a ResultSet object, with no flag in front of it.
            resultSet = (ResultSet) in.readObject();
        } else if (type == Request.SP_GET_MORE) {
            result = in.readBoolean();
        } else if (type == Request.SP_GET_RESULT) {
            result = in.readBoolean();
            if (result) resultSet = (ResultSet) in.readObject();
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the marker byte, then the type and the error header, before any payload.
        // CON_CLOSE, SP_CLOSE and RESULTSET_CLOSE replies end after this header.
        out.writeByte(1);
        out.writeByte(type);
        out.writeObject(error);
        out.writeObject(exception);
        if (type == Request.CON_CONNECT) {
            out.writeInt(conId);
        } else if (type == Request.SP_CREATE) {
            out.writeInt(spId);
        } else if (type == Request.SP_EXE) {
            out.writeBoolean(result);
        } else if (type == Request.CON_PREPARECALL) {
            out.writeInt(spId);
        } else if (type == Request.SP_EXE_QUERY) {
            out.writeBoolean(result);
            if (result) out.writeObject(resultSet);
        } else if (type == Request.CON_METADATA) {
            out.writeObject(resultSet);
        } else if (type == Request.SP_GET_MORE) {
            out.writeBoolean(result);
        } else if (type == Request.SP_GET_RESULT) {
            out.writeBoolean(result);
            if (result) out.writeObject(resultSet);
        }
    }

    public int getConId() {
        return conId;
    }

    public void setConId(int conId) {
        this.conId = conId;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    public int getSpId() {
        return spId;
    }

    public void setSpId(int spId) {
        this.spId = spId;
    }

    public String getError() {
        return error;
    }

    /**
     * Sets both the message and a new SQLException built from it, so a reply with an error always
     * carries an exception as well.
     */
    public void setError(String error) {
        this.exception = new SQLException(error);
        this.error = error;
    }

    public SQLException getException() {
        return exception;
    }

    public void setException(SQLException ex) {
        this.exception = ex;
    }
}
