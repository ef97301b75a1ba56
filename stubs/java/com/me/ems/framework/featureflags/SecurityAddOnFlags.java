/* Stand-in for the framework's add-on feature flags: the licence makes no security add-on applicable. */
package com.me.ems.framework.featureflags;

public class SecurityAddOnFlags {
    private static final SecurityAddOnFlags INSTANCE = new SecurityAddOnFlags();

    public static SecurityAddOnFlags getInstance() {
        return INSTANCE;
    }

    public boolean isAddonApplicable(String addonName) {
        return false;
    }
}
