/*
 * Drives the profile REST endpoints through TestHost.http and checks the JSON replies, and in
 * places the rows left in Profile, ProfilePayload and ProfileToCollection. ok and noContent assert
 * the status code and use the body as the failure message. listed fetches a profiles array, and
 * lists searches it for a profile_id. The tests cover add-on profiles under /manage_addons,
 * browser router profiles under /browser_router, their payloads and publishing, and error replies
 * for unknown ids. They also check that each endpoint reaches only profiles of its own type and of
 * the current customer.
 */
package com.me.bmp.server.api;

import static com.me.bmp.TestHost.http;
import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.bmp.TestHost.Reply;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProfilesApiTest {

    /**
     * The body serves as the assertion message, so a non-200 reply shows the server's error text.
     * A 200 reply whose body is not JSON fails with a JSONException when parsed.
     */
    private static JSONObject ok(Reply reply) {
        assertEquals(200, reply.status(), reply.body());
        return new JSONObject(reply.body());
    }

    /**
     * Only the status is checked, and a 204 body is never parsed.
     */
    private static void noContent(Reply reply) {
        assertEquals(204, reply.status(), reply.body());
    }

    /**
     * Fails through ok unless the GET answers 200, then returns the reply's profiles array.
     */
    private static JSONArray listed(String path) {
        return ok(http("GET", path, null)).getJSONArray("profiles");
    }

    /**
     * Scans linearly and compares profile_id as a string, because replies carry ids as strings.
     * getString throws if an entry has no profile_id.
     */
    private static boolean lists(JSONArray profiles, String id) {
        for (int i = 0; i < profiles.length(); i++) {
            if (profiles.getJSONObject(i).getString("profile_id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Test
    void addOnProfilesAreCreatedListedClonedModifiedAndTrashed() {
        // The create reply gives the id under manage_addon_id, and later paths are built from it.
        JSONObject created = ok(http("POST", "/manage_addons", "{\"profile_name\": \"api Addon Alpha\", \"platform_type\": 1}"));
        String id = created.getString("manage_addon_id");
        // The response filter lower-cases keys, turns numbers into strings and keeps booleans.
        assertEquals("1", created.getString("platform_type"));
        assertEquals("64025", created.getString("profile_type"));
        // Compares against Boolean false, which passes only if the flag came back as a JSON
        // boolean and not as a string like the numbers.
        assertEquals(false, created.get("is_moved_to_trash"));
        // The search is case-insensitive on a substring: "addon alph" finds "api Addon Alpha".
        // criteria=1 matches the platform type 1 set on creation, while criteria=2 and
        // published=true both exclude the profile.
        assertTrue(lists(listed("/manage_addons?search=addon%20alph&criteria=1"), id));
        assertFalse(lists(listed("/manage_addons?criteria=2"), id));
        assertFalse(lists(listed("/manage_addons?published=true"), id));

        // Cloning appends " - Copy" to the name and gives the clone its own manage_addon_id.
        JSONObject clone = ok(http("POST", "/manage_addons/" + id + "/clone", null));
        assertEquals("api Addon Alpha - Copy", clone.getString("profile_name"));
        assertTrue(lists(listed("/manage_addons?search=api%20addon"), clone.getString("manage_addon_id")));

        // The PUT reply returns the id under profile_id, not under the manage_addon_id used by the
        // create reply.
        JSONObject echo = ok(http("PUT", "/manage_addons/" + id, "{\"profile_name\": \"api Addon Beta\", \"profile_description\": \"d\"}"));
        assertEquals(id, echo.getString("profile_id"));
        JSONObject read = ok(http("GET", "/manage_addons/" + id, null));
        assertEquals("api Addon Beta", read.getString("profile_name"));
        assertEquals("d", read.getString("profile_description"));

        // DELETE moves the profile to trash: it leaves the default list but shows up with
        // trash=true.
        noContent(http("DELETE", "/manage_addons/" + id, null));
        assertFalse(lists(listed("/manage_addons"), id));
        assertTrue(lists(listed("/manage_addons?trash=true"), id));
    }

    @Test
    void addOnPayloadsAreAddedReadChangedDeletedAndPublished() {
        String id = ok(http("POST", "/manage_addons", "{\"profile_name\": \"api Payloads\"}")).getString("manage_addon_id");
        // The payloads endpoint hands the body on as the client wrote it, addon_payloads upper-cased.
        String first = ok(http("POST", "/manage_addons/" + id + "/payloads",
                "{\"payloaddetailsarray\": [{\"targetbrowser\": \"chrome\", \"blacklist\": [\"a\"]}]}")).getString("payload_id");
        // The second payload goes through the addon_payloads path with camel-cased keys. The loop
        // below checks that both requests are stored with the same key casing.
        String second = ok(http("POST", "/manage_addons/" + id + "/addon_payloads",
                "{\"payloadDetailsArray\": [{\"TargetBrowser\": \"edge\", \"Whitelist\": [\"b\"]}]}")).getString("payload_id");
        for (String payload : new String[]{first, second}) {
            // Reads the raw stored JSON and expects the keys payloadDetailsArray and
            // TargetBrowser, whatever casing the request used.
            JSONObject stored = new JSONObject((String) value("SELECT PAYLOAD_DATA FROM ProfilePayload WHERE PAYLOAD_ID = ?", Long.valueOf(payload)));
            assertTrue(stored.getJSONArray("payloadDetailsArray").getJSONObject(0).has("TargetBrowser"), stored.toString());
        }
        JSONArray payloads = ok(http("GET", "/manage_addons/" + id + "/payloads", null)).getJSONArray("payloads");
        // Payloads added through either path are listed under the same profile.
        assertEquals(2, payloads.length());

        String path = "/manage_addons/" + id + "/addon_payloads/" + first;
        ok(http("PUT", path, "{\"payloaddetailsarray\": [{\"targetbrowser\": \"firefox\"}]}"));
        JSONObject read = ok(http("GET", path, null));
        // The read reply gives the keys in lower case, so the assertion uses payloaddetailsarray
        // and targetbrowser even though storage uses camel case.
        assertEquals("firefox", read.getJSONArray("payloaddetailsarray").getJSONObject(0).getString("targetbrowser"));
        noContent(http("DELETE", path, null));
        // After DELETE, the same payload path answers 404.
        assertEquals(404, http("GET", path, null).status());

        noContent(http("POST", "/manage_addons/" + id + "/publish", null));
        // Publishing twice is expected to raise profile_version to 2.
        noContent(http("POST", "/manage_addons/" + id + "/publish", null));
        JSONObject published = ok(http("GET", "/manage_addons/" + id, null));
        assertEquals("2", published.getString("profile_version"));
        // The collection_id from the read reply must map back to this profile in
        // ProfileToCollection.
        assertEquals(Long.valueOf(id), value("SELECT PROFILE_ID FROM ProfileToCollection WHERE COLLECTION_ID = ?", Long.valueOf(published.getString("collection_id"))));
        // Only after publishing does published=true list the profile.
        assertTrue(lists(listed("/manage_addons?published=true"), id));
    }

    @Test
    void unknownIdsAnswerAnErrorWithAJsonBody() {
        // No test creates id 79999, so the lookup fails.
        Reply reply = http("GET", "/manage_addons/79999", null);
        assertEquals(404, reply.status());
        // The 404 reply carries a JSON body whose error_code is PROFILE0001.
        assertEquals("PROFILE0001", new JSONObject(reply.body()).getString("error_code"));
        // Router publish and router payload update on a missing profile answer 404 as well.
        assertEquals(404, http("POST", "/browser_router/79999/publish", null).status());
        assertEquals(404, http("PUT", "/browser_router/79999/router_payloads/79998", "{\"url\": \"x\"}").status());
    }

    @Test
    void eachEndpointReachesOnlyItsOwnTypeOfTheCurrentCustomersProfiles() {
        // 80030 belongs to customer 1 but has type 64501, which is served under /compliance. 80031
        // has the add-on type 64025 but belongs to customer 2.
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, CUSTOMER_ID, IS_MOVED_TO_TRASH) VALUES (80030, 'scope STIG', 64501, 1, FALSE), (80031, 'scope Other', 64025, 2, FALSE)");
        // Every write through the add-on and router paths answers 404 for the other-type profile,
        // and the row keeps its name and stays out of trash.
        assertEquals(404, http("PUT", "/manage_addons/80030", "{\"profile_name\": \"renamed\"}").status());
        assertEquals(404, http("DELETE", "/manage_addons/80030", null).status());
        assertEquals(404, http("DELETE", "/browser_router/80030", null).status());
        assertEquals(404, http("POST", "/manage_addons/80030/groups", "{\"group_ids\": [1]}").status());
        assertEquals("scope STIG", value("SELECT PROFILE_NAME FROM Profile WHERE PROFILE_ID = 80030 AND IS_MOVED_TO_TRASH = FALSE"));
        // The compliance endpoint still reads this profile, so the 404s above come from the type
        // check and not from a missing row.
        assertEquals("scope STIG", ok(http("GET", "/compliance/80030/profiles", null)).getString("profile_name"));

        // The other customer's add-on profile gets the same PROFILE0001 as a missing id, and its
        // rename is refused.
        Reply other = http("GET", "/manage_addons/80031", null);
        assertEquals("PROFILE0001", new JSONObject(other.body()).getString("error_code"));
        assertEquals(404, http("PUT", "/manage_addons/80031", "{\"profile_name\": \"renamed\"}").status());
        assertEquals("scope Other", value("SELECT PROFILE_NAME FROM Profile WHERE PROFILE_ID = 80031"));
    }

    @Test
    void browserRouterProfilesAreCreatedListedClonedModifiedAndTrashed() {
        // Router profiles return their id under browser_router_id, while the clone reply below
        // uses profile_id.
        String id = ok(http("POST", "/browser_router", "{\"profile_name\": \"api Router\"}")).getString("browser_router_id");
        assertTrue(lists(listed("/browser_router?search=api%20rout"), id));
        // The add-on list leaves out the router profile even though the search matches its name.
        assertFalse(lists(listed("/manage_addons?search=api%20rout"), id));
        String clone = ok(http("POST", "/browser_router/" + id + "/clone", null)).getString("profile_id");
        assertTrue(lists(listed("/browser_router"), clone));

        // Unlike the add-on PUT, the router PUT answers 204 with no body, so the change is checked
        // by reading the profile back.
        noContent(http("PUT", "/browser_router/" + id, "{\"profile_name\": \"api Router 2\", \"platform_type\": 2}"));
        JSONObject read = ok(http("GET", "/browser_router/" + id, null));
        assertEquals("api Router 2", read.getString("profile_name"));
        // criteria=2 now finds the profile because the PUT set platform_type 2.
        assertTrue(lists(listed("/browser_router?criteria=2"), id));

        noContent(http("DELETE", "/browser_router/" + id, null));
        assertFalse(lists(listed("/browser_router"), id));
        // Trash is a flag on the Profile row, and the row remains after DELETE.
        assertEquals(true, value("SELECT IS_MOVED_TO_TRASH FROM Profile WHERE PROFILE_ID = ?", Long.valueOf(id)));
    }

    @Test
    void browserRouterPayloadsAreAddedReadChangedDeletedAndPublished() {
        String id = ok(http("POST", "/browser_router", "{\"profile_name\": \"api Rules\"}")).getString("browser_router_id");
        // The router payload id comes back under router_payload_id.
        String payload = ok(http("POST", "/browser_router/" + id + "/router_payloads", "{\"url\": \"intranet\", \"browser\": \"edge\"}")).getString("router_payload_id");
        JSONObject profile = ok(http("GET", "/browser_router/" + id + "/router_payloads", null));
        assertEquals("intranet", profile.getJSONArray("payloads").getJSONObject(0).getString("url"));

        String path = "/browser_router/" + id + "/router_payloads/" + payload;
        // The PUT reply holds the updated payload, and a fresh GET confirms that the browser
        // changed from edge to chrome.
        assertEquals("chrome", ok(http("PUT", path, "{\"url\": \"intranet\", \"browser\": \"chrome\"}")).getString("browser"));
        assertEquals("chrome", ok(http("GET", path, null)).getString("browser"));
        noContent(http("DELETE", path, null));
        // After the only payload is deleted, the profile read shows an empty payloads array.
        assertEquals(0, ok(http("GET", "/browser_router/" + id, null)).getJSONArray("payloads").length());

        noContent(http("POST", "/browser_router/" + id + "/publish", null));
        // One publish gives PROFILE_VERSION 1 in ProfileToCollection.
        assertEquals(1, value("SELECT PROFILE_VERSION FROM ProfileToCollection WHERE PROFILE_ID = ?", Long.valueOf(id)));
    }
}
