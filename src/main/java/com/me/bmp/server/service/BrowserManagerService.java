/*
 * Main browser management service lifecycle. Creation registers the BSP Jersey controllers under
 * the BMP API provider. Start registers an inventory summary listener and a custom-group member
 * listener, and seeds the history-retention parameter that the cleanup task reads. A static helper
 * rewrites the readonly.mode property in the BSP web app's security-properties.xml, while stop,
 * destroy and asynchronous start do nothing.
 */
package com.me.bmp.server.service;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.bmp.server.api.jersey.BMPProvider;
import com.me.bmp.server.api.jersey.BSPJerseyControllers;
import com.me.bmp.server.config.BMPProfileDistributionCGMemberListener;
import com.me.bmp.server.inv.datachangelistener.InventoryDataChangeListener;
import com.me.bmp.server.inv.datachangelistener.InventorySummaryHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.service.AbstractServiceImpl;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.utils.XMLUtils;
import com.me.ems.framework.common.core.JerseyControllerLoader;

import java.io.File;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BrowserManagerService extends AbstractServiceImpl {

    /**
     * Static, so the static XML helper below can log through it as well.
     */
    protected static Logger logger = Logger.getLogger("BMPServiceLogger");

    public BrowserManagerService() {
    }

    @Override
    public void synchronousCreate(DataObject dobj) {
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        logger.log(Level.INFO, "-----------------------------Creating BrowserManager Service...------------------------------");
        logger.log(Level.INFO, "_____________________________________________________________________________________________");
        registerJerseyControllers();
    }

    @Override
    public void asynchronousStart() throws Exception {
    }

    @Override
    public void synchronousDestroy() {
    }

    @Override
    public void synchronousStart() throws Exception {
        logger.log(Level.INFO, "Starting BrowserManager Service...");
        registerInvDataLister();
        registerCGMemberListener();
        
        // The 30-day default is written only when no value exists, so a configured value survives
        // restarts.
        if(SyMUtil.getSyMParameter("bsp_history_deletion_period")==null){
            SyMUtil.updateSyMParameter("bsp_history_deletion_period", "30");
        }
    }

    @Override
    public void synchronousStop() {
    }

    private void registerInvDataLister() {
        // A new listener instance is added each time synchronousStart runs.
        InventoryDataChangeListener listener = new InventoryDataChangeListener();
        InventorySummaryHandler.getInstance().addSummaryListener(listener);
    }

    private void registerCGMemberListener() {
        BMPProfileDistributionCGMemberListener groupListener = new BMPProfileDistributionCGMemberListener();
        CustomGroupUtil.getInstance().addCustomGroupListener(groupListener);
    }

    private void updateDemo() {
        // Read-only mode mirrors whether the server runs in demo mode.
        modifyReadOnlyModeInSecurityXML(ApiFactoryProvider.getDemoUtilAPI().isDemoMode());        
    }
    
    public static void modifyReadOnlyModeInSecurityXML(Boolean isEnable){
       try
       {
           // The path is built from the server.home system property; for example, server.home
           // /opt/srv gives /opt/srv/webapps/DesktopCentral/bsp/WEB-INF/security-properties.xml on
           // Unix.
           String securityPropertiesFilePath = System.getProperty("server.home") + File.separator + "webapps" + File.separator + "DesktopCentral" + File.separator + "bsp" + File.separator + "WEB-INF" + File.separator + "security-properties.xml";
           final DocumentBuilder documentBuilder = XMLUtils.getDocumentBuilderInstance();
           final Document document = documentBuilder.parse(securityPropertiesFilePath);
           final Element root = document.getDocumentElement();
           final Element properties;
           // Only the first properties element is edited; if there is none, item(0) returns null,
           // the next line throws, and the catch logs it.
           properties = (Element) root.getElementsByTagName("properties").item(0);
           final NodeList propertyNodes = properties.getElementsByTagName("property");
           for (int i = 0; i < propertyNodes.getLength(); ++i) {
               final Element item = (Element) propertyNodes.item(i);
               // Name matching ignores case, and every matching property is updated, not just the
               // first.
               if (item.getAttribute("name").equalsIgnoreCase("readonly.mode")) {
                   // Boolean.toString writes "true" or "false"; if a match exists and the argument
                   // is null, a NullPointerException is thrown here and logged by the catch.
                   item.setAttribute("value", isEnable.toString());
               }
           }
           final DOMSource source = new DOMSource(document);
           final Transformer transformer = XMLUtils.getTransformerInstance();
           // The document is written back to the same path it was read from, replacing that file.
           final StreamResult result = new StreamResult(securityPropertiesFilePath);
           transformer.transform(source, result);
       } catch (Exception ex) {
           // Exceptions are logged and not rethrown, so callers get no signal that the update
           // failed.
           logger.log(Level.SEVERE, "Exception caught in modifyReadOnlyModeInSecurityXML method", ex);
       }   
               
    }

private void registerJerseyControllers(){
      // The controller list is supplied lazily through a method reference rather than as a list
      // built here.
      JerseyControllerLoader.getInstance().addControllerClasses(
                BMPProvider.BMPAPI, new Supplier[]{BSPJerseyControllers::bspJerseyControllers});
        
    }
}
