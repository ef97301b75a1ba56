/*
 * Adds a JSON payload {"pluginstatus": ...} to a table cell, taking the value from the row's
 * ResourceToBrowserPluginRel.STATUS after the parent transformer has rendered the cell. The cell's
 * displayed value is not changed, and any exception is logged rather than thrown.
 */
package com.me.bmp.webclient.transformers.plugins;

import com.adventnet.client.components.web.TransformerContext;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class InstalledPluginsStatusTransformer extends RolecheckerTransformer
{
    private Logger logger;
    
    public InstalledPluginsStatusTransformer() {
        this.logger = Logger.getLogger("BMPConfigurationLogger");
    }
    
    @Override
    public void renderCell(final TransformerContext tableContext) throws Exception {
        try {
            super.renderCell(tableContext);
            final HashMap columnProperties = tableContext.getRenderedAttributes();
            tableContext.getPropertyName();
            tableContext.getPropertyValue();
            final Object pluginstatus = tableContext.getAssociatedPropertyValue("ResourceToBrowserPluginRel.STATUS");
            final JSONObject json = new JSONObject();
            // The status is copied as whatever object the associated column holds; org.json drops
            // a key put with null, so a null status leaves the payload empty.
            json.put("pluginstatus", pluginstatus);
            columnProperties.put("PAYLOAD", json);
        }
        catch (final Exception e) {
            this.logger.log(Level.SEVERE, "Exception while render cell....", e);
        }
    }
}
