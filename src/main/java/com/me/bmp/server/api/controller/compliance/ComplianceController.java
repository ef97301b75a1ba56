package com.me.bmp.server.api.controller.compliance;

import com.me.bmp.server.api.common.controller.BaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.compliance.ComplianceFacade;
import com.me.bmp.server.compliance.profile.ComplianceProfileHandler;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Map;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

@Path("compliance")
@CustomerSegmented
/**
 * `ComplianceController` handles the API endpoints for managing compliance profiles and rules.
 * It provides methods to create, retrieve, update, and delete compliance profiles, as well as manage compliance rules and details.
 */
public class ComplianceController extends BaseController {

	/**
	 * The shared facade serves the rule and detail endpoints; the profile endpoints create a new
	 * ComplianceProfileHandler for each call.
	 */
	ComplianceFacade facade = new ComplianceFacade();

	/**
	 * Creates a new compliance profile.
	 * 
	 * @param request The request body describing the compliance profile to create.
	 * @return JSONObject representing the created compliance profile.
	 * @throws Exception if an error occurs during the creation process.
	 */
	@Path("profiles")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject createComplianceProfiles(Map request, @PathParam("browser_id") Long browserID,
			@PathParam("compliance_id") Long complianceID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(requestJSON);
		// Both audit fields come from the current login and are put after wrapping, so they
		// override any values in the body.
		requestJSON.put("CREATED_BY", DMUserHandler
				.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
		requestJSON.put("LAST_MODIFIED_BY", DMUserHandler
				.getDCUserID(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID()));
		return new ComplianceProfileHandler().createComplianceProfile(requestJSON);
	}

	/**
	 * Retrieves the list of compliance profiles.
	 * 
	 * @param search: Text to search the compliance profiles for.
	 * @param type: The type of compliance profiles to list; 0 lists all types.
	 * @param published: Whether only published compliance profiles are requested.
	 * @return returns a `JSONObject` containing the requested compliance profile(s) on success.
	 * @throws Exception if an error occurs while processing the request.
	 */
	@Path("profiles")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceProfiles(@QueryParam("search") String search, @QueryParam("type") int type,
			@QueryParam("published") boolean published) throws Exception {
		JSONObject requestJSON = new JSONObject();
		// When search is absent it is null, and org.json's put with a null value removes the key,
		// so no search key is sent.
		requestJSON.put("search", search);
		// Type 0 means all types, so the key is left out.
		if (type != 0) {
			requestJSON.put("type", type);
		}
		// published is always sent, including false.
		requestJSON.put("published", published);
		return new ComplianceProfileHandler().getProfilesList(requestJSON);
	}
	
	/**
	 * Retrieves the compliance profile with the given ID.
	 * 
	 * @param profileID: The ID of the compliance profile to be retrieved.
	 * @param type: The type of the profile to be retrieved; optional.
	 * @return returns a `JSONObject` containing the data of the requested compliance profile.
	 */
	@Path("{compliance_id}/profiles")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceProfile(@PathParam("compliance_id") Long profileID,
			@QueryParam("type") String type) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		// A missing type query value is null, so the key ends up absent.
		requestJSON.put("type", type);
		return new ComplianceProfileHandler().getProfile(requestJSON);
	}

	/**
	 * Modifies a compliance profile.
	 * 
	 * @param request A JSON object containing compliance profile details to be
	 *                modified.
	 * @param profileId The ID of the compliance profile to be modified.
	 * @return JSONObject representing the modified compliance profile.
	 * @throws Exception if the modification fails.
	 */
	@Path("{compliance_id}/profiles")
	@PUT
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject modifyComplianceProfile(Map request, @PathParam("compliance_id") Long profileId)
			throws Exception {

		JSONObject json = JSONUtil.mapToJSON(request);
		json = BSPAPIUtil.getNewInstance().wrapUserJSONToServerJSON(json);
		json.put("profile_id", profileId);
		// optJSONArray returns null when RULE_IDS is missing or not an array, and putting null
		// removes rule_ids.
		json.put("rule_ids", json.optJSONArray("RULE_IDS"));
		// The stored type is read before anything is written. The profile must exist, since a null
		// value fails the int cast with an exception.
		int profileType = (int) DBUtil.getValueFromDB("Profile", "PROFILE_ID", profileId, "PROFILE_TYPE");

		// Predefined profile types cannot be modified
		if (profileType != ComplianceProfileHandler.CIS_COMPLIANCE_PROFILE
				&& profileType != ComplianceProfileHandler.STIG_COMPLIANCE_PROFILE) {
			// Both modify calls get the same JSON in this order, and the final getProfile reads
			// back the state after both writes.
			ComplianceProfileHandler complianceProfileHandler = new ComplianceProfileHandler();
			complianceProfileHandler.modifyProfile(json);
			complianceProfileHandler.modifyComplianceProfile(json);
			return complianceProfileHandler.getProfile(json);
			
		} else {
			// The two listed types are rejected with IAM0003 before any write.
			throw new APIException("IAM0003");
		}
		
	}

	/**
	 * Deletes a compliance profile.
	 * 
	 * @param request Data from the request body to be deleted.
	 * @return Response indicating the outcome of the deletion.
	 * @throws Exception if the deletion fails.
	 */
	@Path("{compliance_id}/profiles")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteComplianceProfiles(Map request, @PathParam("compliance_id") Long profileID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		requestJSON.put("profile_id", profileID);
		// The same type check as modify runs before the profile is moved to trash.
		int profileType = (int) DBUtil.getValueFromDB("Profile", "PROFILE_ID", profileID, "PROFILE_TYPE");

		// Predefined profile types cannot be deleted
		if (profileType != ComplianceProfileHandler.CIS_COMPLIANCE_PROFILE
				&& profileType != ComplianceProfileHandler.STIG_COMPLIANCE_PROFILE) {
			new ComplianceProfileHandler().moveProfileToTrash(requestJSON);
		} else {
			throw new APIException("IAM0003");
		}

		return Response.noContent().build();
	}

	/**
	 * Retrieves all rules for a given compliance ID.
	 * 
	 * @param complianceID The ID of the compliance for which rules are to be retrieved.
	 * @return JSONObject containing all rules for the specified compliance ID.
	 * @throws Exception if an error occurs while retrieving the rules.
	 */
	@Path("{compliance_id : (\\d+)?}/rules")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceRules(@PathParam("compliance_id") Long complianceID) throws Exception {
		// The path pattern lets the id be empty; then complianceID is null, the key is not set and
		// the facade gets the same empty request as the plain rules endpoint.
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", complianceID);
		JSONObject response = new JSONObject();
		response.put("compliance", facade.getAllRulesForCompliance(requestJSON));
		return response;
	}

	/**
	 * Retrieves all rules for a given compliance profile.
	 * 
	 * @return JSONObject containing all rules for the specified compliance.
	 * @throws Exception if the request fails.
	 */
	@Path("/rules")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceRules() throws Exception {
		JSONObject requestJSON = new JSONObject();

		JSONObject response = new JSONObject();
		// The facade result is nested under the compliance key, not returned as is.
		response.put("compliance", facade.getAllRulesForCompliance(requestJSON));
		return response;
	}

	/**
	 * Retrieves details of a general compliance profile.
	 * 
	 * @return JSONObject containing details of the specified compliance profile.
	 * @throws Exception if the request fails.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getDefaultComplianceDetails() throws Exception {
		// Without compliance_id the facade returns the general details.
		JSONObject requestJSON = new JSONObject();
		return facade.getNetworkDetails(requestJSON);
	}

	/**
	 * Retrieves details of a specific compliance profile.
	 * 
	 * @param profileID The ID of the compliance profile to be retrieved.
	 * @return A JSONObject containing the compliance details.
	 * @throws Exception if an error occurs during the retrieval process.
	 */
	@Path("{compliance_id : (\\d+)?}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceDetails(@PathParam("compliance_id") Long profileID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", profileID);
		return facade.getNetworkDetails(requestJSON);
	}

	/**
	 * Retrieves category details for a specific compliance profile.
	 * 
	 * @param profileID The ID of the compliance profile to be retrieved.
	 * @return A JSONObject containing the category details.
	 * @throws Exception if an error occurs during the retrieval process.
	 */
	@Path("{compliance_id : (\\d+)?}/category")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceCategoryDetails(@PathParam("compliance_id") Long profileID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", profileID);
		return facade.getNetworkCategDetails(requestJSON);
	}

	/**
	 * Retrieves details of a general compliance profile category.
	 * 
	 * @return JSONObject containing category details of the specified compliance.
	 * @throws Exception if the request fails.
	 */
	@Path("category")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceCategoryDetails() throws Exception {
		JSONObject requestJSON = new JSONObject();
		return facade.getNetworkCategDetails(requestJSON);
	}

	/**
	 * Retrieves the rules summary for a specific compliance ID and browser ID.
	 * 
	 * @param complianceID The ID of the compliance for which the rules summary is to be retrieved.
	 * @param browserID The ID of the browser to filter the rules summary.
	 * @return JSONObject containing the rules summary for the specified compliance and browser ID.
	 * @throws Exception if the request fails.
	 */
	@Path("{compliance_id : (\\d+)?}/rules/summary")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getComplianceRulesSummary(@PathParam("compliance_id") Long complianceID,
			@QueryParam("browser_id") Long browserID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("compliance_id", complianceID);
		// browser_id is an optional query value; when it is absent the null put leaves the key
		// out.
		requestJSON.put("browser_id", browserID);
		return facade.getRulesDetails(requestJSON);
	}
}
