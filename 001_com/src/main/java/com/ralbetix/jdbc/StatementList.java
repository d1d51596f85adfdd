/*
 * Statements held in a plain list; removeByID drops every entry with a matching id, duplicates
 * included.
 */
package com.ralbetix.jdbc;

import java.util.ArrayList;

/**
 * A connection's open statements.
 */
public class StatementList extends ArrayList<InternalCStatement> {
    public int count() {
        return size();
    }

    public void removeByID(int id) {
        removeIf(s -> s.getID() == id);
    }
}
