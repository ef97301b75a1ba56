package com.me.bmp.util;

/** The module's JSON object: org.json's, parsed from text. */
public class JSONObject extends org.json.JSONObject {

    public JSONObject(String source) {
        super(source);
    }
}
