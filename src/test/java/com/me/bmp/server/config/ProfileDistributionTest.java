/*
 * Drives profile distribution end to end through the test host. Each test seeds a published
 * profile, its collection, managed computers and custom groups straight into the database. It then
 * calls the REST endpoints or the group utility and checks the resulting rows, files and agent
 * notifications. The seed, group and technician helpers only insert rows, so every test draws its
 * ids from its own block (90000, 91000 and so on), keeping its rows apart from those of other
 * tests. call waits for scheduled tasks, so every assertion after it sees the finished
 * distribution, and the bmp.login.id system property switches the acting login and is cleared in
 * finally.
 */
package com.me.bmp.server.config;

import static com.me.bmp.TestHost.http;
import static com.me.bmp.TestHost.sql;
import static com.me.bmp.TestHost.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.bmp.TestHost;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ProfileDistributionTest {

    /** A published profile (collection base + 1) of the type, and computers base + 1.. of customer 1 in domain DIST. */
    private static void seed(long base, int profileType, long... computers) {
        // The host is started here because every test calls seed first, and group and technician
        // don't start it themselves.
        TestHost.host();
        sql("INSERT INTO Profile (PROFILE_ID, PROFILE_NAME, PROFILE_TYPE, PLATFORM_TYPE, CUSTOMER_ID) VALUES (?, 'distribution profile', ?, -1, 1)", base, profileType);
        sql("INSERT INTO Collection (COLLECTION_ID, COLLECTION_NAME, CUSTOMER_ID) VALUES (?, 'distribution v1', 1)", base + 1);
        sql("INSERT INTO ProfileToCollection (COLLECTION_ID, PROFILE_ID, PROFILE_VERSION) VALUES (?, ?, 1)", base + 1, base);
        for (long id : computers) {
            sql("INSERT INTO Resource (RESOURCE_ID, NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'pc', 'DIST', 1, 1)", id);
            sql("INSERT INTO Computer (RESOURCE_ID, OS_PLATFORM) VALUES (?, 1)", id);
            // Computers whose id ends in 9 get MANAGED_STATUS 62 instead of 61, and the tests
            // expect such computers (90019, 92019) never to get a profile row or appear in a
            // notification. Example: 90019 % 10 == 9 gives 62.
            sql("INSERT INTO ManagedComputer (RESOURCE_ID, MANAGED_STATUS) VALUES (?, ?)", id, id % 10 == 9 ? 62 : 61);
        }
    }

    /**
     * Registers a custom group (resource type 101) of customer 1 with its member relations. With
     * no members it gives an empty group that members can join later.
     */
    private static void group(long groupId, long... members) {
        sql("INSERT INTO Resource (RESOURCE_ID, NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'group', 101, 1)", groupId);
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", groupId);
        for (long member : members) {
            sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", groupId, member);
        }
    }

    /** A login (and user) of the id whose group scope is the group. */
    private static void technician(long loginId, long groupId) {
        // The user id is the login id, so one number identifies both rows, and the mapping row
        // limits this login to the one group.
        sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (?, 'tech')", loginId);
        sql("INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, CUSTOMER_ID) VALUES (?, ?, 'tech', 1)", loginId, loginId);
        sql("INSERT INTO UserCustomGroupMapping (LOGIN_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", loginId, groupId);
    }

    private static void call(String method, String path, String body) {
        // Every mutating endpoint under test answers 204 on success. awaitTasks then drains the
        // scheduler so that background distribution has finished before the caller asserts;
        // without it the has and lastNotified checks would race it.
        assertEquals(204, http(method, path, body).status());
        ApiFactoryProvider.getSchedulerAPI().awaitTasks();
    }

    /** Whether the resource has the profile and not marked for delete: true, false (marked) or null (no row). */
    private static Object has(long resourceId, long profileId) {
        // value returns null when no row matches, and has passes that on as null rather than
        // false, which lets tests tell "never had it" from "marked for removal".
        Object marked = value("SELECT MARKED_FOR_DELETE FROM RecentProfileForResource WHERE RESOURCE_ID = ? AND PROFILE_ID = ?", resourceId, profileId);
        // Example: a row with MARKED_FOR_DELETE false yields true, and one with true yields false.
        return marked == null ? null : !(Boolean) marked;
    }

    /** The resource ids of the last notification, which must be a "profile" one. */
    private static String lastNotified() {
        // Both queries take the row with the highest NOTIFICATION_ID, so only the most recent
        // notification is checked, and its command must be profile before its ids are returned.
        assertEquals("profile", value("SELECT COMMAND FROM AgentNotification ORDER BY NOTIFICATION_ID DESC LIMIT 1"));
        return (String) value("SELECT RESOURCE_IDS FROM AgentNotification ORDER BY NOTIFICATION_ID DESC LIMIT 1");
    }

    @Test
    void addOnProfileGoesToGroupMembersAndBackUnlessAnotherGroupGivesIt() throws Exception {
        // Profile 90000 of type 64025 with collection 90001, and 90019 ends in 9 and so is left
        // out of distribution.
        seed(90000, 64025, 90011, 90012, 90019);
        group(90021, 90011, 90012, 90019);
        group(90022, 90012);

        // Group 90021 holds all three computers, yet the notification and rows below cover only
        // 90011 and 90012.
        call("POST", "/manage_addons/90000/groups", "{\"group_ids\": [90021]}");
        assertEquals("90011,90012", lastNotified());
        assertEquals(true, has(90011, 90000));
        assertEquals(true, has(90012, 90000));
        assertNull(has(90019, 90000));
        assertEquals(false, value("SELECT MARKED_FOR_DELETE FROM RecentProfileForGroup WHERE GROUP_ID = 90021 AND PROFILE_ID = 90000"));
        // With no bmp.login.id set, the history records login 1 as the modifier.
        assertEquals(1L, value("SELECT LAST_MODIFIED_BY FROM GroupToProfileHistory WHERE GROUP_ID = 90021 AND COLLECTION_ID = 90001"));
        // The two devices counted under status 12 match the two that got the profile.
        assertEquals(2, value("SELECT RESOURCE_COUNT FROM GroupCollnStatusSummary WHERE GROUP_ID = 90021 AND COLLECTION_ID = 90001 AND STATUS = 12"));
        // The filter file lives under client-data/1/collections/<collection id>, the 1 being the
        // customer id, and the domain file's folder uses the domain name DIST in lower case.
        Path filterXml = Path.of(System.getProperty("server.home"), "client-data", "1", "collections", "90001", "filter.xml");
        assertTrue(Files.readString(filterXml).contains("ID=\"90021\""));
        assertTrue(Files.exists(Path.of(System.getProperty("server.home"), "client-data", "1", "domains", "dist", "bspcollections.xml")));

        // Adding 90022 before removing 90021 gives 90012 a second source of the profile, so only
        // 90011 loses it.
        call("POST", "/manage_addons/90000/groups", "{\"group_ids\": [90022]}");
        call("DELETE", "/manage_addons/90000/groups", "{\"group_ids\": [90021]}");
        // The removal's notification still lists both members of 90021, including 90012, which
        // keeps the profile.
        assertEquals("90011,90012", lastNotified());
        assertNull(has(90011, 90000));
        assertEquals(true, has(90012, 90000));
        // The group's own row is kept and marked for delete rather than removed.
        assertEquals(true, value("SELECT MARKED_FOR_DELETE FROM RecentProfileForGroup WHERE GROUP_ID = 90021 AND PROFILE_ID = 90000"));
        assertFalse(Files.readString(filterXml).contains("ID=\"90021\""));
        assertTrue(Files.readString(filterXml).contains("ID=\"90022\""));
    }

    @Test
    void browserRouterProfileGoesToGroupMembersAndBack() {
        // Type 64011 is the profile type used with the /browser_router endpoints here.
        seed(91000, 64011, 91011);
        group(91021, 91011);
        call("POST", "/browser_router/91000/groups", "{\"group_ids\": [91021]}");
        assertEquals(true, has(91011, 91000));
        // A member that has applied the profile keeps it marked for removal until its agent removes it.
        sql("UPDATE CollnToResources SET STATUS = 6 WHERE RESOURCE_ID = 91011");
        call("DELETE", "/browser_router/91000/groups", "{\"group_ids\": [91021]}");
        // Because status 6 was set, the row stays but is marked for delete (has gives false, not
        // null), and the collection status for the member moves to 16.
        assertEquals(false, has(91011, 91000));
        assertEquals(16, value("SELECT STATUS FROM CollnToResources WHERE RESOURCE_ID = 91011 AND COLLECTION_ID = 91001"));
        assertEquals("91011", lastNotified());
    }

    @Test
    void addOnProfileGoesToManagedDevicesAndBackUnlessAGroupGivesIt() {
        seed(92000, 64025, 92011, 92012, 92019);
        group(92021, 92012);
        call("POST", "/manage_addons/92000/groups", "{\"group_ids\": [92021]}");
        // 92019 ends in 9, so the notification lists only 92011.
        call("POST", "/manage_addons/92000/devices", "{\"device_ids\": [92011, 92019]}");
        assertEquals("92011", lastNotified());
        assertEquals(true, has(92011, 92000));
        assertNull(has(92019, 92000));
        // A direct device association records ASSOCIATED_BY_GROUP false, and the group-membership
        // test below expects true.
        assertEquals(false, value("SELECT ASSOCIATED_BY_GROUP FROM ResourceToProfileHistory WHERE RESOURCE_ID = 92011 AND COLLECTION_ID = 92001"));

        // 92012 was never a direct target but is named in the removal. It keeps the profile
        // through group 92021.
        call("DELETE", "/manage_addons/92000/devices", "{\"device_ids\": [92011, 92012]}");
        assertNull(has(92011, 92000));
        assertEquals(true, has(92012, 92000));
        // PROFILE_COUNT follows the association: 1 for 92012, which still holds it, and 0 for
        // 92011.
        assertEquals(1, value("SELECT PROFILE_COUNT FROM ResourceProfileSummary WHERE RESOURCE_ID = 92012"));
        assertEquals(0, value("SELECT PROFILE_COUNT FROM ResourceProfileSummary WHERE RESOURCE_ID = 92011"));
    }

    @Test
    void computersAddedToAnAssociatedGroupGetItsProfilesAndRemovedOnesLoseThem() {
        seed(93000, 64025, 93011, 93012);
        // The group starts empty, so the association itself distributes to nobody, and members get
        // the profile only once they are added.
        group(93021);
        call("POST", "/manage_addons/93000/groups", "{\"group_ids\": [93021]}");
        // Adding members to a group that already has the profile pushes it to them without another
        // REST call, and the notification lists both.
        CustomGroupUtil.getInstance().addMembersToGroup(93021L, List.of(93011L, 93012L));
        assertEquals("93011,93012", lastNotified());
        assertEquals(true, has(93011, 93000));
        assertEquals(true, value("SELECT ASSOCIATED_BY_GROUP FROM ResourceToProfileHistory WHERE RESOURCE_ID = 93011 AND COLLECTION_ID = 93001"));

        // Removing a member drops its row entirely while the other member keeps the profile.
        CustomGroupUtil.getInstance().removeMembersFromGroup(93021L, List.of(93011L));
        assertNull(has(93011, 93000));
        assertEquals(true, has(93012, 93000));
    }

    @Test
    void aTechnicianTakesBackWhatWasGivenWithinTheirGroupScope() {
        seed(95000, 64025, 95011);
        group(95021, 95011);
        technician(95001, 95021);
        // Acts as technician 95001, whose scope is group 95021. The finally clears the property so
        // later tests act as the default login again.
        System.setProperty("bmp.login.id", "95001");
        try {
            call("POST", "/manage_addons/95000/groups", "{\"group_ids\": [95021]}");
            // A technician's association creates a filter tied to the custom group through
            // FilterToCustomGroupMap for collection 95001.
            assertEquals(95021L, value("SELECT M.GROUP_RESOURCE_ID FROM FilterToCustomGroupMap M JOIN FilterToCollection C ON C.FILTER_ID = M.FILTER_ID WHERE C.COLLECTION_ID = 95001"));
            assertEquals(true, has(95011, 95000));
            call("DELETE", "/manage_addons/95000/groups", "{\"group_ids\": [95021]}");
            // Removing it as the same technician deletes the collection's filter and the member's
            // row.
            assertNull(value("SELECT FILTER_ID FROM FilterToCollection WHERE COLLECTION_ID = 95001"));
            assertNull(has(95011, 95000));
        } finally {
            System.clearProperty("bmp.login.id");
        }
    }

    @Test
    void groupsThatHaveTheProfileAreNotGivenItAgainAndATechnicianKeepsWhatAnAdminGave() {
        seed(96000, 64025, 96011, 96012);
        group(96021, 96011);
        group(96022, 96012);
        call("POST", "/manage_addons/96000/groups", "{\"group_ids\": [96021]}");
        // 96021 already has the profile, so the second POST adds only 96022, and the filter value
        // for 96021 stays at one row.
        call("POST", "/manage_addons/96000/groups", "{\"group_ids\": [96021, 96022]}");
        assertEquals(1L, value("SELECT COUNT(*) FROM FilterComponentValue WHERE ID = '96021'"));
        assertEquals(true, has(96012, 96000));

        technician(96001, 96021);
        System.setProperty("bmp.login.id", "96001");
        try {
            // Technician 96001 is scoped to 96021, but an admin made that association. After the
            // delete the member keeps the profile and the group row stays unmarked.
            call("DELETE", "/manage_addons/96000/groups", "{\"group_ids\": [96021]}");
        } finally {
            System.clearProperty("bmp.login.id");
        }
        assertEquals(true, has(96011, 96000));
        assertEquals(false, value("SELECT MARKED_FOR_DELETE FROM RecentProfileForGroup WHERE GROUP_ID = 96021 AND PROFILE_ID = 96000"));
    }

    @Test
    void unknownOrUnpublishedProfilesAreRefused() {
        seed(94000, 64025);
        // Deleting the ProfileToCollection row leaves the profile without a published collection,
        // which the endpoint refuses with 400. Profile 94999 was never inserted and gives 404.
        sql("DELETE FROM ProfileToCollection WHERE PROFILE_ID = 94000");
        assertEquals(400, http("POST", "/manage_addons/94000/groups", "{\"group_ids\": [94021]}").status());
        assertEquals(404, http("POST", "/manage_addons/94999/devices", "{\"device_ids\": [94011]}").status());
    }
}
