/*
 * Describes result columns from two parallel arrays, names and java.sql.Types codes. Columns are
 * numbered from 1 as JDBC requires, so every lookup subtracts one. Fixed layouts come from the
 * byte constructor with every column VARCHAR, while other results pass their own arrays. Most
 * capability questions get constant answers, so only count, name, type, type name, class name and
 * signedness depend on the arrays.
 */
package com.ralbetix.jdbc;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Column names and java.sql.Types codes of a result. The byte constructor gives the fixed layouts of
 * the metadata results: 1 procedures, 2 procedure columns, 3 schemas, 4 tables.
 */
public class ResultSetMetaData implements java.sql.ResultSetMetaData, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Row order matters: layout type t is row t - 1.
     */
    private static final String[][] LAYOUTS = {
        {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS",
                "PROCEDURE_TYPE", "SPECIFIC_NAME"},
        {"PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME",
                "PRECISION", "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS"},
        {"TABLE_SCHEM", "TABLE_CATALOG"},
        {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"}};
    private String[] names;
    private int[] types;

    public ResultSetMetaData(byte type) {
        // A type outside 1 to 4 throws ArrayIndexOutOfBoundsException. The layout row is shared
        // rather than copied, so names must not be changed in place.
        this.names = LAYOUTS[type - 1];
        this.types = new int[names.length];
        java.util.Arrays.fill(types, Types.VARCHAR);
    }

    /**
     * The arrays are kept as given and must have equal length, since the column count comes from
     * names alone while types is indexed by the same column.
     */
    public ResultSetMetaData(String[] names, int[] types) {
        this.names = names;
        this.types = types;
    }

    public int getColumnCount() throws SQLException {
        return names.length;
    }

    public String getColumnName(int column) throws SQLException {
        // Column 1 maps to names[0]. Column 0, or a column past getColumnCount, throws
        // ArrayIndexOutOfBoundsException rather than SQLException.
        return names[column - 1];
    }

    public String getColumnLabel(int column) throws SQLException {
        return names[column - 1];
    }

    public int getColumnType(int column) throws SQLException {
        return types[column - 1];
    }

    public String getColumnTypeName(int column) throws SQLException {
        // JDBCType.valueOf throws IllegalArgumentException for a code it does not know; for
        // example, Types.VARCHAR gives "VARCHAR".
        return java.sql.JDBCType.valueOf(types[column - 1]).getName();
    }

    public String getColumnClassName(int column) throws SQLException {
        // Codes missing from the switch, such as FLOAT or SMALLINT, report java.lang.Object, even
        // though isSigned counts them as numeric.
        switch (types[column - 1]) {
            case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.DOUBLE: return Double.class.getName();
            case Types.DECIMAL: case Types.NUMERIC: return java.math.BigDecimal.class.getName();
            case Types.BOOLEAN: case Types.BIT: return Boolean.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.VARCHAR: return String.class.getName();
            default: return Object.class.getName();
        }
    }

    public int isNullable(int column) throws SQLException {
        return columnNullableUnknown;
    }

    public boolean isReadOnly(int column) throws SQLException {
        return true;
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return 255;
    }

    public boolean isSigned(int column) throws SQLException {
        int t = types[column - 1];
        // For example, a VARCHAR column gives false and a REAL column gives true.
        return t == Types.INTEGER || t == Types.BIGINT || t == Types.DOUBLE || t == Types.DECIMAL || t == Types.NUMERIC
            || t == Types.FLOAT || t == Types.SMALLINT || t == Types.TINYINT || t == Types.REAL;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper of " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public boolean isAutoIncrement(int arg0) throws SQLException { return false; }
    public boolean isCaseSensitive(int arg0) throws SQLException { return false; }
    public boolean isSearchable(int arg0) throws SQLException { return false; }
    public boolean isCurrency(int arg0) throws SQLException { return false; }
    public String getSchemaName(int arg0) throws SQLException { return null; }
    public int getPrecision(int arg0) throws SQLException { return 0; }
    public int getScale(int arg0) throws SQLException { return 0; }
    public String getTableName(int arg0) throws SQLException { return null; }
    public String getCatalogName(int arg0) throws SQLException { return null; }
    public boolean isWritable(int arg0) throws SQLException { return false; }
    public boolean isDefinitelyWritable(int arg0) throws SQLException { return false; }
}
