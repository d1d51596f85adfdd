/*
 * An ArrayList of InternalConnection; removeByID drops every entry with that id and does nothing
 * when none matches.
 */
package com.ralbetix.jdbc;

import java.util.ArrayList;

/**
 * The server's open connections.
 */
public class ConnectionList extends ArrayList<InternalConnection> {
    public int count() {
        return size();
    }

    public void removeByID(int id) {
        removeIf(c -> c.getID() == id);
    }
}
