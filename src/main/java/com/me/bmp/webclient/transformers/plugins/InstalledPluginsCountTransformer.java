/*
 * Renders plugin count cells in a table and attaches a JSON payload of the form {"plugin_count":
 * ...}. For the PluginVersionGroups.PLUGIN_VERSION_GROUP_ID column, it runs a count query over
 * installations of any plugin in that version group and puts the result in the cell value. For
 * PluginDetails.INSTALLED_COUNT, it passes the row value through unchanged, and other columns get
 * only the parent's rendering. Query failures are rethrown as SyMException with HTTP status 500,
 * and the data set and connection are closed afterwards.
 */
package com.me.bmp.webclient.transformers.plugins;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.server.util.BSPUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.sql.Connection;
import java.util.HashMap;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class InstalledPluginsCountTransformer extends RolecheckerTransformer
{
    private Logger logger;
    
    public InstalledPluginsCountTransformer() {
        this.logger = Logger.getLogger("BMPConfigurationLogger");
    }
    
    @Override
    public void renderCell(final TransformerContext tableContext) throws Exception {
        super.renderCell(tableContext);
        final HashMap columnProperties = tableContext.getRenderedAttributes();
        final String columnalais = tableContext.getPropertyName();
        // The cell value for this column is the version group id, which is used below as a filter
        // rather than displayed.
        if (columnalais.equals("PluginVersionGroups.PLUGIN_VERSION_GROUP_ID")) {
            Connection conn = null;
            DataSet ds = null;
            try {
                final SelectQuery query = new SelectQueryImpl(Table.getTable("PluginVersionGroups"));
                // The inner joins from version group through plugin details, installations and
                // managed computer to Resource mean an installation is counted only if it has a
                // row in every table.
                final Join plugins_for_major_versions = new Join("PluginVersionGroups", "PluginDetails", new String[] { "PLUGIN_VERSION_GROUP_ID" }, new String[] { "PLUGIN_VERSION_GROUP_ID" }, Join.INNER_JOIN);
                final Join plugins_in_res = new Join("PluginDetails", "ResourceToPluginRel", new String[] { "PLUGIN_ID" }, new String[] { "INSTALLED_PLUGIN_ID" }, Join.INNER_JOIN);
                final Join managedcomputer_join = new Join("ResourceToPluginRel", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
                final Join managedresource_join = new Join("ManagedComputer", "ManagedResourceBsp", new String[] { "RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.INNER_JOIN);
                query.addJoin(plugins_for_major_versions);
                query.addJoin(plugins_in_res);
                query.addJoin(managedcomputer_join);
                query.addJoin(managedresource_join);
                query.addJoin(new Join("ManagedResourceBsp", "Resource", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
                // The match is on PluginDetails' group id, so installations of every plugin
                // version in the group add up to one total.
                Criteria cr1 = new Criteria(new Column("PluginDetails", "PLUGIN_VERSION_GROUP_ID"), tableContext.getPropertyValue(), QueryConstants.EQUAL);
                final Criteria cr2 = BMPCriteria.getManagedCriteria();
                cr1 = cr1.and(cr2);
                final Long customerId = CustomerInfoUtil.getInstance().getCustomerId();
                // Both the computer's Resource row and the plugin record must belong to the
                // current customer.
                final Criteria customerCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("PluginDetails", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
                query.setCriteria(cr1.and(customerCri));
                // This counts ResourceToPluginRel rows with no GROUP BY, so a computer with two
                // plugins of the group counts twice; for example, computer A with two versions and
                // computer B with one give 3.
                final Column pluginCount = new Column("ResourceToPluginRel", "MANAGED_RESOURCE_ID").count();
                pluginCount.setColumnAlias("plugin_count");
                query.addSelectColumn(pluginCount);
                RBCAUtil.getInstance().getRBCAQuery(query);
                final RelationalAPI relapi = RelationalAPI.getInstance();
                conn = relapi.getConnection();
                ds = relapi.executeQuery(query, conn);
                // An ungrouped count returns one row, so VALUE becomes the count, or 0 when
                // nothing matches; if no row comes back, VALUE keeps the parent's rendered value.
                if (ds.next()) {
                    columnProperties.put("VALUE", ds.getValue("plugin_count"));
                }
                final JSONObject response = new JSONObject();
                // The payload reads VALUE back from the attributes, so it matches whatever the
                // cell holds at this point.
                response.put("plugin_count", columnProperties.get("VALUE"));
                columnProperties.put("PAYLOAD", response);
            }
            catch (final Exception e) {
                // Only the caught exception's message is carried into the SyMException, and no
                // cause is passed.
                throw new SyMException(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), null);
            }
            finally {
                // This runs after success and failure alike; ds or conn may still be null if the
                // failure came before they were assigned.
                new BSPUtil().closeDataSetAndConnection(ds, conn);
            }
        }
        else if (columnalais.equals("PluginDetails.INSTALLED_COUNT")) {
            // For this column, the stored installed count is shown as is and copied into the
            // payload.
            columnProperties.put("VALUE", tableContext.getPropertyValue());
            final JSONObject response = new JSONObject();
            response.put("plugin_count", columnProperties.get("VALUE"));
            columnProperties.put("PAYLOAD", response);
        }
    }
}
