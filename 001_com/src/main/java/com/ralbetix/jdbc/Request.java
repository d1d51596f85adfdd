/*
 * Defines the message a client sends to the remote endpoint, serialised by hand through
 * Externalizable. The leading type byte decides which fields follow: credentials for a connect,
 * ids for the statement and close operations, and SQL text plus parameters for execution.
 * readExternal must read fields in exactly the order writeExternal writes them for the same type,
 * or every later field is misread. Response reuses these type codes to pick its own payload.
 */
package com.ralbetix.jdbc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class Request implements Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * Operation codes written as the first byte on the wire. Response compares against these same
     * constants to choose which reply fields to read.
     */
    public static final byte CON_CONNECT = 1;
    public static final byte SP_CREATE = 2;
    public static final byte SP_EXE = 3;
    public static final byte CON_PREPARECALL = 4;
    public static final byte SP_EXE_QUERY = 5;
    public static final byte CON_METADATA = 6;
    public static final byte CON_CLOSE = 7;
    public static final byte SP_CLOSE = 8;
    public static final byte RESULTSET_CLOSE = 9;
    public static final byte SP_GET_MORE = 10;
    public static final byte SP_GET_RESULT = 11;

    private byte type;
    private String username;
    private String password;
    private int conId;
    private int spId;
    private String sql;

    /**
     * Parameter values in placeholder order. Only SP_EXE and SP_EXE_QUERY put them on the wire,
     * through Utils.
     */
    private ArrayList params;

    /**
     * A public no-argument constructor is required for Externalizable deserialisation, which then
     * fills the fields through readExternal.
     */
    public Request() {
    }

    public Request(byte reqType) {
        type = reqType;
    }

    /**
     * Reads the type byte first, then only the fields that type carries. A RESULTSET_CLOSE
     * message, or an unknown code, consists of the type byte alone and leaves every other field at
     * its default.
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        type = in.readByte();
        if (type == CON_CONNECT) {
            Object ob = in.readObject();
            // Username and password may be sent as null. Any non-null object is converted with
            // toString.
            username = (ob == null) ? null : ob.toString();
            Object ob2 = in.readObject();
            password = (ob2 == null) ? null : ob2.toString();
        } else if (type == SP_CREATE) {
            conId = in.readInt();
        } else if (type == SP_EXE) {
            conId = in.readInt();
            spId = in.readInt();
            // The SQL object is converted with toString, so a non-String value arrives as its
            // string form.
            sql = in.readObject().toString();
            params = Utils.readArrayList(in);
            if (params != null && params.size() > 0) {
                // Prints only the first parameter, and only when the list is non-empty.
                System.out.println("[ in ]" + params.get(0));
            }
        } else if (type == CON_PREPARECALL) {
            conId = in.readInt();
            sql = in.readObject().toString();
        } else if (type == SP_EXE_QUERY) {
            conId = in.readInt();
            spId = in.readInt();
            sql = in.readObject().toString();
            params = Utils.readArrayList(in);
            if (params != null && params.size() > 0) {
                System.out.println("[ in ]" + params.get(0));
            }
        } else if (type == CON_METADATA) {
            conId = in.readInt();
        } else if (type == CON_CLOSE) {
            conId = in.readInt();
        } else if (type == SP_CLOSE) {
            conId = in.readInt();
            spId = in.readInt();
        } else if (type == SP_GET_MORE) {
            conId = in.readInt();
            spId = in.readInt();
        } else if (type == SP_GET_RESULT) {
            conId = in.readInt();
            spId = in.readInt();
        }
    }

    /**
     * Writes the type byte, then the fields for that type, in the same order readExternal consumes
     * them. Fields that do not belong to the type are not sent, even when they are set.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeByte(type);
        if (type == CON_CONNECT) {
            out.writeObject(username);
            out.writeObject(password);
        } else if (type == SP_CREATE) {
            out.writeInt(conId);
        } else if (type == SP_EXE) {
            out.writeInt(conId);
            out.writeInt(spId);
            out.writeObject(sql);
            // Parameters follow the SQL. Their encoding is delegated to Utils.writeArrayList,
            // which Utils.readArrayList must mirror.
            Utils.writeArrayList(out, params);
            if (params != null && params.size() > 0) {
                System.out.println("[ out ]" + params.get(0));
            }
        } else if (type == CON_PREPARECALL) {
            out.writeInt(conId);
            out.writeObject(sql);
        } else if (type == SP_EXE_QUERY) {
            out.writeInt(conId);
            out.writeInt(spId);
            out.writeObject(sql);
            Utils.writeArrayList(out, params);
            if (params != null && params.size() > 0) {
                System.out.println("[ out ]" + params.get(0));
            }
        } else if (type == CON_METADATA) {
            out.writeInt(conId);
        } else if (type == CON_CLOSE) {
            out.writeInt(conId);
        } else if (type == SP_CLOSE) {
            out.writeInt(conId);
            out.writeInt(spId);
        } else if (type == SP_GET_MORE) {
            out.writeInt(conId);
            out.writeInt(spId);
        } else if (type == SP_GET_RESULT) {
            out.writeInt(conId);
            out.writeInt(spId);
        }
    }

    public int getConId() {
        return conId;
    }

    public void setConId(int conId) {
        this.conId = conId;
    }

    public byte getType() {
        return type;
    }

    public int getSpId() {
        return spId;
    }

    public void setSpId(int spId) {
        this.spId = spId;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public ArrayList getParams() {
        return params;
    }

    /**
     * Keeps the caller's list reference. Changes made to that list before serialisation are
     * included in what is sent.
     */
    public void setParams(ArrayList params) {
        this.params = params;
    }
}
