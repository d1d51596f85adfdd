/*
 * Implements java.sql.ResultSet over one of two row sources: an in-memory list of row lists, or an
 * ICursor read lazily in blocks held as a Table. Every positioning call (next, previous, first,
 * last, absolute, relative) goes through moveTo and seek. These update the shared rowNum and
 * currentRow, and in cursor mode also the current block and its offset. Getters read currentRow by
 * 1-based column index. Name-based getters first scan metaData for the column position. Only the
 * in-memory rows and the metadata take part in Externalizable serialization; cursor state is never
 * written.
 */
package com.ralbetix.jdbc;

import com.brirotec.dm.Record;
import com.brirotec.dm.Table;
import com.brirotec.dm.cursor.ICursor;

import java.io.ByteArrayInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class ResultSet implements java.sql.ResultSet, Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * In-memory rows, each an ArrayList of column values in metadata order; it stays null in
     * cursor mode and after close, and seek then returns false.
     */
    private ArrayList rows = null;
    private ResultSetMetaData metaData = null;
    /**
     * 1-based position of the current row; 0 means before the first row, and in in-memory mode
     * rows.size() + 1 means after the last.
     */
    private int rowNum = 0;
    /**
     * Values of the row the getters read; null until a move succeeds and again after a failed
     * move.
     */
    private ArrayList  currentRow = null;
    private java.sql.Statement statement;
    
    /**
     * When non-null this selects cursor mode in seek, isAfterLast, isLast, last and close; the
     * in-memory rows are then ignored for navigation.
     */
    private ICursor cursor;
    /**
     * Current block fetched from the cursor; with cursorOffset it covers rows cursorOffset + 1
     * through cursorOffset + table.length().
     */
    private Table table = null;
    /**
     * Number of cursor rows that come before the current block, whether fetched or skipped.
     */
    private int cursorOffset = 0;
    /**
     * Block size for every cursor fetch after the first; a change affects only later fetches.
     */
    private int fetchSize = Server.FETCH_DEFAULT;

    /**
     * Java Bean Constructor for serialization.
     */
    public ResultSet() {
    }

    /**
     * Builds a fixed-layout in-memory result chosen by the type code, whose metadata comes from
     * ResultSetMetaData built with the same code. Codes 1, 2 and 4 make one row per entry of the
     * first String array in list; code 3 makes a single row. Any other code leaves rows and
     * metaData null.
     */
    public ResultSet(byte type, ArrayList list) throws SQLException {
        Utils.Log("ResultSet--------1");
        if (type == 1) {
            // Codes 1 and 2 need list to hold two String arrays at positions 0 and 1, and the
            // second must be at least as long as the first, since it is indexed by the same i.
            String[] r1 = (String[]) list.get(0);
            String[] r2 = (String[]) list.get(1);
            metaData = new ResultSetMetaData((byte)1);
            rows = new ArrayList(10);
            for (int i = 0; i < r1.length; i++) {
                // Each row has nine values here: the third and fourth come from r1[i] and r2[i],
                // and the rest are null. For example, r1 = {"A","B"} yields two rows, and
                // getString(3) on the second returns "B".
                ArrayList row = new ArrayList(metaData.getColumnCount());
                row.add(null);
                row.add(null);
                row.add(r1[i]);
                row.add(r2[i]);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                rows.add(row);
            }
        } else if (type == 2) {
            // Same pairing as code 1, but every row has thirteen values, with r1[i] and r2[i]
            // again in the third and fourth positions.
            String[] r1 = (String[]) list.get(0);
            String[] r2 = (String[]) list.get(1);
            metaData = new ResultSetMetaData((byte)2);
            rows = new ArrayList(10);
            for (int i = 0; i < r1.length; i++) {
                ArrayList row = new ArrayList(metaData.getColumnCount());
                row.add(null);
                row.add(null);
                row.add(r1[i]);
                row.add(r2[i]);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                row.add(null);
                rows.add(row);
            }
        } else if (type == 3) {
            // Ignores list entirely and yields exactly one row of two values, the fixed string
            // "raq" and a null.
            metaData = new ResultSetMetaData((byte)3);
            rows = new ArrayList();
            ArrayList row = new ArrayList(metaData.getColumnCount());
            row.add("raq");
            row.add(null);
            rows.add(row);
        } else if (type == 4) {
            // Only the first array in list is read; each row has five values: r1[i] third, the
            // literal "TABLE" fourth, and nulls elsewhere.
            String[] r1 = (String[]) list.get(0);
            metaData = new ResultSetMetaData((byte)4);
            rows = new ArrayList(10);
            for (int i = 0; i < r1.length; i++) {
                ArrayList row = new ArrayList(metaData.getColumnCount());
                row.add(null);
                row.add(null);
                row.add(r1[i]);
                row.add("TABLE");
                row.add(null);
                rows.add(row);
            }
        }
    }

    public ResultSet(String[] allFieldNames, String[] types) throws SQLException {
        Utils.Log("ResultSet--------2");
    }
    /**
     * Initialize table with values.
     */
    public ResultSet(ArrayList rows, ResultSetMetaData metaData)
        throws SQLException {
        Utils.Log("ResultSet--------3");
        // The caller's list is kept as is and not copied, so later changes to it show through this
        // result; a null list makes every move return false.
        this.rows = rows;
        this.metaData = metaData;
    }

    /**
     * A new in-memory result over the same rows and metadata, before its first row.
     */
    ResultSet copy() throws SQLException {
        // The row list itself is shared with this result, so both see the same row objects. The
        // new instance has its own rowNum of 0 and no cursor. A cursor-backed source has null
        // rows, so its copy moves nowhere.
        return new ResultSet(rows, metaData);
    }

    /**
     * A new in-memory result over the rows whose column col matches the JDBC pattern: % any run of
     * characters, _ any one character.
     */
    ResultSet select(int col, String pattern) throws SQLException {
        // Each wildcard maps to a regex fragment, and every other character is quoted on its own.
        // For example, "A_B%" becomes \QA\E.\QB\E.*, so a literal dot or bracket in the pattern is
        // matched as itself.
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        ArrayList sel = new ArrayList();
        // Iterates the in-memory rows, so this must not be called on a cursor-backed or closed
        // result, where rows is null.
        for (Object row : rows) {
            // col is 1-based like JDBC column indexes; rows whose value in that column is null are
            // never selected.
            Object v = ((ArrayList) row).get(col - 1);
            // String.matches needs the whole text to match, so "TAB%" selects "TABLE" but "AB%"
            // does not.
            if (v != null && v.toString().matches(re.toString())) {
                sel.add(row);
            }
        }
        // The selected row lists are the same objects as in this result; the metadata is shared
        // and the new result starts before its first row.
        return new ResultSet(sel, metaData);
    }

    /**
     * Opens a cursor-backed result. It fetches a one-row block up front and derives the column
     * names and types from that first record, so metadata exists before any call to next. If the
     * cursor yields nothing, metaData stays null and the first next() returns false.
     */
    public ResultSet(ICursor c)
            throws SQLException{
        Utils.Log("ResultSet--------146");
        cursor = c;
        // This first block holds at most one row. Later blocks use fetchSize, so the first next()
        // reads from this block and the second triggers the first full fetch.
        table = cursor.fetch(1);
        if (table != null && table.length() > 0) {
            String[] strs = table.dataStruct().getAllFieldNames();
            // Types start at 0 and are passed as the previous type to Server.getType; a field
            // whose first value is null keeps 0.
            int[] types = new int[strs.length];
            Object obj = table.get(1);
            // Only the first record is inspected, so a column that is null there gets type 0 even
            // if later rows carry values.
            if (obj != null && obj instanceof Record) {
                Record r = (Record) table.get(1);
                for (int i = 0; i < strs.length; i++) {
                    Object value = r.getFieldValue(strs[i]);
                    if (value != null) {
                        types[i] = Server.getType(value, types[i]);
                    }
                }
            }
            metaData = new ResultSetMetaData(strs, types);
        }
    }
    /**
     * Select the next row in this table.
     * @return true if there is a next row, false otherwise.
     */
    public boolean next() throws SQLException {
        Utils.Log("ResultSet--------4-----" + rowNum + "-----");
        // rowNum + 1 from rowNum 0 gives row 1. In in-memory mode a failed step past the last row
        // still sets rowNum to size + 1, so the next call tries size + 2 and fails too.
        return moveTo(rowNum + 1);
    }

    /**
     * Wraps seek so that every failed move also clears currentRow. Getters called after a false
     * return then fail on the null row instead of reading a stale one.
     */
    private boolean moveTo(int num) {
        if (seek(num)) {
            return true;
        } else {
            currentRow = null;
            return false;
        }
    }

    /**
     * Positions on 1-based row num and sets currentRow and rowNum on success. Cursor mode can move
     * forward within a block, step to the next block, or skip ahead. In-memory mode indexes the
     * list directly.
     */
    private boolean seek(int num) {
        if (cursor != null) {
            // A null or empty block means the cursor is exhausted or closed, so no move can
            // succeed from here.
            if (table == null || table.length() == 0) {
                return false;
            }
            // Steps to the row just past the block by fetching the next one. For example, offset 0
            // with a 1-row block and num 2: 1 == 0 + 1, so the offset becomes 1 and num - offset =
            // 1 picks the new block's first row.
            if (num - 1 == cursorOffset + table.length()) {
                cursorOffset += table.length();
                table = cursor.fetch(fetchSize);
                if (table == null || table.length() == 0) {
                    return false;
                }
            }
            // Handles a target beyond the next block. For example, offset 0, block length 10, num
            // 15: n = 15 - 0 - 10 - 1 = 4 rows are skipped, the offset becomes 14, and the fetched
            // block starts at row 15.
            if (cursorOffset > num - 1 || num - 1 > cursorOffset + table.length()) {
                int n = num - cursorOffset - table.length() -1;
                if (cursor.skip(n) != n) {
                    return false;
                }
                // the rows of the current block were already consumed from the cursor
                cursorOffset += table.length() + n;
                table = cursor.fetch(fetchSize);
                if (table == null || table.length() == 0){
                    return false;
                }
            }
            // Table.get is indexed from 1 here, as in the constructor's table.get(1), so num -
            // cursorOffset lies in 1..table.length().
            currentRow = toRowList(table.get(num - cursorOffset));
            rowNum = num;
            return true;
        } else {
            // In-memory mode: rows is null after close or for an unknown constructor type code.
            if (rows == null) {
                return false;
            }
            // Stepping exactly one past the last row records that position, so isAfterLast reports
            // true even though the move returns false.
            if (rows.size() == num - 1) {
                rowNum = num;
            }
            // num values below 1 or more than one past the end fail without changing rowNum; for
            // example, previous() on row 1 leaves rowNum at 1.
            if(num < 1 || rows.size() < num) {
                return false;
            } else {
                currentRow = (ArrayList) rows.get(num - 1);
                rowNum = num;
                return true;
            }
        }
    }

    /**
     * Turns a cursor record into a row list holding its normal fields by position; any other
     * object gives null, and a getter on such a row then throws NullPointerException.
     */
    private ArrayList toRowList(Object o) {
        if (o instanceof Record) {
            Record r = (Record) o;
            ArrayList row = new ArrayList();
            for (int i = 0; i < r.getNormalFieldCount(); i++) {
                row.add(r.getFieldValue(i));
            }
            return row;
        }
        return null;
    }

    /**
     * Close the ResultSet.
     * @throws SQLException
     */
    public void close() throws SQLException {
        Utils.Log("ResultSet--------5");
        // The cursor is closed only in cursor mode. Dropping both table and rows makes every later
        // move return false, since seek checks each for null first.
        if (cursor != null) {
            cursor.close();
        }
        table = null;
        rows = null;
    }

    /**
     * Test for SQLNULL value.
     * @return Always returns false.
     * @throws SQLException
     */
    public boolean wasNull() throws SQLException {
        Utils.Log("ResultSet--------6");
        // Returns false whatever the last read value was, so callers must test the returned object
        // for null instead.
        return false;
    }

    /**
     * Return a String value for the column at passed index.
     * @param columnIndex
     * @return java.lang.String The String value of column at columnIndex, if no
     * value found, a null is returned.
     * @throws SQLException
     */
    public String getString(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------7");
        // Needs a successful move first, since currentRow is null before next() and after a failed
        // move; columnIndex is 1-based.
        Object o = currentRow.get(columnIndex - 1);
        return o == null ? null:o.toString();
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------8");
        // The stored value must be a Boolean; a null unboxes into a NullPointerException, and any
        // other type throws ClassCastException.
        return (Boolean)currentRow.get(columnIndex - 1);
    }

    public byte getByte(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------9");
        return (Byte)currentRow.get(columnIndex - 1);
    }

    public short getShort(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------10");
        Object value = currentRow.get(columnIndex - 1);
        // A null value reads as 0 because "0" is parsed in its place; other values are parsed from
        // their toString text.
        return Short.parseShort(value==null?"0":value.toString());
    }

    public int getInt(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------11");
        Object value = currentRow.get(columnIndex - 1);
        // Parsing the text means a Double that prints as "3.0" throws NumberFormatException, while
        // a String "42" gives 42.
        return Integer.parseInt(value==null?"0":value.toString());
    }

    public long getLong(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------12");
        Object value = currentRow.get(columnIndex - 1);
        return Long.parseLong(value==null?"0":value.toString());
    }

    public float getFloat(int columnIndex) throws SQLException  {
        Utils.Log("ResultSet--------13");
        Object value = currentRow.get(columnIndex - 1);
        return Float.parseFloat(value==null?"0":value.toString());
    }

    public double getDouble(int columnIndex)  throws SQLException {
        Utils.Log("ResultSet--------14");
        Object value = currentRow.get(columnIndex - 1);
        return Double.parseDouble(value==null?"0":value.toString());
    }

    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        Utils.Log("ResultSet--------15");
        Object value = currentRow.get(columnIndex - 1);
        if (value instanceof Double) {
            // Uses the exact binary expansion of the double, so 0.1 yields a long decimal, not
            // 0.1.
            return new BigDecimal(((Double)value).doubleValue());
        } else if (value instanceof String) {
            return new BigDecimal((String)value);
        } else if (value instanceof BigInteger) {
            // scale is applied only to BigInteger values, as the unscaled digits; for example,
            // 12345 with scale 2 gives 123.45.
            return new BigDecimal((BigInteger)value, scale);
        } else if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        // Any other type, for example Integer or Long, and null all give null.
        return null;
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------16");
        Object value = currentRow.get(columnIndex - 1);
        Utils.Log("ResultSet--------16" + value);
        if (value == null) {
            return null;
        } else {
            if (value instanceof byte[]) {
                return (byte[])value;
            } else if (value instanceof String) {
                // String values are encoded with the platform default charset, and a stored byte[]
                // is returned as the same array.
                return value.toString().getBytes();
            }
        }
        return null;
    }
    
    public Date getDate(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------17");
        Object value = currentRow.get(columnIndex - 1);
        // Only an exact java.sql.Date is returned; a Timestamp or java.util.Date stored in the
        // column gives null, not a conversion.
        if (value != null && value instanceof Date) {
            return (Date)value;
        } else {
            return null;
        }
    }
    
    public Time getTime(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------18");
        Object value = currentRow.get(columnIndex - 1);
        if (value != null && value instanceof Time) {
            return (Time)value;
        } else {
            return null;
        }
    }
    
    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------19");
        Object value = currentRow.get(columnIndex - 1);
        if (value != null && value instanceof Timestamp) {
            return (Timestamp)value;
        } else {
            return null;
        }
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------20");
        Object value = currentRow.get(columnIndex - 1);
        if (value == null) {
            return null;
        } else {
            if (value instanceof String) {
                // Only String values produce a stream, encoded with the platform default charset;
                // other types give null.
                return new ByteArrayInputStream(value.toString().getBytes());
            } else {
                return null;
            }
        }
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------21");
        throw new UnsupportedOperationException("Method getUnicodeStream() not yet implemented.");
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------22");
        Object value = currentRow.get(columnIndex - 1);
        if (value == null) {
            return null;
        } else {
            if (value instanceof byte[]) {
                // Only byte[] values produce a stream; a String stored in the column gives null
                // here, unlike getBytes.
                return new ByteArrayInputStream((byte[])value);
            } else {
                return null;
            }
        }
    }

    public String getString(String columnName) throws SQLException {
        Utils.Log("ResultSet--------23");
        // Name lookup compares column names with case-sensitive equals against the metadata, in
        // order, and the first match wins; a null metaData throws NullPointerException.
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getString(i);
            }
        }
        return null;
    }

    public boolean getBoolean(String columnName) throws SQLException {
        Utils.Log("ResultSet--------24");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                // Unlike most by-name getters, this one does not delegate to getBoolean(int); it
                // casts the Boolean directly, and an unknown name returns false.
                return (Boolean)currentRow.get(i - 1);
            }
        }
        return false;
    }

    public byte getByte(String columnName) throws SQLException {
        Utils.Log("ResultSet--------25");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                // By-name numeric getters cast to Number, so a String value throws
                // ClassCastException here even where the index form would parse it; an unknown
                // name returns -1.
                return ((Number)currentRow.get(i - 1)).byteValue();
            }
        }
        return -1;
    }

    public short getShort(String columnName) throws SQLException {
        Utils.Log("ResultSet--------26");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                return ((Number)currentRow.get(i - 1)).shortValue();
            }
        }
        return -1;
    }

    public int getInt(String columnName) throws SQLException {
        Utils.Log("ResultSet--------27");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                // This by-name form parses text like getInt(int), but a null value throws
                // NullPointerException instead of reading as 0.
                return Integer.parseInt(currentRow.get(i - 1).toString());
            }
        }
        return -1;
    }

    public long getLong(String columnName) throws SQLException {
        Utils.Log("ResultSet--------28");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                return ((Number)currentRow.get(i - 1)).longValue();
            }
        }
        return -1;
    }

    public float getFloat(String columnName) throws SQLException {
        Utils.Log("ResultSet--------29");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                return ((Number)currentRow.get(i - 1)).floatValue();
            }
        }
        return -1;
    }

    public double getDouble(String columnName) throws SQLException {
        Utils.Log("ResultSet--------30");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                return ((Number)currentRow.get(i - 1)).doubleValue();
            }
        }
        return -1;
    }

    public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException {
        Utils.Log("ResultSet--------31");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getBigDecimal(i, scale);
            }
        }
        return null;
    }

    public byte[] getBytes(String columnName) throws SQLException {
        Utils.Log("ResultSet--------32");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                return getBytes(i);
            }
        }
        return null;
    }

    public Date getDate(String columnName) throws SQLException {
        Utils.Log("ResultSet--------33");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getDate(i);
            }
        }
        return null;
    }

    public Time getTime(String columnName) throws SQLException {
        Utils.Log("ResultSet--------34");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getTime(i);
            }
        }
        return null;
    }

    public Timestamp getTimestamp(String columnName) throws SQLException {
        Utils.Log("ResultSet--------35");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getTimestamp(i);
            }
        }
        return null;
    }

    public InputStream getAsciiStream(String columnName) throws SQLException {
        Utils.Log("ResultSet--------36");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getAsciiStream(i);
            }
        }
        return null;
    }

    public InputStream getUnicodeStream(String columnName) throws SQLException {
        Utils.Log("ResultSet--------37");
        throw new UnsupportedOperationException("Method getUnicodeStream() not yet implemented.");
    }

    public InputStream getBinaryStream(String columnName) throws SQLException {
        Utils.Log("ResultSet--------38");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if (metaData.getColumnName(i).equals(columnName)) {
                return getBinaryStream(i);
            }
        }
        return null;
    }

    public SQLWarning getWarnings() throws SQLException {
        Utils.Log("ResultSet--------39");
        throw new UnsupportedOperationException("Method getWarnings() not yet implemented.");
    }

    public void clearWarnings() throws SQLException {
        Utils.Log("ResultSet--------40");
        throw new UnsupportedOperationException("Method clearWarnings() not yet implemented.");
    }

    public String getCursorName() throws SQLException {
        Utils.Log("ResultSet--------41");
        throw new UnsupportedOperationException("Method getCursorName() not yet implemented.");
    }

    /**
     * Get the ResultSetMetaData for this ResultSet.
     * @return java.sql.ResultSetMetaData The ResultSetMetaData for this RS.
     * @throws SQLException
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        Utils.Log("ResultSet--------42");
        // Can be null for a cursor that produced no first row or for an unknown constructor type
        // code.
        return metaData;
    }

    public Object getObject(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------43");
        // Returns the stored object itself, without the type conversion the typed getters apply.
        return currentRow.get(columnIndex - 1);
    }

    public Object getObject(String columnName) throws SQLException {
        Utils.Log("ResultSet--------44");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return currentRow.get(i - 1);
            }
        }
        return null;
    }

    public int findColumn(String columnName) throws SQLException {
        Utils.Log("ResultSet--------45");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return i;
            }
        }
        // An unknown name gives -1, not an SQLException, so callers must check the result before
        // using it as an index.
        return -1;
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------46");
        Object o = currentRow.get(columnIndex - 1);
        if(o == null){
            return null;
        }
        // Any non-null value is read through its toString text, so numbers and dates come back as
        // their printed form.
        return new StringReader(o.toString());
    }

    public Reader getCharacterStream(String columnName) throws SQLException {
        Utils.Log("ResultSet--------47");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getCharacterStream(i);
            }
        }
        return null;
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------48");
        Object value = currentRow.get(columnIndex - 1);
        if (value instanceof Double) {
            return new BigDecimal(((Double)value).doubleValue());
        } else if (value instanceof String) {
            return new BigDecimal((String)value);
        } else if (value instanceof BigInteger){
            return new BigDecimal(((BigInteger)value));
        } else if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        return null;
    }

    public BigDecimal getBigDecimal(String columnName) throws SQLException {
        Utils.Log("ResultSet--------49");
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            if( metaData.getColumnName(i).equals(columnName)){
                return getBigDecimal(i);
            }
        }
        return null;
    }

    public boolean isBeforeFirst() throws SQLException {
        Utils.Log("ResultSet--------50");
        // Only true while rowNum is 0, which holds at construction and after beforeFirst; a failed
        // previous() from row 1 leaves it false.
        return rowNum==0;
    }

    public boolean isAfterLast() throws SQLException {
        Utils.Log("ResultSet--------51");
        if(cursor != null){
            // In cursor mode this is true only once the current block is null or empty, which
            // happens after a fetch at the end of the cursor or after close.
            return table == null || table.length() == 0;
        }
        // In in-memory mode this relies on seek or afterLast having set rowNum to one past the
        // end.
        if( rowNum == rows.size()+1){
            return true;
        }else{
            return false;
        }
    }

    public boolean isFirst() throws SQLException {
        Utils.Log("ResultSet--------52");
        // Compares only the position counter, so it does not check whether the result has any
        // rows.
        return rowNum==1;
    }

    public boolean isLast() throws SQLException {
        Utils.Log("ResultSet--------53");
        if(cursor != null){
            // Cursor mode uses the same exhausted-block test as isAfterLast, so it is false while
            // sitting on the true last row.
            return table == null || table.length() == 0;
        }
        if( rowNum == rows.size()){
            return true;
        }else{
            return false;
        }
    }

    public void beforeFirst() throws SQLException {
        Utils.Log("ResultSet--------54");
        rowNum = 0;
        // currentRow is set to the first row's list even though rowNum is 0, so getters still read
        // row 1 until the next move. An empty list makes get(0) throw IndexOutOfBoundsException,
        // and this path reads rows, so it needs in-memory mode.
        currentRow = (ArrayList)rows.get(rowNum);
    }

    public void afterLast() throws SQLException {
        Utils.Log("ResultSet--------55");
        // Sets the position that isAfterLast recognises and clears currentRow; it reads
        // rows.size(), so it needs in-memory mode.
        rowNum = rows.size() + 1;
        currentRow = null;
    }

    public boolean first() throws SQLException {
        Utils.Log("ResultSet--------56");
        return moveTo(1);
    }

    public boolean last() throws SQLException {
        Utils.Log("ResultSet--------57");
        // Fetches until the cursor is empty, keeping the last non-empty block and adding each
        // replaced block's length to the offset.
        if (cursor != null) {
            if (table == null || table.length() == 0) {
                return false;
            }
            Table t = cursor.fetch(fetchSize);
            while (t != null && t.length() > 0) {
                // The old block's length is added before table is replaced. For example, blocks of
                // 10, 10 and 3 rows end with offset 20, and moveTo(23) then reads position 3 of
                // the last block.
                cursorOffset += table.length();
                table = t;
                t = cursor.fetch(fetchSize);
            }
            return moveTo(cursorOffset + table.length());
        }
        // For an empty list this is moveTo(0), which fails and clears currentRow.
        return moveTo(rows.size());
    }

    public int getRow() throws SQLException {
        Utils.Log("ResultSet--------58");
        return rowNum;
    }

    public boolean absolute(int row) throws SQLException {
        Utils.Log("ResultSet--------59");
        // Positions are absolute and 1-based; negative values do not count from the end here but
        // fail as below 1.
        return moveTo(row);
    }

    public boolean relative(int rows) throws SQLException {
        Utils.Log("ResultSet--------60");
        // Offsets the current position, so from row 5, relative(-2) seeks row 3 and relative(0)
        // re-reads row 5.
        return moveTo(rowNum + rows);
    }

    public boolean previous() throws SQLException {
        Utils.Log("ResultSet--------61");
        // In cursor mode a target before the current block goes to the skip branch in seek with a
        // negative count.
        return moveTo(rowNum - 1);
    }

    public void setFetchDirection(int direction) throws SQLException {
        Utils.Log("ResultSet--------62");
        throw new UnsupportedOperationException("Method setFetchDirection() not yet implemented.");
    }

    public int getFetchDirection() throws SQLException {
        Utils.Log("ResultSet--------63");
        throw new UnsupportedOperationException("Method getFetchDirection() not yet implemented.");
    }

    public void setFetchSize(int size) throws SQLException {
        Utils.Log("ResultSet--------64");
        // Cursor mode reads this on every block fetch, so a change takes effect at the next block
        // boundary.
        fetchSize = size;
    }

    public int getFetchSize() throws SQLException {
        Utils.Log("ResultSet--------65");
        return fetchSize;
    }

    public int getType() throws SQLException {
        Utils.Log("ResultSet--------66");
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        Utils.Log("ResultSet--------67");
        return CONCUR_READ_ONLY;
    }

    public boolean rowUpdated() throws SQLException {
        Utils.Log("ResultSet--------68");
        throw new UnsupportedOperationException("Method rowUpdated() not yet implemented.");
    }

    public boolean rowInserted() throws SQLException {
        Utils.Log("ResultSet--------69");
        throw new UnsupportedOperationException("Method rowInserted() not yet implemented.");
    }

    public boolean rowDeleted() throws SQLException {
        Utils.Log("ResultSet--------70");
        throw new UnsupportedOperationException("Method rowDeleted() not yet implemented.");
    }

    public void updateNull(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------71");
        throw new UnsupportedOperationException("Method updateNull() not yet implemented.");
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        Utils.Log("ResultSet--------72");
        throw new UnsupportedOperationException("Method updateBoolean() not yet implemented.");
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        Utils.Log("ResultSet--------73");
        throw new UnsupportedOperationException("Method updateByte() not yet implemented.");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        Utils.Log("ResultSet--------74");
        throw new UnsupportedOperationException("Method updateShort() not yet implemented.");
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        Utils.Log("ResultSet--------75");
        throw new UnsupportedOperationException("Method updateInt() not yet implemented.");
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        Utils.Log("ResultSet--------76");
        throw new UnsupportedOperationException("Method updateLong() not yet implemented.");
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        Utils.Log("ResultSet--------77");
        throw new UnsupportedOperationException("Method updateFloat() not yet implemented.");
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        Utils.Log("ResultSet-------78-");
        throw new UnsupportedOperationException("Method updateDouble() not yet implemented.");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        Utils.Log("ResultSet--------79");
        throw new UnsupportedOperationException("Method updateBigDecimal() not yet implemented.");
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        Utils.Log("ResultSet--------80");
        throw new UnsupportedOperationException("Method updateString() not yet implemented.");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        Utils.Log("ResultSet--------81");
        throw new UnsupportedOperationException("Method updateBytes() not yet implemented.");
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        Utils.Log("ResultSet--------82");
        throw new UnsupportedOperationException("Method updateDate() not yet implemented.");
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        Utils.Log("ResultSet--------83");
        throw new UnsupportedOperationException("Method updateTime() not yet implemented.");
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        Utils.Log("ResultSet--------84");
        throw new UnsupportedOperationException("Method updateTimestamp() not yet implemented.");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        Utils.Log("ResultSet--------85");
        throw new UnsupportedOperationException("Method updateAsciiStream() not yet implemented.");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        Utils.Log("ResultSet--------86");
        throw new UnsupportedOperationException("Method updateBinaryStream() not yet implemented.");
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        Utils.Log("ResultSet--------87");
        throw new UnsupportedOperationException("Method updateCharacterStream() not yet implemented.");
    }

    public void updateObject(int columnIndex, Object x, int scale) throws SQLException {
        Utils.Log("ResultSet--------88");
        throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        Utils.Log("ResultSet--------89");
        throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
    }

    public void updateNull(String columnName) throws SQLException {
        Utils.Log("ResultSet--------90");
        throw new UnsupportedOperationException("Method updateNull() not yet implemented.");
    }

    public void updateBoolean(String columnName, boolean x) throws SQLException {
        Utils.Log("ResultSet--------91");
        throw new UnsupportedOperationException("Method updateBoolean() not yet implemented.");
    }

    public void updateByte(String columnName, byte x) throws SQLException {
        Utils.Log("ResultSet--------92");
        throw new UnsupportedOperationException("Method updateByte() not yet implemented.");
    }

    public void updateShort(String columnName, short x) throws SQLException {
        Utils.Log("ResultSet--------93");
        throw new UnsupportedOperationException("Method updateShort() not yet implemented.");
    }

    public void updateInt(String columnName, int x) throws SQLException {
        Utils.Log("ResultSet--------94");
        throw new UnsupportedOperationException("Method updateInt() not yet implemented.");
    }

    public void updateLong(String columnName, long x) throws SQLException {
        Utils.Log("ResultSet--------95");
        throw new UnsupportedOperationException("Method updateLong() not yet implemented.");
    }

    public void updateFloat(String columnName, float x) throws SQLException {
        Utils.Log("ResultSet--------96");
        throw new UnsupportedOperationException("Method updateFloat() not yet implemented.");
    }

    public void updateDouble(String columnName, double x) throws SQLException {
        Utils.Log("ResultSet--------97");
        throw new UnsupportedOperationException("Method updateDouble() not yet implemented.");
    }

    public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException {
        Utils.Log("ResultSet--------98");
        throw new UnsupportedOperationException("Method updateBigDecimal() not yet implemented.");
    }

    public void updateString(String columnName, String x) throws SQLException {
        Utils.Log("ResultSet--------99");
        throw new UnsupportedOperationException("Method updateString() not yet implemented.");
    }

    public void updateBytes(String columnName, byte[] x) throws SQLException {
        Utils.Log("ResultSet--------100");
        throw new UnsupportedOperationException("Method updateBytes() not yet implemented.");
    }

    public void updateDate(String columnName, Date x) throws SQLException {
        Utils.Log("ResultSet--------101");
        throw new UnsupportedOperationException("Method updateDate() not yet implemented.");
    }

    public void updateTime(String columnName, Time x) throws SQLException {
        Utils.Log("ResultSet--------102");
        throw new UnsupportedOperationException("Method updateTime() not yet implemented.");
    }

    public void updateTimestamp(String columnName, Timestamp x) throws SQLException {
        Utils.Log("ResultSet--------103");
        throw new UnsupportedOperationException("Method updateTimestamp() not yet implemented.");
    }

    public void updateAsciiStream(String columnName, InputStream x, int length) throws SQLException {
        Utils.Log("ResultSet--------104");
        throw new UnsupportedOperationException("Method updateAsciiStream() not yet implemented.");
    }

    public void updateBinaryStream(String columnName, InputStream x, int length) throws SQLException {
        Utils.Log("ResultSet--------105");
        throw new UnsupportedOperationException("Method updateBinaryStream() not yet implemented.");
    }

    public void updateCharacterStream(String columnName, Reader reader, int length) throws SQLException {
        Utils.Log("ResultSet--------106");
        throw new UnsupportedOperationException("Method updateCharacterStream() not yet implemented.");
    }

    public void updateObject(String columnName, Object x, int scale) throws SQLException {
        Utils.Log("ResultSet--------107");
        throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
    }

    public void updateObject(String columnName, Object x) throws SQLException {
        Utils.Log("ResultSet--------108");
        throw new UnsupportedOperationException("Method updateObject() not yet implemented.");
    }

    public void insertRow() throws SQLException {
        Utils.Log("ResultSet--------109");
        throw new UnsupportedOperationException("Method insertRow() not yet implemented.");
    }

    public void updateRow() throws SQLException {
        Utils.Log("ResultSet--------110");
        throw new UnsupportedOperationException("Method updateRow() not yet implemented.");
    }

    public void deleteRow() throws SQLException {
        Utils.Log("ResultSet--------111");
        throw new UnsupportedOperationException("Method deleteRow() not yet implemented.");
    }

    public void refreshRow() throws SQLException {
        Utils.Log("ResultSet--------112");
        throw new UnsupportedOperationException("Method refreshRow() not yet implemented.");
    }

    public void cancelRowUpdates() throws SQLException {
        Utils.Log("ResultSet--------113");
        throw new UnsupportedOperationException("Method cancelRowUpdates() not yet implemented.");
    }

    public void moveToInsertRow() throws SQLException {
        Utils.Log("ResultSet--------114");
        throw new UnsupportedOperationException("Method moveToInsertRow() not yet implemented.");
    }

    public void moveToCurrentRow() throws SQLException {
        Utils.Log("ResultSet--------115");
        throw new UnsupportedOperationException("Method moveToCurrentRow() not yet implemented.");
    }

    public java.sql.Statement getStatement() throws SQLException {
        Utils.Log("ResultSet--------116");
        return statement;
    }

    public Ref getRef(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------118");
        throw new UnsupportedOperationException("Method getRef() not yet implemented.");
    }

    public java.sql.Blob getBlob(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------119");
        // A null column value or any type other than byte[] or String gives null, not an empty
        // Blob.
        byte[] b = getBytes(columnIndex);
        if(b == null) {
            return null;
        }
        return new Blob(b);
    }

    public java.sql.Clob getClob(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------120");
        // getString's result is passed through as is, so a null column value is passed on as null
        // to the Clob.
        return new Clob(getString(columnIndex));
    }

    public java.sql.Array getArray(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------121");
        throw new UnsupportedOperationException("Method getArray() not yet implemented.");
    }

    public Ref getRef(String colName) throws SQLException {
        Utils.Log("ResultSet--------123");
        throw new UnsupportedOperationException("Method getRef() not yet implemented.");
    }

    public java.sql.Blob getBlob(String colName) throws SQLException {
        Utils.Log("ResultSet--------124");
        // Looks up the column by name through getBytes(String), so an unknown name also gives
        // null.
        byte[] b = getBytes(colName);
        if(b == null) {
            return null;
        }
        return new Blob(b);
    }

    public java.sql.Clob getClob(String colName) throws SQLException {
        Utils.Log("ResultSet--------125");
        throw new UnsupportedOperationException("Method getClob() not yet implemented.");
    }

    public java.sql.Array getArray(String colName) throws SQLException {
        Utils.Log("ResultSet--------126");
        throw new UnsupportedOperationException("Method getArray() not yet implemented.");
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        Utils.Log("ResultSet--------127");
        throw new UnsupportedOperationException("Method getDate() not yet implemented.");
    }

    public Date getDate(String columnName, Calendar cal) throws SQLException {
        Utils.Log("ResultSet--------128");
        throw new UnsupportedOperationException("Method getDate() not yet implemented.");
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        Utils.Log("ResultSet--------129");
        throw new UnsupportedOperationException("Method getTime() not yet implemented.");
    }

    public Time getTime(String columnName, Calendar cal) throws SQLException {
        Utils.Log("ResultSet--------130");
        throw new UnsupportedOperationException("Method getTime() not yet implemented.");
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        Utils.Log("ResultSet--------131");
        throw new UnsupportedOperationException("Method getTimestamp() not yet implemented.");
    }

    public Timestamp getTimestamp(String columnName, Calendar cal) throws SQLException {
        Utils.Log("ResultSet--------132");
        throw new UnsupportedOperationException("Method getTimestamp() not yet implemented.");
    }

    public URL getURL(int columnIndex) throws SQLException {
        Utils.Log("ResultSet--------133");
        throw new UnsupportedOperationException("Method getURL() not yet implemented.");
    }

    public URL getURL(String columnName) throws SQLException {
        Utils.Log("ResultSet--------134");
        throw new UnsupportedOperationException("Method getURL() not yet implemented.");
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        Utils.Log("ResultSet--------135");
        throw new UnsupportedOperationException("Method updateRef() not yet implemented.");
    }

    public void updateRef(String columnName, Ref x) throws SQLException {
        Utils.Log("ResultSet--------136");
        throw new UnsupportedOperationException("Method updateRef() not yet implemented.");
    }

    public void updateBlob(int columnIndex, java.sql.Blob x) throws SQLException {
        Utils.Log("ResultSet--------137");
        throw new UnsupportedOperationException("Method updateBlob() not yet implemented.");
    }

    public void updateBlob(String columnName, java.sql.Blob x) throws SQLException {
        Utils.Log("ResultSet--------138");
        throw new UnsupportedOperationException("Method updateBlob() not yet implemented.");
    }

    public void updateClob(int columnIndex, java.sql.Clob x) throws SQLException {
        Utils.Log("ResultSet--------139");
        throw new UnsupportedOperationException("Method updateClob() not yet implemented.");
    }

    public void updateClob(String columnName, java.sql.Clob x) throws SQLException {
        Utils.Log("ResultSet--------140");
        throw new UnsupportedOperationException("Method updateClob() not yet implemented.");
    }

    public void updateArray(int columnIndex, java.sql.Array x) throws SQLException {
        Utils.Log("ResultSet--------141");
        throw new UnsupportedOperationException("Method updateArray() not yet implemented.");
    }

    public void updateArray(String columnName, java.sql.Array x) throws SQLException {
        Utils.Log("ResultSet--------142");
        throw new UnsupportedOperationException("Method updateArray() not yet implemented.");
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        Utils.Log("ResultSet--------143");
        // The version byte is read and discarded; its only job is to keep the stream aligned with
        // writeExternal.
        in.readByte(); //Version ID
        // Fields must be read in the order writeExternal wrote them: version byte, rows, then
        // metadata. The deserialized result has no cursor and starts before its first row.
        rows = Utils.readArrayList2(in);
        metaData = (ResultSetMetaData)(in.readObject());
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        Utils.Log("ResultSet--------144");
        out.writeByte(1); //Version ID
        // Only the in-memory rows are written, so a cursor-backed result serializes its null rows
        // and none of its cursor data.
        Utils.writeArrayList2(out, rows);
        out.writeObject(metaData);
    }

    public void setStat(java.sql.Statement stat) throws SQLException {
        Utils.Log("ResultSet--------145");
        statement = stat;
        // Copies the statement's fetch size into fetchSize, so a later setFetchSize here overrides
        // it for this result only.
        setFetchSize(stat.getFetchSize());
    }

    public int getHoldability() throws SQLException {
        return 0;
    }

    public Reader getNCharacterStream(int arg0) throws SQLException {
        return null;
    }

    public Reader getNCharacterStream(String arg0) throws SQLException {
        return null;
    }

    public NClob getNClob(int arg0) throws SQLException {
        return null;
    }

    public NClob getNClob(String arg0) throws SQLException {
        return null;
    }

    public String getNString(int arg0) throws SQLException {
        return null;
    }

    public String getNString(String arg0) throws SQLException {
        return null;
    }

    public Object getObject(int arg0, Map<String, Class<?>> arg1)
            throws SQLException {
        return null;
    }

    public Object getObject(String arg0, Map<String, Class<?>> arg1)
            throws SQLException {
        return null;
    }

    public RowId getRowId(int arg0) throws SQLException {
        return null;
    }

    public RowId getRowId(String arg0) throws SQLException {
        return null;
    }

    public SQLXML getSQLXML(int arg0) throws SQLException {
        return null;
    }

    public SQLXML getSQLXML(String arg0) throws SQLException {
        return null;
    }

    public boolean isClosed() throws SQLException {
        return false;
    }

    public void updateAsciiStream(int arg0, InputStream arg1)
            throws SQLException {
    }

    public void updateAsciiStream(String arg0, InputStream arg1)
            throws SQLException {
    }

    public void updateAsciiStream(int arg0, InputStream arg1, long arg2)
            throws SQLException {
    }

    public void updateAsciiStream(String arg0, InputStream arg1, long arg2)
            throws SQLException {
    }

    public void updateBinaryStream(int arg0, InputStream arg1)
            throws SQLException {
    }

    public void updateBinaryStream(String arg0, InputStream arg1)
            throws SQLException {
    }

    public void updateBinaryStream(int arg0, InputStream arg1, long arg2)
            throws SQLException {
    }

    public void updateBinaryStream(String arg0, InputStream arg1, long arg2)
            throws SQLException {
    }

    public void updateBlob(int arg0, InputStream arg1) throws SQLException {
    }

    public void updateBlob(String arg0, InputStream arg1) throws SQLException {
    }

    public void updateBlob(int arg0, InputStream arg1, long arg2)
            throws SQLException {
    }

    public void updateBlob(String arg0, InputStream arg1, long arg2)
            throws SQLException {
    }

    public void updateCharacterStream(int arg0, Reader arg1)
            throws SQLException {
    }

    public void updateCharacterStream(String arg0, Reader arg1)
            throws SQLException {
    }

    public void updateCharacterStream(int arg0, Reader arg1, long arg2)
            throws SQLException {
    }

    public void updateCharacterStream(String arg0, Reader arg1, long arg2)
            throws SQLException {
    }

    public void updateClob(int arg0, Reader arg1) throws SQLException {
    }

    public void updateClob(String arg0, Reader arg1) throws SQLException {
    }

    public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException {
    }

    public void updateClob(String arg0, Reader arg1, long arg2)
            throws SQLException {
    }

    public void updateNCharacterStream(int arg0, Reader arg1)
            throws SQLException {
    }

    public void updateNCharacterStream(String arg0, Reader arg1)
            throws SQLException {
    }

    public void updateNCharacterStream(int arg0, Reader arg1, long arg2)
            throws SQLException {
    }

    public void updateNCharacterStream(String arg0, Reader arg1, long arg2)
            throws SQLException {
    }

    public void updateNClob(int arg0, NClob arg1) throws SQLException {
    }

    public void updateNClob(String arg0, NClob arg1) throws SQLException {
    }

    public void updateNClob(int arg0, Reader arg1) throws SQLException {
    }

    public void updateNClob(String arg0, Reader arg1) throws SQLException {
    }

    public void updateNClob(int arg0, Reader arg1, long arg2)
            throws SQLException {
    }

    public void updateNClob(String arg0, Reader arg1, long arg2)
            throws SQLException {
    }

    public void updateNString(int arg0, String arg1) throws SQLException {
    }

    public void updateNString(String arg0, String arg1) throws SQLException {
    }

    public void updateRowId(int arg0, RowId arg1) throws SQLException {
    }

    public void updateRowId(String arg0, RowId arg1) throws SQLException {
    }

    public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException {
    }

    public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException {
    }

    public boolean isWrapperFor(Class<?> arg0) throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> arg0) throws SQLException {
        return null;
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        // type.cast throws ClassCastException on a mismatched value and passes null through, so no
        // conversion between types is done.
        return type.cast(getObject(columnIndex));
    }

    public <T> T getObject(String columnName, Class<T> type) throws SQLException {
        return type.cast(getObject(columnName));
    }
}
