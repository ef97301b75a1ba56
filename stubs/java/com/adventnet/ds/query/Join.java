/* Stand-in for the framework's join: baseTable.baseCols[i] = refTable.refCols[i]. */
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseAlias;
    private final String refTable;
    private final String refAlias;
    private final String[] baseCols;
    private final String[] refCols;
    private final int joinType;

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, int joinType) {
        this(baseTable, refTable, baseCols, refCols, baseTable, refTable, joinType);
    }

    public Join(String baseTable, String refTable, String[] baseCols, String[] refCols, String baseAlias, String refAlias, int joinType) {
        this.baseAlias = baseAlias;
        this.refTable = refTable;
        this.refAlias = refAlias;
        this.baseCols = baseCols;
        this.refCols = refCols;
        this.joinType = joinType;
    }

    public String getReferencedTableName() {
        return refTable;
    }

    public String getReferencedTableAlias() {
        return refAlias;
    }

    public String toSql() {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ").append(refTable);
        if (!refTable.equalsIgnoreCase(refAlias)) {
            sql.append(' ').append(refAlias);
        }
        sql.append(" ON ");
        for (int i = 0; i < baseCols.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(baseAlias).append('.').append(baseCols[i]).append(" = ").append(refAlias).append('.').append(refCols[i]);
        }
        return sql.toString();
    }
}
