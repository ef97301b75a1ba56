package com.me.bmp.server.addonmanagement;

import com.me.bmp.server.api.util.BSPAPIUtil;

import org.json.JSONObject;

/** Converts between the client's add-on management keys and the facade's. */
public class AddOnManagementWrapper {

    /**
     * In place: the add-on id becomes profile_id and the payload keys get the names the stored
     * payload uses (payloadDetailsArray of TargetBrowser, Blacklist, Whitelist).
     */
    public static JSONObject toJSONFromAddonRequest(JSONObject request) {
        return BSPAPIUtil.renameKeys(request, "manage_addon_id", "profile_id", "payloadDetailsArray", "payloadDetailsArray",
                "TargetBrowser", "TargetBrowser", "Blacklist", "Blacklist", "Whitelist", "Whitelist");
    }

    /** In place: profile ids become manage_addon_id. */
    public static JSONObject toJSONFromAddonResponse(JSONObject response) {
        return BSPAPIUtil.renameKeys(response, "profile_id", "manage_addon_id");
    }
}
