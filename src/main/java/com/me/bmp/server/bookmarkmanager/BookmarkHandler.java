package com.me.bmp.server.bookmarkmanager;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the managed bookmarks of a configuration and gives them the Chromium ManagedBookmarks
 * shape.
 */
public class BookmarkHandler {

    /**
     * The "data_object" of the request as settings: the top-level folder name and the bookmark
     * rows in id order, each with its parent id (none for a top-level entry) and a url unless it
     * is a folder.
     */
    public JSONObject getBookmarkSettings(JSONObject request) throws DataAccessException {
        DataObject dataObject = (DataObject) request.get("data_object");
        JSONObject settings = new JSONObject();
        settings.put("toplevel_name", dataObject.getFirstValue("BookmarkConfigurations", "TOPLEVEL_NAME"));
        List<Row> rows = new ArrayList<>();
        dataObject.getRows("BookmarkDetails").forEachRemaining(rows::add);
        rows.sort(Comparator.comparing((Row row) -> (Long) row.get("BOOKMARK_ID")));
        JSONArray bookmarks = new JSONArray();
        for (Row row : rows) {
            bookmarks.put(new JSONObject().put("bookmark_id", row.get("BOOKMARK_ID")).put("parent_id", row.get("PARENT_BOOKMARK_ID"))
                    .put("name", row.get("BOOKMARK_NAME")).put("url", row.get("BOOKMARK_URL")));
        }
        settings.put("bookmarks", bookmarks);
        return settings;
    }

    /** The ManagedBookmarks list: the optional toplevel_name entry, then the bookmark tree. */
    public JSONArray convertToChromeConfiguration(JSONObject settings) {
        JSONArray managedBookmarks = new JSONArray();
        if (settings.has("toplevel_name")) {
            managedBookmarks.put(new JSONObject().put("toplevel_name", settings.get("toplevel_name")));
        }
        managedBookmarks.putAll(children(settings.getJSONArray("bookmarks"), null));
        return managedBookmarks;
    }

    private JSONArray children(JSONArray bookmarks, Object parentId) {
        JSONArray children = new JSONArray();
        for (int i = 0; i < bookmarks.length(); i++) {
            JSONObject bookmark = bookmarks.getJSONObject(i);
            if (Objects.equals(bookmark.opt("parent_id"), parentId)) {
                JSONObject entry = new JSONObject().put("name", bookmark.get("name"));
                if (bookmark.has("url")) {
                    entry.put("url", bookmark.get("url"));
                } else {
                    entry.put("children", children(bookmarks, bookmark.get("bookmark_id")));
                }
                children.put(entry);
            }
        }
        return children;
    }

    /** The ManagedBookmarks list of the configuration in the data object. */
    public JSONArray getManagedBookmarks(DataObject dataObject) throws DataAccessException {
        return convertToChromeConfiguration(getBookmarkSettings(new JSONObject().put("data_object", dataObject)));
    }
}
