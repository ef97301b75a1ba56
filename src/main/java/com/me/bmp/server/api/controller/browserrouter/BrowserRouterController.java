/*
 * Exposes browser router profiles and their router payloads as REST endpoints under
 * "browser_router" and hands every call to one BrowserRouterFacade. Each handler builds a
 * JSONObject, either from the request body map or empty, then adds ids from the path or query and
 * passes it to a facade method. Handlers that change state return 204 No Content and ignore the
 * facade's result. Read and create handlers return the facade's JSON, sometimes passed through
 * BrowserRouterWrapper.toJSONFromRouterResponse first.
 */
package com.me.bmp.server.api.controller.browserrouter;

import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
import com.me.bmp.server.browserrouter.BrowserRouterFacade;
import com.me.bmp.server.browserrouter.BrowserRouterWrapper;
import com.me.bmp.util.JSONUtil;
import com.me.dc.common.api.annotations.CustomerSegmented;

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

@Path("browser_router")
@CustomerSegmented
public class BrowserRouterController extends BSPBaseController {

	/**
	 * Created once per controller instance, so every handler on that instance calls the same
	 * facade object.
	 */
	BrowserRouterFacade facade = new BrowserRouterFacade();

	@Path("{profile_id}/groups")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response associateToGroups(Map request, @PathParam("profile_id") Long profileID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		BrowserRouterWrapper
				.toJSONFromRouterRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		// The path id is put after the body is converted, so it replaces any "profile_id" key sent
		// in the body.
		requestJSON.put("profile_id", profileID);
		facade.associateProfilesToGroups(requestJSON);
		// The facade's return value is discarded, and the client gets an empty 204 response.
		return Response.noContent().build();

	}

	@Path("{profile_id}/groups")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response disassociateToGroups(Map request, @PathParam("profile_id") Long profileID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		BrowserRouterWrapper
				.toJSONFromRouterRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		requestJSON.put("profile_id", profileID);
		facade.disassociateProfilesToGroups(requestJSON);
		return Response.noContent().build();

	}

	@Path("")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject createProfile(Map request) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		// The converted object is assigned back here, so the facade receives the output of
		// toJSONFromRouterRequest. The created profile is then converted again for the response.
		requestJSON = BrowserRouterWrapper
				.toJSONFromRouterRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		return BrowserRouterWrapper.toJSONFromRouterResponse(facade.createProfile(requestJSON));
	}

	@Path("")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getProfileList(Map request, @QueryParam("search") String search,
			@QueryParam("published") boolean published, @QueryParam("criteria") String criteria) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		BrowserRouterWrapper
				.toJSONFromRouterRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		// Each filter is added only when it carries a value. For example,
		// "?search=&published=false" adds no keys, because an empty search is skipped and a
		// missing or false "published" is left out.
		if (search != null && !search.isEmpty()) {
			requestJSON.put("search", search);
		}
		if (published) {
			requestJSON.put("published", published);
		}
		if (criteria != null && !criteria.isEmpty()) {
			requestJSON.put("criteria", criteria);
		}
		return facade.getProfilesList(requestJSON);
	}

	@Path("{browser_router_id}/clone")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject cloneProfile(@PathParam("browser_router_id") Long profileID) throws Exception {
		// Cloning reads no request body, so the request starts empty and carries only the source
		// profile id.
		JSONObject requestJSON = new JSONObject();
		BrowserRouterWrapper
				.toJSONFromRouterRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		requestJSON.put("profile_id", profileID);
		return facade.cloneProfile(requestJSON);

	}

	@Path("{browser_router_id}/router_payloads")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject createPayload(Map payload, @PathParam("browser_router_id") Long profileID) throws Exception {
		JSONObject requestJSON = JSONUtil.mapToJSON(payload);
		requestJSON = BrowserRouterWrapper
				.toJSONFromRouterRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		requestJSON.put("profile_id", profileID);
		return BrowserRouterWrapper.toJSONFromRouterResponse(facade.addPayload(requestJSON));
	}

	@Path("{browser_router_id}/router_payloads")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject getPayload(@PathParam("browser_router_id") Long profileID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		// Payloads are read through the facade's getProfile, keyed by "profile_id", and the result
		// goes through toJSONFromRouterResponse.
		requestJSON.put("profile_id", profileID);
		return BrowserRouterWrapper.toJSONFromRouterResponse(facade.getProfile(requestJSON));
	}

	@Path("{browser_router_id}/publish")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response publishProfile(@PathParam("browser_router_id") Long profileID) throws Exception {
		JSONObject requestJSON = new JSONObject();
		// Publishing uses the key "browser_router_id", not the "profile_id" that most other
		// handlers send.
		requestJSON.put("browser_router_id", profileID);
		facade.publishProfile(requestJSON);
		return Response.noContent().build();
	}

	@Path("{browser_router_id}/router_payloads/{payload_id}")
	@PUT
	@Produces("application/json")
	public JSONObject individualPayloadModify(Map payload, @PathParam("browser_router_id") Long profileID,
			@PathParam("payload_id") Long payloadID) throws Exception {

		JSONObject requestJSON = JSONUtil.mapToJSON(payload);
		requestJSON = BrowserRouterWrapper
				.toJSONFromRouterRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(requestJSON));
		requestJSON.put("profile_id", profileID);
		// Both path ids are put after conversion, so they override any "profile_id" or
		// "payload_id" keys in the body.
		requestJSON.put("payload_id", payloadID);
		return facade.modifyPayload(requestJSON);
	}

	@Path("{browser_router_id}/router_payloads/{payload_id}")
	@GET
	@Produces("application/json")
	public JSONObject getIndividualPayload(@PathParam("browser_router_id") Long profileID,
			@PathParam("payload_id") Long payloadID) {
		// No body is read here, so the request holds only the two path ids.
		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		requestJSON.put("payload_id", payloadID);

		return facade.modifyPayload(requestJSON);
	}

	@Path("{browser_router_id}/router_payloads/{router_payload_id}")
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteIndividualPayload(@PathParam("browser_router_id") Long profileID,
			@PathParam("router_payload_id") Long payloadID) {
		JSONObject requestJSON = new JSONObject();
		// Deleting a payload uses the keys "browser_router_id" and "router_payload_id", matching
		// this method's path parameter names.
		requestJSON.put("browser_router_id", profileID);
		requestJSON.put("router_payload_id", payloadID);
		facade.deletePayload(requestJSON);
		return Response.noContent().build();

	}

	@Path("{browser_router_id}")
	@DELETE
	@Produces("application/json")
	public Response deleteIndividualProfile(@PathParam("browser_router_id") Long profileID) throws Exception {

		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		// A DELETE on a profile goes to the facade's moveProfileToTrash.
		facade.moveProfileToTrash(requestJSON);

		return Response.noContent().build();
	}

	@Path("{browser_router_id}")
	@GET
	@Produces("application/json")
	public JSONObject getIndividualProfile(@PathParam("browser_router_id") Long profileID) {

		JSONObject requestJSON = new JSONObject();
		requestJSON.put("profile_id", profileID);
		// The facade's JSON is returned as is, without the toJSONFromRouterResponse step that
		// getPayload applies to the same getProfile call.
		return facade.getProfile(requestJSON);
	}

	@Path("{browser_router_id}")
	@PUT
	@Produces("application/json")
	public Response modifyIndividualProfile(Map request, @PathParam("browser_router_id") Long profileID)
			throws Exception {

		JSONObject requestJSON = JSONUtil.mapToJSON(request);
		// Unlike the other body-reading handlers, the map is not passed through
		// wrapUserJSONToServerJSON before toJSONFromRouterRequest.
		BrowserRouterWrapper.toJSONFromRouterRequest(requestJSON);
		requestJSON.put("profile_id", profileID);
		facade.modifyProfile(requestJSON);

		return Response.noContent().build();
	}

}
