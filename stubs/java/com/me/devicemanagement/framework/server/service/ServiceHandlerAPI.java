/* Stand-in for the framework's service handler contract: the work a service hands off when it starts, and its end. */
package com.me.devicemanagement.framework.server.service;

public interface ServiceHandlerAPI {

    void initialize();

    void synchronousInitiate();

    void asynchronousInitiate();

    void destroy();
}
