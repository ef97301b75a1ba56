/* Stand-in for the host's list-view context: the request that asked for the view. */
package com.adventnet.client.components.web;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final Map<String, String> parameters;

    public ViewContext(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /** The view request; it answers getParameter with the view's request parameters. */
    public HttpServletRequest getRequest() {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get((String) args[0]) : null);
    }
}
