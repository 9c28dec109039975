/*
 * Holds the application's user preferences as one mutable bean whose fields start with built-in
 * defaults, and writes them to settings.yaml in the main folder through Jackson's YAML mapper.
 * loadSettings takes a key/value map that has already been read, fills every field from it through
 * loadValue or an explicit null-or-empty check, and falls back to a default string for each
 * missing key. It then calls saveSettings, so the file is rewritten with the full merged set.
 * Saving reads the public getters, so what a getter returns is what lands in the file. Colour
 * settings come in light and dark pairs, and the Theme overloads pick one value from each pair.
 */
package io.github.mivivia.iptvboss.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.panels.Theme;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javafx.scene.paint.Color;

public class Settings {
	/**
	 * These initializers are the defaults for a newly built object. loadSettings overwrites each
	 * field from the map and uses its own default strings for absent keys, and those do not always
	 * match. For example, saveSizeOnExit and highlightCustomEpg start true here but load as false
	 * when their key is absent, and serverUrl loads as an empty string.
	 */
	private boolean driveEnabled = false;
	private boolean dropboxEnabled = false;
	/**
	 * The Dropbox key, secret and access token are plain strings, so saveSettings writes them into
	 * settings.yaml like any other field.
	 */
	private String dropboxAppKey = "";
	private String dropboxAppSecret = "";
	private String dropboxAccessToken = "";
	private boolean autoLoadLogos = false;
	private boolean highlightMissingEpg = false;
	private boolean highlightMissingLogo = false;
	private boolean useEpgLogoAuto = false;
	private boolean openToEditor = false;
	private boolean saveSizeOnExit = true;
	/**
	 * These are the window size defaults. loadSettings passes the same numbers as "645.0" and
	 * "1060.0", and a stored value must be a Double to pass its (Double) cast.
	 */
	private double sceneHeight = 645;
	private double sceneWidth = 1060;
	private boolean maximized = false;
	private boolean use24HourTime = false;
	private boolean highlightCustomEpg = true;
	/**
	 * The light-theme colours hold the output of JavaFX Color.toString(), while the dark variants
	 * below are "#RRGGBB" literals, so the two sets use different text notations.
	 */
	private String newChannelColor = Color.DARKGREEN.toString();
	private String removedChannelColor = Color.DARKORANGE.toString();
	private String disabledChannelColor = Color.RED.toString();
	private String missingLogoColor = Color.rgb(155, 135, 12).toString();
	private String missingEpgColor = Color.MAROON.toString();
	private String newChannelColorDark = "#00FF7F";
	private String removedChannelColorDark = "#FFB76F";
	private String disabledChannelColorDark = "#E97477";
	private String missingLogoColorDark = "#F3ED69";
	private String missingEpgColorDark = "#DC819C";
	/**
	 * The dummy EPG colour has no dark partner and no Theme overload, so one value serves both
	 * themes.
	 */
	private String dummyEpgColor = "#035EFF";
 	/**
 	 * The escaped tag strings are repeated verbatim in loadSettings, which falls back to them when
 	 * the stored tag is null or empty.
 	 */
 	private String newTag = "\u1d3a\u1d49\u02b7";
	private String liveTag = "\u1d38\u1da6\u1d5b\u1d49";
	private boolean ignorePrefixesWhenSorting = true;
	private boolean numbersFirstWhenSorting = true;
	private boolean autoShutdown = true;
	private int shutdownTime = 15;
	/**
	 * The same numbers (15000, 15, 3, 5 further down) appear as the INT default strings in
	 * loadSettings, where Integer.valueOf parses them.
	 */
	private int timeOut = 15000;
	private boolean disableDummyEpg = false;
	private boolean dbBackupEnabled = true;
	private int dummyLength = 3;
	/**
	 * The path is joined with no separator added, so "output" becomes a subfolder only if
	 * getMainFolder() already ends in one. It is computed once when the object is built and again
	 * in loadSettings.
	 */
	private String outputDirectory = IPTVBoss.getMainFolder() + "output";
	/**
	 * An empty value here is reported as "/" by getCloudFolder.
	 */
	private String cloudFolder = "";
	private String epgFileName = "universal.xml";
	private boolean uploadRawEPG = false;
	private boolean uploadZippedEPG = false;
	private boolean useCustomOutputDirectory = false; 
	private boolean enableUniversalEpg = false;
	private String epgLink = "";
	private String tinyURLEPGLink = "";
	private String epgGZLink = "";
	private String tinyURLEPGGZLink = "";
	private boolean useChannelNumbers = true;
	/**
	 * The same literal is the fallback in loadSettings when the stored user agent is null or
	 * empty.
	 */
	private String userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36";
	private boolean embySupport = false;
	private boolean useExternalDatabase = false;
	private boolean webServerEnabled = false;
	private String serverUrl = "http://localhost";
	private int serverPort = 8001;
	private String databaseServer = "";
	private String databaseServerUsername = "";
	private String databaseServerPassword = "";
	private int backupDays = 5;
	/**
	 * The theme is kept as free text. The colour overloads compare a Theme enum value against
	 * Theme.LIGHT and do not read this string.
	 */
	private String theme = "LIGHT";
	private String token = "";
	private boolean useCuid = false;
	private boolean useLiveViewForSportsGroups = false;
	private boolean autoforce = true;

	private boolean outputOriginalNames = false;


	/**
	 * This tells loadValue how to parse its default string when the key is absent. Only the
	 * BOOLEAN, STRING, DOUBLE and INT values are used in loadSettings.
	 */
	public enum VarType {
	    BOOLEAN, STRING, DOUBLE, INT, LONG
	}

	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * Setters like this one only change the object in memory; nothing reaches settings.yaml until
	 * saveSettings runs. None of the setters checks its argument.
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getDropboxAppKey() {
		return dropboxAppKey;
	}

	public void setDropboxAppKey(String dropboxAppKey) {
		this.dropboxAppKey = dropboxAppKey;
	}

	public String getDropboxAppSecret() {
		return dropboxAppSecret;
	}

	public void setDropboxAppSecret(String dropboxAppSecret) {
		this.dropboxAppSecret = dropboxAppSecret;
	}

	public String getDropboxAccessToken() {
		return dropboxAccessToken;
	}

	public void setDropboxAccessToken(String dropboxAccessToken) {
		this.dropboxAccessToken = dropboxAccessToken;
	}

	public boolean isAutoLoadLogos() {
		return autoLoadLogos;
	}

	public void setAutoLoadLogos(boolean autoLoadLogos) {
		this.autoLoadLogos = autoLoadLogos;
	}

	public boolean isHighlightMissingEpg() {
		return highlightMissingEpg;
	}

	public void setHighlightMissingEpg(boolean highlightMissingEpg) {
		this.highlightMissingEpg = highlightMissingEpg;
	}

	public boolean isHighlightMissingLogo() {
		return highlightMissingLogo;
	}

	public void setHighlightMissingLogo(boolean highlightMissingLogo) {
		this.highlightMissingLogo = highlightMissingLogo;
	}

	public boolean isUseEpgLogoAuto() {
		return useEpgLogoAuto;
	}

	public void setUseEpgLogoAuto(boolean useEpgLogoAuto) {
		this.useEpgLogoAuto = useEpgLogoAuto;
	}

	public boolean isOpenToEditor() {
		return openToEditor;
	}

	public void setOpenToEditor(boolean openToEditor) {
		this.openToEditor = openToEditor;
	}

	public boolean isSaveSizeOnExit() {
		return saveSizeOnExit;
	}

	public void setSaveSizeOnExit(boolean saveSizeOnExit) {
		this.saveSizeOnExit = saveSizeOnExit;
	}

	public double getSceneHeight() {
		return sceneHeight;
	}

	public void setSceneHeight(double sceneHeight) {
		this.sceneHeight = sceneHeight;
	}

	public double getSceneWidth() {
		return sceneWidth;
	}

	public void setSceneWidth(double sceneWidth) {
		this.sceneWidth = sceneWidth;
	}

	public boolean isUse24HourTime() {
		return use24HourTime;
	}

	public void setUse24HourTime(boolean use24HourTime) {
		this.use24HourTime = use24HourTime;
	}

	public boolean isHighlightCustomEpg() {
		return highlightCustomEpg;
	}

	public void setHighlightCustomEpg(boolean highlightCustomEpg) {
		this.highlightCustomEpg = highlightCustomEpg;
	}

	public String getNewChannelColor() {
		return newChannelColor;
	}

	/**
	 * Any Theme other than LIGHT returns the dark variant, and a null theme throws
	 * NullPointerException from equals. Because it takes a parameter, Jackson does not treat this
	 * overload as a property, so only the no-argument getter's value is saved.
	 */
	public String getNewChannelColor(Theme theme) {
		if (theme.equals(Theme.LIGHT)) {
			return newChannelColor;
		} else {
			return newChannelColorDark;
		}
	}

	public void setNewChannelColor(String newChannelColor) {
		this.newChannelColor = newChannelColor;
	}

	public String getRemovedChannelColor() {
		return removedChannelColor;
	}

	/**
	 * This uses the same light/dark choice as getNewChannelColor(Theme): LIGHT gives the light
	 * field, and anything else gives the dark one.
	 */
	public String getRemovedChannelColor(Theme theme) {
		if (theme.equals(Theme.LIGHT)) {
			return removedChannelColor;
		} else {
			return removedChannelColorDark;
		}
	}

	public void setRemovedChannelColor(String removedChannelColor) {
		this.removedChannelColor = removedChannelColor;
	}

	public String getDisabledChannelColor() {
		return disabledChannelColor;
	}

	public String getDisabledChannelColor(Theme theme) {
		if (theme.equals(Theme.LIGHT)) {
			return disabledChannelColor;
		} else {
			return disabledChannelColorDark;
		}
	}

	public void setDisabledChannelColor(String disabledChannelColor) {
		this.disabledChannelColor = disabledChannelColor;
	}

	public String getMissingLogoColor() {
		return missingLogoColor;
	}

	/**
	 * Example: with Theme.LIGHT this returns the Color.toString() form of rgb(155, 135, 12), and
	 * with any other theme it returns "#F3ED69" unless that has been changed.
	 */
	public String getMissingLogoColor(Theme theme) {
		if (theme.equals(Theme.LIGHT)) {
			return missingLogoColor;
		} else {
			return missingLogoColorDark;
		}
	}

	public void setMissingLogoColor(String missingLogoColor) {
		this.missingLogoColor = missingLogoColor;
	}

	public String getMissingEpgColor() {
		return missingEpgColor;
	}

	public String getMissingEpgColor(Theme theme) {
		if (theme.equals(Theme.LIGHT)) {
			return missingEpgColor;
		} else {
			return missingEpgColorDark;
		}
	}

	public void setMissingEpgColor(String missingEpgColor) {
		this.missingEpgColor = missingEpgColor;
	}

	public String getDummyEpgColor() {
		return dummyEpgColor;
	}

	public void setDummyEpgColor(String dummyEpgColor) {
		this.dummyEpgColor = dummyEpgColor;
	}

	public boolean isDriveEnabled() {
		return driveEnabled;
	}

	public void setDriveEnabled(boolean driveEnabled) {
		this.driveEnabled = driveEnabled;
	}

	public boolean isDropboxEnabled() {
		return dropboxEnabled;
	}

	public void setDropboxEnabled(boolean dropboxEnabled) {
		this.dropboxEnabled = dropboxEnabled;
	}

	/**
	 * This writes this object through its public getters to the main folder plus "settings.yaml",
	 * replacing any existing content. An IOException, including a Jackson serialization error,
	 * goes to the application's error handler and is not rethrown, so callers cannot tell whether
	 * the write succeeded.
	 */
	public void saveSettings() {
		try {
			// A new mapper is built on every call, and the YAMLFactory makes writeValue produce
			// YAML instead of JSON.
			ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
			mapper.writeValue(new File(IPTVBoss.getMainFolder() + "settings.yaml"), this);
		} catch (IOException e) {
			IPTVBoss.getErrorHandler().handleError("IOException", "An IOException Occured", e);
		}
	}
	
	// Returns the stored value, or the default parsed as the given type
	public Object loadValue(Map<String, Object> settingsMap, String variable, VarType type, String defaultValue) {
		// A present value comes back exactly as stored, with no conversion to the requested type;
		// only the default string is parsed. An absent key and a key mapped to null both take the
		// default path. Example: {"timeOut": 30000} returns 30000 as stored, while an empty map
		// with INT and "15000" returns Integer 15000.
		if (settingsMap.get(variable) != null) {
			return settingsMap.get(variable);
		} else {
			switch(type) {
	        case BOOLEAN:
	        	// Boolean.valueOf ignores case: "TRUE" gives true, and "FALSE" or any other text
	        	// gives false.
	        	return Boolean.valueOf(defaultValue);
	        case STRING:
        		return defaultValue;
	        case DOUBLE:
	        	// Double.valueOf and Integer.valueOf throw NumberFormatException if the default
	        	// string does not parse, so each default passed in must be a valid literal for its
	        	// type.
	        	return Double.valueOf(defaultValue);
	        case INT:
	        	return Integer.valueOf(defaultValue);
	        case LONG:
	            break;
	        default:
				break;
			} 
		}	
		return false;
	}
	
	/**
	 * The settingsMap must not be null. Each present value must already have the field's Java type
	 * (Boolean, String, Double or Integer), because loadValue returns it unconverted and the cast
	 * here then throws ClassCastException. The keys are the field names, which are also the
	 * property names Jackson derives from the getters when saving.
	 */
	public void loadSettings(Map<String, Object> settingsMap) {
		driveEnabled = (Boolean) loadValue(settingsMap, "driveEnabled", VarType.BOOLEAN, "FALSE");
		dropboxEnabled = (Boolean) loadValue(settingsMap, "dropboxEnabled", VarType.BOOLEAN, "FALSE");
		dropboxAppKey = (String) loadValue(settingsMap, "dropboxAppKey", VarType.STRING, "");
		dropboxAppSecret= (String) loadValue(settingsMap, "dropboxAppSecret", VarType.STRING, "");
		dropboxAccessToken = (String) loadValue(settingsMap, "dropboxAccessToken", VarType.STRING, "");
		autoLoadLogos = (Boolean) loadValue(settingsMap, "autoLoadLogos", VarType.BOOLEAN, "FALSE");
		highlightMissingEpg = (Boolean) loadValue(settingsMap, "highlightMissingEpg", VarType.BOOLEAN, "FALSE");
		highlightMissingLogo = (Boolean) loadValue(settingsMap, "highlightMissingLogo", VarType.BOOLEAN, "FALSE");
		useEpgLogoAuto = (Boolean) loadValue(settingsMap, "useEpgLogoAuto", VarType.BOOLEAN, "FALSE");
		openToEditor = (Boolean) loadValue(settingsMap, "openToEditor", VarType.BOOLEAN, "FALSE");
		saveSizeOnExit = (Boolean) loadValue(settingsMap, "saveSizeOnExit", VarType.BOOLEAN, "FALSE");
		// A whole number stored as an Integer would fail this Double cast; only the default path
		// guarantees a Double.
		sceneHeight = (Double) loadValue(settingsMap, "sceneHeight", VarType.DOUBLE, "645.0");
		sceneWidth = (Double) loadValue(settingsMap, "sceneWidth", VarType.DOUBLE, "1060.0");
		maximized = (Boolean) loadValue(settingsMap, "maximized", VarType.BOOLEAN, "FALSE");
		use24HourTime = (Boolean) loadValue(settingsMap, "use24HourTime", VarType.BOOLEAN, "FALSE");
		highlightCustomEpg = (Boolean) loadValue(settingsMap, "highlightCustomEpg", VarType.BOOLEAN, "FALSE");
		newChannelColor = (String) loadValue(settingsMap, "newChannelColor", VarType.STRING, Color.DARKGREEN.toString());
		removedChannelColor = (String) loadValue(settingsMap, "removedChannelColor", VarType.STRING, Color.DARKORANGE.toString());
		disabledChannelColor = (String) loadValue(settingsMap, "disabledChannelColor", VarType.STRING, Color.RED.toString());
		missingLogoColor = (String) loadValue(settingsMap, "missingLogoColor", VarType.STRING, Color.rgb(155, 135, 12).toString());
		missingEpgColor = (String) loadValue(settingsMap, "missingEpgColor", VarType.STRING, Color.MAROON.toString());
		dummyEpgColor = (String) loadValue(settingsMap, "dummyEpgColor", VarType.STRING, "#035EFF");
		// newTag and liveTag are read directly rather than through loadValue, so an empty string
		// falls back to the default as well as an absent key does. A non-String value throws
		// ClassCastException at the isEmpty check.
		if (settingsMap.get("newTag") != null && !((String) settingsMap.get("newTag")).isEmpty()) {
			setNewTag((String) settingsMap.get("newTag"));
		} else {
			setNewTag("\u1d3a\u1d49\u02b7");
		}
		if (settingsMap.get("liveTag") != null && !((String) settingsMap.get("liveTag")).isEmpty()) {
			setLiveTag((String) settingsMap.get("liveTag"));
		} else {
			setLiveTag("\u1d38\u1da6\u1d5b\u1d49");
		}
		ignorePrefixesWhenSorting = (Boolean) loadValue(settingsMap, "ignorePrefixesWhenSorting", VarType.BOOLEAN, "TRUE");
		numbersFirstWhenSorting = (Boolean) loadValue(settingsMap, "numbersFirstWhenSorting", VarType.BOOLEAN, "TRUE");
		// A missing timeOut parses "15000" into Integer 15000, which unboxes into the int field.
		timeOut = (Integer) loadValue(settingsMap, "timeOut", VarType.INT, "15000");
		autoShutdown = (Boolean) loadValue(settingsMap, "autoShutdown", VarType.BOOLEAN, "TRUE");
		shutdownTime = (Integer) loadValue(settingsMap, "shutdownTime", VarType.INT, "15");
		disableDummyEpg = (Boolean) loadValue(settingsMap, "disableDummyEpg", VarType.BOOLEAN, "FALSE");
		dbBackupEnabled = (Boolean) loadValue(settingsMap, "dbBackupEnabled", VarType.BOOLEAN, "TRUE");
		dummyLength = (Integer) loadValue(settingsMap, "dummyLength", VarType.INT, "3");
		// The default path is recomputed from getMainFolder() at load time, in the same way as the
		// field initializer.
		outputDirectory = (String) loadValue(settingsMap, "outputDirectory", VarType.STRING, IPTVBoss.getMainFolder() + "output");
		// An absent or empty folder stays empty in the field, but saveSettings writes "/" because
		// it reads getCloudFolder.
		cloudFolder = (String) loadValue(settingsMap, "cloudFolder", VarType.STRING, "");
		epgFileName = (String) loadValue(settingsMap, "epgFileName", VarType.STRING, "universal.xml");
		uploadRawEPG = (Boolean) loadValue(settingsMap, "uploadRawEPG", VarType.BOOLEAN, "FALSE");
		uploadZippedEPG  = (Boolean) loadValue(settingsMap, "uploadZippedEPG", VarType.BOOLEAN, "FALSE");
		useCustomOutputDirectory  = (Boolean) loadValue(settingsMap, "useCustomOutputDirectory", VarType.BOOLEAN, "FALSE");
		enableUniversalEpg = (Boolean) loadValue(settingsMap, "enableUniversalEpg", VarType.BOOLEAN, "FALSE");
		epgLink = (String) loadValue(settingsMap, "epgLink", VarType.STRING, "");
		tinyURLEPGLink = (String) loadValue(settingsMap, "tinyURLEPGLink", VarType.STRING, "");
		epgGZLink = (String) loadValue(settingsMap, "epgGZLink", VarType.STRING, "");
		tinyURLEPGGZLink = (String) loadValue(settingsMap, "tinyURLEPGGZLink", VarType.STRING, "");
		useChannelNumbers  = (Boolean) loadValue(settingsMap, "useChannelNumbers", VarType.BOOLEAN, "TRUE");
		// The default is used when the key is null or holds an empty string. Any other value is
		// kept as it is, including one made only of spaces.
		if (settingsMap.get("userAgent") == null || (settingsMap.get("userAgent") != null && ((String) settingsMap.get("userAgent")).isEmpty())) {
			setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36");
		} else {
			setUserAgent((String) settingsMap.get("userAgent"));
		}
		embySupport  = (Boolean) loadValue(settingsMap, "embySupport", VarType.BOOLEAN, "FALSE");		
		useExternalDatabase  = (Boolean) loadValue(settingsMap, "useExternalDatabase", VarType.BOOLEAN, "FALSE");
		webServerEnabled  = (Boolean) loadValue(settingsMap, "webServerEnabled", VarType.BOOLEAN, "FALSE");
		serverUrl = (String) loadValue(settingsMap, "serverUrl", VarType.STRING, "");
		serverPort = (Integer) loadValue(settingsMap, "serverPort", VarType.INT, "8001");
		databaseServer = (String) loadValue(settingsMap, "databaseServer", VarType.STRING, "");
		databaseServerUsername = (String) loadValue(settingsMap, "databaseServerUsername", VarType.STRING, "");
		databaseServerPassword = (String) loadValue(settingsMap, "databaseServerPassword", VarType.STRING, "");
		backupDays = (Integer) loadValue(settingsMap, "backupDays", VarType.INT, "5");
		// Any text is accepted as the theme; nothing here checks it against the Theme values.
		theme = (String) loadValue(settingsMap, "theme", VarType.STRING, "LIGHT");
		// Each of these lines reads only its own key, so their order does not matter; only the
		// final saveSettings must come after all of them.
		newChannelColorDark = (String) loadValue(settingsMap, "newChannelColorDark", VarType.STRING, "#00FF7F");
		removedChannelColorDark  = (String) loadValue(settingsMap, "removedChannelColorDark", VarType.STRING, "#FFB76F");
		disabledChannelColorDark = (String) loadValue(settingsMap, "disabledChannelColorDark", VarType.STRING, "#E97477");
		missingLogoColorDark = (String) loadValue(settingsMap, "missingLogoColorDark", VarType.STRING, "#F3ED69");
		missingEpgColorDark = (String) loadValue(settingsMap, "missingEpgColorDark", VarType.STRING, "#DC819C");
		token = (String) loadValue(settingsMap, "token", VarType.STRING, "");
		autoforce = (Boolean) loadValue(settingsMap, "autoforce", VarType.BOOLEAN, "TRUE");
		outputOriginalNames  = (Boolean) loadValue(settingsMap, "outputOriginalNames", VarType.BOOLEAN, "FALSE");
		useCuid = (Boolean) loadValue(settingsMap, "useCuid", VarType.BOOLEAN, "FALSE");
		useLiveViewForSportsGroups = (Boolean) loadValue(settingsMap, "useLiveViewForSportsGroups", VarType.BOOLEAN, "FALSE");
		// This runs last so the file is rewritten with the complete set, including defaults for
		// keys that were absent. Called any earlier, it would miss the assignments that follow it.
		saveSettings();		
	}

	public boolean isMaximized() {
		return maximized;
	}

	public void setMaximized(boolean maximized) {
		this.maximized = maximized;
	}

	/**
	 * loadSettings sets this through setNewTag, so it is never left null or empty after a load.
	 */
	public String getNewTag() {
		return newTag;
	}

	public void setNewTag(String newTag) {
		this.newTag = newTag;
	}

	public String getLiveTag() {
		return liveTag;
	}

	public void setLiveTag(String liveTag) {
		this.liveTag = liveTag;
	}

	public boolean isIgnorePrefixesWhenSorting() {
		return ignorePrefixesWhenSorting;
	}

	public void setIgnorePrefixesWhenSorting(boolean ignorePrefixesWhenSorting) {
		this.ignorePrefixesWhenSorting = ignorePrefixesWhenSorting;
	}

	public boolean isNumbersFirstWhenSorting() {
		return numbersFirstWhenSorting;
	}

	public void setNumbersFirstWhenSorting(boolean numbersFirstWhenSorting) {
		this.numbersFirstWhenSorting = numbersFirstWhenSorting;
	}

	public boolean isAutoShutdown() {
		return autoShutdown;
	}

	public void setAutoShutdown(boolean autoShutdown) {
		this.autoShutdown = autoShutdown;
	}

	public int getShutdownTime() {
		return shutdownTime;
	}

	public void setShutdownTime(int shutdownTime) {
		this.shutdownTime = shutdownTime;
	}

	public boolean isDisableDummyEpg() {
		return disableDummyEpg;
	}

	public void setDisableDummyEpg(boolean disableDummyEpg) {
		this.disableDummyEpg = disableDummyEpg;
	}

	public boolean isDbBackupEnabled() {
		return dbBackupEnabled;
	}

	public void setDbBackupEnabled(boolean dbBackupEnabled) {
		this.dbBackupEnabled = dbBackupEnabled;
	}

	public int getDummyLength() {
		return dummyLength;
	}

	public void setDummyLength(int dummyLength) {
		this.dummyLength = dummyLength;
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
	}

	/**
	 * A null or empty folder is reported as "/" while the field keeps its own value. Example:
	 * after setCloudFolder("") this returns "/", and a save then stores "/", which a later load
	 * keeps as is.
	 */
	public String getCloudFolder() {
		if (cloudFolder != null && !cloudFolder.isEmpty()) {
			return cloudFolder;
		} else {
			return "/";
		}
	}

	/**
	 * Null and empty are accepted here; the getter masks both as "/".
	 */
	public void setCloudFolder(String cloudFolder) {
		this.cloudFolder = cloudFolder;
	}

	public String getEpgFileName() {
		return epgFileName;
	}

	public void setEpgFileName(String epgFileName) {
		this.epgFileName = epgFileName;
	}

	public boolean isUploadRawEPG() {
		return uploadRawEPG;
	}

	public void setUploadRawEPG(boolean uploadRawEPG) {
		this.uploadRawEPG = uploadRawEPG;
	}

	public boolean isUploadZippedEPG() {
		return uploadZippedEPG;
	}

	public void setUploadZippedEPG(boolean uploadZippedEPG) {
		this.uploadZippedEPG = uploadZippedEPG;
	}

	public boolean isUseCustomOutputDirectory() {
		return useCustomOutputDirectory;
	}

	public void setUseCustomOutputDirectory(boolean useCustomOutputDirectory) {
		this.useCustomOutputDirectory = useCustomOutputDirectory;
	}

	public boolean isEnableUniversalEpg() {
		return enableUniversalEpg;
	}

	public void setEnableUniversalEpg(boolean enableUniversalEpg) {
		this.enableUniversalEpg = enableUniversalEpg;
	}

	/**
	 * The four EPG link fields load with empty defaults, and no code here derives one link from
	 * another.
	 */
	public void setEpgLink(String epgLink) {
		this.epgLink = epgLink;
	}
	
	public void setTinyURLEPGLink(String tinyURLEPGLink) {
		this.tinyURLEPGLink = tinyURLEPGLink;
	}
	
	public void setEpgGZLink(String epgGZLink) {
		this.epgGZLink = epgGZLink;
	}
	
	public void setTinyURLEPGGZLink(String tinyURLEPGGZLink) {
		this.tinyURLEPGGZLink = tinyURLEPGGZLink;
	}

	public String getTinyURLEPGGZLink() {
		return tinyURLEPGGZLink;
	}

	public String getEpgLink() {
		return epgLink;
	}
	
	public String getTinyURLEPGLink() {
		return tinyURLEPGLink;
	}
	
	public String getEpgGZLink() {
		return epgGZLink;
	}
	
	public boolean isUseChannelNumbers() {
		return useChannelNumbers;
	}

	public void setUseChannelNumbers(boolean useChannelNumbers) {
		this.useChannelNumbers = useChannelNumbers;
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Any value is stored, including an empty string. Only loadSettings replaces an empty user
	 * agent with the default.
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public boolean isEmbySupport() {
		return embySupport;
	}

	public void setEmbySupport(boolean embySupport) {
		this.embySupport = embySupport;
	}
	
	public boolean isUseExternalDatabase() {
		return useExternalDatabase;
	}

	public void setUseExternalDatabase(boolean useExternalDatabase) {
		this.useExternalDatabase = useExternalDatabase;
	}

	public boolean isWebServerEnabled() {
		return webServerEnabled;
	}

	public void setWebServerEnabled(boolean webServerEnabled) {
		this.webServerEnabled = webServerEnabled;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public int getServerPort() {
		return serverPort;
	}

	/**
	 * The port is not range-checked. It loads as 8001 when absent, and a stored value must be an
	 * Integer for the cast.
	 */
	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getDatabaseServer() {
		return databaseServer;
	}

	public void setDatabaseServer(String databaseServer) {
		this.databaseServer = databaseServer;
	}

	public String getDatabaseServerUsername() {
		return databaseServerUsername;
	}

	public void setDatabaseServerUsername(String databaseServerUsername) {
		this.databaseServerUsername = databaseServerUsername;
	}

	/**
	 * Jackson derives the property name databaseServerPassword from this getter, which matches the
	 * map key that loadSettings reads.
	 */
	public String getDatabaseServerPassword() {
		return databaseServerPassword;
	}

	/**
	 * This assigns the field read by getDatabaseServerPassword and is the only setter for it, so
	 * callers must use the name as it stands.
	 */
	public void setGetDatabaseServerPassword(String getDatabaseServerPassword) {
		this.databaseServerPassword = getDatabaseServerPassword;
	}
	
	public int getBackupDays() {
		return backupDays;
	}

	public void setBackupDays(int backupDays) {
		this.backupDays = backupDays;
	}

	/**
	 * This returns the raw stored text, "LIGHT" by default. The colour overloads take a Theme enum
	 * instead, so callers convert between the two themselves.
	 */
	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
	}

	public String getNewChannelColorDark() {
		return newChannelColorDark;
	}

	public void setNewChannelColorDark(String newChannelColorDark) {
		this.newChannelColorDark = newChannelColorDark;
	}

	public String getRemovedChannelColorDark() {
		return removedChannelColorDark;
	}

	public void setRemovedChannelColorDark(String removedChannelColorDark) {
		this.removedChannelColorDark = removedChannelColorDark;
	}

	public String getDisabledChannelColorDark() {
		return disabledChannelColorDark;
	}

	public void setDisabledChannelColorDark(String disabledChannelColorDark) {
		this.disabledChannelColorDark = disabledChannelColorDark;
	}

	public String getMissingLogoColorDark() {
		return missingLogoColorDark;
	}

	public void setMissingLogoColorDark(String missingLogoColorDark) {
		this.missingLogoColorDark = missingLogoColorDark;
	}

	public String getMissingEpgColorDark() {
		return missingEpgColorDark;
	}

	public void setMissingEpgColorDark(String missingEpgColorDark) {
		this.missingEpgColorDark = missingEpgColorDark;
	}

	/**
	 * The token loads with an empty default and is saved with the other fields.
	 */
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * This flag starts true and also loads as true when its key is absent, so both defaults agree.
	 */
	public boolean isAutoforce() {
		return autoforce;
	}

	public void setAutoforce(boolean autoforce) {
		this.autoforce = autoforce;
	}

	public boolean isOutputOriginalNames() {
		return outputOriginalNames;
	}

	public void setOutputOriginalNames(boolean outputOriginalNames) {
		this.outputOriginalNames = outputOriginalNames;
	}

	public boolean isUseCuid() {
		return useCuid;
	}

	public void setUseCuid(boolean useCuid) {
		this.useCuid = useCuid;
	}

	/**
	 * Like most of the flags, this one starts false and loads as false when its key is absent.
	 */
	public boolean isUseLiveViewForSportsGroups() {
		return useLiveViewForSportsGroups;
	}

	public void setUseLiveViewForSportsGroups(boolean useLiveViewForSportsGroups) {
		this.useLiveViewForSportsGroups = useLiveViewForSportsGroups;
	}

}
