package com.me.bmp.server.api.jersey;

/** The key the module's REST API is registered under. */
public class BMPProvider {

    public static final String BMPAPI = "bmpapi";
}
