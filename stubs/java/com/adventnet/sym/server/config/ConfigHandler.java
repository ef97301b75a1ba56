/* Stand-in for the server core's collection configuration: the Collection row and the saving of its target filters. */
package com.adventnet.sym.server.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;

public class ConfigHandler {
    private static final ConfigHandler INSTANCE = new ConfigHandler();

    public static ConfigHandler getInstance() {
        return INSTANCE;
    }

    public DataObject getCollectionDO(Long collnId) throws Exception {
        return DataAccess.get("Collection", new Criteria(Column.getColumn("Collection", "COLLECTION_ID"), collnId, QueryConstants.EQUAL));
    }

    /** Saves each new filter (element [0] of each entry) linked to the collection; the saved data objects. */
    public List saveFilterData(Long collnId, List targetDOList) throws Exception {
        List saved = new ArrayList();
        for (Object entry : targetDOList) {
            DataObject filterDO = (DataObject) ((Object[]) entry)[0];
            Row link = new Row("FilterToCollection");
            link.set("FILTER_ID", filterDO.getFirstValue("Filter", "FILTER_ID"));
            link.set("COLLECTION_ID", collnId);
            filterDO.addRow(link);
            DataAccess.add(filterDO);
            saved.add(filterDO);
        }
        return saved;
    }
}
