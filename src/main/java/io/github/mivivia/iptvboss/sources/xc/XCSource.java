/*
 * Represents a source served through a player_api.php endpoint and runs its sync. sync() first
 * refreshes categories through updateCategories, which downloads one JSON file per category type
 * into the temp directory, reads it with Jackson and merges its entries into the inherited
 * category map. Only if that succeeds does it hand channel parsing to the shared XC parser. A
 * successful run saves the source, runs the inherited cleanup, logging and layout steps and copies
 * username, password, expiry and max connections into a user credential; a failed or throwing run
 * is recorded as failed. With a GUI, a channel-number refresh is then queued on the JavaFX thread.
 */
package io.github.mivivia.iptvboss.sources.xc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.SourceSyncCancellation;
import io.github.mivivia.iptvboss.sources.SourceSyncCancelledException;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.loggers.LogLevel;
import io.github.mivivia.iptvboss.utils.requests.RequestManager;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

public class XCSource extends Source {

	private boolean useM3uForSeries;
	private int batchSize;
	/**
	 * Kept as text; a successful sync parses it with Long.parseLong into the matching user
	 * credential.
	 */
	private String expiry;
	/**
	 * Copied unchanged into the matching user credential on each successful sync.
	 */
	private String maxConnections;
	private String timezone;


	/**
	 * Full constructor, which also sets forceSync and safeMode; a null or empty color or colorDark
	 * falls back to a fixed hex default.
	 */
	public XCSource(int id, String name, String type, String username, String password, String streamFormat, String url, boolean syncOnStart,
			String lastSync, boolean autoDeleteRemoved, boolean autoEnabledNewCategories, int days, String lastOuput, boolean usem3useries,
			int batchSize, boolean forceSync, String expiry, String maxConnections, String color, String colordark, boolean ignoreVod,
			boolean ignoreSeries, boolean safeMode, String prefix, boolean useAsPrefix, boolean outputVod, boolean outputSeries, String timezone,
			String customSportsChannelNames) {
		this.sourceid = id;
		this.name = name;
		this.type = type;
		this.streamFormat = streamFormat;
		this.username = username;
		this.password = password;
		this.url = url;
		this.syncOnStart = syncOnStart;
		this.autoDeleteRemoved = autoDeleteRemoved;
		this.daysToWaitForRemoval = days;
		this.autoEnableNewCategories = autoEnabledNewCategories;
		this.lastSync = lastSync;
		this.lastOutput = lastOuput;
		this.useM3uForSeries = usem3useries;
		this.batchSize = batchSize;
		this.forceSync = forceSync;
		this.expiry = expiry;
		this.maxConnections = maxConnections;
		this.color = color;
		this.colorDark = colordark;
		this.ignoreVod = ignoreVod;
		this.ignoreSeries = ignoreSeries;
		this.safeMode = safeMode;
		this.prefix = prefix;
		this.useAsPrefix = useAsPrefix;
		if (this.color == null || this.color.equalsIgnoreCase("")) {
			this.color = "#0000FF";
		}
		if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
			this.colorDark = "#00FFFF";
		}
		this.outputVodToM3u = outputVod;
		this.outputSeriesToM3u = outputSeries;
		this.timezone = timezone;
		this.customSportsChannelNames = customSportsChannelNames;
	}
	
	/**
	 * Same as the constructor above but without forceSync and safeMode, which keep the value
	 * Source gives them.
	 */
	public XCSource(int sourceId, String name, String type, String username, String password, String streamFormat, String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved,
			boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput, boolean useM3uForSeries, int batchSize, String expiry, String maxConnections,
			String color, String colorDark, boolean ignoreVod, boolean ignoreSeries, String prefix, boolean useAsPrefix, boolean outputVod, boolean outputSeries,
			String timezone, String customSportsChannelNames) {
		this.sourceid = sourceId;
		this.name = name;
		this.type = type;
		this.streamFormat = streamFormat;
		this.username = username;
		this.password = password;
		this.url = url;
		this.syncOnStart = syncOnStart;
		this.autoDeleteRemoved = autoDeleteRemoved;
		this.daysToWaitForRemoval = daysToWaitForRemoval;
		this.autoEnableNewCategories = autoEnableNewCategories;
		this.lastSync = lastSync;
		this.lastOutput = lastOutput;
		this.useM3uForSeries = useM3uForSeries;
		this.batchSize = batchSize;
		this.expiry = expiry;
		this.maxConnections = maxConnections;
		this.color = color;
		this.colorDark = colorDark;
		this.ignoreVod = ignoreVod;
		this.ignoreSeries = ignoreSeries;
		this.prefix = prefix;
		this.useAsPrefix = useAsPrefix;
		if (this.color == null || this.color.equalsIgnoreCase("")) {
			this.color = "#0000FF";
		}
		if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
			this.colorDark = "#00FFFF";
		}
		this.outputVodToM3u = outputVod;
		this.outputSeriesToM3u = outputSeries;
		this.timezone = timezone;
		this.customSportsChannelNames = customSportsChannelNames;
	}
	
	/**
	 * Plain sync with conversion turned off.
	 */
	@Override
	public void sync(boolean forceDeleteRemoved, boolean firstSync) {
		sync(forceDeleteRemoved, firstSync, false);
	}
	
	/**
	 * conversion is only forwarded to the XC parser's parseFile; all other steps are the same
	 * either way.
	 */
	public void sync(boolean forceDeleteRemoved, boolean firstSync, boolean conversion) {
		
		// putIfAbsent keeps existing lists and adds empty ones, so category merging and the
		// cleanup steps find all three types.
		this.categories.putIfAbsent(Category.Type.LIVE, new ArrayList<Category>());
		this.categories.putIfAbsent(Category.Type.VOD, new ArrayList<Category>());
		this.categories.putIfAbsent(Category.Type.SERIES, new ArrayList<Category>());
		String syncTime = getSyncTime();
		String runId = IPTVBoss.getCurrentSyncRunId();

		// The start mark is saved before any download, so the stored record shows the run as
		// started before network work begins.
		markSyncStarted(runId);
		IPTVBoss.getDatabase().updateSource(this);
		refreshCustomSportsChannelNamesCache();
		SourceSyncCancellation.check();

		IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("source", this.getName())
				.setVariable("time", MetadataTimeUtil.formatForDisplay(syncTime, MetadataTimeUtil.resolveDisplayZone()))
				.setVariable("type", "XC")
				.format("source.syncing"), LogLevel.INFO);
		boolean successfulSync;
		// Channels are parsed only when updateCategories returns true, so a failed category
		// download or read also skips channel parsing and the run counts as failed.
		try {
			successfulSync = updateCategories(syncTime, ignoreVod, ignoreSeries);
			if (successfulSync) {
				successfulSync = IPTVBoss.getXCParser().parseFile(this, syncTime, firstSync, conversion);
			}
		} catch (SourceSyncCancelledException exception) {
			throw exception;
		} catch (RuntimeException exception) {
			successfulSync = false;
			IPTVBoss.getMainLogger().write("XC source sync failed for " + getName()
					+ " during category or channel processing: " + exception.getClass().getSimpleName()
					+ ": " + Objects.toString(exception.getMessage(), "No error message"), LogLevel.INFO);
			IPTVBoss.getMainLogger().write(exception, LogLevel.INFO);
		}
		SourceSyncCancellation.check();
		// The last cancellation check runs before closeCancellationBoundary is called.
		SourceSyncCancellation.closeCancellationBoundary();

		// When checkNoGuiState() is false the method returns before success or failure handling
		// and logging; the run is marked aborted and saved unless a no-GUI run is being postponed.
		if (!IPTVBoss.checkNoGuiState()) {
			if (!IPTVBoss.isPostponingNoGuiRun()) {
				markSyncAborted(runId);
				IPTVBoss.getDatabase().updateSource(this);
			}
			return;
		}

		if (successfulSync) {
			// lastSync is set before markSyncSucceeded and the save, so the persisted record
			// carries the new time.
			this.lastSync = syncTime;
			markSyncSucceeded(runId, syncTime);
			IPTVBoss.getDatabase().updateSource(this);

			if (this.autoDeleteRemoved || forceDeleteRemoved) {
				removedDeletedChannels(forceDeleteRemoved);
			}
			removedDeletedCategories();
			sendDeletedChannelsToLogger();
			sendAddedChannelsToLogger();
			updateLayoutsWithNewCategories();
			saveCategories();

			// With no users yet, a new user is created and each credential for this source gets
			// the username, password, expiry and max connections and is enabled; an expiry that
			// Long.parseLong rejects, including null or empty text, becomes 0, while "12345"
			// becomes 12345.
			if (IPTVBoss.getSourceManager().getUsers().isEmpty()) {
				User user = IPTVBoss.getSourceManager().addNewUser();
				for (User.Credential credential : user.getCredentials()) {
					if (credential.getSourceId() == this.getSourceId()) {
						credential.setPassword(this.getPassword());
						credential.setUsername(this.getUsername());
						try {
							credential.setExpiry(Long.parseLong(this.getExpiry()));
						} catch (NumberFormatException e) {
							credential.setExpiry(0L);
						}
						credential.setMaxConnections(this.getMaxConnections());
						credential.setEnabled(true);
					}
				}
				IPTVBoss.getDatabase().updateUser(user);
			} else {
				// Otherwise the user returned by getUser(1) is updated; here an expiry that does
				// not parse leaves the credential's previous expiry in place, and the enabled flag
				// is not touched.
				User user = IPTVBoss.getSourceManager().getUser(1);
				for (User.Credential credential : user.getCredentials()) {
					if (credential.getSourceId() == this.getSourceId()) {
						credential.setPassword(this.getPassword());
						credential.setUsername(this.getUsername());
						try {
							credential.setExpiry(Long.parseLong(this.getExpiry()));
						} catch (NumberFormatException e) {
						}
						credential.setMaxConnections(this.getMaxConnections());
					}
				}
				IPTVBoss.getDatabase().updateUser(user);
			}

		} else {
			markSyncFailed(runId);
			IPTVBoss.getDatabase().updateSource(this);

		}

		if (successfulSync) {
			IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("source", this.getName())
							.setVariable("type", "XC")
							.format("source.synced"), LogLevel.INFO);
		} else {
			IPTVBoss.getMainLogger().write(new TextFormatter().setVariable("source", this.getName())
							.setVariable("type", "XC")
							.format("source.syncFailed"), LogLevel.INFO);
		}

		// Platform.runLater runs the refresh on the JavaFX application thread; the editor lists
		// are refreshed only when the menu bar exists and the layout editor panel is shown.
		if (IPTVBoss.isUsingGUI()) {
			Runnable requestUpdateChannelNumbersEvent = () -> {
				updateChannelNumbers();
				if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().isOnLayoutEditorPanel()) {
					IPTVBoss.getLayoutsEditorPane().updateGroupList();
					IPTVBoss.getLayoutsEditorPane().updateChannelList();
				}
			};
			Platform.runLater(requestUpdateChannelNumbersEvent);
		}

	}

	/**
	 * Refreshes LIVE, then VOD, then SERIES, and returns false as soon as one fetch fails, leaving
	 * later types untouched; a type that is ignored is not fetched and counts as a success.
	 */
	public boolean updateCategories(String syncTime, boolean ignoreVod, boolean ignoreSeries) {
		SourceSyncCancellation.check();
		boolean success = updateCategoriesFromJSON("get_live_categories", syncTime, Category.Type.LIVE);
		if (success) {
			SourceSyncCancellation.check();
			if (!ignoreVod) {
				success = updateCategoriesFromJSON("get_vod_categories", syncTime, Category.Type.VOD);
			} else {
				// For an ignored type, each stored category is removed from the database and the
				// list is replaced by an empty one, so categories synced earlier are dropped once
				// the type is ignored.
				this.categories.computeIfAbsent(Category.Type.VOD, k -> new ArrayList<Category>());
				for (Category category : this.categories.get(Category.Type.VOD)) {
					SourceSyncCancellation.check();
					IPTVBoss.getDatabase().removeCategory(category);
				}
				this.categories.put(Category.Type.VOD, new ArrayList<Category>());
			}
			if (success) {
				SourceSyncCancellation.check();
				if (!ignoreSeries) {
					success = updateCategoriesFromJSON("get_series_categories", syncTime, Category.Type.SERIES);
				} else {
					this.categories.computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<Category>());
					for (Category category : this.categories.get(Category.Type.SERIES)) {
						SourceSyncCancellation.check();
						IPTVBoss.getDatabase().removeCategory(category);
					}
					this.categories.put(Category.Type.SERIES, new ArrayList<Category>());
				}
			}
		}
		return success;
	}

	/**
	 * The request is built by appending player_api.php directly to url, so url must end where that
	 * path can follow, as in base/ +
	 * player_api.php?username=u&password=p&action=get_live_categories.
	 */
	private boolean updateCategoriesFromJSON(String action, String syncTime, Category.Type type) {
		if (RequestManager.download(url + "player_api.php?username=" + username + "&password=" + password + "&action=" + action,
				IPTVBoss.getTempDirectory() + sourceid + "_" + type.toString().toLowerCase() + ".json", true, false)) {
			try {
				return updateCategoriesFromFile(syncTime, type);
			} catch (IOException e) {
				IPTVBoss.getMainLogger().write(e, LogLevel.INFO);
				return false;
			}
		}

		return false;
	}

	/**
	 * Reads the downloaded JSON, iterating over the elements of its root node as category objects,
	 * and merges them into the category map by id; the file is deleted only after every element
	 * has been processed, and a read error propagates as IOException.
	 */
	private boolean updateCategoriesFromFile(String syncTime, Category.Type type) throws IOException {
		File file = new File(IPTVBoss.getTempDirectory() + sourceid + "_" + type.toString().toLowerCase() + ".json");
		ObjectMapper m = new ObjectMapper();
		// A missing file counts as a failed fetch.
		if (!file.exists()) {
			return false;
		}
		JsonNode rootNode = m.readTree(file);
		Iterator<JsonNode> it = rootNode.elements();

		// New categories are numbered from one past the current getCategories() size and the
		// counter advances only for categories actually added, so existing ones keep their order.
		int order = getCategories().size() + 1;
		JsonNode node;
		while (it.hasNext()) {
			SourceSyncCancellation.check();
			node = it.next();

			// Elements without a category_id are skipped.
			if (node.get("category_id") != null) {
				// toString on a text node gives its JSON form with quotes, so cutting the first
				// and last characters leaves the plain name; the JSON text "Sports" becomes
				// Sports.
				String name = node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1);
				// The id is stripped of surrounding double quotes, so the string "12" and the
				// number 12 both give the key 12; the lookup also matches on source id and type
				// name.
				Category cat = getCategory(StringUtils.strip(node.get("category_id").toString(), "\""), this.sourceid, type.toString());
				// An existing category keeps its order and flags and only gets the new sync time
				// and name.
				if (cat != null) {
					cat.setLastSync(syncTime);
					cat.setName(name);
				} else {
					// A new category is included or not according to autoEnableNewCategories,
					// starts with no EPG and takes the next order number.
					cat = new Category(type, StringUtils.strip(node.get("category_id").toString(), "\""),
							node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1), syncTime,
							this.autoEnableNewCategories, order, this.sourceid, false, false, EpgSourceIds.NO_EPG);
					order++;
					// The lists are ensured again because updateCategories is public and can run
					// without sync's preparation.
					this.categories.putIfAbsent(Category.Type.LIVE, new ArrayList<Category>());
					this.categories.putIfAbsent(Category.Type.VOD, new ArrayList<Category>());
					this.categories.putIfAbsent(Category.Type.SERIES, new ArrayList<Category>());
					this.categories.get(type).add(cat);

					// Only new categories that come out included are recorded in newCategories.
					if (cat.isIncluded()) {
						this.newCategories.add(cat);
					}
				}

			}
		}

		// The temporary file is removed after a full pass, and true is returned even when no
		// element had a category_id.
		Utils.deleteFile(file);
		return true;

	}

	public boolean useM3uForSeries() {
		return useM3uForSeries;
	}

	public void setUseM3uForSeries(boolean value) {
		this.useM3uForSeries = value;

	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String getExpiry() {
		return expiry;
	}

	public void setExpiry(String expiry) {
		this.expiry = expiry;
	}

	public String getMaxConnections() {
		return maxConnections;
	}

	public void setMaxConnections(String maxConnections) {
		this.maxConnections = maxConnections;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

}
