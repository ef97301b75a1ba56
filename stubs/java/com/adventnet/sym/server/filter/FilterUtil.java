/* Stand-in for the server core's filter lookups: the filters linked to a collection. */
package com.adventnet.sym.server.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import host.Db;

import java.util.ArrayList;
import java.util.List;

public class FilterUtil {

    /** One data object per filter of the collection, with its expression, component and value rows. */
    public static List getFilters(Long collnId) throws Exception {
        List filters = new ArrayList();
        for (Object[] row : Db.query("SELECT FILTER_ID FROM FilterToCollection WHERE COLLECTION_ID = ? ORDER BY FILTER_ID", collnId)) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("Filter"));
            query.addJoin(new Join("Filter", "FilterToCollection", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("Filter", "FilterExpression", new String[]{"FILTER_ID"}, new String[]{"FILTER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterExpression", "FilterComponentExpr", new String[]{"FILTER_EXPRESSION_ID"}, new String[]{"FILTER_EXPRESSION_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("FilterComponentExpr", "FilterComponentValue", new String[]{"FILTER_COMP_EXPR_ID"}, new String[]{"FILTER_COMP_EXPR_ID"}, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn("Filter", "FILTER_ID"), row[0], QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("FilterToCollection", "COLLECTION_ID"), collnId, QueryConstants.EQUAL)));
            filters.add(DataAccess.get(query));
        }
        return filters;
    }

    /** The type of the collection's filters (the targetType of their main row), 0 when it has none. */
    public static Integer getFilterType(Long collnId) {
        Object type = Db.value("SELECT MAX(F.FILTER_TYPE) FROM Filter F JOIN FilterToCollection C ON F.FILTER_ID = C.FILTER_ID WHERE C.COLLECTION_ID = ?", collnId);
        return type == null ? 0 : (Integer) type;
    }
}
