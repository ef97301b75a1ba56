/*
 * Exposes the "manage_addons" REST resource for add-on profiles and their payloads, segmented by
 * customer. Each handler turns the request body map into a JSONObject with JSONUtil.mapToJSON.
 * Most then pass it through BSPAPIUtil's wrapUserJSONToServerJSON and
 * AddOnManagementWrapper.toJSONFromAddonRequest, although which of the two is used, and in what
 * order, differs per handler. Path ids are added afterwards, so they override any same-named keys
 * from the body. The handler then calls one method of the shared facade. It returns either 204 No
 * Content or a JSONObject, which is sometimes passed through toJSONFromAddonResponse.
 */
package com.me.bmp.server.api.controller.addons;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.addonmanagement.AddOnManagementFacade;
import com.me.bmp.server.addonmanagement.AddOnManagementWrapper;
import com.me.bmp.server.api.controller.BSPBaseController;
import com.me.bmp.server.api.util.BSPAPIUtil;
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
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.json.JSONObject;

@Path("manage_addons")
@CustomerSegmented
public class AddOnManagementController extends BSPBaseController {

    /**
     * Single facade instance that every handler of this controller delegates to.
     */
    AddOnManagementFacade facade = new AddOnManagementFacade();
    
    @Path("{profile_id}/devices")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response associateToDevices(Map inputMap, @PathParam("profile_id") Long profileID) throws DataAccessException {
        // This handler skips wrapUserJSONToServerJSON and gives the body object straight to
        // toJSONFromAddonRequest, ignoring its return value.
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        AddOnManagementWrapper.toJSONFromAddonRequest(jsonObject);
        jsonObject.put("profile_id", profileID);
        facade.associateProfilesToDevices(jsonObject);
        return Response.noContent().build();
    }
    
    @Path("{profile_id}/devices")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response disassociateToDevices(Map inputMap, @PathParam("profile_id") Long profileID) throws DataAccessException {
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        AddOnManagementWrapper.toJSONFromAddonRequest(jsonObject);
        jsonObject.put("profile_id", profileID);
        facade.disassociateProfilesToDevices(jsonObject);        
        return Response.noContent().build();        
    }
    
    @Path("{profile_id}/groups")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response associateToGroups(Map inputMap, @PathParam("profile_id") Long profileID) throws Exception {
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        // The result of the two conversions is not assigned back. The facade receives the original
        // jsonObject plus profile_id, so the conversions reach it only if they change that same
        // object.
        AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject));
        jsonObject.put("profile_id", profileID);
        facade.associateProfilesToGroups(jsonObject);
        return Response.noContent().build();
        
    }
    
    @Path("{profile_id}/groups")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response disassociateToGroups(Map inputMap, @PathParam("profile_id") Long profileID) throws Exception {
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject));
        jsonObject.put("profile_id", profileID);
        facade.disassociateProfilesToGroups(jsonObject);
        return Response.noContent().build();
    }
    
    @Path("")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createManageAddons(Map inputMap) throws Exception{
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        // Here the converted object is assigned back, so the facade sees the output of both
        // conversions. The created profile is converted by toJSONFromAddonResponse before it is
        // returned.
        jsonObject = AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject));
        return AddOnManagementWrapper.toJSONFromAddonResponse(facade.createProfile(jsonObject));  
    }
    
    @Path("")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getProfileList(Map inputMap,@QueryParam("search") String search, @QueryParam("published") boolean isPublished, @QueryParam("criteria") String platformType, @QueryParam("trash") boolean trash, @Context UriInfo uri) throws Exception{
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject));
        if (search != null && !search.isEmpty()) {
            jsonObject.put("search", search);

        }
        if (isPublished) {
            jsonObject.put("published", isPublished);

        }
        if (platformType != null && !platformType.isEmpty()) {
            jsonObject.put("criteria", platformType);
        }
        if(trash ){
            jsonObject.put("trash", trash);
        }
        // The full request URI is stored as a URI object, not as a string.
        jsonObject.put("request_url",uri.getRequestUri());
        return facade.getProfilesList(jsonObject); 
    }
    
    @Path("{profile_id}/clone")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject cloneProfile(@PathParam("profile_id") Long profileID) throws Exception{
        // Clone needs no body, so the conversions run on an empty object and only profile_id is
        // passed on.
        JSONObject params = new JSONObject();
        AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(params));
        params.put("profile_id", profileID);
        return AddOnManagementWrapper.toJSONFromAddonResponse(facade.cloneProfile(params));
    }
    
    @Path("{profile_id}/payloads")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject createPayload(Map inputMap, @PathParam("profile_id") Long profileID) throws Exception{
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject));
        jsonObject.put("profile_id", profileID);
        // The facade result is returned without toJSONFromAddonResponse, unlike addPayload below,
        // which calls the same facade method.
        return facade.addPayload(jsonObject);  
    }
    
    @Path("{profile_id}/payloads")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getPayload( @PathParam("profile_id") Long profileID) throws Exception{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("profile_id", profileID);
        return facade.getProfile(jsonObject);  
    }
    
    @Path("{profile_id}/publish")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response publishAddons(@PathParam("profile_id") Long profileID) throws Exception{
        JSONObject params =new JSONObject();
        // The id goes under "manage_addon_id" rather than "profile_id" as in the other handlers.
        params.put("manage_addon_id", profileID);
        facade.publishProfile(params);
        return Response.noContent().build();
    }
    
    @Path("{profile_id}/addon_payloads")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addPayload(Map inputMap, @PathParam("profile_id") Long profileID) throws Exception{
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        // Order here is wrapUserJSONToServerJSON first, assigned back, then toJSONFromAddonRequest
        // on that result, whose return value is not used.
        jsonObject = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject);
        AddOnManagementWrapper.toJSONFromAddonRequest(jsonObject);
        jsonObject.put("profile_id", profileID);
        return AddOnManagementWrapper.toJSONFromAddonResponse(facade.addPayload(jsonObject));  
    }
    
    @Path("{profile_id}/addon_payloads/{payload_id}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject individualPayloadModify(Map inputMap, @PathParam("profile_id") Long profileID, @PathParam("payload_id") Long payloadID) throws Exception{
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        jsonObject = AddOnManagementWrapper.toJSONFromAddonRequest(BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject));
        jsonObject.put("profile_id", profileID);
        jsonObject.put("payload_id", payloadID);
        // Both path ids are put after conversion, so body values for profile_id or payload_id are
        // replaced.
        return facade.modifyPayload(jsonObject);
    }
    
    @Path("{profile_id}/addon_payloads/{payload_id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getIndividualPayload(@PathParam("profile_id") Long profileID, @PathParam("payload_id") Long payloadID) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("profile_id", profileID);
        jsonObject.put("payload_id", payloadID);
        // Calls the same facade method as the PUT handler above, with only the two ids and no
        // body.
        return facade.modifyPayload(jsonObject);
    }
    
    @Path("{profile_id}/addon_payloads/{payload_id}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteIndividualPayload(@PathParam("profile_id") Long profileID, @PathParam("payload_id") Long payloadID) {        
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("profile_id", profileID);
        jsonObject.put("payload_id", payloadID);
        facade.deletePayload(jsonObject);
        return Response.noContent().build();
    }

    @Path("{profile_id}")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteIndividualProfile(@PathParam("profile_id") Long profileID) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("profile_id", profileID);
        // Calls the same facade method as payload deletion, but with profile_id alone and no
        // payload_id.
        facade.deletePayload(jsonObject);
        return Response.noContent().build();
    }

    @Path("{profile_id}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getIndividualProfile(@PathParam("profile_id") Long profileID) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("profile_id", profileID);
        // Returns the facade's profile converted by toJSONFromAddonResponse.
        return AddOnManagementWrapper.toJSONFromAddonResponse(facade.getProfile(jsonObject));
    }
    
    @Path("{profile_id}")
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject modifyIndividualProfile(Map inputMap,@PathParam("profile_id") Long profileID) throws Exception{
        JSONObject jsonObject = JSONUtil.mapToJSON(inputMap);
        jsonObject = BSPAPIUtil.getInstance().wrapUserJSONToServerJSON(jsonObject);
        AddOnManagementWrapper.toJSONFromAddonRequest(jsonObject);
        jsonObject.put("profile_id", profileID);
        facade.modifyProfile(jsonObject);
        // Returns the converted request object with profile_id added, not a result from the
        // facade.
        return jsonObject;
    }
    
   
}
