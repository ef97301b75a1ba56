/*
 * Reads a stored list of domain names, one per line, and adds each one to a web-domain group,
 * which it reuses or creates. It records progress and the outcome in customer parameters keyed by
 * the file id. Control runs from executeTask to getOrAddGroup (only when no group id is passed),
 * then to addDomainToGroup for each line, which calls addSite and addRow. Each new group or domain
 * row takes its id from a new Sites row. Any exception ends the loop: rows already added stay,
 * csv_progress_ shows how many lines were handled, and the file is not deleted.
 */
package com.me.bmp.server.config.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.bmp.server.util.BSPUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adds the domains of the list that BulkWebDomainImport.validateCSV wrote (one per line) to the
 * web-domain group webdomain-group_id, or to the customer's group named WEBDOMAIN_GROUP_NAME
 * (created when missing), keeps csv_progress_, csv_status_ and csv_error_ of the file id, and
 * deletes the list once it is read.
 */
public class ImportDomainsFromCsvTask implements SchedulerExecutionInterface {

    /**
     * Group sites get this SITE_TYPE, while domain sites get null, which is how addDomainToGroup
     * tells import-added domains apart.
     */
    private static final int SITE_GROUP = 64;
    private Logger logger = Logger.getLogger("BMPProfileConfigLogger");

    @Override
    public void executeTask(Properties props) {
        // A missing file_id still yields keys, ending in "null".
        String fileId = String.valueOf(props.get("file_id"));
        // This cast runs before the try, so customer_id must be a Long for the task to record any
        // status.
        Long customerId = (Long) props.get("customer_id");
        try {
            Long groupId = (Long) props.get("webdomain-group_id");
            if (groupId == null) {
                // getProperty returns null for a missing key or a non-String value, so the group
                // name must be stored as a String.
                groupId = getOrAddGroup(props.getProperty("WEBDOMAIN_GROUP_NAME"), props.getProperty("DESCRIPTION"), (Long) props.get("userId"), customerId);
            }
            int progress = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(ApiFactoryProvider.getFileAccessAPI().getInputStream(props.getProperty("file_path")), StandardCharsets.UTF_8))) {
                String domain;
                while ((domain = reader.readLine()) != null) {
                    addDomainToGroup(domain, groupId);
                    // Written after every line, so after three domains a reader polling
                    // csv_progress_ sees "3".
                    BSPUtil.addOrUpadteBSPParamsToCustRel("csv_progress_" + fileId, String.valueOf(++progress), customerId);
                }
            }
            // The file is deleted only after the loop has handled every line, so a failed import
            // leaves it in place.
            ApiFactoryProvider.getFileAccessAPI().deleteFile(props.getProperty("file_path"));
            BSPUtil.addOrUpadteBSPParamsToCustRel("csv_status_" + fileId, "success", customerId);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Web domain import failed for file " + fileId, ex);
            try {
                // String.valueOf stores a null exception message as "null". The error is written
                // before the status, so a "failed" status always finds its error present.
                BSPUtil.addOrUpadteBSPParamsToCustRel("csv_error_" + fileId, String.valueOf(ex.getMessage()), customerId);
                BSPUtil.addOrUpadteBSPParamsToCustRel("csv_status_" + fileId, "failed", customerId);
            } catch (DataAccessException e) {
                logger.log(Level.SEVERE, "Cannot store the import status", e);
            }
        }
    }

    private Long getOrAddGroup(String groupName, String description, Long userId, Long customerId) throws DataAccessException {
        // Looks up the name within the customer, so importing into the same group name twice
        // reuses one group.
        Row group = DataAccess.get("WebDomainGroup", new Criteria(Column.getColumn("WebDomainGroup", "GROUP_NAME"), groupName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WebDomainGroup", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL))).getRow("WebDomainGroup");
        if (group != null) {
            return (Long) group.get("GROUP_ID");
        }
        group = new Row("WebDomainGroup");
        // The group's id is the id of a new Sites row of type SITE_GROUP.
        group.set("GROUP_ID", addSite(SITE_GROUP));
        group.set("GROUP_NAME", groupName);
        group.set("DESCRIPTION", description);
        group.set("CREATED_BY", userId);
        group.set("CUSTOMER_ID", customerId);
        addRow(group);
        return (Long) group.get("GROUP_ID");
    }

    /**
     * Uses the domain of that name that an import added (its site has no SITE_TYPE, unlike the
     * inventory's), else adds one, and maps it to the group once.
     */
    private void addDomainToGroup(String domainName, Long groupId) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("WebDomains"));
        query.addSelectColumn(Column.getColumn("WebDomains", "*"));
        query.addJoin(new Join("WebDomains", "Sites", new String[]{"WEB_DOMAIN_ID"}, new String[]{"SITE_ID"}, Join.INNER_JOIN));
        // The SITE_TYPE-is-null condition limits reuse to domains added by an import. A domain
        // with the same name but a typed site is not reused, and a new one is added instead.
        query.setCriteria(new Criteria(Column.getColumn("WebDomains", "WEBDOMAIN_NAME"), domainName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Sites", "SITE_TYPE"), null, QueryConstants.EQUAL)));
        Row domain = DataAccess.get(query).getRow("WebDomains");
        if (domain == null) {
            domain = new Row("WebDomains");
            domain.set("WEB_DOMAIN_ID", addSite(null));
            domain.set("WEBDOMAIN_NAME", domainName);
            addRow(domain);
        }
        Criteria mapping = new Criteria(Column.getColumn("WebDomainGroupMapping", "GROUP_ID"), groupId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("WebDomainGroupMapping", "WEB_DOMAIN_ID"), domain.get("WEB_DOMAIN_ID"), QueryConstants.EQUAL));
        // The mapping is checked before insertion, so a repeated line or a rerun of the same file
        // adds no duplicate mapping.
        if (DataAccess.get("WebDomainGroupMapping", mapping).isEmpty()) {
            Row row = new Row("WebDomainGroupMapping");
            row.set("GROUP_ID", groupId);
            row.set("WEB_DOMAIN_ID", domain.get("WEB_DOMAIN_ID"));
            addRow(row);
        }
    }

    private Long addSite(Integer siteType) throws DataAccessException {
        Row site = new Row("Sites");
        site.set("SITE_TYPE", siteType);
        addRow(site);
        // SITE_ID is read back from the row after the add, relying on the add to fill in the
        // generated id.
        return (Long) site.get("SITE_ID");
    }

    /**
     * Each row goes in its own add call, so rows added before a failure remain stored.
     */
    private void addRow(Row row) throws DataAccessException {
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }
}
