package com.me.bmp.server.extension;

import org.json.JSONObject;

/** Carries an Edge store extension's detail JSON and its manifest between the download steps. */
public class ExtensionRepoDetailObject {
    public JSONObject extensionDetail;
    public JSONObject manifestJSON;
}
