/* Stand-in for the framework's data object: rows of several tables, with their pending changes. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject {
    Iterator<Row> getRows(String tableName) throws DataAccessException;

    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    boolean containsTable(String tableName);

    boolean isEmpty();

    List<String> getTableNames();

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void merge(DataObject dataObject) throws DataAccessException;

    /** Rows added, updated and deleted since the data object was read or last written. */
    List<Row> getAddedRows();

    List<Row> getUpdatedRows();

    List<Row> getDeletedRows();

    void clearChanges();
}
