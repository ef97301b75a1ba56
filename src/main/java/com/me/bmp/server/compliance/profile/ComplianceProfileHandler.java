package com.me.bmp.server.compliance.profile;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compliance profiles: profiles of the shared store whose part is a set of compliance rules
 * (ComplianceProfileToRules). Each customer gets a default profile with all rules and the
 * predefined STIG and CIS profiles, which cannot be changed.
 */
public class ComplianceProfileHandler extends BSPProfileHandler {

	public static final int COMPLIANCE_PROFILE = 64500;
	public static final int STIG_COMPLIANCE_PROFILE = 64501;
	public static final int CIS_COMPLIANCE_PROFILE = 64502;
	private static final Integer[] COMPLIANCE_PROFILE_TYPES = { COMPLIANCE_PROFILE, STIG_COMPLIANCE_PROFILE, CIS_COMPLIANCE_PROFILE };

	public ComplianceProfileHandler() {
		super(COMPLIANCE_PROFILE_TYPES);
	}

	/** Creates a compliance profile with the rules of RULE_IDS. */
	public JSONObject createComplianceProfile(JSONObject request) throws Exception {
		Long profileId = createProfile(request, COMPLIANCE_PROFILE).getLong("PROFILE_ID");
		setRules(profileId, (JSONArray) JSONUtil.getFirstValueIgnoreCase(request, "RULE_IDS"));
		return getProfile(new JSONObject().put("PROFILE_ID", profileId));
	}

	/** The compliance profiles, of the one compliance profile type "type" when given. */
	@Override
	public JSONObject getProfilesList(JSONObject request) {
		return getProfilesList(request, Arrays.stream(COMPLIANCE_PROFILE_TYPES).filter(type -> !request.has("type") || type == request.getInt("type")).toArray(Integer[]::new));
	}

	/** The profile with its RULE_IDS. */
	@Override
	public JSONObject getProfile(JSONObject request) {
		JSONObject profile = super.getProfile(request);
		try {
			DataObject rules = DataAccess.get("ComplianceProfileToRules", profileCriteria(profile.getLong("PROFILE_ID")));
			return profile.put("RULE_IDS", new JSONArray(DBUtil.getColumnValuesAsList(rules.getRows("ComplianceProfileToRules"), "RULE_ID")));
		} catch (DataAccessException ex) {
			throw (APIException) new APIException("GENERIC0005").initCause(ex);
		}
	}

	/** Replaces the profile's rules with those of rule_ids; without rule_ids they stay. */
	public void modifyComplianceProfile(JSONObject request) throws Exception {
		setRules(Long.valueOf(JSONUtil.getFirstValueIgnoreCase(request, "PROFILE_ID").toString()), request.optJSONArray("rule_ids"));
	}

	/** The customer's (CUSTOMER_ID) default compliance profile, with every rule. */
	public void populateDefaultComplianceProfile(JSONObject json) throws Exception {
		populateProfile(json, "Default Compliance", COMPLIANCE_PROFILE, null);
	}

	public void populateStigComplianceProfile(JSONObject json) throws Exception {
		populateProfile(json, "STIG Compliance", STIG_COMPLIANCE_PROFILE, "IN_STIG");
	}

	public void populateCisComplianceProfile(JSONObject json) throws Exception {
		populateProfile(json, "CIS Compliance", CIS_COMPLIANCE_PROFILE, "IN_CIS");
	}

	/** Creates the profile with the rules marked in ruleColumn, or all rules when it is null. */
	private void populateProfile(JSONObject json, String name, int profileType, String ruleColumn) throws Exception {
		json.put("PROFILE_NAME", name);
		Criteria criteria = ruleColumn == null ? null : new Criteria(Column.getColumn("ComplianceRules", ruleColumn), Boolean.TRUE, QueryConstants.EQUAL);
		List ruleIds = DBUtil.getColumnValuesAsList(DataAccess.get("ComplianceRules", criteria).getRows("ComplianceRules"), "RULE_ID");
		setRules(createProfile(json, profileType).getLong("PROFILE_ID"), new JSONArray(ruleIds));
	}

	private void setRules(Long profileId, JSONArray ruleIds) throws Exception {
		if (ruleIds == null) {
			return;
		}
		DataAccess.delete("ComplianceProfileToRules", profileCriteria(profileId));
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < ruleIds.length(); i++) {
			Row row = new Row("ComplianceProfileToRules");
			row.set("PROFILE_ID", profileId);
			row.set("RULE_ID", ruleIds.getLong(i));
			dataObject.addRow(row);
		}
		DataAccess.add(dataObject);
	}

	private static Criteria profileCriteria(Long profileId) {
		return new Criteria(Column.getColumn("ComplianceProfileToRules", "PROFILE_ID"), profileId, QueryConstants.EQUAL);
	}
}
