package com.me.bmp.server.inv.datachangelistener;

import com.me.bmp.server.compliance.summary.BSPComplianceSummaryGenerationTask;

import java.util.Properties;

import org.json.JSONArray;

/** Told by InventorySummaryHandler when a device's inventory data changes. */
public class InventoryDataChangeListener {

    /** The resources' state changed: their summary (the compliance summary, made for all devices at once) is made again. */
    public void updateSpecificResourceInvSummary(JSONArray resourceIds, boolean flag) {
        new BSPComplianceSummaryGenerationTask().executeTask(new Properties());
    }
}
