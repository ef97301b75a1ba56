/* Stand-in for the framework's update query. */
package com.adventnet.ds.query;

import java.util.List;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    String toSql(List<Object> params);
}
