/* Stand-in for the host's list-view cell context: the cell's column and value, its row, and the attributes rendered. */
package com.adventnet.client.components.web;

import java.util.HashMap;
import java.util.Map;

public class TransformerContext {
    private final String propertyName;
    private final Map<String, Object> row;
    private final ViewContext viewContext;
    private final HashMap renderedAttributes = new HashMap();

    /** A cell of the column propertyName ("Table.COLUMN") in a row of "Table.COLUMN" values. */
    public TransformerContext(String propertyName, Map<String, Object> row, ViewContext viewContext) {
        this.propertyName = propertyName;
        this.row = row;
        this.viewContext = viewContext;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return row.get(propertyName);
    }

    public Object getAssociatedPropertyValue(String name) {
        return row.get(name);
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public HashMap getRenderedAttributes() {
        return renderedAttributes;
    }
}
