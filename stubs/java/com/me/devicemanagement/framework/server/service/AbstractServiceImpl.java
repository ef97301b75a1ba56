/* Stand-in for the framework's service base: maps the host's service calls to the synchronous steps. */
package com.me.devicemanagement.framework.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;

public abstract class AbstractServiceImpl implements Service {

    public abstract void synchronousCreate(DataObject dataObject);

    public abstract void synchronousStart() throws Exception;

    public abstract void asynchronousStart() throws Exception;

    public abstract void synchronousStop();

    public abstract void synchronousDestroy();

    @Override
    public void create(DataObject dataObject) {
        synchronousCreate(dataObject);
    }

    @Override
    public void start() throws Exception {
        synchronousStart();
        asynchronousStart();
    }

    @Override
    public void stop() {
        synchronousStop();
    }

    @Override
    public void destroy() {
        synchronousDestroy();
    }
}
