/*
 * Once the form-login base class has restored the saved request, makes sure the logged-in user has
 * an API key tied to the single-sign-on session id. It creates a key when the lookup finds none,
 * and regenerates it when the key-details lookup reports status 103. It then records the key
 * against the session and returns it to the browser in an HttpOnly "Authorization" cookie. Every
 * lookup, creation and storage failure is logged and not rethrown, so the method still returns the
 * base class's result.
 */
package com.me.bmp.server.catalina.authenticator;

import com.adventnet.persistence.DataAccessException;
import com.me.bmp.server.authentication.APIAuthKeyHandler;
import com.me.bmp.server.session.SessionAPIHandler;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.onpremise.server.authentication.ExtendedCustomFormAuthenticator856;

import java.io.IOException;
import java.security.Principal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.json.JSONException;
import org.json.JSONObject;

public class BMPCustomForm extends ExtendedCustomFormAuthenticator856 {

    /**
     * Set in the constructor to the shared "BMPClientAPILogger" logger.
     */
    Logger logger;

    public BMPCustomForm() {
        logger = Logger.getLogger("BMPClientAPILogger");
    }

    /**
     * Only delegates to the base class and adds no behaviour of its own.
     */
    @Override
    public void register(Request request, HttpServletResponse response,
            Principal principal, String authType, String username,
            String password) {
        super.register(request, response, principal, authType, username, password);
    }

    /**
     * Restore the original request from information stored in our session. If
     * the original request is no longer present (because the session timed
     * out), return <code>false</code>; otherwise, return <code>true</code>.
     *
     * @param request The request to be restored
     * @param session The session containing the saved information
     * @return Whether or not a valid request has been restored.
     */
    @Override
    protected boolean restoreRequest(Request request, Session session)
            throws IOException {
        // The base result decides whether any key work runs at all: when it is false, no key is
        // looked up and no cookie is set.
        boolean returnVal = super.restoreRequest(request, session);
        // The SSOID request note serves as the session id for the key lookup, key creation and the
        // session-to-key mapping below.
        String sessId = (String)request.getNote("org.apache.catalina.request.SSOID");
        if(returnVal){
            Long loginId = null;
            try{
                // If this call fails, loginId stays null and that null is passed unchanged into
                // the user and key lookups that follow.
                loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            }
            catch(Exception ex){
                logger.log(Level.SEVERE, null, ex);
            }
            APIAuthKeyHandler apiAuthKeyHandler = new APIAuthKeyHandler();
            String apiKey = null;
            try {
                // The lookup uses the login id, a service id derived from the user id, and the
                // session id. Any exception here leaves apiKey null, which sends control into the
                // creation branch.
                apiKey = apiAuthKeyHandler.getApiKeyForLoginID(loginId,APIAuthKeyHandler.getBSPClientServiceID(DMUserHandler.getUserID(loginId)),sessId);
            } catch (SyMException e) {
                logger.log(Level.SEVERE, null, e);
            }
            catch (Exception e) {
               logger.log(Level.SEVERE, null, e);
            }
            // Only one branch fills this object: the create branch adds user, service and session
            // values, and the regenerate branch adds only API_KEY_ID.
            JSONObject apiKeyProp =  new JSONObject();
            if(apiKey==null) {
                // If a lookup fails partway through, the properties already put stay in the
                // object, and creation is still attempted with them.
                try{
                    apiKeyProp.put("USER_ID", DMUserHandler.getUserID(loginId));
                    apiKeyProp.put("logged_in_user", DMUserHandler.getUserID(loginId));
                    apiKeyProp.put("SERVICE_ID",APIAuthKeyHandler.getBSPClientServiceID(DMUserHandler.getUserID(loginId)));
                    apiKeyProp.put("SESSION_ID", sessId);
                }catch (JSONException ex) {
                    logger.log(Level.SEVERE, "Exception in getting logged in user details", ex);
                } catch (SyMException ex) {
                    logger.log(Level.SEVERE, "Exception in getting logged in user details", ex);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception in getting logged in user details", ex);
                }
                try {
                   JSONObject responseJSON =  apiAuthKeyHandler.createAPIKey(apiKeyProp);
                   // optString yields an empty string rather than null when the response has no
                   // API_KEY.
                   apiKey = responseJSON.optString("API_KEY");
                }catch(Exception e) {
                    logger.log(Level.SEVERE, "Exception in creating api key", e);
                }
            }else{
                try {
                    JSONObject requestJSON = new JSONObject();
                    requestJSON.put("API_KEY", apiKey);
                    JSONObject responseJSON = apiAuthKeyHandler.getUserDetails(requestJSON);

                    // getInt throws JSONException when status_id is absent. That exception is
                    // caught below, and the existing key is kept.
                    int status = responseJSON.getInt("status_id");
                    if (status == 103) {
                        // The key's row id is read from BSPAPIKeyInfo by matching the current key
                        // value, and the regenerated key then replaces apiKey.
                        apiKeyProp.put("API_KEY_ID", DBUtil.getValueFromDB("BSPAPIKeyInfo", "API_KEY", apiKey, "API_KEY_ID"));
                        responseJSON = apiAuthKeyHandler.regenerateAPIKey(apiKeyProp);
                        apiKey = responseJSON.getString("API_KEY");
                    }

                } catch (SyMException ex) {
                    logger.log(Level.SEVERE, null, ex);
                } catch (JSONException e) {
                    logger.log(Level.SEVERE, e.getMessage());
                }catch(Exception e){
                    logger.log(Level.SEVERE, e.getMessage());
                }
            }
            
            // Runs after either branch and maps the session id to whatever apiKey holds at this
            // point.
            JSONObject sessionAPIRequestJSON = new JSONObject();
            try {
            	sessionAPIRequestJSON.put("api_key", apiKey);
            	sessionAPIRequestJSON.put("session_id", sessId);
                new SessionAPIHandler().addAPIKeyForSession(sessionAPIRequestJSON);
            }
            catch (JSONException e) {
                logger.log(Level.SEVERE, e.getMessage());
            }
            catch(DataAccessException e){
                logger.log(Level.SEVERE, e.getMessage());
            }
            // Path "/" sends the cookie with every request. A max age of -1 makes it a
            // browser-session cookie, and HttpOnly hides it from page scripts.
            Cookie auth = new Cookie("Authorization", apiKey);
            auth.setPath("/");
            auth.setMaxAge(-1);
            auth.setHttpOnly(true);
            // The Secure flag is set only for HTTPS requests, so the cookie is still sent over
            // plain HTTP.
            if (request.isSecure()) {
               auth.setSecure(true);
            }
            if(request.isSecure()){
               auth.setSecure(true);
            }
            (request.getResponse()).addCookie(auth);
        }
        // The base class's restore result is returned unchanged, whatever happened with the key.
        return returnVal;
    }

}
