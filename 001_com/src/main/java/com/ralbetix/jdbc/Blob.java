/*
 * Adds a getBytes that returns the whole content as one array.
 */
package com.ralbetix.jdbc;

import javax.sql.rowset.serial.SerialBlob;
import java.sql.SQLException;

/**
 * A blob over a byte array.
 */
public class Blob extends SerialBlob {
    public Blob(byte[] b) throws SQLException {
        super(b);
    }

    public byte[] getBytes() throws SQLException {
        long len = length();
        if (len == 0) {
            return new byte[0];
        }
        // The int cast holds because the content came from a byte array.
        return getBytes(1, (int) len);
    }
}
