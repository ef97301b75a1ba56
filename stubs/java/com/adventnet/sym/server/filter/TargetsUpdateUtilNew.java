/* Stand-in for the server core's target resolution: filter rows to computer resource ids. */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import host.Db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TargetsUpdateUtilNew {

    /**
     * For each filter, the resources its included components name less those its excluded ones
     * name: members of groups (classes 16 and 25) or the computers themselves (class 9). Only
     * resources of the given type and, when customerID is set, of that customer are kept.
     */
    public static List getTargetResourceIdList(DataObject filterDO, int resourceType, Long customerID, int platformType) throws Exception {
        Set targets = new LinkedHashSet();
        for (Iterator<Row> filters = filterDO.getRows("Filter"); filters.hasNext();) {
            Set included = new LinkedHashSet();
            Set excluded = new LinkedHashSet();
            Iterator<Row> expressions = filterDO.getRows("FilterExpression", new Criteria(Column.getColumn("FilterExpression", "FILTER_ID"), filters.next().get("FILTER_ID"), QueryConstants.EQUAL));
            while (expressions.hasNext()) {
                Iterator<Row> components = filterDO.getRows("FilterComponentExpr", new Criteria(Column.getColumn("FilterComponentExpr", "FILTER_EXPRESSION_ID"), expressions.next().get("FILTER_EXPRESSION_ID"), QueryConstants.EQUAL));
                while (components.hasNext()) {
                    Row component = components.next();
                    Iterator<Row> values = filterDO.getRows("FilterComponentValue", new Criteria(Column.getColumn("FilterComponentValue", "FILTER_COMP_EXPR_ID"), component.get("FILTER_COMP_EXPR_ID"), QueryConstants.EQUAL));
                    while (values.hasNext()) {
                        Long id = Long.valueOf((String) values.next().get("ID"));
                        Set bucket = Boolean.TRUE.equals(component.get("IS_EXCLUDE")) ? excluded : included;
                        if (((Integer) component.get("FILTER_CLASS_ID")) == 9) {
                            bucket.add(id);
                        } else {
                            Db.query("SELECT MEMBER_RESOURCE_ID FROM CustomGroupMemberRel WHERE GROUP_RESOURCE_ID = ?", id).forEach(member -> bucket.add(member[0]));
                        }
                    }
                }
            }
            included.removeAll(excluded);
            targets.addAll(included);
        }
        List resourceIds = new ArrayList();
        for (Object id : targets) {
            String sql = "SELECT RESOURCE_ID FROM Resource WHERE RESOURCE_ID = ? AND RESOURCE_TYPE = ?";
            if ((customerID == null ? Db.value(sql, id, resourceType) : Db.value(sql + " AND CUSTOMER_ID = ?", id, resourceType, customerID)) != null) {
                resourceIds.add(id);
            }
        }
        return resourceIds;
    }

    /** The ids that are managed computers (ManagedComputer.MANAGED_STATUS 61), in a mutable list. */
    public static List filterResourceIdsWithManagedComputers(List resourceIds) {
        List managed = new ArrayList();
        for (Object id : resourceIds) {
            if (Db.value("SELECT RESOURCE_ID FROM ManagedComputer WHERE RESOURCE_ID = ? AND MANAGED_STATUS = 61", id) != null) {
                managed.add(id);
            }
        }
        return managed;
    }
}
