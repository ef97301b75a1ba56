/*
 * Builds a Chrome sign-in payload from each ChromeSigninPolicy row, copying the row's integer and
 * string settings when they are non-null. The sites linked to the row are resolved through
 * PayloadHandlerUtils and WebDomainsUtil into domain names. Those names, plus "consumer_accounts"
 * when CONSUMER_ACCOUNT is 1, are joined with commas into the consumer account setting. A new
 * payload is made per row, so the last one is returned, or null when there are no rows.
 */
package com.me.bmp.server.transform.chrome;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.bmp.server.payload.CommonPayload;
import com.me.bmp.server.payload.chrome.ChromeSignInPayload;
import com.me.bmp.server.transform.PayloadHandlerUtils;
import com.me.bmp.webclient.inv.webdomains.WebDomainsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DO2ChromeSignInPayload {
  /*Create New payload for chrome Sign in Settings*/
  public CommonPayload createPayload(DataObject dO) {
    ChromeSignInPayload chromeSignInPayload = null;
      try {
          Iterator rows = dO.getRows("ChromeSigninPolicy");
          Row configDataRow = dO.getRow("ConfigData");
          while (rows.hasNext()) {
              Row row = (Row) rows.next();
              Long uuid = (Long) row.get("CONFIG_DATA_ITEM_ID");
              Integer addPerson = (Integer) row.get("ADD_PERSON");
              Integer browserSignIn = (Integer) row.get("BROWSER_SIGNIN");
              Integer guestMode = (Integer) row.get("GUEST_MODE");
              Integer forceEphemeral = (Integer) row.get("FORCE_EPHEMERAL");
              String signInPattern = (String) row.get("SIGNIN_PATTERN");
              String downloadDirectory = (String) row.get("DOWNLOAD_DIRECTORY");
              Integer consumerAccount = (Integer) row.get("CONSUMER_ACCOUNT");
              
              
              // Site ids for this row come from PayloadHandlerUtils, keyed by the row's
              // CONFIG_DATA_ITEM_ID, and are then looked up as domain details keyed by those ids.
              List<Long> siteList = PayloadHandlerUtils.getInstance().getSiteIds(dO, uuid);
              HashMap domains = new WebDomainsUtil().getWebDomains(siteList);
              JSONObject siteDetails = null;

              // A set drops duplicate domain names, so two sites on the same domain add one name.
              // Its iteration order, and so the order of the joined string, is not fixed.
              Set<String> domainNames = new HashSet();
              Iterator ik = siteList.iterator();
              while(ik.hasNext()) {
                  Long id = (Long) ik.next();
                  siteDetails = (JSONObject) domains.get(id);
                  domainNames.add(siteDetails.getString("webdomain_name"));
              }
              // Only the value 1 adds the marker; for example, two linked domains with
              // CONSUMER_ACCOUNT 1 give a three-entry comma-separated string.
              if(consumerAccount == 1) 
                domainNames.add("consumer_accounts");

              chromeSignInPayload = new ChromeSignInPayload("1.0", (String) configDataRow.get("LABEL"),
                      "com.me.bmp.server.payload.chrome.ChromeSignInPayload", "Sign in Payload");

              if(addPerson!=null) {
                  chromeSignInPayload.setAddPerson(addPerson);
              } if(browserSignIn!=null) {
                  chromeSignInPayload.setBrowserSignin(browserSignIn);
              } if(guestMode!=null) {
                  chromeSignInPayload.setGuestMode(guestMode);
              } if(forceEphemeral!=null) {
                  chromeSignInPayload.setForceEphemeral(forceEphemeral);
              } if(signInPattern!=null) {
                  chromeSignInPayload.setSignInPattern(signInPattern);
              } if(downloadDirectory!=null) {
                  chromeSignInPayload.setDownloadDirectory(downloadDirectory);
              }
              // With no linked sites and a CONSUMER_ACCOUNT other than 1, the set is empty and
              // setConsumerAccount is never called.
              if(!domainNames.isEmpty()){
                  chromeSignInPayload.setConsumerAccount(String.join(",", domainNames));
              }
              
              chromeSignInPayload.setPayloadContent();
              
              chromeSignInPayload.setPayloadUUID(uuid);
          }
      } catch (Exception e) {
          Logger.getLogger("BMPConfigurationLogger").log(Level.WARNING, "Exception in publishing DO2ChromeSignInPayload", e);
      }
      return chromeSignInPayload;
  }
}
