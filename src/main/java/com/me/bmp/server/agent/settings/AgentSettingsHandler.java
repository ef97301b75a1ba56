package com.me.bmp.server.agent.settings;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.util.BSPUtil;

import org.json.JSONObject;

/** A customer's agent settings, kept as the customer's BSP parameters (BSPParamsToCustRel). */
public class AgentSettingsHandler {

    /** Each setting with its value for a customer that has none stored: the BSP extension installed, web tracking and SQLite off. */
    private static final String[][] SETTINGS = { { "chrome_extension_bsp", "true" }, { "enable_web_tracking_bsp", "false" }, { "enable_sqlite", "false" } };

    /** The customer's settings, each stored value or else its default. */
    public static JSONObject getAgentSettings(Long customerId) throws DataAccessException {
        JSONObject settings = new JSONObject();
        for (String[] setting : SETTINGS) {
            String value = BSPUtil.getBSPParamsToCustRelFromDB(setting[0], customerId);
            settings.put(setting[0], value == null ? setting[1] : value);
        }
        return settings;
    }

    /** Stores the settings given for the customer customer_id. */
    public static void updateAgentSettings(JSONObject settings) throws DataAccessException {
        for (String[] setting : SETTINGS) {
            if (settings.has(setting[0])) {
                BSPUtil.addOrUpadteBSPParamsToCustRel(setting[0], settings.getString(setting[0]), settings.getLong("customer_id"));
            }
        }
    }
}
