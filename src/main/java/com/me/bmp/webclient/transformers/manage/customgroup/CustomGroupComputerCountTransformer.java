/*
 * Fills a table cell with the number of computers in a custom group and attaches a JSON payload
 * for the client. renderCell lets the parent transformer render first. Only for the
 * AssociatedGroup.ASSOCIATEDGROUPCOUNT column does it replace the cell value, using a count that
 * getAssociatedGroupCount reads from the database for the row's Resource.RESOURCE_ID. Groups whose
 * CustomGroup.GROUP_CATEGORY is 2 show "NA" instead of a number. An exception in either method is
 * logged, and a failed count query falls back to 0.
 */
package com.me.bmp.webclient.transformers.manage.customgroup;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.bmp.server.rbca.RBCAUtil;
import com.me.bmp.util.BMPCriteria;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.authorization.RolecheckerTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CustomGroupComputerCountTransformer extends RolecheckerTransformer
{
    /**
     * Set once in the constructor to the BMPConfigurationLogger and used by both methods.
     */
    public Logger logger;
    
    public CustomGroupComputerCountTransformer() {
        this.logger = Logger.getLogger("BMPConfigurationLogger");
    }
    
    @Override
    public void renderCell(final TransformerContext tableContext) {
        try {
            // The parent render runs first, so the rendered attributes read below already hold its
            // output, which this method then overrides.
            super.renderCell(tableContext);
            final HashMap columnProperties = tableContext.getRenderedAttributes();
            Object propsValue = tableContext.getPropertyValue();
            final String columnalais = tableContext.getPropertyName();
            // For any other column, propsValue stays the row's own value and only the payload
            // logic below applies.
            if (columnalais.equals("AssociatedGroup.ASSOCIATEDGROUPCOUNT")) {
                final Long customGroupId = (Long)tableContext.getAssociatedPropertyValue("Resource.RESOURCE_ID");
                final Object value = this.getAssociatedGroupCount(customGroupId);
                final int memberCount = (value == null) ? 0 : Integer.valueOf(value.toString());
                // The count is stored both as the displayed VALUE and as propsValue, so the
                // payload below carries the same number.
                columnProperties.put("VALUE", memberCount);
                propsValue = memberCount;
            }
            // The unboxing cast throws if the row has no GROUP_CATEGORY value, which lands in the
            // catch and skips the payload.
            final int groupCat = (Integer)tableContext.getAssociatedPropertyValue("CustomGroup.GROUP_CATEGORY");
            // A payload is built when there is a value or the group is category 2; for example,
            // category 2 with a null value still gets {"COMPUTERCOUNT":"NA"}.
            if (propsValue != null || groupCat == 2) {
                final JSONObject response = new JSONObject();
                if (groupCat == 2) {
                    response.put("COMPUTERCOUNT", "NA");
                    // If the parent rendered a TRIMMED_VALUE, only that key is set to NA and VALUE
                    // keeps the count; otherwise VALUE becomes NA.
                    if (columnProperties.containsKey("TRIMMED_VALUE")) {
                        columnProperties.put("TRIMMED_VALUE", "NA");
                    }
                    else {
                        columnProperties.put("VALUE", "NA");
                    }
                }
                else {
                    response.put("COMPUTERCOUNT", propsValue);
                }
                columnProperties.put("PAYLOAD", response);
            }
        }
        catch (final Exception e) {
            this.logger.log(Level.SEVERE, "Exception while render cell....", e);
        }
    }
    
    /**
     * Counts the members of one custom group that are managed computers of the current customer.
     * It inner-joins CustomGroupMemberRel through ManagedResourceBsp and ManagedComputer to
     * Resource, so a member missing a row in any of those tables is not counted. Filtering on one
     * group id and grouping by it yields at most one row.
     */
    private int getAssociatedGroupCount(final Long groupId) {
        try {
            final SelectQuery sQuery = new SelectQueryImpl(Table.getTable("CustomGroupMemberRel"));
            final Join managedResourceBSPJoin = new Join("CustomGroupMemberRel", "ManagedResourceBsp", new String[] { "MEMBER_RESOURCE_ID" }, new String[] { "MANAGED_RESOURCE_ID" }, Join.INNER_JOIN);
            final Join managedcomputerJoin = new Join("ManagedResourceBsp", "ManagedComputer", new String[] { "MANAGED_RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            final Join resourceJoin = new Join("ManagedComputer", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN);
            sQuery.addJoin(managedResourceBSPJoin);
            sQuery.addJoin(managedcomputerJoin);
            sQuery.addJoin(resourceJoin);
            final Column associatedGroupCountColumn = Column.getColumn("CustomGroupMemberRel", "MEMBER_RESOURCE_ID").count();
            associatedGroupCountColumn.setColumnAlias("associatedgroupcount");
            // The group id is selected as well, aliased RESOURCE_ID, alongside the count.
            final Column resourceIdColumn = Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID", "RESOURCE_ID");
            sQuery.addSelectColumn(associatedGroupCountColumn);
            sQuery.addSelectColumn(resourceIdColumn);
            final Criteria resourceCustomerCriteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
            final Criteria resourceIDCriteria = new Criteria(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"), groupId, QueryConstants.EQUAL);
            // All three filters must hold: the given group id, Resource.CUSTOMER_ID equal to the
            // current customer, and BMPCriteria.getDCEnabledCriteria().
            sQuery.setCriteria(resourceIDCriteria.and(resourceCustomerCriteria.and(BMPCriteria.getDCEnabledCriteria())));
            final List<Column> groupByList = new ArrayList<Column>();
            groupByList.add(Column.getColumn("CustomGroupMemberRel", "GROUP_RESOURCE_ID"));
            final GroupByClause groupByClause = new GroupByClause(groupByList);
            sQuery.setGroupByClause(groupByClause);
            // The query is passed to RBCAUtil after all criteria and grouping are set, so it sees
            // the finished query.
            RBCAUtil.getInstance().getRBCAQuery(sQuery);
            final DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(sQuery);
            // When no member matches, no group row is produced, so the method returns 0 instead of
            // reading a value.
            if (!ds.next()) {
                return 0;
            }
            // The count is read by its alias and cast to Integer; any other type throws, which
            // lands in the catch and returns 0.
            return (Integer)ds.getValue("associatedgroupcount");
        }
        catch (final Exception e) {
            this.logger.log(Level.SEVERE, "Exception while fetching customgroup membersPresent count....", e);
            return 0;
        }
    }
}
