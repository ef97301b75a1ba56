/* Stand-in for the framework's delete query. */
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    String toSql(List<Object> params);
}
