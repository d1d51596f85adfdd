/*
 * Holds a user-built query over dictionary descriptions: output columns with an optional aggregate
 * and alias, where and having text, group by and order by entries, an optional left-join base
 * table and a row limit. toSQL walks these parts clause by clause, resolving names through a
 * SpaceManager's dictionaries with findDescription and findJoinDescriptions. Repeated table/column
 * selections get numbered table aliases from makeUniqueAlias, and later clauses reuse that
 * numbering through getDuplicateAlias; both advance one shared counter, so call order decides each
 * number. toExp and writeExternal carry the query fields, while toDesc reports output names
 * recorded by toSQL.
 */
package com.brirotec.cellset.series;

import com.brirotec.common.DBConfig;
import com.brirotec.common.DBTypes;
import com.brirotec.common.Escape;
import com.brirotec.dm.Description;
import com.brirotec.dm.Dictionary;
import com.brirotec.dm.Space;
import com.brirotec.dm.SpaceManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The superclass's own state is written and read first by writeExternal and readExternal, ahead of
 * this class's version byte.
 */
public class DictSeriesConfig extends ISeriesConfig {
    private static final long serialVersionUID = 0x1L;

    /**
     * Output columns in order; null entries, and entries whose description cannot be resolved to a
     * table and column, add nothing to the statement.
     */
    private DictSeriesConfig.Select[] selects;
    /**
     * Condition text split on the standalone word and in any case; each part that starts with a
     * description name or an output alias is kept, any other part is dropped.
     */
    private String where;
    /**
     * Table name that, when it equals the table of a selected column, makes the from clause a
     * left-join chain starting at that table instead of a comma list with join conditions in
     * where.
     */
    private String left;
    /**
     * Each entry is a description name, written as its qualified column, or an output alias,
     * written as is; other entries are dropped.
     */
    private String[] groupby;
    private DictSeriesConfig.Orderby[] orderbys;
    /**
     * Parsed and resolved like where, but written under the having keyword.
     */
    private String having;
    /**
     * Row limit, -1 by default; carried through toExp and serialization.
     */
    private int maxRows = -1;
    /**
     * Shared by makeUniqueAlias and getDuplicateAlias, and reset at the start of each toSQL call. It cycles from
     * 1 up to the duplicate count, so the numbered alias a call returns depends on every earlier
     * call.
     */
    private int aliasCounter = 0;
    /**
     * Gets one entry per select that needed a numbered alias. It is cleared at the start of each
     * toSQL call.
     */
    private ArrayList duplicateNames = new ArrayList();
    /**
     * Output names from the first toSQL call that gets past the select loop, with resultDescNames
     * holding the matching description name at the same index; toDesc reads both and neither is
     * serialized.
     */
    private ArrayList resultAliases = null;
    private ArrayList resultDescNames = null;

    public Select[] getSelect() {
        return selects;
    }

    public void setSelect(Select[] select) {
        this.selects = select;
    }

    public String getWhere() {
        return where;
    }

    public void setWhere(String where) {
        this.where = where;
    }

    public String[] getGroupby() {
        return groupby;
    }

    public void setGroupby(String[] groupby) {
        this.groupby = groupby;
    }

    public Orderby[] getOrderby() {
        return orderbys;
    }

    public void setOrderby(Orderby[] orderby) {
        this.orderbys = orderby;
    }

    public String getHaving() {
        return having;
    }

    public void setHaving(String having) {
        this.having = having;
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /**
     * Appends clauses in the order select, from, where, group by, order by, having, using one
     * first-flag per clause to choose between the keyword and a separator. Every clause resolves
     * names through findDescription, so a name is looked up across the spaces each time it is
     * used.
     */
    public String toSQL(DBConfig dbc) {
        SpaceManager mgr = null;
        if (mgr == null)
            return null;
        StringBuffer sql = new StringBuffer();
        sql.append("select ");
        // Resets the alias bookkeeping so each call numbers duplicates from 1 again;
        // makeUniqueAlias appends to duplicateNames during the select loop below.
        duplicateNames.clear();
        aliasCounter = 0;
        // These locals shadow the fields of the same name; the where, group by, order by and
        // having parts below match aliases against the locals, so names from earlier calls are
        // never used here.
        ArrayList resultAliases = new ArrayList();
        ArrayList resultDescNames = new ArrayList();
        // addTilde
        String leftTilde = "";
        String rightTilde = "";
        // With quoting enabled, every table and column name is wrapped in the marks DBTypes
        // returns for the database type; otherwise names are written bare.
        if (dbc.isAddTilde()) {
            leftTilde = DBTypes.getLeftTilde(dbc.getDBType());
            rightTilde = DBTypes.getRightTilde(dbc.getDBType());
        }

        int len = 0;
        ArrayList tableNames = new ArrayList();
        boolean isFirst = true;
        boolean isFirstAlias = true;
        boolean isFirstOrderby = true;
        boolean isFirstGroup = true;
        boolean isFirstWhere = true;
        boolean isFirstFrom = true;
        boolean isFirstHaving = true;
        String leftTable = null;
        if (selects != null)
            len = selects.length;
        Select select;
        Description desc;
        Description join;
        String alias;
        String tableName;
        String colName;
        String[] tableCols;
        String op;
        String uniqueName;
        String name;
        Orderby orderby;
        for (int i = 0; i < len; i++) {
            select = selects[i];
            if (select == null)
                continue;
            // A select whose description is unknown or maps to fewer than two table/column entries
            // produces no output column and no alias entry.
            desc = findDescription(select.descName, mgr);
            if (desc == null)
                continue;
            tableCols = desc.getTableCols();
            if (tableCols == null || tableCols.length < 2)
                continue;
            // leftTable is set only when a selected column lives in the left table; a left value
            // naming no selected table keeps the comma-list from clause.
            if (left != null && left.equals(tableCols[0]))
                leftTable = tableCols[0];

            // Distinct table names in first-seen order; this list drives the from clause and the
            // join lookup.
            if (!tableNames.contains(tableCols[0]))
                tableNames.add(tableCols[0]);

            //make aliasName
            uniqueName = makeUniqueAlias(mgr, tableCols);
            if (uniqueName != null)
                tableCols = new String[] { uniqueName, tableCols[1] };

            if (!isFirst)
                sql.append(", ");
            isFirst = false;

            //select field or function(field),
            byte func = select.func;
            op = "";
            if (func == Select.FUNC_COUNT)
                op = "count";
            else if (func == Select.FUNC_SUM)
                op = "sum";
            else if (func == Select.FUNC_MAX)
                op = "max";
            else if (func == Select.FUNC_MIN)
                op = "min";
            else if (func == Select.FUNC_AVG)
                op = "avg";
            if (op.length() > 0) {
                sql.append(op).append("(");
                sql.append(leftTilde + tableCols[0] + rightTilde + "." + leftTilde + tableCols[1] + rightTilde);
                sql.append(")");
            } else {
                sql.append(leftTilde + tableCols[0] + rightTilde + "." + leftTilde + tableCols[1] + rightTilde);
            }

            //as alias
            alias = select.alias;
            // The alias is appended verbatim, without quoting; a null or blank alias leaves the
            // column unnamed and its column name is recorded as the output name instead.
            if (alias != null && alias.trim().length() > 0) {
                sql.append(" as ").append(select.alias);
                resultAliases.add(select.alias);
                resultDescNames.add(desc.getName());
            } else {
                resultAliases.add(tableCols[1]);
                resultDescNames.add(desc.getName());
            }
        }
        // Only the first call that reaches here copies the output names into the fields; later
        // calls keep the names from that first call.
        if (this.resultAliases == null) {
            this.resultAliases = new ArrayList();
            this.resultDescNames = new ArrayList();
            this.resultAliases = (ArrayList) resultAliases.clone();
            this.resultDescNames = (ArrayList) resultDescNames.clone();
        }
        // No usable select means there is no column list, so null is returned before any from
        // clause is written.
        if (isFirst)
            return null;

        //from 
        sql.append(" from ");
        len = tableNames.size();
        // Left-join mode: the first join description with a pair on the left table starts the from
        // clause with that table, and every other description is attached through a table already
        // joined.
        if (leftTable != null) {
            // Null when fewer than two tables are selected or no description links them; subLen
            // then stays 0 and only the left table is written at the end.
            ArrayList joins = findJoinDescriptions(tableNames, mgr);
            String joinTableName;
            String id;
            ArrayList nositionJoins = new ArrayList();
            // Tables already placed in the from clause; each attach decision tests membership
            // here.
            ArrayList joined = new ArrayList();
            // jj marks the description that supplied the base table so the restarted scan does not
            // use it twice.
            int jj = -1;
            int subLen = 0;
            if (joins != null)
                subLen = joins.size();
            for (int i = 0; i < subLen; i++) {
                if (i == jj)
                    continue;
                join = (Description) joins.get(i);
                tableCols = join.getTableCols();
                // Fewer than four entries means fewer than two table/column pairs, so there is
                // nothing to join.
                if (tableCols == null || tableCols.length < 4)
                    continue;
                int subLen2 = tableCols.length / 2;
                tableName = tableCols[0];
                colName = tableCols[1];
                joinTableName = tableCols[0];
                // Until the base table is written, only a description with a pair on the left
                // table is used; the others are passed over and handled after the restart.
                if (isFirstFrom) {
                    boolean fromFound = false;
                    int index = -1;
                    for (int j = 0; j < subLen2; j++) {
                        tableName = tableCols[j * 2];
                        if (leftTable.equals(tableName)) {
                            sql.append(leftTilde + tableName + rightTilde);
                            joined.add(tableName);
                            colName = tableCols[j * 2 + 1];
                            index = j;
                            fromFound = true;
                            isFirstFrom = false;
                            break;
                        }
                    }
                    if (!fromFound)
                        continue;
                    // Each other pair joins to the one joined before it. {a,id,b,aid} with left table a
                    // gives "left join b on a.id = b.aid".
                    for (int k = 0; k < subLen2; k++) {
                        if (k == index)
                            continue;
                        id = tableCols[k * 2];
                        sql.append(" left join ").append(leftTilde + id + rightTilde);
                        sql.append(" on ");
                        sql.append(leftTilde + tableName + rightTilde);

                        sql.append(".").append(leftTilde + colName + rightTilde);
                        sql.append(" = ");
                        tableName = id;
                        colName = tableCols[k * 2 + 1];
                        sql.append(leftTilde + tableName + rightTilde);
                        sql.append(".").append(leftTilde + colName + rightTilde);
                        joined.add(tableName);
                    }
                    // Setting i to -1 restarts the scan at index 0 after the increment, so
                    // descriptions passed over before the base table was found now go through the
                    // else branch.
                    jj = i;
                    i = -1;
                } else {
                    // Each pair not yet joined is attached to a joined table: the first pair to
                    // any later pair already joined, a later pair to the pair just before it.
                    // Example: {b,id,c,bid} with b joined skips b and gives left join c on b.id =
                    // c.bid.
                    for (int j = 0; j < subLen2; j++) {
                        joinTableName = tableCols[j * 2];
                        if (joined.indexOf(joinTableName) > -1)
                            continue;
                        if (j == 0) {
                            boolean joinFound = false;
                            for (int k = 1; k < subLen2; k++) {
                                joinTableName = tableCols[k * 2];
                                if (joined.indexOf(joinTableName) > -1) {
                                    joinFound = true;
                                    colName = tableCols[k * 2 + 1];
                                    break;
                                }
                            }
                            // When none of this description's tables is joined yet, it is deferred
                            // and retried once after the scan, when more tables may have been
                            // joined.
                            if (!joinFound) {
                                nositionJoins.add(join);
                                break;
                            }
                        } else {
                            joinTableName = tableCols[j * 2 - 2];
                            colName = tableCols[j * 2 - 1];
                        }
                        id = tableCols[j * 2];
                        sql.append(" left join ").append(leftTilde + id + rightTilde);
                        sql.append(" on ");
                        sql.append(leftTilde + joinTableName + rightTilde);
                        sql.append(".").append(leftTilde + colName + rightTilde);
                        sql.append(" = ");
                        tableName = id;
                        colName = tableCols[j * 2 + 1];
                        sql.append(leftTilde + tableName + rightTilde);
                        sql.append(".").append(leftTilde + colName + rightTilde);
                        joined.add(tableName);
                    }
                }
            }
            int subLen2;
            if (nositionJoins == null)
                subLen2 = 0;
            else
                subLen2 = nositionJoins.size();
            // Single retry pass with the same attach rules; a deferred description that still has
            // no joined table is dropped, and its tables stay out of the from clause.
            for (int i = 0; i < subLen2; i++) {
                tableCols = ((Description) nositionJoins.get(i)).getTableCols();
                if (tableCols == null || tableCols.length < 4)
                    continue;
                int subLen3 = tableCols.length / 2;
                tableName = tableCols[0];
                colName = tableCols[1];
                joinTableName = tableCols[0];
                for (int j = 0; j < subLen3; j++) {
                    joinTableName = tableCols[j * 2];
                    if (joined.indexOf(joinTableName) > -1)
                        continue;
                    if (j == 0) {
                        boolean joinFound = false;
                        for (int k = 1; k < subLen3; k++) {
                            joinTableName = tableCols[k * 2];
                            if (joined.indexOf(joinTableName) > -1) {
                                joinFound = true;
                                colName = tableCols[k * 2 + 1];
                                break;
                            }
                        }
                        if (!joinFound)
                            break;
                    } else {
                        joinTableName = tableCols[j * 2 - 2];
                        colName = tableCols[j * 2 - 1];
                    }
                    id = tableCols[j * 2];
                    sql.append(" left join ").append(leftTilde + id + rightTilde);
                    sql.append(" on ");
                    sql.append(leftTilde + joinTableName + rightTilde);

                    sql.append(".").append(leftTilde + colName + rightTilde);
                    sql.append(" = ");
                    tableName = id;
                    colName = tableCols[j * 2 + 1];
                    sql.append(leftTilde + tableName + rightTilde);
                    sql.append(".").append(leftTilde + colName + rightTilde);
                    joined.add(tableName);
                }
            }
            // If no join description has a pair on the left table, the from clause lists only that
            // table.
            if (isFirstFrom)
                sql.append(leftTilde + leftTable + rightTilde);
        } else {
            // Comma-list mode: every distinct table is listed here and joins become where
            // conditions below.
            for (int i = 0; i < len; i++) {
                tableName = (String) tableNames.get(i);
                if (tableName == null || tableName.trim().length() <= 0)
                    continue;
                if (!isFirstFrom)
                    sql.append(", ");
                isFirstFrom = false;
                // A table picked by several duplicate selects is listed once per recorded use
                // under aliases numbered from 1; two selects on t.c give t t1, t t2 without
                // quoting.
                if (duplicateNames.size() > 1 && duplicateNames.contains(tableName)) {
                    int tmpCounter = 0;
                    isFirstAlias = true;
                    for (int ii = 0; ii < duplicateNames.size(); ii++) {
                        if (duplicateNames.get(ii).equals(tableName)) {
                            tmpCounter++;
                            if (!isFirstAlias)
                                sql.append(", ");
                            isFirstAlias = false;
                            sql.append(leftTilde + tableName + rightTilde + " " + tableName + tmpCounter);
                        }
                    }
                } else {
                    sql.append(leftTilde + tableName + rightTilde);
                }
            }
        }
        //where
        if (leftTable == null) {
            ArrayList joins = findJoinDescriptions(tableNames, mgr);
            int len2 = joins == null ? 0 : joins.size();
            for (int i = 0; i < len2; i++) {
                tableCols = ((Description) joins.get(i)).getTableCols();
                if (tableCols == null || tableCols.length < 4)
                    continue;
                int subLen2 = tableCols.length / 2;
                tableName = tableCols[0];
                // getDuplicateAlias advances the shared counter, so each reference to a duplicated
                // table takes the next alias number in turn.
                name = this.getDuplicateAlias(tableName);
                if (name != null)
                    tableName = new String(name);
                colName = tableCols[1];
                for (int j = 1; j < subLen2; j++) {
                    // A pair is used only when both its table and pair 0's table are selected;
                    // otherwise it is skipped and the chain's left side stays as it was.
                    if (tableNames.contains(tableCols[0]) && tableNames.contains(tableCols[j * 2])) {
                        if (isFirstWhere) {
                            sql.append(" where ");
                        } else {
                            sql.append(" and ");
                        }
                        isFirstWhere = false;
                        sql.append(leftTilde + tableName + rightTilde).append(".").append(leftTilde + colName + rightTilde);
                        sql.append(" = ");
                        tableName = tableCols[j * 2];
                        name = this.getDuplicateAlias(tableName);
                        if (name != null)
                            tableName = new String(name);
                        colName = tableCols[j * 2 + 1];
                        sql.append(leftTilde + tableName + rightTilde).append(".").append(leftTilde + colName + rightTilde);
                    }
                }
            }
        }

        // Example: x = 1 AND total > 5 splits into x = 1 and total > 5; x is replaced by its
        // qualified column with the remainder kept, total > 5 is kept whole if total is an output
        // alias, and an unmatched part is dropped.
        if (where != null) {
            String[] fields;
            int len2;
            String field;
            // Flag 2 is Pattern.CASE_INSENSITIVE, and the word boundaries keep names that merely
            // contain and from being split.
            Pattern p = Pattern.compile("\\band\\b", 2);
            fields = p.split(this.where, 0);
            len2 = fields.length;
            for (int i = 0; i < len2; i++) {
                field = fields[i];
                String[] subFields = splitCondition(field);
                desc = findDescription(subFields[0], mgr);
                if (desc != null) {
                    tableCols = desc.getTableCols();
                    // Only the first table/column entry is used, so a multi-pair description here
                    // refers to its first pair.
                    name = this.getDuplicateAlias(tableCols[0]);
                    if (name != null)
                        tableCols = new String[] { name, tableCols[1] };
                    if (isFirstWhere) {
                        sql.append(" where ");
                    } else {
                        sql.append(" and ");
                    }
                    isFirstWhere = false;
                    sql.append(leftTilde + tableCols[0] + rightTilde).append(".").append(leftTilde + tableCols[1] + rightTilde);
                    sql.append(subFields[1]);
                } else if (resultAliases.indexOf(subFields[0]) > -1) {
                    if (isFirstWhere) {
                        sql.append(" where ");
                    } else {
                        sql.append(" and ");
                    }
                    isFirstWhere = false;
                    sql.append(field);
                }
            }
        }

        //group by
        if (groupby != null) {
            len = this.groupby.length;
            String group;
            for (int i = 0; i < len; i++) {
                group = groupby[i];
                desc = findDescription(group, mgr);
                if (desc != null) {
                    tableCols = desc.getTableCols();
                    name = this.getDuplicateAlias(tableCols[0]);
                    if (name != null)
                        tableCols = new String[] { name, tableCols[1] };
                    if (isFirstGroup) {
                        sql.append(" group by ");
                    } else {
                        sql.append(",");
                    }
                    isFirstGroup = false;
                    sql.append(leftTilde + tableCols[0] + rightTilde).append(".").append(leftTilde + tableCols[1] + rightTilde);
                } else if (resultAliases.indexOf(group) > -1) {
                    if (isFirstGroup) {
                        sql.append(" group by ");
                    } else {
                        sql.append(",");
                    }
                    isFirstGroup = false;
                    sql.append(group);
                }
            }
        }

        //order by
        if (orderbys != null) {
            len = orderbys.length;
            for (int i = 0; i < len; i++) {
                orderby = orderbys[i];
                if (orderby == null)
                    continue;
                // The name is tried first as a description, then as an output alias; asc false
                // adds desc, true adds nothing.
                desc = findDescription(orderby.alias, mgr);
                if (desc != null) {
                    tableCols = desc.getTableCols();
                    name = this.getDuplicateAlias(tableCols[0]);
                    if (name != null)
                        tableCols = new String[] { name, tableCols[1] };
                    if (isFirstOrderby) {
                        sql.append(" order by ");
                    } else {
                        sql.append(",");
                    }
                    isFirstOrderby = false;
                    sql.append(leftTilde + tableCols[0] + rightTilde).append(".").append(leftTilde + tableCols[1] + rightTilde);
                    if (!orderby.asc)
                        sql.append(" desc");
                } else if (resultAliases.indexOf(orderby.alias) > -1) {
                    if (isFirstOrderby) {
                        sql.append(" order by ");
                    } else {
                        sql.append(",");
                    }
                    isFirstOrderby = false;
                    sql.append(orderby.alias);
                    if (!orderby.asc)
                        sql.append(" desc");
                }
            }
        }

        //having
        if (having != null) {
            String[] fields;
            int len2;
            String field;
            // Same split and resolution as the where text, with having and and as the keywords.
            Pattern p = Pattern.compile("\\band\\b", 2);
            fields = p.split(this.having, 0);
            len2 = fields.length;
            for (int i = 0; i < len2; i++) {
                field = fields[i];
                String[] subFields = splitCondition(field);
                desc = this.findDescription(subFields[0], mgr);
                if (desc != null) {
                    tableCols = desc.getTableCols();
                    name = this.getDuplicateAlias(tableCols[0]);
                    if (name != null)
                        tableCols = new String[] { name, tableCols[1] };
                    if (isFirstHaving) {
                        sql.append(" having ");
                    } else {
                        sql.append(" and ");
                    }
                    isFirstHaving = false;
                    sql.append(leftTilde + tableCols[0] + rightTilde).append(".").append(leftTilde + tableCols[1] + rightTilde);
                    sql.append(subFields[1]);
                } else if (resultAliases.indexOf(subFields[0]) > -1) {
                    if (isFirstHaving) {
                        sql.append(" having ");
                    } else {
                        sql.append(" and ");
                    }
                    isFirstHaving = false;
                    sql.append(field);
                }
            }
        }

        return sql.toString();
    }

    /**
     * Returns the next numbered alias for a table recorded more than once by makeUniqueAlias, or
     * null otherwise. The table's entry count is the wrap point, and the shared counter is
     * advanced first: after selects t1, t2 the counter is 2, so the next two calls give t1 then
     * t2.
     */
    private String getDuplicateAlias(String tableName) {
        String result = null;
        int len = this.duplicateNames.size();
        int dupCounter = 0;
        if (len > 1 && this.duplicateNames.contains(tableName)) {
            for (int i = 0; i < len; i++) {
                if (this.duplicateNames.get(i).equals(tableName)) {
                    dupCounter++;
                }
            }

        }
        if (dupCounter > 0) {
            aliasCounter++;
            if (aliasCounter > dupCounter) {
                aliasCounter = 1;
            }
            result = tableName + aliasCounter;
        }
        return result;
    }

    /**
     * Counts selects whose description maps to exactly this table and column, ignoring case; above
     * one, it advances aliasCounter, wrapping to 1 past the count, records the table and returns
     * table plus number. Three selects on t.c give t1, t2, t3; after t1, t2 a pair on u.d reaches
     * 3, wraps, and gets u1, u2.
     */
    private String makeUniqueAlias(SpaceManager mgr, String[] tableCols) {
        String result = null;
        int counter = 0;
        if (mgr == null)
            return result;
        int len = selects == null ? 0 : selects.length;
        Select select;
        Description d;
        String[] tmp;
        for (int i = 0; i < len; i++) {
            select = selects[i];
            if (select == null)
                continue;
            d = findDescription(select.descName, mgr);
            if (d == null)
                continue;
            tmp = d.getTableCols();
            // Only descriptions with exactly one table/column pair take part in the count.
            if (tmp == null || tmp.length != 2)
                continue;
            if (tmp[0].equalsIgnoreCase(tableCols[0]) && tmp[1].equalsIgnoreCase(tableCols[1]))
                counter++;
        }
        if (counter > 1) {
            aliasCounter++;
            if (aliasCounter > counter) {
                aliasCounter = 1;
            }
            result = tableCols[0] + aliasCounter;
            duplicateNames.add(tableCols[0]);
        }
        return result;
    }

    /**
     * Joins the recorded output names as name:description pairs separated by commas, each
     * description name passed through Escape.addEscAndQuote; empty until a toSQL call has filled
     * the lists.
     */
    public String toDesc() {
        StringBuffer desc = new StringBuffer();
        if (this.resultAliases == null || this.resultDescNames == null)
            return desc.toString();
        boolean isFirst = true;
        for (int i = 0; i < this.resultAliases.size(); i++) {
            if (!isFirst)
                desc.append(",");
            desc.append(resultAliases.get(i) + ":" + Escape.addEscAndQuote((String) resultDescNames.get(i)));
            isFirst = false;
        }
        return desc.toString();
    }

    /**
     * Writes seven semicolon-separated fields: selects as descName:alias:func joined by commas,
     * where, group by joined by commas, order bys as alias:asc, having, left and maxRows. Example:
     * one select d with no alias and FUNC_SUM, nothing else set, gives d::2;;;;;;-1.
     */
    public String toExp(DBConfig dbc) {
        StringBuffer dsq = new StringBuffer();
        //select
        boolean isFirst = true;
        int len = selects == null ? 0 : selects.length;
        for (int i = 0; i < len; i++) {
            Select select = selects[i];
            if (select == null) continue;
            if (isFirst)
                isFirst = false;
            else
                dsq.append(",");
            dsq.append(select.descName).append(":");
            if (select.alias != null && select.alias != "")
                dsq.append(select.alias);
            // The byte is widened to int, so func appears as its number, for example 1 for count.
            dsq.append(":").append(select.func);
        }
        dsq.append(";");
        //where
        if (where != null && where != "")
            dsq.append(where);
        dsq.append(";");
        //group by
        isFirst = true;
        len = groupby == null ? 0 : groupby.length;
        isFirst = true;
        for (int i = 0; i < len; i++) {
            String group = groupby[i];
            if (group != null) {
                if (isFirst)
                    isFirst = false;
                else
                    dsq.append(",");
                dsq.append(group);
            }
        }
        dsq.append(";");
        isFirst = true;
        //order by
        len = orderbys == null ? 0 : orderbys.length;
        for (int i = 0; i < len; i++) {
            DictSeriesConfig.Orderby orderby = orderbys[i];
            if (orderby != null) {
                if (isFirst)
                    isFirst = false;
                else
                    dsq.append(",");
                dsq.append(orderby.alias);
                // asc is written as the word true or false.
                dsq.append(":").append(orderby.asc);
            }
        }
        dsq.append(";");
        //having
        if (having != null && having != "")
            dsq.append(having);
        dsq.append(";");

        //left join
        if (left != null && left != "")
            dsq.append(left);
        dsq.append(";");

        //max rows
        dsq.append(this.maxRows);
        return dsq.toString();
    }

    /**
     * Searches the spaces in manager order and returns the first dictionary entry with this name,
     * skipping null spaces and spaces without a dictionary; null when no dictionary has it.
     */
    private Description findDescription(String descName, SpaceManager mgr) {
        Space space = null;
        Dictionary dict = null;
        Description desc;
        int len = mgr.count();
        for (int i = 0; i < len; i++) {
            space = mgr.get(i);
            dict = space == null ? null : space.getDictionary();
            if (dict == null)
                continue;
            desc = dict.get(descName);
            if (desc != null)
                return desc;
        }
        return null;
    }

    /**
     * Collects descriptions from every dictionary that have at least two table/column pairs and
     * name, ignoring case, at least two of the given tables among their pairs; each is added once,
     * and null comes back for fewer than two tables or no match.
     */
    private ArrayList findJoinDescriptions(ArrayList tableNames, SpaceManager mgr) {
        if (tableNames == null || tableNames.size() < 2)
            return null;
        ArrayList descs = new ArrayList();
        Space space = null;
        Dictionary dict = null;
        Description d;
        int len = mgr.count();
        String name;
        String tableName;
        String[] tableCols;
        Description res;
        for (int i = 0; i < len; i++) {
            space = mgr.get(i);
            dict = space == null ? null : space.getDictionary();
            int len2 = dict == null ? 0 : dict.count();
            for (int j = 0; j < len2; j++) {
                d = dict.get(j);
                tableCols = d.getTableCols();
                if (tableCols == null || tableCols.length < 4)
                    continue;
                res = null;
                boolean found = false;
                int len3 = tableNames == null ? 0 : tableNames.size();
                for (int k = 0; k < len3; k++) {
                    tableName = (String) tableNames.get(k);
                    if (tableName == null || tableName.trim().length() < 1)
                        continue;
                    found = false;
                    int len4 = tableCols == null ? 0 : tableCols.length;
                    for (int ii = 0; ii < len4; ii = ii + 2) {
                        name = tableCols[ii];
                        if (tableName.equalsIgnoreCase(name)) {
                            found = true;
                            break;
                        }
                    }
                    // The first matching table only marks the description; the second adds it and
                    // leaves the table loop so it is not added again.
                    if (found) {
                        if (res == null)
                            res = d;
                        else {
                            descs.add(d);
                            break;
                        }
                    }
                }
            }
        }
        if (descs.size() > 0)
            return descs;
        else
            return null;
    }

    /**
     * The factory is named by a string literal, which the compiler does not check, so renaming or
     * moving that class needs this text changed too.
     */
    @Override
    public String getFactoryClassName() {
        return "com.brirotec.cellset.series.DictSeriesFactory";
    }

    /**
     * Select and Orderby array elements are written through their own writeExternal methods.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // Version byte written ahead of the fields; version 2 adds left. The alias bookkeeping is
        // not written, so after readExternal it holds its defaults.
        out.writeByte(2);
        out.writeInt(maxRows);
        out.writeObject(selects);
        out.writeObject(where);
        out.writeObject(groupby);
        out.writeObject(orderbys);
        out.writeObject(having);
        out.writeObject(left);
    }

    /**
     * Select and Orderby are rebuilt through their implicit public no-argument constructors, which
     * Externalizable requires.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // A version 1 config has no left. The field order must mirror writeExternal exactly.
        byte version = in.readByte();
        this.maxRows = in.readInt();
        this.selects = (Select[]) in.readObject();
        this.where = (String) in.readObject();
        this.groupby = (String[]) in.readObject();
        this.orderbys = (Orderby[]) in.readObject();
        this.having = (String) in.readObject();
        if (version > 1)
            this.left = (String) in.readObject();

    }

    // splits a condition into its leading field name and the remainder
    private String[] splitCondition(String s) {
        // The input is trimmed, and the name ends at the first whitespace, operator, comma or
        // bracket character, which starts the remainder. Example: price>=10 gives price and >=10;
        // text with no such character gives the whole text and an empty remainder.
        String[] result = new String[2];
        s = s.trim();
        int start = 0;
        int end = 0;
        int len = s.length();
        char ch;
        for (; end < len; end++) {
            ch = s.charAt(end);
            if (Character.isWhitespace(ch) || ch == '+' || ch == '-' || ch == '*' || ch == '/' || ch == '%' || ch == '=' || ch == '&' || ch == '|' || ch == '!' || ch == ':' || ch == ',' || ch == '>' || ch == '<' || ch == '(' || ch == ')' || ch == '[' || ch == ']' || ch == '{' || ch == '}') {
                break;
            }
        }
        result[0] = s.substring(start, end);
        result[1] = s.substring(end);
        return result;
    }

    /**
     * Names a description or output alias to sort on; asc defaults to false, which writes desc.
     */
    public static class Orderby implements Externalizable {
        private static final long serialVersionUID = 0x3L;
        public String alias;
        public boolean asc;

        public void writeExternal(ObjectOutput out) throws IOException {
            // Leading version byte that readExternal reads and ignores, so these writes must stay
            // in step with its reads.
            out.writeByte(1);
            out.writeObject(alias);
            out.writeBoolean(asc);

        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readByte();
            this.alias = (String) in.readObject();
            this.asc = in.readBoolean();
        }

    }

    /**
     * One output column: a description name, an aggregate code from the FUNC constants and an
     * optional alias.
     */
    public static class Select implements Externalizable {
        private static final long serialVersionUID = 0x2L;
        public static final byte FUNC_NONE = 0; //none
        public static final byte FUNC_COUNT = 1; //count
        public static final byte FUNC_SUM = 2;//total
        public static final byte FUNC_MAX = 3;//max
        public static final byte FUNC_MIN = 4;//min
        public static final byte FUNC_AVG = 5;
        public String descName;
        /**
         * Defaults to FUNC_NONE, the bare column.
         */
        public byte func = Select.FUNC_NONE;
        public String alias;

        public void writeExternal(ObjectOutput out) throws IOException {
            // Version byte 1 comes before the fields and is read back without a check.
            out.writeByte(1);
            out.writeObject(descName);
            out.writeByte(func);
            out.writeObject(alias);
        }

        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readByte();
            this.descName = (String) in.readObject();
            this.func = in.readByte();
            this.alias = (String) in.readObject();
        }

    }
}
