/*
 * Logs every REST response and rewrites its body before it is written out. The status code, HTTP
 * method and absolute request URL are logged on one line, separated by " | ". A JSON object or
 * array body is rebuilt by two overloads that call each other, giving lowercase keys at every
 * depth, and is then stored as a String. Any other non-null body is replaced by its toString.
 * Finally the auth utility's credentials are flushed.
 */
package com.me.bmp.server.api.common.filter;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

import org.json.JSONArray;
import org.json.JSONObject;

@Provider
public class BSPRestResponseFilter implements ContainerResponseFilter {

    /**
     * Shared by every request that passes through this filter; messages are logged at INFO under
     * the name "BSPApiLogger".
     */
    Logger apiLogger = Logger.getLogger("BSPApiLogger");

    @Override
    public void filter(final ContainerRequestContext containerRequestContext, final ContainerResponseContext containerResponseContext) throws IOException {

        final int statusCode = containerResponseContext.getStatus();//getting the status code
        final URI urlInfo = containerRequestContext.getUriInfo().getAbsolutePath();//getting the request url
        final String requestMethod = containerRequestContext.getMethod();//getting the rest api method(GET/POST/PUT/DELETE)
        final String seperator =" | ";// used to separate the data in single line

        // getting information about the API call and logging it the log file
        apiLogger.log(Level.INFO,"{0}{1}{2}{3}{4}{5}",new Object[]{statusCode,seperator,requestMethod,seperator,urlInfo,seperator});

        // A null body, as in a 204 No Content response, is left untouched.
        if(containerResponseContext.getEntity()!=null ){
            if(containerResponseContext.getEntity() instanceof JSONObject){
                // The entity becomes a String, so what is written is the rebuilt JSON text rather
                // than the original object.
                containerResponseContext.setEntity(wrapServerJSONToCaseInsensitiveUserJSON((JSONObject) containerResponseContext.getEntity()).toString());
            }
            else if(containerResponseContext.getEntity() instanceof JSONArray){
                containerResponseContext.setEntity(wrapServerJSONToCaseInsensitiveUserJSON((JSONArray) containerResponseContext.getEntity()).toString());
            }
            else{
                containerResponseContext.setEntity(containerResponseContext.getEntity().toString());
            }
        }
        ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
    }
    
    /**
     * Builds a new object whose keys are lowercased copies of the input keys. It also removes
     * "BEAN_NAME" from the caller's object itself before copying. Keys that differ only in case
     * collide: if both "Name" and "NAME" are present, whichever the key iterator yields last
     * overwrites the other under "name".
     */
    public JSONObject wrapServerJSONToCaseInsensitiveUserJSON(JSONObject jsonObject) {
        JSONObject userJSON = new JSONObject();
        jsonObject.remove("BEAN_NAME");

        for (Iterator it = jsonObject.keys(); it.hasNext(); ) {
            String key = (String) it.next();
            if (jsonObject.get(key) instanceof JSONObject) {
                JSONObject valueJSON = wrapServerJSONToCaseInsensitiveUserJSON(jsonObject.getJSONObject(key));
                userJSON.put(key.toLowerCase(), valueJSON);
            } else if (jsonObject.get(key) instanceof JSONArray) {
                userJSON.put(key.toLowerCase(), wrapServerJSONToCaseInsensitiveUserJSON(jsonObject.getJSONArray(key)));
            }else if(jsonObject.get(key) instanceof String) {
                // Some JSONs have String type object in itself with a value like a JSONARRAY,so extracted and converted as original format.
                 try {
                    // Strings that parse as a JSON array are turned back into arrays. For example,
                    // "[1,2]" becomes [1,2], and "abc" throws, so it falls to the catch and stays
                    // a string.
                    JSONArray jsonArray=new JSONArray(String.valueOf(jsonObject.get(key)));
                    userJSON.put(key.toLowerCase(), wrapServerJSONToCaseInsensitiveUserJSON(jsonArray));
                } catch(Exception ex) {
                    // The value is not a JSON array, so it is kept as it is
                    userJSON.put(key.toLowerCase(), String.valueOf(jsonObject.get(key)));
                }
            }else if(jsonObject.get(key) instanceof Boolean) {
                // Only Booleans keep their type here.
                userJSON.put(key.toLowerCase(), jsonObject.get(key));
            }else {
                // Numbers and JSONObject.NULL end up as strings. For example, 5 becomes "5" and
                // NULL becomes "null".
                userJSON.put(key.toLowerCase(), String.valueOf(jsonObject.get(key)));
            }
        }

        return userJSON;
    }
    /**
     * Objects and arrays nested in arrays are processed recursively. Scalars are copied unchanged,
     * so unlike object values, [5,"[1]"] keeps the number 5 and the unparsed string "[1]".
     */
    public JSONArray wrapServerJSONToCaseInsensitiveUserJSON(JSONArray valueJSONArray){
        JSONArray newvalueJSONArray = new JSONArray();
        for(int arrayIndex=0;arrayIndex<valueJSONArray.length();arrayIndex++){
            if(valueJSONArray.get(arrayIndex) instanceof JSONObject){
                newvalueJSONArray.put(wrapServerJSONToCaseInsensitiveUserJSON(valueJSONArray.getJSONObject(arrayIndex)));
            }else if(valueJSONArray.get(arrayIndex) instanceof JSONArray){
                newvalueJSONArray.put(wrapServerJSONToCaseInsensitiveUserJSON(valueJSONArray.getJSONArray(arrayIndex)));
            }else{
                newvalueJSONArray.put(valueJSONArray.get(arrayIndex));
            }
        }
        return newvalueJSONArray;
    }

}
