/*
 * Holds one shared registry of listeners for inventory data changes.
 */
package com.me.bmp.server.inv.datachangelistener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps the listeners of inventory data changes. */
public class InventorySummaryHandler {

    private static final InventorySummaryHandler INSTANCE = new InventorySummaryHandler();
    /**
     * The copy-on-write list lets registrations run concurrently with iteration, and iteration
     * sees a snapshot.
     */
    private final List<InventoryDataChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static InventorySummaryHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Duplicates are kept, so adding a listener twice registers it twice.
     */
    public void addSummaryListener(InventoryDataChangeListener listener) {
        listeners.add(listener);
    }
}
