/*
 * Answers JDBC metadata for a connection whose procedure, procedure-column, schema and table lists
 * are result sets handed in through setters, not queried from a database. When a stored list is
 * this package's ResultSet, each lookup hands out a fresh copy of it; procedures and their columns
 * are first filtered by name pattern. Result sets of other types are returned as given. Identity
 * values come from the constructor. Most capability questions get a fixed false, zero or null,
 * describing a read-only source without SQL grammar, transactions or catalogs.
 */
package com.ralbetix.jdbc;

import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * The connection's metadata: the .dfx procedures, their columns, the schema and the tables are the
 * results its connection sets; the capability queries answer for a read-only, procedure-only source.
 */
public class DatabaseMetaData implements java.sql.DatabaseMetaData {
    /**
     * Returned by getConnection itself; the metadata neither opens nor closes it.
     */
    private final InternalConnection con;
    private final String url, username, driverName;
    private final int major, minor;
    /**
     * Each stays null until its setter runs, and the matching lookup then returns null, since
     * rewind passes a null through unchanged.
     */
    private java.sql.ResultSet procedures, procedureColumns, schemas, tables;

    /**
     * Only identity values are taken here; the four lists arrive later through the setters.
     */
    public DatabaseMetaData(InternalConnection con, String url, String username, String driverName, int major, int minor) {
        this.con = con;
        this.url = url;
        this.username = username;
        this.driverName = driverName;
        this.major = major;
        this.minor = minor;
    }

    /**
     * Stored as given. getProcedures filters copies of it on column 3, the procedure name.
     */
    public void setProcedures(java.sql.ResultSet rs) {
        procedures = rs;
    }

    /**
     * getProcedureColumns filters this on column 3, the procedure name, and then on column 4, the
     * column name.
     */
    public void setProcedureColumns(java.sql.ResultSet rs) {
        procedureColumns = rs;
    }

    /**
     * getSchemas returns this unfiltered, as a copy on each call.
     */
    public void setSchemas(java.sql.ResultSet rs) {
        schemas = rs;
    }

    /**
     * getTables returns this unfiltered, whatever pattern or types are asked for.
     */
    public void setTables(java.sql.ResultSet rs) {
        tables = rs;
    }

    // a fresh result over the same rows, so a result read or closed by one caller leaves the next one whole
    private static java.sql.ResultSet rewind(java.sql.ResultSet rs) throws SQLException {
        // Only this package's ResultSet can be copied. Any other implementation is handed back
        // itself, so successive callers share its position.
        return rs instanceof ResultSet ? ((ResultSet) rs).copy() : rs;
    }

    // rewinds rs to the rows whose column col matches the JDBC pattern (% and _); a null pattern keeps them all
    private static java.sql.ResultSet select(java.sql.ResultSet rs, int col, String pattern) throws SQLException {
        // With a null pattern, or a result set from elsewhere, nothing is filtered and the result
        // is only rewound.
        return pattern != null && rs instanceof ResultSet ? ((ResultSet) rs).select(col, pattern) : rewind(rs);
    }

    public java.sql.ResultSet getProcedures(String catalog, String schemaPattern,
            String procedureNamePattern) throws SQLException {
        // catalog and schemaPattern are ignored; only the procedure name is matched.
        return select(procedures, 3, procedureNamePattern);
    }

    public java.sql.ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        // The inner select keeps rows of matching procedures, and the outer one narrows that copy
        // by column name, so a row must match both patterns. With both patterns null, the whole
        // list comes back.
        return select(select(procedureColumns, 3, procedureNamePattern), 4, columnNamePattern);
    }

    public java.sql.ResultSet getSchemas() throws SQLException {
        return rewind(schemas);
    }

    public java.sql.ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern,
            String[] types) throws SQLException {
        // All four arguments are ignored, so every stored table is returned on each call.
        return rewind(tables);
    }

    public java.sql.Connection getConnection() throws SQLException {
        // The connection the metadata was built for, not a wrapper around it.
        return con;
    }

    /**
     * URL, user name and driver name are the constructor values; nothing is looked up through the
     * connection.
     */
    public String getURL() throws SQLException {
        return url;
    }

    public String getUserName() throws SQLException {
        return username;
    }

    public String getDriverName() throws SQLException {
        return driverName;
    }

    public String getDriverVersion() throws SQLException {
        // Built from the two numbers: major 2 and minor 5 give "2.5".
        return major + "." + minor;
    }

    public int getDriverMajorVersion() {
        return major;
    }

    public int getDriverMinorVersion() {
        return minor;
    }

    public boolean isReadOnly() throws SQLException {
        // Read-only matches the answers below, which report no updates, transactions or data
        // definition.
        return true;
    }

    public boolean allProceduresAreCallable() throws SQLException {
        return true;
    }

    public String getProcedureTerm() throws SQLException {
        // Tools label procedures with this term, the kind of script the procedure list holds.
        return "dfx";
    }

    public String getIdentifierQuoteString() throws SQLException {
        // Identifiers that need quoting are wrapped in double quotes.
        return "\"";
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only a type this object itself implements unwraps. There is no inner object to delegate
        // to, so any other type raises SQLException.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper of " + iface.getName());
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // True exactly when unwrap would succeed for the same type.
        return iface.isInstance(this);
    }

    /**
     * From here on the answers are constants. A tool that checks them before building SQL finds no
     * grammar, joins, grouping, unions or subqueries.
     */
    public boolean allTablesAreSelectable() throws SQLException { return false; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    public boolean nullsAreSortedLow() throws SQLException { return false; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    /**
     * No product name or version is reported; clients must allow null here.
     */
    public String getDatabaseProductName() throws SQLException { return null; }
    public String getDatabaseProductVersion() throws SQLException { return null; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    /**
     * Keyword and function lists are null, not empty strings, so a client splitting them on commas
     * must check for null first.
     */
    public String getSQLKeywords() throws SQLException { return null; }
    public String getNumericFunctions() throws SQLException { return null; }
    public String getStringFunctions() throws SQLException { return null; }
    public String getSystemFunctions() throws SQLException { return null; }
    public String getTimeDateFunctions() throws SQLException { return null; }
    /**
     * No escape string is reported for the name patterns that getProcedures and
     * getProcedureColumns accept.
     */
    public String getSearchStringEscape() throws SQLException { return null; }
    public String getExtraNameCharacters() throws SQLException { return null; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int arg0, int arg1) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsLikeEscapeClause() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return false; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public String getSchemaTerm() throws SQLException { return null; }
    public String getCatalogTerm() throws SQLException { return null; }
    public boolean isCatalogAtStart() throws SQLException { return false; }
    public String getCatalogSeparator() throws SQLException { return null; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsStoredProcedures() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    /**
     * In JDBC, a zero limit means the limit is unknown or unbounded, not that nothing is allowed.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    /**
     * 0 equals Connection.TRANSACTION_NONE, in line with supportsTransactions answering false.
     */
    public int getDefaultTransactionIsolation() throws SQLException { return 0; }
    public boolean supportsTransactions() throws SQLException { return false; }
    public boolean supportsTransactionIsolationLevel(int arg0) throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    /**
     * These lookups give null instead of an empty ResultSet, so callers must test for null before
     * reading rows.
     */
    public java.sql.ResultSet getCatalogs() throws SQLException { return null; }
    public java.sql.ResultSet getTableTypes() throws SQLException { return null; }
    public java.sql.ResultSet getColumns(String arg0, String arg1, String arg2, String arg3) throws SQLException { return null; }
    public java.sql.ResultSet getColumnPrivileges(String arg0, String arg1, String arg2,
            String arg3) throws SQLException { return null; }
    public java.sql.ResultSet getTablePrivileges(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getBestRowIdentifier(String arg0, String arg1, String arg2, int arg3,
            boolean arg4) throws SQLException { return null; }
    public java.sql.ResultSet getVersionColumns(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getPrimaryKeys(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getImportedKeys(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getExportedKeys(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getCrossReference(String arg0, String arg1, String arg2, String arg3, String arg4,
            String arg5) throws SQLException { return null; }
    public java.sql.ResultSet getTypeInfo() throws SQLException { return null; }
    public java.sql.ResultSet getIndexInfo(String arg0, String arg1, String arg2, boolean arg3,
            boolean arg4) throws SQLException { return null; }
    /**
     * Every type and concurrency constant gets false, including TYPE_FORWARD_ONLY and
     * CONCUR_READ_ONLY.
     */
    public boolean supportsResultSetType(int arg0) throws SQLException { return false; }
    public boolean supportsResultSetConcurrency(int arg0, int arg1) throws SQLException { return false; }
    /**
     * Visibility and change-detection questions answer false for each result set type passed in.
     */
    public boolean ownUpdatesAreVisible(int arg0) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int arg0) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int arg0) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int arg0) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int arg0) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int arg0) throws SQLException { return false; }
    public boolean updatesAreDetected(int arg0) throws SQLException { return false; }
    public boolean deletesAreDetected(int arg0) throws SQLException { return false; }
    public boolean insertsAreDetected(int arg0) throws SQLException { return false; }
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public java.sql.ResultSet getUDTs(String arg0, String arg1, String arg2, int[] arg3) throws SQLException { return null; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public java.sql.ResultSet getSuperTypes(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getSuperTables(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getAttributes(String arg0, String arg1, String arg2,
            String arg3) throws SQLException { return null; }
    public boolean supportsResultSetHoldability(int arg0) throws SQLException { return false; }
    public int getResultSetHoldability() throws SQLException { return 0; }
    /**
     * Database and JDBC versions read as 0; only the driver version carries the constructor's
     * numbers.
     */
    public int getDatabaseMajorVersion() throws SQLException { return 0; }
    public int getDatabaseMinorVersion() throws SQLException { return 0; }
    public int getJDBCMajorVersion() throws SQLException { return 0; }
    public int getJDBCMinorVersion() throws SQLException { return 0; }
    public int getSQLStateType() throws SQLException { return 0; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return null; }
    /**
     * The two-argument getSchemas gives null, while the no-argument form returns the stored schema
     * list.
     */
    public java.sql.ResultSet getSchemas(String arg0, String arg1) throws SQLException { return null; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public java.sql.ResultSet getClientInfoProperties() throws SQLException { return null; }
    /**
     * Functions are not listed; only procedures are, through getProcedures.
     */
    public java.sql.ResultSet getFunctions(String arg0, String arg1, String arg2) throws SQLException { return null; }
    public java.sql.ResultSet getFunctionColumns(String arg0, String arg1, String arg2,
            String arg3) throws SQLException { return null; }
    public java.sql.ResultSet getPseudoColumns(String arg0, String arg1, String arg2,
            String arg3) throws SQLException { return null; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
}
