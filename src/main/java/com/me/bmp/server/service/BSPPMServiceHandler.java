/*
 * Service handler that BSPPMService.start creates and initiates. synchronousInitiate calls
 * handleOrg, which starts a background thread running updateDBVersionForFullSync, so start returns
 * without waiting for that work. Exceptions raised on the thread are logged rather than thrown to
 * the caller.
 */
package com.me.bmp.server.service;

import com.me.devicemanagement.framework.server.service.ServiceHandlerAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BSPPMServiceHandler extends BSPPMService implements ServiceHandlerAPI {
    
    /**
     * This is a separate field from the parent's private logger of the same name, but it is bound
     * to the same logger name.
     */
    private Logger logger = null;
    
    public BSPPMServiceHandler() {
        logger = Logger.getLogger("BMPServiceLogger");
    }
    
    @Override
    public void initialize() {
        
    }
    
    @Override
    public void synchronousInitiate() {
        try {
            this.handleOrg();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while starting the service BSPPMService", e);
        }
    }
    
    @Override
    public void asynchronousInitiate() {
         logger.log(Level.INFO, "Inside asynchronousInitiate of BSPPMServiceHandler");
    }
    
    @Override
    public void destroy() {
    }
    
    @Override
    public void handleOrg() {
        super.handleOrg();
        
        // Exceptions from the work are logged under the BSPPMService start message instead of
        // ending the thread silently.
        Thread taskExecThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        updateDBVersionForFullSync();
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception occured while starting the service BSPPMService", e);
                    }
                } finally {
                }
                
            }
        });
        
        //Start the thread
        taskExecThread.start();
    }
    
    /**
     * Runs on the thread started by handleOrg; its exceptions are logged at WARNING.
     */
    private void updateDBVersionForFullSync(){
        try{       
         boolean isFullSyncInprogress = false;
        String resconfig[] = {"windows-details", "mac-details", "ubuntu-details", "debian-details"};
         }catch(Exception ex){
         logger.log(Level.WARNING, null, ex);   
         }
    }
    
}
