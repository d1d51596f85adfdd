/*
 * Extends the JDBC connection with two accessors, getID and getUrl.
 */
package com.ralbetix.jdbc;

/**
 * A driver connection as its statements see it: an id and the url that requests go to.
 */
public interface Connection extends java.sql.Connection {
    int getID();

    String getUrl();
}
