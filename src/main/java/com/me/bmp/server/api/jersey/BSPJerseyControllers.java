/*
 * Lists the classes registered with the module's Jersey REST API.
 */
package com.me.bmp.server.api.jersey;

import com.me.bmp.server.api.common.filter.BSPRestResponseFilter;
import com.me.bmp.server.api.controller.addons.AddOnManagementController;
import com.me.bmp.server.api.controller.browserrouter.BrowserRouterController;
import com.me.bmp.server.api.controller.compliance.ComplianceController;

import java.util.List;

/** The classes the module's REST API serves. */
public class BSPJerseyControllers {

    public static List<Class<?>> bspJerseyControllers() {
        // List.of returns an immutable list. Its last entry is a response filter rather than a
        // controller.
        return List.of(AddOnManagementController.class, BrowserRouterController.class, ComplianceController.class, BSPRestResponseFilter.class);
    }
}
