/*
 * Adapts add-on management requests to the generic profile handler of its base class. Add-payload
 * and publish requests first have their keys renamed in place by AddOnManagementWrapper. A delete
 * without a payload id trashes the whole profile. Association and disassociation both go through
 * the shared associate handler, told apart by a boolean.
 */
package com.me.bmp.server.addonmanagement;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.bmp.server.profiles.BSPProfileHandler;
import com.me.bmp.util.JSONUtil;

import org.json.JSONObject;

/** Add-on management profiles (type 64025): allow and block lists of add-ons per browser. */
public class AddOnManagementFacade extends BSPProfileHandler {

    /**
     * Given to the base constructor and to createProfile, so every created profile carries this
     * type.
     */
    static final int PROFILE_TYPE = 64025;

    public AddOnManagementFacade() {
        super(PROFILE_TYPE);
    }

    public JSONObject createProfile(JSONObject request) {
        return createProfile(request, PROFILE_TYPE);
    }

    @Override
    public JSONObject addPayload(JSONObject request) {
        // The request object itself is changed, because the rename works in place.
        return super.addPayload(AddOnManagementWrapper.toJSONFromAddonRequest(request));
    }

    @Override
    public JSONObject publishProfile(JSONObject request) {
        return super.publishProfile(AddOnManagementWrapper.toJSONFromAddonRequest(request));
    }

    /** Without a payload id the profile itself is moved to trash. */
    @Override
    public void deletePayload(JSONObject request) {
        if (JSONUtil.getFirstValueIgnoreCase(request, "payload_id") == null) {
            moveProfileToTrash(request);
        } else {
            super.deletePayload(request);
        }
    }

    public void associateProfilesToDevices(JSONObject request) throws DataAccessException {
        // Passing false associates; disassociateProfilesToDevices passes true to the same call.
        BMPProfileAssociateHandler.getInstance().associateProfileToDevices(this, request, false);
    }

    public void disassociateProfilesToDevices(JSONObject request) throws DataAccessException {
        BMPProfileAssociateHandler.getInstance().associateProfileToDevices(this, request, true);
    }
}
