/*
 * Adds getString, returning the constructor's string as given.
 */
package com.ralbetix.jdbc;

import javax.sql.rowset.serial.SerialClob;
import java.sql.SQLException;

/**
 * A clob over a string; a null string gives an empty clob whose getString is null.
 */
public class Clob extends SerialClob {
    /**
     * Kept apart from the characters so that a null input comes back as null.
     */
    private final String string;

    public Clob(String s) throws SQLException {
        super((s == null ? "" : s).toCharArray());
        this.string = s;
    }

    public String getString() {
        return string;
    }
}
