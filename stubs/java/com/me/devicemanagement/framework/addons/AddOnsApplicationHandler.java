/* Stand-in for the framework's contract of an add-on's application handler, which the framework calls as the add-on changes. */
package com.me.devicemanagement.framework.addons;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface AddOnsApplicationHandler {
    boolean addOnStatusUpdated(int status, JSONObject json);

    boolean addOnPreHandling(int status, JSONObject json);

    boolean addOnPostHandling(int status, JSONObject json);

    void addOnPreHandlingRevert(int status, JSONObject json);

    void addOnPostHandlingRevert(int status, JSONObject json);

    boolean isResourceApplicableForAddon(Long resourceId);

    boolean isGroupApplicableForAddon(Long groupId);

    void addAddonForResource(Long resourceId);

    void removeAddonForResource(Long resourceId);

    int getAddOnInstalledComputersCount();

    int getLicensedResourceCountForAddon();

    void addOnResourceLimitExceedHandling();

    boolean isSecurityAddonUINotApplicable();

    String getAddonApplicationName();

    String[] getListOfApplicationRolesToBeHandled();

    void rolesUpdated();

    void generateAddonMetaFile();

    Set<Long> getViewIdListToBeHandled();

    boolean dependentAddOnPreHandling(int agentStatus, JSONObject json);

    boolean dependentAddOnPostHandling(int agentStatus, JSONObject json);

    void dependentAddOnPreHandlingRevert(int agentStatus, JSONObject json);

    void dependentAddOnPostHandlingRevert(int agentStatus, JSONObject json);

    List<String> getDependentModules();
}
