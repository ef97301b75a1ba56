/* Stand-in for the framework's base cell renderer: VALUE is the cell's text, TRIMMED_VALUE a shortened one. */
package com.me.devicemanagement.framework.webclient.authorization;

import com.adventnet.client.components.web.TransformerContext;

public class RolecheckerTransformer {
    private static final int MAX_LENGTH = 50;

    public void renderCell(TransformerContext tableContext) throws Exception {
        Object value = tableContext.getPropertyValue();
        String text = value == null ? "--" : value.toString();
        tableContext.getRenderedAttributes().put("VALUE", text);
        if (text.length() > MAX_LENGTH) {
            tableContext.getRenderedAttributes().put("TRIMMED_VALUE", text.substring(0, MAX_LENGTH) + "...");
        }
    }
}
