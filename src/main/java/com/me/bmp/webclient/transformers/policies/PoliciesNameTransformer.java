/*
 * Attaches a JSON payload that tells the client whether the list is being viewed as trash, based
 * on the request's trash parameter. The parent renders the cell first, a payload is added only
 * when the cell has a value, and exceptions are logged.
 */
package com.me.bmp.webclient.transformers.policies;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PoliciesNameTransformer extends RolecheckerTransformer
{
    public Logger logger;
    
    public PoliciesNameTransformer() {
        this.logger = Logger.getLogger("BMPConfigurationLogger");
    }
    
    @Override
    public void renderCell(final TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            // Only the text "true", in any letter case, sets trash; if the parameter is absent or
            // holds another value such as "yes", trash stays false.
            final String trashReq = tableContext.getViewContext().getRequest().getParameter("trash");
            Boolean trash = false;
            if (trashReq != null && trashReq.equalsIgnoreCase("true")) {
                trash = true;
            }
            final HashMap columnProperties = tableContext.getRenderedAttributes();
            final Object propsValue = tableContext.getPropertyValue();
            // A cell with a null value gets no payload at all, not one with isTrash set.
            if (propsValue != null) {
                final JSONObject response = new JSONObject();
                response.put("isTrash", trash);
                columnProperties.put("PAYLOAD", response);
            }
        }
        catch (final Exception e) {
            this.logger.log(Level.SEVERE, "Exception while render cell....", e);
        }
    }
}
