package com.me.bmp.server.compliance;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DMDataSetWrapper;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.json.Do2JsonConverter;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compliance rules and the compliance of the current customer's devices, from the results that
 * BSPComplianceSummaryGenerationTask stores. With compliance_id only the rules of that compliance
 * profile count; without it, every stored result does. A device is compliant when all its results
 * that count are.
 */
public class ComplianceFacade {

	/** The rules of the compliance profile compliance_id, or all rules. */
	public JSONArray getAllRulesForCompliance(JSONObject request) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ComplianceRules"));
		query.addSelectColumn(Column.getColumn("ComplianceRules", "*"));
		if (request.has("compliance_id")) {
			query.addJoin(new Join("ComplianceRules", "ComplianceProfileToRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("ComplianceProfileToRules", "PROFILE_ID"), request.getLong("compliance_id"), QueryConstants.EQUAL));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("ComplianceRules", "RULE_ID"), true));
		return new JSONObject(Do2JsonConverter.getJsonString(DataAccess.get(query), false)).optJSONArray("ComplianceRules", new JSONArray());
	}

	/** Counts of compliant and non-compliant devices. */
	public JSONObject getNetworkDetails(JSONObject request) throws Exception {
		JSONArray counts = countDevices(request);
		return counts.isEmpty() ? new JSONObject().put("COMPLIANT_DEVICES", 0).put("NON_COMPLIANT_DEVICES", 0).put("TOTAL_DEVICES", 0) : counts.getJSONObject(0);
	}

	/** Counts of compliant and non-compliant devices per rule category. */
	public JSONObject getNetworkCategDetails(JSONObject request) throws Exception {
		return new JSONObject().put("CATEGORIES", countDevices(request, "CATEGORY"));
	}

	/** Counts of compliant and non-compliant devices per rule, of the browser browser_id when given. */
	public JSONObject getRulesDetails(JSONObject request) throws Exception {
		return new JSONObject().put("RULES", countDevices(request, "RULE_ID", "RULE_NAME", "CATEGORY", "BROWSER_ID"));
	}

	/** One entry per distinct value of the rule columns among the results, with its device counts. */
	private JSONArray countDevices(JSONObject request, String... ruleColumns) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceComplianceStatus"));
		query.addJoin(new Join("ResourceComplianceStatus", "ComplianceRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
		query.addJoin(new Join("ResourceComplianceStatus", "Resource", new String[] { "RESOURCE_ID" }, new String[] { "RESOURCE_ID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
		if (request.has("compliance_id")) {
			query.addJoin(new Join("ResourceComplianceStatus", "ComplianceProfileToRules", new String[] { "RULE_ID" }, new String[] { "RULE_ID" }, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("ComplianceProfileToRules", "PROFILE_ID"), request.getLong("compliance_id"), QueryConstants.EQUAL));
		}
		if (request.has("browser_id")) {
			criteria = criteria.and(new Criteria(Column.getColumn("ComplianceRules", "BROWSER_ID"), request.getInt("browser_id"), QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn("ResourceComplianceStatus", "RESOURCE_ID"));
		query.addSelectColumn(Column.getColumn("ResourceComplianceStatus", "IS_COMPLIANT"));
		for (String column : ruleColumns) {
			query.addSelectColumn(Column.getColumn("ComplianceRules", column));
		}
		query.addSortColumn(new SortColumn(Column.getColumn("ComplianceRules", "RULE_ID"), true));
		// Group key (the rule column values) to device id to whether all its results there are compliant.
		Map<List<Object>, Map<Object, Boolean>> groups = new LinkedHashMap<>();
		DMDataSetWrapper ds = DMDataSetWrapper.executeQuery(query);
		while (ds.next()) {
			List<Object> key = new ArrayList<>();
			for (String column : ruleColumns) {
				key.add(ds.getValue(column));
			}
			groups.computeIfAbsent(key, k -> new HashMap<>()).merge(ds.getValue("RESOURCE_ID"), (Boolean) ds.getValue("IS_COMPLIANT"), Boolean::logicalAnd);
		}
		JSONArray counts = new JSONArray();
		groups.forEach((key, devices) -> {
			JSONObject json = new JSONObject();
			for (int i = 0; i < ruleColumns.length; i++) {
				json.put(ruleColumns[i], key.get(i));
			}
			long compliant = devices.values().stream().filter(Boolean::booleanValue).count();
			counts.put(json.put("COMPLIANT_DEVICES", compliant).put("NON_COMPLIANT_DEVICES", devices.size() - compliant).put("TOTAL_DEVICES", devices.size()));
		});
		return counts;
	}
}
