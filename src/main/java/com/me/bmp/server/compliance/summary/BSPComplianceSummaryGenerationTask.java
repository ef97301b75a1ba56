/*
 * Builds, for each device and browser it reported, one ResourceComplianceStatus row per applicable
 * rule of its customer's active compliance profiles, then swaps the whole table for the new rows.
 * getCustomerRules loads the rules per customer first and executeTask loads every reported setting
 * into a map keyed by resource, browser and setting name, so each device-browser row needs only
 * map lookups. The new rows are all built in memory before the old ones are deleted.
 */
package com.me.bmp.server.compliance.summary;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Evaluates every device's reported browser settings against the rules of its customer's compliance
 * profiles that are not in trash, and stores one ResourceComplianceStatus row per device and rule.
 * A rule applies to a device that reported the rule's browser; an unreported setting is not
 * compliant.
 */
public class BSPComplianceSummaryGenerationTask implements SchedulerExecutionInterface {
	private static final Logger LOGGER = Logger.getLogger("BMPInventoryLogger");

	@Override
	public void executeTask(Properties props) {
		// Runs of the task replace the same rows, so they do not overlap.
		synchronized (BSPComplianceSummaryGenerationTask.class) {
			try {
				// Loaded once per run; a customer missing from this map gets no status rows at
				// all.
				Map<Long, Map<Object, Object[]>> customerRules = getCustomerRules();
				Map<String, Object> settings = new HashMap<>();
				Iterator<Row> rows = DataAccess.get("ResourceToBrowserSettings", null).getRows("ResourceToBrowserSettings");
				while (rows.hasNext()) {
					Row row = rows.next();
					// The key joins the ids and name with slashes, so resource 5, browser 2,
					// setting "Homepage" gives "5/2/Homepage"; the lookup below must build the key
					// the same way.
					settings.put(row.get("RESOURCE_ID") + "/" + row.get("BROWSER_ID") + "/" + row.get("SETTING_NAME"), row.get("SETTING_VALUE"));
				}
				SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceToBrowsers"));
				query.addJoin(new Join("ResourceToBrowsers", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("ResourceToBrowsers", "RESOURCE_ID"));
				query.addSelectColumn(Column.getColumn("ResourceToBrowsers", "BROWSER_ID"));
				query.addSelectColumn(Column.getColumn("Resource", "CUSTOMER_ID"));
				// Yields one row per device and browser it has, each carrying the device's
				// customer so its rules can be picked.
				DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
				DataObject status = new WritableDataObject();
				while (ds.next()) {
					Object resourceId = ds.getValue("RESOURCE_ID");
					// The empty default makes devices of customers without compliance rules
					// produce no rows.
					for (Object[] rule : customerRules.getOrDefault(ds.getValue("CUSTOMER_ID"), new HashMap<>()).values()) {
						// equals compares the boxed values, so the browser ids must come back as
						// the same type from both queries.
						if (rule[1].equals(ds.getValue("BROWSER_ID"))) {
							Row row = new Row("ResourceComplianceStatus");
							row.set("RESOURCE_ID", resourceId);
							row.set("RULE_ID", rule[0]);
							// An unreported setting makes the lookup return null, and
							// Objects.equals then compares null with the rule's value rather than
							// throwing.
							row.set("IS_COMPLIANT", Objects.equals(rule[3], settings.get(resourceId + "/" + rule[1] + "/" + rule[2])));
							status.addRow(row);
						}
					}
				}
				// Deleting only after every row is built means a failure while reading leaves the
				// previous results in place.
				DataAccess.delete("ResourceComplianceStatus", null);
				DataAccess.add(status);
				LOGGER.log(Level.INFO, "Compliance summary generated");
			} catch (Exception ex) {
				// The exception is logged and swallowed, so the scheduler sees the run as
				// finished.
				LOGGER.log(Level.SEVERE, "Exception while generating the compliance summary", ex);
			}
		}
	}

	/** Customer id to the rules (rule id to id, browser, setting, value) of its compliance profiles not in trash. */
	private Map<Long, Map<Object, Object[]>> getCustomerRules() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComplianceProfileToRules"));
		query.addJoin(new Join("ComplianceProfileToRules", "Profile", new String[] { "PROFILE_ID" }, new String[] { "PROFILE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ComplianceProfileToRules", "ComplianceRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("Profile", "IS_MOVED_TO_TRASH"), Boolean.FALSE, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("Profile", "CUSTOMER_ID"));
		for (String column : new String[] { "RULE_ID", "BROWSER_ID", "SETTING_NAME", "SETTING_VALUE" }) {
			query.addSelectColumn(Column.getColumn("ComplianceRules", column));
		}
		Map<Long, Map<Object, Object[]>> rules = new HashMap<>();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
		while (ds.next()) {
			// Keyed by rule id, so a rule shared by several profiles of the same customer is
			// evaluated once per device.
			rules.computeIfAbsent((Long) ds.getValue("CUSTOMER_ID"), c -> new LinkedHashMap<>()).put(ds.getValue("RULE_ID"),
					new Object[] { ds.getValue("RULE_ID"), ds.getValue("BROWSER_ID"), ds.getValue("SETTING_NAME"), ds.getValue("SETTING_VALUE") });
		}
		return rules;
	}
}
