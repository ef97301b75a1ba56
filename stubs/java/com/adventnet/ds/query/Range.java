/* Stand-in for the framework's row range: start index and row count. */
package com.adventnet.ds.query;

public class Range {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public String toSql() {
        return " LIMIT " + numOfObjects + " OFFSET " + startIndex;
    }
}
