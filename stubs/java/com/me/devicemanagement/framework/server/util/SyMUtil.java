/* Stand-in for the framework's server utilities: parameters in the SyMParameter table. */
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.httpclient.DMHttpRequest;
import com.me.devicemanagement.framework.server.httpclient.DMHttpResponse;
import host.Db;
import host.Http;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class SyMUtil {
    private static final SyMUtil INSTANCE = new SyMUtil();

    public static SyMUtil getInstance() {
        return INSTANCE;
    }

    public static String getSyMParameter(String name) {
        return (String) Db.value("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?", name);
    }

    public static void updateSyMParameter(String name, String value) {
        Db.update("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", name, value);
    }

    /** Sends the request through host.Http (on the local base); an unreachable server gives status 200, body {"ERROR_CODE":80007} and no headers. */
    public static DMHttpResponse executeDMHttpRequest(DMHttpRequest request) {
        DMHttpResponse response = new DMHttpResponse();
        try {
            HttpResponse<byte[]> reply = Http.send(request.method, request.url);
            response.status = reply.statusCode();
            response.responseHeaders = reply.headers().map();
            response.responseBodyAsString = new String(reply.body(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            response.status = 200;
            response.responseBodyAsString = "{\"ERROR_CODE\":80007}";
        }
        return response;
    }

    /** The latest value of a server parameter (table ServerParams), or null. */
    public static String getServerParameter(String name) {
        return (String) Db.value("SELECT PARAM_VALUE FROM ServerParams WHERE PARAM_NAME = ? ORDER BY SERVER_PARAM_ID DESC LIMIT 1", name);
    }

    /** Decodes text the way the browser's decodeURIComponent does: '+' stays a plus. */
    public String decodeURIComponentEquivalent(String value) {
        return value == null ? null : URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
