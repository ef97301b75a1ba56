/*
 * Stand-in for the server core's filter builder: turns target JSON into unsaved filter rows. Each
 * singleTargetComponent becomes one Filter with one expression (type 0) and one component per
 * target row: class 16 for groups (targetType 3), 25 for category-2 groups (15), 9 for computers
 * (8). A main row scoped to groups (targetType 3) maps the filter to those groups.
 */
package com.adventnet.sym.server.filter;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import host.Db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistFilter {
    private static final PersistFilter INSTANCE = new PersistFilter();
    private static final Map<Integer, Integer> FILTER_CLASSES = Map.of(3, 16, 15, 25, 8, 9);

    public static PersistFilter getInstance() {
        return INSTANCE;
    }

    /** One Object[] per filter; element [0] is its data object, ids drawn from FilterIdSeq. */
    public List getNewTargetDOList(JSONObject targetData, Long loginId, String filterName) throws Exception {
        List filters = new ArrayList();
        for (Object target : targetData.getJSONArray("allTargets")) {
            DataObject filterDO = new WritableDataObject();
            Row filter = addRow(filterDO, "Filter", "FILTER_ID", null, null);
            Row expression = addRow(filterDO, "FilterExpression", "FILTER_EXPRESSION_ID", "FILTER_ID", filter.get("FILTER_ID"));
            expression.set("FILTER_EXPRESSION_TYPE", 0);
            JSONObject mainRow = null;
            for (Object component : ((JSONObject) target).getJSONArray("singleTargetComponent")) {
                JSONObject targetRow = ((JSONObject) component).getJSONObject("singleTargetRow");
                JSONObject properties = targetRow.getJSONObject("rowProperties");
                JSONArray values = targetRow.getJSONArray("rowValues");
                if (properties.getBoolean("isMainTarget")) {
                    if (mainRow == null) {
                        mainRow = properties;
                        filter.set("FILTER_TYPE", properties.getInt("targetType"));
                        for (int i = 0; properties.getInt("targetType") == 3 && i < values.length(); i++) {
                            Row scope = new Row("FilterToCustomGroupMap");
                            scope.set("FILTER_ID", filter.get("FILTER_ID"));
                            scope.set("GROUP_RESOURCE_ID", Long.valueOf(values.getJSONObject(i).get("idValue").toString()));
                            filterDO.addRow(scope);
                        }
                    }
                    continue;
                }
                Row compExpr = addRow(filterDO, "FilterComponentExpr", "FILTER_COMP_EXPR_ID", "FILTER_EXPRESSION_ID", expression.get("FILTER_EXPRESSION_ID"));
                compExpr.set("FILTER_CLASS_ID", FILTER_CLASSES.get(properties.getInt("targetType")));
                compExpr.set("IS_EXCLUDE", properties.getBoolean("isExclude"));
                for (int i = 0; i < values.length(); i++) {
                    Row value = new Row("FilterComponentValue");
                    value.set("FILTER_COMP_EXPR_ID", compExpr.get("FILTER_COMP_EXPR_ID"));
                    value.set("ID", values.getJSONObject(i).get("idValue").toString());
                    value.set("DOMAIN_NAME", values.getJSONObject(i).optString("domain", "--"));
                    filterDO.addRow(value);
                }
            }
            filters.add(new Object[]{filterDO});
        }
        return filters;
    }

    /** Adds a row with a new id from FilterIdSeq and its parent's id. */
    private static Row addRow(DataObject filterDO, String table, String idColumn, String parentColumn, Object parentId) throws Exception {
        Row row = new Row(table);
        row.set(idColumn, Db.value("SELECT NEXT VALUE FOR FilterIdSeq"));
        if (parentColumn != null) {
            row.set(parentColumn, parentId);
        }
        filterDO.addRow(row);
        return row;
    }
}
