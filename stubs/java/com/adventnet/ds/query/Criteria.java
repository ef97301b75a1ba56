/*
 * Stand-in for the framework's criteria: a comparison of a column with a value, or an AND/OR of two
 * criteria. It becomes SQL with JDBC parameters, prints as SQL text, and is evaluated in memory
 * against DataObject rows.
 */
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.operator = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /** The SQL condition, with every value added to params as a JDBC parameter. */
    public String toSql(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSql(params) + " " + operator + " " + right.toSql(params) + ")";
        }
        return condition(params);
    }

    /** The condition as SQL text with the values written in, e.g. ((T.A = 5) OR (T.B = 'x')). */
    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        return condition(null);
    }

    private String condition(List<Object> params) {
        String col = caseSensitive ? column.toSql() : "LOWER(" + column.toSql() + ")";
        if (comparator == QueryConstants.IN || comparator == QueryConstants.NOT_IN) {
            List<Object> values = toList(value);
            if (values.isEmpty()) {
                return comparator == QueryConstants.IN ? "(1=0)" : "(1=1)";
            }
            String list = values.stream().map(v -> bind(v, params)).collect(Collectors.joining(", "));
            return "(" + col + (comparator == QueryConstants.IN ? " IN (" : " NOT IN (") + list + "))";
        }
        if (value == null && (comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL)) {
            return "(" + col + (comparator == QueryConstants.EQUAL ? " IS NULL)" : " IS NOT NULL)");
        }
        switch (comparator) {
            case QueryConstants.LIKE:
                return "(" + col + " LIKE " + bind(likeText(value).replace('*', '%'), params) + ")";
            case QueryConstants.STARTS_WITH:
                return "(" + col + " LIKE " + bind(likeText(value) + "%", params) + ")";
            default:
                return "(" + col + " " + sqlOperator() + " " + bind(value, params) + ")";
        }
    }

    private String sqlOperator() {
        switch (comparator) {
            case QueryConstants.EQUAL: return "=";
            case QueryConstants.NOT_EQUAL: return "<>";
            case QueryConstants.GREATER_EQUAL: return ">=";
            case QueryConstants.GREATER_THAN: return ">";
            case QueryConstants.LESS_EQUAL: return "<=";
            case QueryConstants.LESS_THAN: return "<";
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    private String likeText(Object v) {
        String text = String.valueOf(v).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
        return caseSensitive ? text : text.toLowerCase();
    }

    private String bind(Object v, List<Object> params) {
        if (v instanceof String && !caseSensitive) {
            v = ((String) v).toLowerCase();
        }
        if (params != null) {
            params.add(v);
            return "?";
        }
        if (v == null) {
            return "NULL";
        }
        if (v instanceof String) {
            return "'" + ((String) v).replace("'", "''") + "'";
        }
        return String.valueOf(v).toUpperCase();
    }

    private static List<Object> toList(Object v) {
        List<Object> values = new ArrayList<>();
        if (v instanceof Collection) {
            values.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                values.add(Array.get(v, i));
            }
        } else {
            values.add(v);
        }
        return values;
    }

    /** Evaluates the criteria against a row held in memory. */
    public boolean matches(Row row) {
        if (operator != null) {
            return "AND".equals(operator) ? left.matches(row) && right.matches(row) : left.matches(row) || right.matches(row);
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator) {
            case QueryConstants.IN:
                return toList(value).stream().anyMatch(v -> same(actual, v));
            case QueryConstants.NOT_IN:
                return toList(value).stream().noneMatch(v -> same(actual, v));
            case QueryConstants.EQUAL:
                return same(actual, value);
            case QueryConstants.NOT_EQUAL:
                return !same(actual, value);
            case QueryConstants.LIKE:
            case QueryConstants.STARTS_WITH:
                if (actual == null) {
                    return false;
                }
                String text = caseSensitive ? actual.toString() : actual.toString().toLowerCase();
                String pattern = caseSensitive ? String.valueOf(value) : String.valueOf(value).toLowerCase();
                if (comparator == QueryConstants.STARTS_WITH) {
                    return text.startsWith(pattern);
                }
                return text.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int order = compare(actual, value);
                switch (comparator) {
                    case QueryConstants.GREATER_EQUAL: return order >= 0;
                    case QueryConstants.GREATER_THAN: return order > 0;
                    case QueryConstants.LESS_EQUAL: return order <= 0;
                    default: return order < 0;
                }
        }
    }

    private boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return compare(actual, expected) == 0;
        }
        if (!caseSensitive) {
            return actual.toString().equalsIgnoreCase(expected.toString());
        }
        return Objects.equals(actual, expected) || actual.toString().equals(expected.toString());
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(b.toString());
    }
}
