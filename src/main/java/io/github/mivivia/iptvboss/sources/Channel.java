/*
 * Holds one playlist entry from a source, whether live channel, movie or series, along with its
 * EPG mapping, logo, catchup settings, VOD metadata, episode list and cached advanced-dummy (AED)
 * presentation state. The getChannelUrl overloads build playback URLs according to the kind of
 * source, substituting a user's credentials and alternate host where the source uses them. Output
 * name and logo resolution first asks AedStateResolver for channels mapped to the dummy EPG
 * source, then falls back to the cached lastAED values when AEDStateValidity accepts them, and
 * finally applies the source prefix or suffix. Sorting uses a natural order that compares digit
 * runs as numbers, and Episode reuses the same splitter. Shared state is reached through IPTVBoss
 * static accessors for the database, source manager, config and EPG manager.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.epg.EpgChannel;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.services.AEDStateValidity;
import io.github.mivivia.iptvboss.services.AedChannelNameService;
import io.github.mivivia.iptvboss.services.AedDefaultsService;
import io.github.mivivia.iptvboss.services.AedResolutionContext;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serializable, so every non-transient field is persisted with the object, and
 * activeAedLookupChannelName comes back null after deserialization.
 */
public class Channel implements  Comparable<Channel>, Serializable {

    /**
     * Key into the database and source manager; each URL builder and output-name method resolves
     * the owning Source from this id.
     */
    private int sourceId;
    /**
     * Must be non-null before any getChannelUrl call or either equals method, because those call
     * equals on it directly.
     */
    private Category.Type type;

    private String duration;
    /**
     * Compared against EpgSourceIds.DUMMY and CHANNEL_NAME_DUMMY to switch name, logo and tvg-id
     * output into their dummy-EPG paths.
     */
    private int epgSourceId;
    /**
     * For dummy-mapped channels this is the key passed to the EPG manager to find the advanced
     * dummy channel definition.
     */
    private String tvgid;
    private String orgTvgid;
    private String tvglogo;
    private String orgLogo;
    private boolean updateLogoOnSync;
    private String updateLogoSource;
    private String categoryId;
    private String originalCategoryId;
    private String channelname;
    private int channelOrder;
    private String orginalChannelName;
    private String channelUrl;
    private String lastSync;
    /**
     * Stream id that the XC URL builders insert between the credentials and the file extension.
     */
    private String channelKey;
    private boolean catchup = false;
    private String catchupString;
    private String catchupSource;
    private int catchupDays;
    private String timeshift;
    private int tvgrec;
    private boolean userCreated;
    private boolean ignoreNameChanges;
    private long addedToBoss;

    //VOD only
    private String added;
    private String year;
    private String title;
    private double rating;
    private double rating_5based;
    private String containerType;
    private String plot;
    private String cast;
    private String director;
    private String genre;
    private String release_date;
    private String backdrop;
    private String youtube_trailer;
    private String run_time;

    //Series only
    private ArrayList<Episode> episodes = new ArrayList<>();

    private String groupTitle;
    private String cuid;
    private String sxmType;
    private boolean magicMapped;
    /**
     * Shares the lastAED naming prefix with the cached AED fields below; the output methods read
     * only the cached name and logo.
     */
    private long lastAdvDumOutput;
    private boolean aedNeedsRefresh;
    /**
     * Cached AED name and logo, returned by the output methods only when
     * AEDStateValidity.isStoredAedPresentationValid accepts this channel for its dummy definition.
     */
    private String lastAEDUpdateChannelName;
    private String lastAEDUpdateLogo;
    private String lastAEDEvent;
    private String lastAEDLeague;
    private String teamBasedAEDTeam;
    private long lastAEDStartTime;
    private boolean lastAEDRegexExplicitDate;
    private boolean staleEventName;
    private String aedLookupChannelName;
    /**
     * Transient override that takes priority in getAedParseChannelName; it is not stored, so it
     * lasts only while this object stays in memory.
     */
    private transient String activeAedLookupChannelName;
    private boolean useAedLookupChannelName;
    private String EXTVLCOPT;
    private int AEDNumber;

    public int getChannelOrder() {
        return channelOrder;
    }

    public void setChannelOrder(int x) {
        this.channelOrder = x;
    }

    public boolean catchupEnabled() {
        return catchup;
    }

    public void setCatchupEnabled(boolean state) {
        this.catchup = state;
    }

    public void setEpgSourceId(int d) {
        this.epgSourceId = d;
    }

    public int getEpgSourceId() {
        return epgSourceId;
    }

    public void setType(Category.Type type) {
        this.type = type;
    }

    public Category.Type getType() {
        return type;
    }

    public void setSourceId(int x) {
        this.sourceId = x;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setDuration(String d) {
        this.duration = d;
    }

    public void setTvgid(String d) {
        this.tvgid = d;
    }

    public void setTvglogo(String d) {
        this.tvglogo = d;
    }

    public String getTvglogo() {
        return tvglogo;
    }

    public void setChannelName(String d) {
        this.channelname = d;
    }

    public void setChannelUrl(String d) {
        this.channelUrl = d;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public void setLastSync(String d) {
        this.lastSync = d;
    }

    public String getDuration() {
        return duration;
    }

    public String getTvgid() {
        return tvgid;
    }

    public String getChannelname() {
        return channelname;
    }

    /**
     * Precedence is the in-memory override, then the stored lookup name, then the real channel
     * name; a blank override such as " " is skipped, so a stale blank value never hides the stored
     * lookup name.
     */
    public String getAedParseChannelName() {
        if (activeAedLookupChannelName != null && !activeAedLookupChannelName.isBlank()) {
            return activeAedLookupChannelName;
        }
        if (aedLookupChannelName != null && !aedLookupChannelName.isBlank()) {
            return aedLookupChannelName;
        }
        return channelname;
    }

    public String getAedLookupChannelName() {
        return aedLookupChannelName;
    }

    /**
     * Blank input is stored as null, so readers only need a null check to know whether a lookup
     * name is set.
     */
    public void setAedLookupChannelName(String aedLookupChannelName) {
        if (aedLookupChannelName != null && !aedLookupChannelName.isBlank()) {
            this.aedLookupChannelName = aedLookupChannelName;
        } else {
            this.aedLookupChannelName = null;
        }
    }

    public String getActiveAedLookupChannelName() {
        return activeAedLookupChannelName;
    }

    /**
     * Same blank-to-null rule as the stored lookup name, keeping getAedParseChannelName's fallback
     * chain consistent.
     */
    public void setActiveAedLookupChannelName(String activeAedLookupChannelName) {
        if (activeAedLookupChannelName != null && !activeAedLookupChannelName.isBlank()) {
            this.activeAedLookupChannelName = activeAedLookupChannelName;
        } else {
            this.activeAedLookupChannelName = null;
        }
    }

    public boolean isUseAedLookupChannelName() {
        return useAedLookupChannelName;
    }

    public void setUseAedLookupChannelName(boolean useAedLookupChannelName) {
        this.useAedLookupChannelName = useAedLookupChannelName;
    }

    /**
     * Clears only the transient override and the use flag; the stored aedLookupChannelName stays
     * in place and is still used by getAedParseChannelName.
     */
    public void clearAedLookupChannelName() {
        this.activeAedLookupChannelName = null;
        this.useAedLookupChannelName = false;
    }

    /**
     * With databaseCall true this returns the stored value: channelUrl for M3U and other sources,
     * or just the trimmed server URL for XC. With databaseCall false it returns a playable link,
     * and for series that needs an episode; a null episode on that path returns "" instead of a
     * link.
     */
    public String getChannelUrl(boolean databaseCall, Episode episode) {
        if (!databaseCall && type.equals(Category.Type.SERIES) && episode == null) {
            return "";
        }
        // Uses the database's view of sources, unlike the user overload, which asks the source
        // manager.
        Source source = IPTVBoss.getDatabase().getSource(sourceId);
        if (source instanceof M3USource) {
            // An M3U series keeps a complete URL in each episode's stream id, so the episode's
            // value is returned rather than the channel's own URL.
            if (type.equals(Category.Type.SERIES) && !databaseCall) {
                return episode.getStreamId();
            } else {
                return channelUrl;
            }
        } else if (source instanceof XCSource) {
            StringBuilder url = new StringBuilder();
            // The server URL is appended as-is, so the joined path is correct only if it already
            // ends with '/'.
            url.append(source.getUrl().trim());
            if (!databaseCall) {
                if (type.equals(Category.Type.LIVE)) {
                    if (source.getStreamFormat().equalsIgnoreCase("m3u8")) {
                        url.append("live/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".").append(source.getStreamFormat().toLowerCase());
                    } else {
                        url.append("live/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".ts");
                    }
                } else if (type.equals(Category.Type.VOD)) {
                    url.append("movie/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".").append(getContainerType());
                } else if (type.equals(Category.Type.SERIES)) {
                    // An episode with no container cannot take the series/user/pass/id.ext form,
                    // so its stream id is returned unchanged as the link.
                    if (episode.getContainer() == null || episode.getContainer().isEmpty()) {
                        return episode.getStreamId();
                    }
                    url.append("series/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(episode.getStreamId()).append(".").append(episode.getContainer());
                }
            }
            return url.toString();
        } else {
            // Other source kinds pass URLs through, except YouTube pages, which are fetched over
            // the network on each call to pull out a stream manifest.
            if (channelUrl.contains("www.youtube.com")) {
                return getYoutubeLink(channelUrl);
            } else {
                return channelUrl;
            }
        }
    }

    /**
     * Builds the link a specific user gets. The source comes from the source manager, and the
     * user's stored credential for that source supplies the username, password and alternate URL.
     * If the user has no matching credential, username and password are "", so the built URL
     * carries empty path segments. An episode is required for series, because it is dereferenced
     * without a null check.
     */
    public String getChannelUrl(User user, Episode episode) {
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        String newPass = getPassword(user, source);
        String newUser = getUsername(user, source);
        String altUrl = getAltUrl(user, source);
        if (source instanceof M3USource) {
            // Only password-protected M3U sources embed credentials in the stored URLs; others
            // return their stored URLs untouched, with no alternate host applied.
            if (((M3USource) source).isUsesPassword()) {
                String password = source.getPassword();
                String username = source.getUsername();
                String url;
                if (type.equals(Category.Type.SERIES)) {
                    // The source password is replaced literally, while the username goes through
                    // replaceAll, so the source username is read as a regular expression and the
                    // new one as a replacement string, where '$' and '\' have meaning.
                    url = episode.getStreamId()
                            .replace(password, newPass)
                            .replaceAll(username, newUser);
                } else {
                    url = channelUrl.replace(password, newPass).replaceAll(username, newUser);
                }
                // An alternate URL here changes only the host of the already substituted URL,
                // keeping scheme, port, path and query.
                if (altUrl != null && !altUrl.isEmpty()){
                    url = replaceHost(url, altUrl);
                }
                return url;
            } else {
                if (type.equals(Category.Type.SERIES)) {
                    return episode.getStreamId();
                } else {
                    return channelUrl;
                }
            }
        } else if (source instanceof XCSource) {
            StringBuilder url = new StringBuilder();
            // For XC the alternate URL replaces the whole base, so it must end with '/', just as
            // the source URL does.
            if (altUrl != null && !altUrl.isEmpty()){
                url.append(altUrl);
            } else {
                url.append(source.getUrl().trim());
            }
            if (type.equals(Category.Type.LIVE)) {
                if (source.getStreamFormat().equalsIgnoreCase("m3u8")) {
                    url.append("live/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".").append(source.getStreamFormat().toLowerCase());
                } else {
                    url.append("live/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".ts");
                }
            } else if (type.equals(Category.Type.VOD)) {
                url.append("movie/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".").append(getContainerType());
            } else if (type.equals(Category.Type.SERIES)) {
                // With no container the episode's stream id is taken as a full URL, and
                // credentials are swapped inside it in the same way as in the M3U branch.
                if (episode.getContainer() == null || episode.getContainer().isEmpty()) {
                    String password = source.getPassword();
                    String username = source.getUsername();
                    return episode.getStreamId()
                            .replace(password, newPass)
                            .replaceAll(username, newUser);
                }
                url.append("series/").append(newUser).append("/").append(newPass).append("/").append(episode.getStreamId()).append(".").append(episode.getContainer());
            }
            return url.toString();

        } else {
            if (channelUrl.contains("www.youtube.com")) {
                return getYoutubeLink(channelUrl);
            } else {
                return channelUrl;
            }
        }
    }

    public static String replaceHost(String originalUrl, String newHost) {
        URI uri = URI.create(originalUrl);
        URI updated;
        try {
            updated = new URI(
                    uri.getScheme(),
                    uri.getUserInfo(),
                    newHost,
                    uri.getPort(),
                    uri.getPath(),
                    uri.getQuery(),
                    uri.getFragment()
            );
        } catch (URISyntaxException e) {
            return originalUrl;
        }
        return updated.toString();
    }

    /**
     * Variant of the user overload in which the caller supplies the source instead of having it
     * looked up by id. Its password-protected M3U branch returns the substituted URL without
     * replacing the host with the alternate URL. The XC branch still uses the alternate URL as its
     * base.
     */
    public String getChannelUrl(User user, Episode episode, Source source) {
        String newPass = getPassword(user, source);
        String newUser = getUsername(user, source);
        String altUrl = getAltUrl(user, source);
        if (source instanceof M3USource) {
            if (((M3USource) source).isUsesPassword()) {
                String password = source.getPassword();
                String username = source.getUsername();
                if (type.equals(Category.Type.SERIES)) {
                    return episode.getStreamId()
                            .replace(password, newPass)
                            .replaceAll(username, newUser);
                } else {
                    return channelUrl.replace(password, newPass).replaceAll(username, newUser);
                }
            } else {
                if (type.equals(Category.Type.SERIES)) {
                    return episode.getStreamId();
                } else {
                    return channelUrl;
                }
            }
        } else if (source instanceof XCSource) {
            StringBuilder url = new StringBuilder();
            if (altUrl != null && !altUrl.isEmpty()){
                url.append(altUrl);
            } else {
                url.append(source.getUrl().trim());
            }
            if (type.equals(Category.Type.LIVE)) {
                if (source.getStreamFormat().equalsIgnoreCase("m3u8")) {
                    url.append("live/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".").append(source.getStreamFormat().toLowerCase());
                } else {
                    url.append("live/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".ts");
                }
            } else if (type.equals(Category.Type.VOD)) {
                url.append("movie/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".").append(getContainerType());
            } else if (type.equals(Category.Type.SERIES)) {
                // Unlike the other overloads, this one checks only for an empty container, so the
                // episode's container must be non-null here.
                if (episode.getContainer().isEmpty()) {
                    String password = source.getPassword();
                    String username = source.getUsername();
                    return episode.getStreamId()
                            .replace(password, newPass)
                            .replaceAll(username, newUser);
                }
                url.append("series/").append(newUser).append("/").append(newPass).append("/").append(episode.getStreamId()).append(".").append(episode.getContainer());
            }
            return url.toString();

        } else {
            if (channelUrl.contains("www.youtube.com")) {
                return getYoutubeLink(channelUrl);
            } else {
                return channelUrl;
            }
        }
    }

    /**
     * Downloads the page body line by line and takes the first non-greedy match of the
     * "hlsManifestUrl" JSON value. No match, or any IOException, returns the stored channelUrl, so
     * callers always get a non-null string when the stored URL is non-null. The call blocks until
     * the whole page has been read.
     */
    private String getYoutubeLink(String channelUrl) {
        try {
            URL url = URI.create(channelUrl).toURL();
            URLConnection conn = url.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String inputLine;
            while ((inputLine = br.readLine()) != null) {
                sb.append(inputLine).append("\n");
            }
            br.close();
            String pageSource = sb.toString();
            String regex = "\"hlsManifestUrl\":\"(.*?)\"";

            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(pageSource);

            if (matcher.find()) {
                return matcher.group(1);
            }
            return this.channelUrl;
        } catch (IOException e) {
            return this.channelUrl;
        }
    }

    /**
     * The first credential whose sourceId matches wins, so duplicate credentials for a source are
     * never consulted; "" means none was found.
     */
    private String getPassword(User user, Source source) {
        for (User.Credential cred : user.getCredentials()) {
            if (cred.getSourceId() == source.getSourceId()) {
                return cred.getPassword();
            }
        }
        return "";
    }

    private String getUsername(User user, Source source) {
        for (User.Credential cred : user.getCredentials()) {
            if (cred.getSourceId() == source.getSourceId()) {
                return cred.getUsername();
            }
        }
        return "";
    }

    /**
     * May return null when the matching credential has no alternate URL, which is why callers
     * check for both null and empty.
     */
    private String getAltUrl(User user, Source source) {
        for (User.Credential cred : user.getCredentials()) {
            if (cred.getSourceId() == source.getSourceId()) {
                return cred.getAlturl();
            }
        }
        return "";
    }

    public String getLastSync() {
        return lastSync;
    }

    /**
     * Goes through getOutputChannelName, so the text includes AED and prefix changes and can touch
     * the database and EPG manager.
     */
    @Override
    public String toString() {
        return getOutputChannelName();
    }

    /**
     * Natural ordering: names are split into alternating text and number runs and compared run by
     * run. Example: "Ch 9" vs "Ch 10" gives ["Ch ", 9] and ["Ch ", 10]; the text runs are equal
     * and 9 < 10, so "Ch 9" sorts first, where plain string order would put it last.
     */
    @Override
    public int compareTo(Channel o) {
        String chan1Name =  getChannelname();
        String chan2Name = o.getChannelname();
        // When the config flag is set, bracketed tags are stripped before comparing, so "[HD] ABC"
        // sorts under A.
        if (IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()) {
            chan1Name = getChannelNameWithoutPrefixSuffix(getChannelname());
            chan2Name = getChannelNameWithoutPrefixSuffix(o.getChannelname());
        }
        List<Object> parts1 = partsOf(chan1Name);
        List<Object> parts2 = partsOf(chan2Name);
        while (!parts1.isEmpty() && !parts2.isEmpty()) {
            Object part1 = parts1.removeFirst(), part2 = parts2.removeFirst();
            int cmp;
            if (part1 instanceof Long && part2 instanceof Long) {
                cmp = Long.compare( (Long)part1, (Long)part2);
            } else if (part1 instanceof String && part2 instanceof String) {
                // Text runs are compared after upper-casing, so "abc" and "ABC" tie on that run.
                cmp = ((String)part1).toUpperCase().compareTo(((String)part2).toUpperCase());
            } else {
                // When one run is text and the other a number, the number sorts first; for example
                // "5 News" comes before "News".
                cmp = part1 instanceof String ? 1 : -1;
            }
            if (cmp != 0) return cmp;
        }
        // When every compared run ties, the name with fewer runs comes first, so "Ch" sorts before
        // "Ch 2".
        return  parts1.isEmpty() && parts2.isEmpty() ? 0 : parts1.isEmpty() ? -1 : 1;
    }

    /**
     * Splits a string into maximal runs, String for non-digits and Long for digits. Example:
     * "A12b" gives ["A", 12L, "b"], and "" gives an empty list. wasDigit starts false, so a
     * leading digit closes an empty text run, which the pos > pos0 check drops. A digit run longer
     * than a long can hold makes Long.valueOf throw NumberFormatException.
     */
    private static List<Object> partsOf(String s) {
        List<Object> parts = new LinkedList<>();
        int pos0 = 0, pos = 0;
        boolean wasDigit = false;
        while (true) {
            if (pos >= s.length() || Character.isDigit(s.charAt(pos)) != wasDigit) {
                if (pos > pos0) {
                    String part = s.substring(pos0, pos);
                    parts.add(wasDigit ? Long.valueOf(part) : part);
                    pos0 = pos;
                }
                if (pos >= s.length()) break;
                wasDigit = !wasDigit;
            }
            pos++;
        }
        return parts;
    }

    /**
     * Removes each shortest {...}, (...) and [...] group, then trims. Example: "[HD] ESPN (East)"
     * gives "ESPN". The contains checks skip the regex work for names without that bracket.
     */
    private static String getChannelNameWithoutPrefixSuffix(String channelname) {
        String updatedName = channelname;
        if (channelname.contains("{")) {
            updatedName = channelname.replaceAll("\\{.*?}", "");
        }
        if (updatedName.contains("(")) {
            updatedName = updatedName.replaceAll("\\(.*?\\)", "");
        }
        if (updatedName.contains("[")) {
            updatedName = updatedName.replaceAll("\\[.*?]", "");
        }
        return updatedName.trim();
    }

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String string) {
        this.channelKey = string;
    }

    public String getOrginalChannelName() {
        return orginalChannelName;
    }

    public void setOrginalChannelName(String orginalChannelName) {
        this.orginalChannelName = orginalChannelName;
    }

    public String getOrgLogo() {
        return orgLogo;
    }

    public void setOrgLogo(String orgLogo) {
        this.orgLogo = orgLogo;
    }

    public String getCatchupString() {
        return catchupString;
    }

    public void setCatchupString(String catchupString) {
        this.catchupString = catchupString;
    }

    public String getCatchupSource() {
        return catchupSource;
    }

    public void setCatchupSource(String catchupSource) {
        this.catchupSource = catchupSource;
    }

    public int getCatchupDays() {
        return catchupDays;
    }

    public void setCatchupDays(int catchupDays) {
        this.catchupDays = catchupDays;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Overload rather than override: chosen only when the argument's static type is Channel, and
     * it compares key and category case-sensitively, ignoring source and type. Collections use
     * equals(Object) instead.
     */
    public boolean equals(Channel channel) {
        return channel.getChannelKey().equals(this.channelKey) && channel.getCategoryId().equals(this.categoryId);
    }

    public String getOriginalCategoryId() {
        return originalCategoryId;
    }

    public void setOriginalCategoryId(String originalCategoryId) {
        this.originalCategoryId = originalCategoryId;
    }

    /**
     * Two channels are equal when keys match case-insensitively and source id, type and category
     * id all match; key, type and category must be non-null on this object.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Channel c) {
            return this.getChannelKey().equalsIgnoreCase(c.getChannelKey()) && this.getSourceId() == c.getSourceId() && this.type.equals(c.type) && this.getCategoryId().equals(c.getCategoryId());
        }
        return false;
    }

    public boolean isUserCreated() {
        return userCreated;
    }

    public void setUserCreated(boolean userCreated) {
        this.userCreated = userCreated;
    }

    public boolean isIgnoreNameChanges() {
        return ignoreNameChanges;
    }

    public void setIgnoreNameChanges(boolean ignoreNameChanges) {
        this.ignoreNameChanges = ignoreNameChanges;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public double getRating_5based() {
        return rating_5based;
    }

    public void setRating_5based(double rating_5based) {
        this.rating_5based = rating_5based;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getRelease_date() {
        return release_date;
    }

    public void setRelease_date(String release_date) {
        this.release_date = release_date;
    }

    public String getBackdrop() {
        return backdrop;
    }

    public void setBackdrop(String backdrop) {
        this.backdrop = backdrop;
    }

    public String getYoutube_trailer() {
        return youtube_trailer;
    }

    public void setYoutube_trailer(String youtube_trailer) {
        this.youtube_trailer = youtube_trailer;
    }

    public String getRun_time() {
        return run_time;
    }

    public void setRun_time(String run_time) {
        this.run_time = run_time;
    }

    public ArrayList<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
    }

    public long getAddedToBoss() {
        return addedToBoss;
    }

    public void setAddedToBoss(long addedToBoss) {
        this.addedToBoss = addedToBoss;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getGroupTitle() {
        return groupTitle;
    }


    public String getOutputChannelLogo() {
        return getOutputChannelLogo(null);
    }

    /**
     * For dummy-mapped channels the resolver decides first: an active state with a non-empty logo
     * supplies the logo, and a state with an assignment but no usable logo returns the base logo
     * without consulting the cache. Otherwise the cached lastAEDUpdateLogo is used if it is
     * non-empty and still valid; in every other case the base tvglogo is returned. A null context
     * is passed to the resolver unchanged.
     */
    public String getOutputChannelLogo(AedResolutionContext context) {
        if (epgSourceId == EpgSourceIds.DUMMY) {
            EpgAdvancedDummyChannel epgAdvancedDummyChannel = IPTVBoss.getEpgManger().getAdvancedDummyChannel(tvgid);
            if (epgAdvancedDummyChannel != null && IPTVBoss.getDatabase() != null) {
                AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(
                        context, this, epgAdvancedDummyChannel, null);
                if (state.active() && state.logo() != null && !state.logo().isEmpty()) {
                    return state.logo();
                }
                if (state.assignment() != null) {
                    return tvglogo;
                }
            }
            if (epgAdvancedDummyChannel != null && isValidAEDCache(epgAdvancedDummyChannel) &&
                    lastAEDUpdateLogo != null && !lastAEDUpdateLogo.isEmpty()) {
                return lastAEDUpdateLogo;
            }
            return tvglogo;
        } else {
            return tvglogo;
        }
    }

    public String getOutputChannelName() {
        return getOutputChannelName(null);
    }

    public String getOutputChannelName(AedResolutionContext context) {
        // Without a database or a known source, the raw name is returned, with no AED processing
        // and no prefix.
        if (IPTVBoss.getDatabase() == null) return channelname;
        Source source = IPTVBoss.getDatabase().getSource(sourceId);
        if (source == null) return channelname;
        String nameToReturn = getNonPrefixedOutputChannelName(context);
        // The prefix must be non-null, since it is tested with isEmpty. Example: prefix "US| "
        // with isUseAsPrefix true gives "US| ESPN"; with it false the same text is appended as
        // "ESPNUS| ".
        boolean hasPrefix = !source.getPrefix().isEmpty();
        if (!hasPrefix) {
            return nameToReturn;
        }
        if (source.isUseAsPrefix()) {
            return source.getPrefix() + nameToReturn;
        } else {
            return nameToReturn + source.getPrefix();
        }
    }

    private String getNonPrefixedOutputChannelName() {
        return getNonPrefixedOutputChannelName(null);
    }

    /**
     * Same resolver-first order as the logo method. It adds a gate: without a non-blank
     * channel-name regex on the effective AED, resolved from defaults when no context is given or
     * by the context otherwise, the cached lastAEDUpdateChannelName is ignored. The dummy channel
     * passed to these resolvers may be null when no definition matches tvgid.
     */
    private String getNonPrefixedOutputChannelName(AedResolutionContext context) {
        if (epgSourceId == EpgSourceIds.DUMMY) {
            EpgAdvancedDummyChannel epgAdvancedDummyChannel = IPTVBoss.getEpgManger().getAdvancedDummyChannel(tvgid);
            if (epgAdvancedDummyChannel != null && IPTVBoss.getDatabase() != null) {
                AedStateResolver.ResolvedAedState state = AedStateResolver.resolve(
                        context, this, epgAdvancedDummyChannel, null);
                if (state.active() && state.channelName() != null && !state.channelName().isEmpty()) {
                    return state.channelName();
                }
                if (state.assignment() != null) {
                    return channelname;
                }
            }
            EpgAdvancedDummyChannel resolvedAed = context == null ?
                    AedDefaultsService.resolve(epgAdvancedDummyChannel) :
                    context.resolveEffectiveAed(this, epgAdvancedDummyChannel);
            if (resolvedAed == null || resolvedAed.getChannelNameRegex() == null || resolvedAed.getChannelNameRegex().isBlank()) {
                return channelname;
            }
            if (epgAdvancedDummyChannel != null && isValidAEDCache(epgAdvancedDummyChannel) &&
                    lastAEDUpdateChannelName != null && !lastAEDUpdateChannelName.isEmpty()) {
                return lastAEDUpdateChannelName;
            }
            return channelname;
        } else {
            return channelname;
        }
    }

    private boolean isValidAEDCache(EpgAdvancedDummyChannel epgAdvancedDummyChannel) {
        return AEDStateValidity.isStoredAedPresentationValid(this, epgAdvancedDummyChannel);
    }

    /**
     * Defaults to true whenever the channel is not dummy-mapped or its EPG channel is not an
     * advanced dummy. The definition is found by output id through the database, not through the
     * EPG manager as the output methods do.
     */
    public boolean isAdvChannelNameRegex() {
        if (epgSourceId == EpgSourceIds.DUMMY) {
            EpgChannel epgChannel = IPTVBoss.getDatabase().getEpgChannelFromOutputId(tvgid);
            if (epgChannel instanceof EpgAdvancedDummyChannel epgAdvancedDummyChannel) {
                return AedChannelNameService.usesAdvancedChannelNameTemplate(epgAdvancedDummyChannel.getChannelNameRegex());
            }
        }
        return true;
    }

    /**
     * The opposite default to isAdvChannelNameRegex: false unless an advanced dummy definition has
     * a non-empty channel name regex.
     */
    public boolean isChannelNameRegex() {
        if (epgSourceId == EpgSourceIds.DUMMY) {
            EpgChannel epgChannel = IPTVBoss.getDatabase().getEpgChannelFromOutputId(tvgid);
            if (epgChannel instanceof EpgAdvancedDummyChannel epgAdvancedDummyChannel) {
                return epgAdvancedDummyChannel.getChannelNameRegex() != null &&
                        !epgAdvancedDummyChannel.getChannelNameRegex().isEmpty();
            }
        }
        return false;
    }

    public String getTimeshift() {
        return timeshift;
    }

    public void setTimeshift(String timeshift) {
        this.timeshift = timeshift;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public String getSxmType() {
        return sxmType;
    }

    public void setSxmType(String sxmType) {
        this.sxmType = sxmType;
    }

    public boolean isUpdateLogoOnSync() {
        return updateLogoOnSync;
    }

    public void setUpdateLogoOnSync(boolean updateLogoOnSync) {
        this.updateLogoOnSync = updateLogoOnSync;
    }

    public String getUpdateLogoSource() {
        return updateLogoSource;
    }

    public void setUpdateLogoSource(String updateLogoSource) {
        this.updateLogoSource = updateLogoSource;
    }

    public int getTvgrec() {
        return tvgrec;
    }

    public void setTvgrec(int tvgrec) {
        this.tvgrec = tvgrec;
    }

    public boolean isMagicMapped() {
        return magicMapped;
    }

    public void setMagicMapped(boolean magicMapped) {
        this.magicMapped = magicMapped;
    }

    public String getOrgTvgid() {
        return orgTvgid;
    }

    public void setOrgTvgid(String orgTvgid) {
        this.orgTvgid = orgTvgid;
    }

    /**
     * A null tvgid or the literal text "null" yields "". For CHANNEL_NAME_DUMMY the id is rebuilt
     * from the name's letters and digits plus the tvgid's digits: tvgid "x.d12" and name "ESPN 2"
     * give "ESPN2.d12". For DUMMY the database's AED output id registry supplies the id.
     */
    public String getTvgidFromOutput() {
        String tvgid = "";
        if (getTvgid() != null && !getTvgid().equalsIgnoreCase("null")) {
            tvgid = getTvgid();
            if (getEpgSourceId() == EpgSourceIds.CHANNEL_NAME_DUMMY) {
                String suffix = getTvgid().replaceAll("[^0-9]", "");
                tvgid = getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
            }
            if (getEpgSourceId() == EpgSourceIds.DUMMY) {
                tvgid = IPTVBoss.getDatabase().getAedOutputIds().outputId(this);
            }
        }
        return tvgid;
    }

    public String getLastAEDUpdateChannelName() {
        return lastAEDUpdateChannelName;
    }

    public void setLastAEDUpdateChannelName(String lastAEDUpdateChannelName) {
        this.lastAEDUpdateChannelName = lastAEDUpdateChannelName;
    }

    public String getLastAEDUpdateLogo() {
        return lastAEDUpdateLogo;
    }

    public void setLastAEDUpdateLogo(String lastAEDUpdateLogo) {
        this.lastAEDUpdateLogo = lastAEDUpdateLogo;
    }

    public long getLastAdvDumOutput() {
        return lastAdvDumOutput;
    }

    public void setLastAdvDumOutput(long lastAdvDumOutput) {
        this.lastAdvDumOutput = lastAdvDumOutput;
    }

    public boolean isAedNeedsRefresh() {
        return aedNeedsRefresh;
    }

    public void setAedNeedsRefresh(boolean aedNeedsRefresh) {
        this.aedNeedsRefresh = aedNeedsRefresh;
    }

    public void setEXTVLCOPT(String extvlcopt) {
        this.EXTVLCOPT = extvlcopt;
    }

    public String getEXTVLCOPT() {
        return EXTVLCOPT;
    }

    public String getLastAEDEvent() {
        return lastAEDEvent;
    }

    public void setLastAEDEvent(String lastAEDEvent) {
        this.lastAEDEvent = lastAEDEvent;
    }

    public String getLastAEDLeague() {
        return lastAEDLeague;
    }

    public void setLastAEDLeague(String lastAEDLeague) {
        this.lastAEDLeague = lastAEDLeague;
    }

    public String getTeamBasedAEDTeam() {
        return teamBasedAEDTeam;
    }

    public void setTeamBasedAEDTeam(String teamBasedAEDTeam) {
        this.teamBasedAEDTeam = teamBasedAEDTeam;
    }

    public long getLastAEDStartTime() {
        return lastAEDStartTime;
    }

    public void setLastAEDStartTime(long lastAEDStartTime) {
        this.lastAEDStartTime = lastAEDStartTime;
    }

    public boolean isLastAEDRegexExplicitDate() {
        return lastAEDRegexExplicitDate;
    }

    public void setLastAEDRegexExplicitDate(boolean lastAEDRegexExplicitDate) {
        this.lastAEDRegexExplicitDate = lastAEDRegexExplicitDate;
    }

    public boolean isStaleEventName() {
        return staleEventName;
    }

    public void setStaleEventName(boolean staleEventName) {
        this.staleEventName = staleEventName;
    }

    public int getAEDNumber() {
        return AEDNumber;
    }

    public void setAEDNumber(int AEDNumber) {
        this.AEDNumber = AEDNumber;
    }


    /**
     * Series episode whose stream id is either a server stream id or a complete URL; the URL
     * builders treat it as a full URL whenever the container is empty or the source is M3U.
     */
    public static class Episode implements  Comparable<Episode> {
        private String title;
        private String streamId;
        private String container;

        public Episode() {

        }

        public Episode(String title, String streamId, String container) {
            this.title = title;
            this.streamId = streamId;
            this.container = container;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getStreamId() {
            return streamId;
        }

        public void setStreamId(String streamId) {
            this.streamId = streamId;
        }

        public String getContainer() {
            return container;
        }

        public void setContainer(String container) {
            this.container = container;
        }

        /**
         * Equality uses only the stream id, case-insensitively, so two episodes with different
         * titles but the same stream id are equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj instanceof Episode c) {
                return this.getStreamId().equalsIgnoreCase(c.getStreamId());
            }
            return false;
        }

        /**
         * Same run-by-run natural order as Channel.compareTo but applied to titles, with no prefix
         * stripping: "E2" sorts before "E10".
         */
        @Override
        public int compareTo(Episode o) {
            List<Object> parts1 = partsOf(this.title);
            List<Object> parts2 = partsOf(o.title);
            while (!parts1.isEmpty() && !parts2.isEmpty()) {
                Object part1 = parts1.removeFirst(), part2 = parts2.removeFirst();
                int cmp;
                if (part1 instanceof Long && part2 instanceof Long) {
                    cmp = Long.compare( (Long)part1, (Long)part2);
                } else if (part1 instanceof String && part2 instanceof String) {
                    cmp = ((String)part1).toUpperCase().compareTo(((String)part2).toUpperCase());
                } else {
                    cmp = part1 instanceof String ? 1 : -1;
                }
                if (cmp != 0) return cmp;
            }
            return  parts1.isEmpty() && parts2.isEmpty() ? 0 : parts1.isEmpty() ? -1 : 1;
        }
    }
}
