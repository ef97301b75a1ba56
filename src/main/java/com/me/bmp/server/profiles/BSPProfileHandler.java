/*
 * Stores and reads browser-policy profiles as Profile rows, ProfilePayload rows whose PAYLOAD_DATA
 * holds the settings as JSON text, and one Collection row plus one ProfileToCollection row per
 * publish. Every public call that takes PROFILE_ID from the request resolves it through
 * profileRow, which throws PROFILE0001 when no row matches; payload lookups add a match on that
 * profile. Reads go through rows and writes through write or delete, and each of these turns a
 * DataAccessException into a GENERIC0005 APIException that carries the cause. A profile's answer
 * gets its latest COLLECTION_ID and PROFILE_VERSION from latestVersion.
 */
package com.me.bmp.server.profiles;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.bmp.server.api.common.APIException;
import com.me.bmp.server.config.BMPProfileAssociateHandler;
import com.me.bmp.util.JSONUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The profile store that the add-on management, browser router and compliance profiles share: a
 * Profile row, its payloads (ProfilePayload, the settings kept as JSON text) and its published
 * versions (a Collection row and a ProfileToCollection row each). Request keys are read ignoring
 * case, so the client's keys and the upper-cased server keys both work; answers carry the column
 * names as keys. A profile is found by its id only among the current customer's profiles of the
 * store's types; any other id is unknown.
 */
public class BSPProfileHandler {

    private static final String PROFILE = "Profile";
    private static final String PAYLOAD = "ProfilePayload";
    private static final String PROFILE_COLLN = "ProfileToCollection";

    /**
     * These are the types this store serves. They scope profileRow and the one-argument
     * getProfilesList, while createProfile takes its type separately.
     */
    private final Integer[] profileTypes;

    public BSPProfileHandler(Integer... profileTypes) {
        this.profileTypes = profileTypes;
    }

    /** Creates a profile of the given type; CUSTOMER_ID and CREATED_BY default to the current login's. */
    public JSONObject createProfile(JSONObject request, int profileType) {
        Row row = new Row(PROFILE);
        // A CUSTOMER_ID in the request wins over the login's customer; text that is not a number
        // makes toLong throw NumberFormatException.
        Long customerID = toLong(JSONUtil.getFirstValueIgnoreCase(request, "CUSTOMER_ID"));
        row.set("CUSTOMER_ID", customerID != null ? customerID : CustomerInfoUtil.getInstance().getCustomerId());
        row.set("PROFILE_TYPE", profileType);
        // A new profile starts with platform type -1; setModified below replaces it when the
        // request carries PLATFORM_TYPE.
        row.set("PLATFORM_TYPE", -1);
        row.set("CREATED_BY", userID(request, "CREATED_BY"));
        row.set("CREATION_TIME", System.currentTimeMillis());
        row.set("IS_MOVED_TO_TRASH", false);
        // Fills the name, description and LAST_MODIFIED fields from the request before the insert.
        setModified(row, request);
        write(row, true);
        // The insert fills PROFILE_ID into the row, so getProfile can look up the new profile's
        // payloads, which at this point are an empty list.
        return getProfile(row);
    }

    /**
     * The current customer's profiles of the given types, in or out of trash ("trash"), filtered by
     * "search" (name), "criteria" (platform type) and "published".
     */
    public JSONObject getProfilesList(JSONObject request, Integer... profileTypes) {
        Criteria criteria = customerProfiles(profileTypes)
                .and(new Criteria(Column.getColumn(PROFILE, "IS_MOVED_TO_TRASH"), isTrue(request, "trash"), QueryConstants.EQUAL));
        Object search = JSONUtil.getFirstValueIgnoreCase(request, "search");
        if (search != null) {
            // The * wildcards on both sides match the search text anywhere in the name; for
            // example, "dev" matches "Web dev rules".
            criteria = criteria.and(new Criteria(Column.getColumn(PROFILE, "PROFILE_NAME"), "*" + search + "*", QueryConstants.LIKE, false));
        }
        Object platformType = JSONUtil.getFirstValueIgnoreCase(request, "criteria");
        if (platformType != null) {
            // The value must be numeric text and filters only on PLATFORM_TYPE.
            criteria = criteria.and(new Criteria(Column.getColumn(PROFILE, "PLATFORM_TYPE"), Integer.valueOf(platformType.toString()), QueryConstants.EQUAL));
        }
        JSONArray profiles = new JSONArray();
        for (Row row : rows(PROFILE, criteria, "PROFILE_ID", true)) {
            JSONObject profile = profileJSON(row);
            // The published filter runs after the query: a profile passes only when profileJSON
            // found a ProfileToCollection row for it, so count is the length after filtering.
            if (!isTrue(request, "published") || profile.has("COLLECTION_ID")) {
                profiles.put(profile);
            }
        }
        return new JSONObject().put("profiles", profiles).put("count", profiles.length());
    }

    /** The current customer's profiles of the store's types, filtered as above. */
    public JSONObject getProfilesList(JSONObject request) {
        return getProfilesList(request, profileTypes);
    }

    /** The profile with its payloads (PAYLOADS) and, once published, its latest COLLECTION_ID and PROFILE_VERSION. */
    public JSONObject getProfile(JSONObject request) {
        return getProfile(profileRow(profileID(request)));
    }

    private JSONObject getProfile(Row profileRow) {
        JSONObject profile = profileJSON(profileRow);
        JSONArray payloads = new JSONArray();
        // Payloads come back in PAYLOAD_ID order, each one being its stored settings plus
        // PAYLOAD_ID and PROFILE_ID.
        for (Row row : rows(PAYLOAD, new Criteria(Column.getColumn(PAYLOAD, "PROFILE_ID"), profileRow.get("PROFILE_ID"), QueryConstants.EQUAL), "PAYLOAD_ID", true)) {
            payloads.put(payloadJSON(row));
        }
        return profile.put("PAYLOADS", payloads);
    }

    /** Changes the name, description and platform type that the request holds. */
    public void modifyProfile(JSONObject request) {
        Row row = profileRow(profileID(request));
        // Name, description or platform type left out of the request keep their stored values,
        // while the modifier and modified time are refreshed on every call.
        setModified(row, request);
        write(row, false);
    }

    /** A new, unpublished profile with the same fields and copies of the payloads. */
    public JSONObject cloneProfile(JSONObject request) {
        Row source = profileRow(profileID(request));
        Row row = new Row(PROFILE);
        // Copies every column from the source, including CUSTOMER_ID, PROFILE_TYPE, description
        // and platform type, before the fields below are reset.
        for (String column : source.getColumns()) {
            row.set(column, source.get(column));
        }
        // Clearing the key lets the insert assign a new PROFILE_ID instead of reusing the
        // source's.
        row.set("PROFILE_ID", null);
        // For example, a profile named "Kiosk" is cloned as "Kiosk - Copy".
        row.set("PROFILE_NAME", source.get("PROFILE_NAME") + " - Copy");
        // With an empty request, userID falls back to the logged-in user, and setModified keeps
        // the copied name, description and platform type.
        row.set("CREATED_BY", userID(new JSONObject(), "CREATED_BY"));
        row.set("CREATION_TIME", System.currentTimeMillis());
        row.set("IS_MOVED_TO_TRASH", false);
        setModified(row, new JSONObject());
        // The new profile row must be written first so that its PROFILE_ID exists for the copied
        // payloads.
        write(row, true);
        for (Row payload : rows(PAYLOAD, new Criteria(Column.getColumn(PAYLOAD, "PROFILE_ID"), source.get("PROFILE_ID"), QueryConstants.EQUAL), "PAYLOAD_ID", true)) {
            // Each source payload row has its PAYLOAD_ID cleared and its PROFILE_ID pointed at the
            // copy before it is inserted as a new row.
            payload.set("PAYLOAD_ID", null);
            payload.set("PROFILE_ID", row.get("PROFILE_ID"));
            write(payload, true);
        }
        return getProfile(row);
    }

    public void moveProfileToTrash(JSONObject request) {
        Row row = profileRow(profileID(request));
        // Only sets the flag; payloads and published versions remain. The profile then lists only
        // when trash is true, though a lookup by id still finds it.
        row.set("IS_MOVED_TO_TRASH", true);
        setModified(row, new JSONObject());
        write(row, false);
    }

    /** Adds a payload whose settings are the request's keys other than PROFILE_ID and PAYLOAD_ID. */
    public JSONObject addPayload(JSONObject request) {
        Row row = new Row(PAYLOAD);
        // Resolving the profile first rejects an id outside this customer's profiles of the
        // store's types before anything is written.
        row.set("PROFILE_ID", profileRow(profileID(request)).get("PROFILE_ID"));
        // Keys keep the request's case. For example, {PROFILE_ID: 5, homepage: "x"} stores
        // {"homepage":"x"}, and a stray key such as CUSTOMER_ID would be stored as a setting too.
        row.set("PAYLOAD_DATA", settings(request).toString());
        write(row, true);
        return payloadJSON(row);
    }

    /** Replaces the payload's settings when the request holds any; with the ids alone nothing changes. */
    public JSONObject modifyPayload(JSONObject request) {
        Row row = payloadRow(request);
        JSONObject settings = settings(request);
        // The new settings replace the stored JSON whole rather than merging with it, so keys left
        // out of the request are dropped.
        if (!settings.isEmpty()) {
            row.set("PAYLOAD_DATA", settings.toString());
            write(row, false);
        }
        return payloadJSON(row);
    }

    public void deletePayload(JSONObject request) {
        // payloadRow first checks that the payload belongs to the named profile and throws
        // PROFILE0001 otherwise, so only a matching id reaches the delete.
        delete(PAYLOAD, new Criteria(Column.getColumn(PAYLOAD, "PAYLOAD_ID"), payloadRow(request).get("PAYLOAD_ID"), QueryConstants.EQUAL));
    }

    /** Publishes the profile as a new collection with the next PROFILE_VERSION; answers PROFILE_ID, COLLECTION_ID, PROFILE_VERSION. */
    public JSONObject publishProfile(JSONObject request) {
        Row profile = profileRow(profileID(request));
        Row latest = latestVersion(profile.getLong("PROFILE_ID"));
        // Versions count up from 1 per profile: with versions 1 and 2 on record, latestVersion
        // returns 2 and this publish gets 3.
        int version = latest == null ? 1 : latest.getInt("PROFILE_VERSION") + 1;
        Row collection = new Row("Collection");
        // The name is the profile name plus the version, for example "Kiosk v3". The collection is
        // inserted first so that its COLLECTION_ID exists for the link row.
        collection.set("COLLECTION_NAME", profile.get("PROFILE_NAME") + " v" + version);
        collection.set("CUSTOMER_ID", profile.get("CUSTOMER_ID"));
        write(collection, true);
        Row row = new Row(PROFILE_COLLN);
        row.set("COLLECTION_ID", collection.get("COLLECTION_ID"));
        row.set("PROFILE_ID", profile.get("PROFILE_ID"));
        row.set("PROFILE_VERSION", version);
        write(row, true);
        return rowJSON(row);
    }

    public void associateProfilesToGroups(JSONObject request) throws DataAccessException {
        // Both directions use the same handler call; the last argument is false here and true in
        // disassociateProfilesToGroups.
        BMPProfileAssociateHandler.getInstance().associateProfileToGroups(this, request, false);
    }

    public void disassociateProfilesToGroups(JSONObject request) throws DataAccessException {
        BMPProfileAssociateHandler.getInstance().associateProfileToGroups(this, request, true);
    }

    /** The profile published as the collection, or null. */
    public Long getProfileIDFromCollectionID(Long collectionID) {
        // Unlike profileRow, this lookup does not filter by customer or profile type.
        List<Row> rows = rows(PROFILE_COLLN, new Criteria(Column.getColumn(PROFILE_COLLN, "COLLECTION_ID"), collectionID, QueryConstants.EQUAL), "COLLECTION_ID", true);
        return rows.isEmpty() ? null : rows.get(0).getLong("PROFILE_ID");
    }

    private Row latestVersion(Long profileID) {
        // The rows are sorted by PROFILE_VERSION in descending order, so the first row is the
        // highest version; a profile that was never published gives null.
        List<Row> rows = rows(PROFILE_COLLN, new Criteria(Column.getColumn(PROFILE_COLLN, "PROFILE_ID"), profileID, QueryConstants.EQUAL), "PROFILE_VERSION", false);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private JSONObject profileJSON(Row row) {
        JSONObject profile = rowJSON(row);
        Row latest = latestVersion(row.getLong("PROFILE_ID"));
        if (latest != null) {
            // Only the latest version's collection is shown; earlier links stay in
            // ProfileToCollection.
            profile.put("COLLECTION_ID", latest.get("COLLECTION_ID")).put("PROFILE_VERSION", latest.get("PROFILE_VERSION"));
        }
        return profile;
    }

    private static JSONObject payloadJSON(Row row) {
        // The id columns are put after parsing, so they override any setting with the same name;
        // settings() already keeps those names out when storing.
        return new JSONObject(row.getString("PAYLOAD_DATA")).put("PAYLOAD_ID", row.get("PAYLOAD_ID")).put("PROFILE_ID", row.get("PROFILE_ID"));
    }

    private static JSONObject rowJSON(Row row) {
        JSONObject json = new JSONObject();
        // Keys are the column names as stored. JSONObject.put removes a key whose value is null,
        // so null columns are absent from the answer.
        row.getColumns().forEach(column -> json.put(column, row.get(column)));
        return json;
    }

    private static JSONObject settings(JSONObject request) {
        JSONObject settings = new JSONObject();
        for (String key : request.keySet()) {
            // equalsIgnoreCase also matches "profile_id" or "Payload_Id", so ids stay out of the
            // stored settings whatever their case.
            if (!key.equalsIgnoreCase("PROFILE_ID") && !key.equalsIgnoreCase("PAYLOAD_ID")) {
                settings.put(key, request.get(key));
            }
        }
        return settings;
    }

    private static void setModified(Row row, JSONObject request) {
        for (String column : new String[]{"PROFILE_NAME", "PROFILE_DESCRIPTION", "PLATFORM_TYPE"}) {
            Object value = JSONUtil.getFirstValueIgnoreCase(request, column);
            if (value != null) {
                // PLATFORM_TYPE must parse as an integer, so "2" and 2 both become 2; the other
                // two columns take the value's text.
                row.set(column, column.equals("PLATFORM_TYPE") ? Integer.valueOf(value.toString()) : value.toString());
            }
        }
        // The modifier comes from the request's LAST_MODIFIED_BY when present, otherwise from the
        // logged-in user.
        row.set("LAST_MODIFIED_BY", userID(request, "LAST_MODIFIED_BY"));
        row.set("LAST_MODIFIED_TIME", System.currentTimeMillis());
    }

    private static Long userID(JSONObject request, String key) {
        Long userID = toLong(JSONUtil.getFirstValueIgnoreCase(request, key));
        return userID != null ? userID : ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
    }

    private static Long profileID(JSONObject request) {
        return toLong(JSONUtil.getFirstValueIgnoreCase(request, "PROFILE_ID"));
    }

    private static Long toLong(Object value) {
        // Numbers and numeric text both work, so "17" and 17 give 17; other text throws
        // NumberFormatException.
        return value == null ? null : Long.valueOf(value.toString());
    }

    private static boolean isTrue(JSONObject request, String key) {
        Object value = JSONUtil.getFirstValueIgnoreCase(request, key);
        // Boolean.parseBoolean ignores case, so "TRUE" and true count, while "yes" or 1 count as
        // false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /** The current customer's profiles of the types. */
    private static Criteria customerProfiles(Integer... profileTypes) {
        // The customer is taken from the current login, not from the request.
        return new Criteria(Column.getColumn(PROFILE, "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(PROFILE, "PROFILE_TYPE"), profileTypes, QueryConstants.IN));
    }

    private Row profileRow(Long profileID) {
        // An id owned by another customer, or of a type this store does not serve, fails the same
        // way as an id that does not exist.
        Criteria criteria = customerProfiles(profileTypes).and(new Criteria(Column.getColumn(PROFILE, "PROFILE_ID"), profileID, QueryConstants.EQUAL));
        List<Row> rows = rows(PROFILE, criteria, "PROFILE_ID", true);
        if (rows.isEmpty()) {
            throw new APIException("PROFILE0001");
        }
        return rows.get(0);
    }

    private Row payloadRow(JSONObject request) {
        Criteria criteria = new Criteria(Column.getColumn(PAYLOAD, "PAYLOAD_ID"), toLong(JSONUtil.getFirstValueIgnoreCase(request, "PAYLOAD_ID")), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn(PAYLOAD, "PROFILE_ID"), profileRow(profileID(request)).get("PROFILE_ID"), QueryConstants.EQUAL));
        List<Row> rows = rows(PAYLOAD, criteria, "PAYLOAD_ID", true);
        if (rows.isEmpty()) {
            throw new APIException("PROFILE0001");
        }
        return rows.get(0);
    }

    private static List<Row> rows(String table, Criteria criteria, String sortColumn, boolean ascending) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        query.setCriteria(criteria);
        query.addSortColumn(new SortColumn(table, sortColumn, ascending));
        List<Row> rows = new ArrayList<>();
        try {
            DataObject dataObject = DataAccess.get(query);
            // Only this table's rows are taken from the fetched DataObject and copied into a plain
            // list for the callers.
            for (Iterator<Row> it = dataObject.getRows(table); it.hasNext(); ) {
                rows.add(it.next());
            }
        } catch (DataAccessException e) {
            throw failure(e);
        }
        return rows;
    }

    /** Inserts the row (the database fills an unset key into it) or updates it by its key. */
    private static void write(Row row, boolean added) {
        WritableDataObject dataObject = new WritableDataObject();
        if (added) {
            dataObject.addRow(row);
        } else {
            dataObject.updateRow(row);
        }
        try {
            DataAccess.update(dataObject);
        } catch (DataAccessException e) {
            throw failure(e);
        }
    }

    private static void delete(String table, Criteria criteria) {
        try {
            DataAccess.delete(table, criteria);
        } catch (DataAccessException e) {
            throw failure(e);
        }
    }

    private static APIException failure(DataAccessException e) {
        APIException exception = new APIException("GENERIC0005");
        // initCause keeps the DataAccessException as the cause, while the thrown exception carries
        // only the GENERIC0005 code.
        exception.initCause(e);
        return exception;
    }
}
