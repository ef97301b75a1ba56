/* Stand-in for the framework's HTTP response (see SyMUtil.executeDMHttpRequest). */
package com.me.devicemanagement.framework.server.httpclient;

import java.util.List;
import java.util.Map;

public class DMHttpResponse {
    public int status;
    public String responseBodyAsString;
    public Map<String, List<String>> responseHeaders;
}
