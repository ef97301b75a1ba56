/*
 * Browser router profiles use the base profile handler. Before publishing a profile or deleting a
 * payload, BrowserRouterWrapper renames the request keys in place.
 */
package com.me.bmp.server.browserrouter;

import com.me.bmp.server.profiles.BSPProfileHandler;

import org.json.JSONObject;

/** Browser router profiles (type 64011): rules that open URLs in a chosen browser. */
public class BrowserRouterFacade extends BSPProfileHandler {

    static final int PROFILE_TYPE = 64011;

    public BrowserRouterFacade() {
        super(PROFILE_TYPE);
    }

    public JSONObject createProfile(JSONObject request) {
        return createProfile(request, PROFILE_TYPE);
    }

    @Override
    public JSONObject publishProfile(JSONObject request) {
        // The rename maps browser_router_id to profile_id, so the base class can find the profile.
        return super.publishProfile(BrowserRouterWrapper.toJSONFromRouterRequest(request));
    }

    @Override
    public void deletePayload(JSONObject request) {
        super.deletePayload(BrowserRouterWrapper.toJSONFromRouterRequest(request));
    }
}
