/*
 * Sends debug text to Logger and encodes lists for Externalizable messages as an int count
 * followed by the elements. The same format nests once for row lists, and each reader must be
 * called in the same order as its writer.
 */
package com.ralbetix.jdbc;

import com.brirotec.common.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

/**
 * Trace logging and the list codecs of the driver's Externalizable messages.
 */
public class Utils {
    public static void Log(String msg) {
        Logger.debug(msg);
    }

    /** A list as its size (-1 for null) followed by its elements. */
    public static void writeArrayList(ObjectOutput out, ArrayList list) throws IOException {
        // The count -1 keeps null apart from an empty list: null writes just -1, while an empty
        // list writes 0.
        out.writeInt(list == null ? -1 : list.size());
        if (list != null) {
            for (Object o : list) {
                out.writeObject(o);
            }
        }
    }

    public static ArrayList readArrayList(ObjectInput in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        ArrayList list = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            list.add(in.readObject());
        }
        return list;
    }

    /** A list of rows, each row itself a list. */
    public static void writeArrayList2(ObjectOutput out, ArrayList rows) throws IOException {
        out.writeInt(rows == null ? -1 : rows.size());
        if (rows != null) {
            for (Object row : rows) {
                // Each row must be an ArrayList, or the cast throws ClassCastException. For
                // example, two rows of three values write 2, then 3 and three objects, twice.
                writeArrayList(out, (ArrayList) row);
            }
        }
    }

    public static ArrayList readArrayList2(ObjectInput in) throws IOException, ClassNotFoundException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        ArrayList rows = new ArrayList(n);
        for (int i = 0; i < n; i++) {
            rows.add(readArrayList(in));
        }
        return rows;
    }
}
