/* Stand-in for the host's service contract: create, then start; stop, then destroy. */
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
    void create(DataObject dataObject) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
