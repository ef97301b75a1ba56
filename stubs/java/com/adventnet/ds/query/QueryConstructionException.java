/* Stand-in for the framework's query construction error. */
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
