/*
 * Platform service lifecycle wrapper for the PM service. On start, outside SAS mode, it creates a
 * BSPPMServiceHandler held in a static field and runs its synchronous initiation. Destroy forwards
 * to that handler if one was created, while create and stop only log.
 */
package com.me.bmp.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPPMService implements Service {

    private Logger logger = null;
    /**
     * Static, so the handler created by start is shared by all instances and reached by destroy;
     * it stays null in SAS mode.
     */
    private static ServiceHandlerAPI handlerObj = null;

    public BSPPMService() {
        logger = Logger.getLogger("BMPServiceLogger");
    }

    @Override
    public void create(DataObject serviceDO) throws Exception {
        logger.log(Level.INFO, "Creating BSPPMService...");
    }

    @Override
    public void start() throws Exception {
        logger.log(Level.INFO, "Starting PM Service...");       
        if (!CustomerInfoUtil.getInstance().isSAS()) {
            handlerObj = new BSPPMServiceHandler();
            handlerObj.synchronousInitiate();
        }
    }

    @Override
    public void stop() throws Exception {
        logger.log(Level.INFO, "Stopping PM Service...");
    }

    @Override
    public void destroy() throws Exception {
        logger.log(Level.INFO, "Destroying PM Service...");
        // The handler is only created when not running as SAS
        if (handlerObj != null) {
            handlerObj.destroy();
        }
    }

    /**
     * BSPPMServiceHandler overrides this and calls it through super before starting its background
     * thread.
     */
    public void handleOrg() {
    }
    
}
