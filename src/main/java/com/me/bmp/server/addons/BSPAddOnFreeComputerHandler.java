package com.me.bmp.server.addons;

import com.me.dc.server.addons.SecurityAddonHandler;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;

/** Hands the add-on handler the computers that the BrowserSecurity trial leaves free. */
public class BSPAddOnFreeComputerHandler {

    public static void reloadBSPTrialComputerHandler() {
        FreeAddOnsComputerListener listener = new BSPApplicationAddOnHandler();
        listener.computersModified(new SecurityAddonHandler().getFreeComputers("BrowserSecurity"));
    }
}
