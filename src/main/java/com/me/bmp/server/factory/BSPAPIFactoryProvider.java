/*
 * Hands every caller the same BSPUtilAPI, created when the class loads.
 */
package com.me.bmp.server.factory;

/** The module's APIs. */
public class BSPAPIFactoryProvider {

    private static final BSPUtilAPI BSP_UTIL_API = new BSPUtilAPI();

    public static BSPUtilAPI getBSPUtilAPI() {
        return BSP_UTIL_API;
    }
}
