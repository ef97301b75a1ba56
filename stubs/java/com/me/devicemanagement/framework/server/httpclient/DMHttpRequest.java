/* Stand-in for the framework's HTTP request (see SyMUtil.executeDMHttpRequest). */
package com.me.devicemanagement.framework.server.httpclient;

public class DMHttpRequest {
    public String url;
    public String method;
}
