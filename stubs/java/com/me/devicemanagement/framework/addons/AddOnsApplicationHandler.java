/* Stand-in for the framework's contract of an add-on's application handler, which the framework calls as the add-on changes. */
package com.me.devicemanagement.framework.addons;

import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {
    boolean addOnPreHandling(int status, JSONObject json);

    boolean addOnPostHandling(int status, JSONObject json);

    boolean isSecurityAddonUINotApplicable();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void rolesUpdated();

    void generateAddonMetaFile();

    Set<Long> getViewIdListToBeHandled();

    boolean dependentAddOnPreHandling(int agentStatus, JSONObject json);
}
