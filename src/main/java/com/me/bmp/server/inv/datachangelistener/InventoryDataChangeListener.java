package com.me.bmp.server.inv.datachangelistener;

/** Told by InventorySummaryHandler when a device's inventory data changes. */
public class InventoryDataChangeListener {
}
