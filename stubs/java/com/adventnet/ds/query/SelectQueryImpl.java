/* Stand-in for the framework's select query: builds SELECT ... FROM ... JOIN ... WHERE ... SQL. */
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> columns = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupBy;
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    /** Table alias to table name, for the base table and every joined table. */
    private Map<String, String> aliases() {
        Map<String, String> aliases = new LinkedHashMap<>();
        aliases.put(baseTable.getTableName(), baseTable.getTableName());
        for (Join join : joins) {
            aliases.put(join.getReferencedTableAlias(), join.getReferencedTableName());
        }
        return aliases;
    }

    @Override
    public List getTableList() {
        return aliases().keySet().stream().map(Table::new).collect(Collectors.toList());
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    @Override
    public List<Column> getSelectColumns() {
        Map<String, String> aliases = aliases();
        List<Column> selected = new ArrayList<>();
        for (Column column : columns.isEmpty() ? List.of(new Column(null, "*")) : columns) {
            if (!"*".equals(column.getColumnName()) || column.isCount()) {
                selected.add(column);
                continue;
            }
            for (Map.Entry<String, String> alias : aliases.entrySet()) {
                if (column.getTableAlias() == null || column.getTableAlias().equalsIgnoreCase(alias.getKey())) {
                    for (String name : RelationalAPI.getInstance().getColumnNames(alias.getValue())) {
                        selected.add(new Column(alias.getKey(), name));
                    }
                }
            }
        }
        return selected;
    }

    /** The table name behind a table alias of this query. */
    public String getTableName(String alias) {
        return aliases().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(alias)).map(Map.Entry::getValue).findFirst().orElse(alias);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public String toSql(List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(getSelectColumns().stream().map(Column::toSql).collect(Collectors.joining(", ")));
        sql.append(" FROM ").append(baseTable.getTableName());
        joins.forEach(join -> sql.append(join.toSql()));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSql(params));
        }
        if (groupBy != null) {
            sql.append(groupBy.toSql());
        }
        if (!sortColumns.isEmpty()) {
            sql.append(" ORDER BY ").append(sortColumns.stream().map(SortColumn::toSql).collect(Collectors.joining(", ")));
        }
        if (range != null) {
            sql.append(range.toSql());
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        return toSql(null);
    }
}
