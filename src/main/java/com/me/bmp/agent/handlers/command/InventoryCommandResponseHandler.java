/*
 * Writes one device's inventory response into the database. processResponse looks up the device's
 * customer and calls updateBrowsers, which deletes the device's browser, setting and plugin link
 * rows and adds fresh ones in one batch. Plugin version groups, plugin versions and URLs are
 * resolved through findOrAdd, so an existing row with the same values is reused rather than
 * duplicated. After the batch, installed counts are recomputed for every plugin the device had
 * before or has now. updateHistory then turns each visited or downloaded URL into an id under a
 * site row for its host, and writes visits and downloads one row at a time.
 */
package com.me.bmp.agent.handlers.command;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores an agent's inventory response (the JSON shape is in the README): the device's browsers
 * with their settings and plugins replace the ones it reported before; visited sites and
 * downloads are added to its history.
 */
public class InventoryCommandResponseHandler {
	private static final Logger LOGGER = Logger.getLogger("BMPInventoryLogger");

	/**
	 * Browsers are stored before history. A missing browsers, history or downloads array is read
	 * as empty, so a response without browsers clears the device's browsers and leaves its history
	 * as it was.
	 */
	public void processResponse(JSONObject response) throws Exception {
		Long resourceId = response.getLong("resource_id");
		// The customer id is used only for PluginDetails rows, which are matched per customer.
		Long customerId = (Long) DBUtil.getValueFromDB("Resource", "RESOURCE_ID", resourceId, "CUSTOMER_ID");
		LOGGER.log(Level.INFO, "Processing the inventory response of resource {0}", resourceId);
		updateBrowsers(resourceId, customerId, response.optJSONArray("browsers", new JSONArray()));
		updateHistory(resourceId, response.optJSONArray("history", new JSONArray()), response.optJSONArray("downloads", new JSONArray()));
	}

	private void updateBrowsers(Long resourceId, Long customerId, JSONArray browsers) throws Exception {
		// Plugin ids linked before the delete are kept so that their counts are recomputed too; a
		// plugin the device no longer has must lose this device from its count.
		List pluginIds = DBUtil.getColumnValuesAsList(DataAccess.get("ResourceToPluginRel", equal("ResourceToPluginRel", "MANAGED_RESOURCE_ID", resourceId)).getRows("ResourceToPluginRel"), "INSTALLED_PLUGIN_ID");
		DataAccess.delete("ResourceToPluginRel", equal("ResourceToPluginRel", "MANAGED_RESOURCE_ID", resourceId));
		// Every browser row of the device is removed, so the batch below replaces the reported
		// state rather than merging with it.
		for (String table : new String[] { "ResourceToBrowsers", "ResourceToBrowserSettings", "ResourceToBrowserPluginRel" }) {
			DataAccess.delete(table, equal(table, "RESOURCE_ID", resourceId));
		}
		// New rows collect in one data object and are added together after the loop.
		DataObject dataObject = new WritableDataObject();
		for (int i = 0; i < browsers.length(); i++) {
			JSONObject browser = browsers.getJSONObject(i);
			Integer browserId = browser.getInt("browser_id");
			dataObject.addRow(row("ResourceToBrowsers", "RESOURCE_ID", resourceId, "BROWSER_ID", browserId));
			JSONObject settings = browser.optJSONObject("settings", new JSONObject());
			// Each setting value is stored as text through String.valueOf; for example, a JSON
			// true becomes "true" and 5 becomes "5".
			for (String name : settings.keySet()) {
				dataObject.addRow(row("ResourceToBrowserSettings", "RESOURCE_ID", resourceId, "BROWSER_ID", browserId, "SETTING_NAME", name, "SETTING_VALUE", String.valueOf(settings.get(name))));
			}
			JSONArray plugins = browser.optJSONArray("plugins", new JSONArray());
			for (int j = 0; j < plugins.length(); j++) {
				JSONObject plugin = plugins.getJSONObject(j);
				// The version group is keyed by plugin name and browser. It is added only if no
				// row with exactly these values exists, and a null site type means no Sites row is
				// made.
				Long groupId = findOrAdd(row("PluginVersionGroups", "PLUGIN_NAME", plugin.getString("name"), "BROWSER_ID", browserId), "PLUGIN_VERSION_GROUP_ID", null);
				// optString with a null default leaves the version null when the plugin reports
				// none.
				Long pluginId = findOrAdd(row("PluginDetails", "PLUGIN_VERSION_GROUP_ID", groupId, "PLUGIN_VERSION", plugin.optString("version", null), "CUSTOMER_ID", customerId), "PLUGIN_ID", null);
				// The id may repeat an old one or one seen earlier in this loop; a repeat only
				// repeats a value in the IN lists of updateInstalledCount.
				pluginIds.add(pluginId);
				dataObject.addRow(row("ResourceToPluginRel", "MANAGED_RESOURCE_ID", resourceId, "INSTALLED_PLUGIN_ID", pluginId));
				dataObject.addRow(row("ResourceToBrowserPluginRel", "RESOURCE_ID", resourceId, "BROWSER_ID", browserId, "PLUGIN_ID", pluginId, "STATUS", plugin.optInt("status")));
			}
		}
		// The rows are added only after all the deletes above, so the counting query sees just
		// this device's new links.
		DataAccess.add(dataObject);
		// This must run after the add, because counts come from the ResourceToPluginRel rows now
		// stored.
		updateInstalledCount(pluginIds);
	}

	/** INSTALLED_COUNT of each plugin the device had or has: the number of devices it is installed on. */
	private void updateInstalledCount(List pluginIds) throws DataAccessException {
		DataObject plugins = DataAccess.get("PluginDetails", new Criteria(Column.getColumn("PluginDetails", "PLUGIN_ID"), pluginIds, QueryConstants.IN));
		// This loads the link rows of these plugins across all devices, not only this one.
		DataObject installed = DataAccess.get("ResourceToPluginRel", new Criteria(Column.getColumn("ResourceToPluginRel", "INSTALLED_PLUGIN_ID"), pluginIds, QueryConstants.IN));
		Iterator<Row> rows = plugins.getRows("PluginDetails");
		while (rows.hasNext()) {
			Row plugin = rows.next();
			int count = 0;
			// Counts in memory the loaded link rows whose INSTALLED_PLUGIN_ID matches this plugin;
			// for example, two devices linked to plugin 7 give 2, and none gives 0.
			for (Iterator<Row> it = installed.getRows("ResourceToPluginRel", equal("ResourceToPluginRel", "INSTALLED_PLUGIN_ID", plugin.get("PLUGIN_ID"))); it.hasNext(); it.next()) {
				count++;
			}
			plugin.set("INSTALLED_COUNT", count);
			plugins.updateRow(plugin);
		}
		// The changed rows are written together in one update.
		DataAccess.update(plugins);
	}

	private void updateHistory(Long resourceId, JSONArray history, JSONArray downloads) throws Exception {
		for (int i = 0; i < history.length(); i++) {
			JSONObject visit = history.getJSONObject(i);
			Long urlId = getUrlId(visit.getString("url"));
			// The earlier row for this device and URL is deleted first, so one row per device and
			// URL remains. If a URL appears twice in history, the later entry's time wins.
			DataAccess.delete("ResourceToWebDomains", equal("ResourceToWebDomains", "RESOURCE_ID", resourceId).and(equal("ResourceToWebDomains", "WEB_DOMAIN_ID", urlId)));
			add(row("ResourceToWebDomains", "RESOURCE_ID", resourceId, "WEB_DOMAIN_ID", urlId, "UPDATED_TIME", visit.getLong("visited_time")));
		}
		for (int i = 0; i < downloads.length(); i++) {
			JSONObject download = downloads.getJSONObject(i);
			// Each download adds a new FileInfo row even when the name was stored before, and
			// FILE_ID is read from that row after the add.
			Object fileId = add(row("FileInfo", "FILE_NAME", download.getString("file_name"))).get("FILE_ID");
			// Without referrer_url, the referrer id stays null.
			Long referrerId = download.has("referrer_url") ? getUrlId(download.getString("referrer_url")) : null;
			add(row("DownloadsInfo", "RESOURCE_ID", resourceId, "FILE_ID", fileId, "DOWNLOAD_URL_ID", getUrlId(download.getString("url")), "REFERRER_URL_ID", referrerId,
					"START_TIME", download.getLong("start_time"), "END_TIME", download.getLong("end_time")));
		}
	}

	/** The WebDomainDetails id (a 64008 site) of the URL, under the WebDomains id (a 64004 site) of its host. */
	private Long getUrlId(String url) throws DataAccessException {
		// The host comes from URI.create, which throws on a malformed URL and stops the remaining
		// history and downloads.
		Long domainId = findOrAdd(row("WebDomains", "WEBDOMAIN_NAME", URI.create(url).getHost()), "WEB_DOMAIN_ID", 64004);
		return findOrAdd(row("WebDomainDetails", "WEB_DOMAIN_ID", domainId, "URL", url), "WEB_DOMAIN_DETAILS_ID", 64008);
	}

	/**
	 * The id of the stored row with the given row's values, added when there is none. A site row
	 * (siteType not null) is looked up among sites of that type and gets its id from a new Sites row.
	 */
	private Long findOrAdd(Row row, String idColumn, Integer siteType) throws DataAccessException {
		String table = row.getTableName();
		SelectQuery query = new SelectQueryImpl(Table.getTable(table));
		query.addSelectColumn(Column.getColumn(table, idColumn));
		Criteria criteria = null;
		// Every column set on the row becomes an equality condition, so a match needs all of its
		// values equal.
		for (String column : row.getColumns()) {
			criteria = criteria == null ? equal(table, column, row.get(column)) : criteria.and(equal(table, column, row.get(column)));
		}
		if (siteType != null) {
			// A site table shares its id with a Sites row, so this join limits matches to ids
			// whose site type is siteType.
			query.addJoin(new Join(table, "Sites", new String[] { idColumn }, new String[] { "SITE_ID" }, Join.INNER_JOIN));
			criteria = criteria.and(equal("Sites", "SITE_TYPE", siteType));
		}
		query.setCriteria(criteria);
		// getFirstValue gives null when no row matches; when several match, it takes the first.
		Object id = DataAccess.get(query).getFirstValue(table, idColumn);
		if (id == null) {
			if (siteType != null) {
				// A new Sites row is added first, and its SITE_ID becomes the id of the new row,
				// which keeps both tables on the same id.
				row.set(idColumn, add(row("Sites", "SITE_TYPE", siteType)).get("SITE_ID"));
			}
			// The id is read from the row after it has been added.
			id = add(row).get(idColumn);
		}
		return (Long) id;
	}

	private static Criteria equal(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	/**
	 * Arguments alternate column name and value, as in row("T", "A", 1, "B", 2); an odd count
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static Row row(String table, Object... columnValues) {
		Row row = new Row(table);
		for (int i = 0; i < columnValues.length; i += 2) {
			row.set((String) columnValues[i], columnValues[i + 1]);
		}
		return row;
	}

	/**
	 * Adds the single row at once and returns that same row, so callers can read its id columns
	 * afterwards.
	 */
	private static Row add(Row row) throws DataAccessException {
		DataObject dataObject = new WritableDataObject();
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		return row;
	}
}
