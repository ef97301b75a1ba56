package com.me.bmp.server.browserrouter;

import com.me.bmp.server.api.util.BSPAPIUtil;

import org.json.JSONObject;

/** Converts between the client's browser router keys and the facade's. */
public class BrowserRouterWrapper {

    /** In place: browser_router_id becomes profile_id and router_payload_id becomes payload_id. */
    public static JSONObject toJSONFromRouterRequest(JSONObject request) {
        return BSPAPIUtil.renameKeys(request, "browser_router_id", "profile_id", "router_payload_id", "payload_id");
    }

    /** In place: the reverse of toJSONFromRouterRequest. */
    public static JSONObject toJSONFromRouterResponse(JSONObject response) {
        return BSPAPIUtil.renameKeys(response, "profile_id", "browser_router_id", "payload_id", "router_payload_id");
    }
}
