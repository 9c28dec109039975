/*
 * Models one channel, movie or series entry taken from a source, with its playlist attributes,
 * mapping state and media metadata. It also builds playable URLs for it. The owning source is
 * looked up through IPTVBoss.getSourceManager() by sourceId on every URL or name call, so sourceId
 * must point to a registered source. M3U sources return the stored URL, and XC sources assemble a
 * path from the source base URL, credentials and channelKey. Other sources return the stored URL,
 * with a YouTube page resolved to its HLS manifest. Channels and their nested episodes sort
 * naturally, with runs of digits compared as numbers. Channel equality uses key, source, type and
 * category.
 */
package io.github.mivivia.iptvboss.sources.channel;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.sources.m3u.M3USource;
import io.github.mivivia.iptvboss.sources.xc.XCSource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Natural ordering comes from compareTo, and hash-based identity comes from the
 * equals(Object)/hashCode pair, which both ignore the case of channelKey.
 */
public class LiveChannel implements Comparable<LiveChannel>, Serializable {

    /**
     * Key used with the source manager to fetch the owning Source in getChannelUrl and
     * getOutputChannelName, and also part of equals(Object) and hashCode.
     */
    private int sourceId;
    /**
     * Chooses the URL branch (LIVE, VOD or SERIES) in both getChannelUrl overloads and is compared
     * in equals(Object). For M3U and XC sources it is dereferenced without a null check.
     */
    private Category.Type type;
    private String duration; //  duration="-1"
    private int epgSourceId; // tvg-url=
    private String tvgid; //  tvg-id="101" tvg-name="Channel 101"
    private String orgTvgid; // used to hold value when we auto map
    private String tvglogo; //  tvg-logo="http://host/logos/Channel101.jpg"
    private String orgLogo; // used to hold value when we auto map
    private boolean updateLogoOnSync;
    private String updateLogoSource;
    private String categoryId; // group-title
    private String originalCategoryId;
    private String channelname; // this is the primary channel name used in the m3u
    private int channelOrder;

    public int getChannelOrder() {
        return channelOrder;
    }

    public void setChannelOrder(int channelOrder) {
        this.channelOrder = channelOrder;
    }

    private String orginalChannelName;   // this is the original channel name from source used in the m3u.
    private String channelUrl; //  http://host/stream?id=1253
    private String lastSync; // last time the channel was modified (i.e new url) during source sync
    private String channelKey; // the m3u8 channel key. used for xc urls.
    private boolean catchup = false;  // catchup enabled
    private String catchupString; // catchup string
    private String catchupSource; // catchup source url
    private int catchupDays; // number of days of catchup supported for feed.
    private String timeshift; // user defined for custom situation
    private int tvgrec; // user defined for custom situation

    private boolean userCreated;
    private boolean ignoreNameChanges;

    private long addedToBoss;
    private String added; // added from vod from xc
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
    private String last_modified;
    private String backdrop;
    private String youtube_trailer;
    private String run_time;
    /**
     * Starts as an empty list, so getEpisodes never returns null unless setEpisodes is given null;
     * setEpisodes replaces the reference rather than copying.
     */
    private ArrayList<Episode> episodes = new ArrayList<>();
    private String groupTitle;

    private String cuid;
    private boolean magicMapped;

    public boolean catchupEnabled() {
        return catchup;
    }

    public void setCatchupEnabled(boolean catchup) {
        this.catchup = catchup;
    }

    public void setEpgSourceId(int id) {
        epgSourceId = id;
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

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setTvgid(String tvgid) {
        this.tvgid = tvgid;
    }

    public void setTvglogo(String tvglogo) {
        this.tvglogo = tvglogo;
    }

    public void setChannelName(String channelname) {
        this.channelname = channelname;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public String getDuration() {
        return duration;
    }

    public String getTvgid() {
        return tvgid;
    }

    public String getTvglogo() {
        return tvglogo;
    }

    public String getChannelname() {
        return channelname;
    }

    /**
     * The databaseCall flag selects the stored form over the playable form. With true, an M3U
     * source returns channelUrl even for series, and an XC source returns only the trimmed base
     * URL. The episode is read only for SERIES when databaseCall is false, so it may be null in
     * every other case.
     */
    public String getChannelUrl(boolean databaseCall, Episode episode) {
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        if (source instanceof M3USource) {
            // M3U series entries keep the full playable URL in each episode's stream id, so that
            // value is returned unchanged.
            if (type.equals(Category.Type.SERIES) && !databaseCall) {
                return episode.getStreamId();
            } else {
                return channelUrl; // return live stream url
            }
        } else if (source instanceof XCSource) {
            StringBuilder url = new StringBuilder();
            url.append(source.getUrl().trim());
            if (!databaseCall) {
                if (type.equals(Category.Type.LIVE)) {
                    // Only the m3u8 format keeps its own extension (lowercased); every other
                    // stream format falls back to ".ts".
                    if (source.getStreamFormat().equalsIgnoreCase("m3u8")) {
                        url.append("live/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".").append(source.getStreamFormat().toLowerCase());
                    } else {
                        url.append("live/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".ts");
                    }
                } else if (type.equals(Category.Type.VOD)) {
                    // VOD uses the item's containerType as the extension, so "mp4" yields
                    // ".../movie/u/p/12.mp4"; a null containerType is appended as the text "null".
                    url.append("movie/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".").append(getContainerType());
                } else if (type.equals(Category.Type.SERIES)) {
                    // An empty container means the stream id already holds a complete URL, so it
                    // is returned without the base URL or the series path.
                    if (episode.getContainer().isEmpty()) {
                        return episode.getStreamId();
                    }
                    url.append("series/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(episode.getStreamId()).append(".").append(episode.getContainer());
                }
            }
            return url.toString();
        } else {
            // Any source that is neither M3U nor XC is treated as a direct URL, except that a
            // YouTube page address is resolved by scraping.
            if (channelUrl.contains("www.youtube.com")) {
                return getYoutubeLink(channelUrl);
            }
            return channelUrl;
        }
    }

    /**
     * Per-user variant: it swaps in the credentials and alternate base URL that the user holds for
     * this entry's source. It has no databaseCall mode, so it always produces the playable form.
     */
    public String getChannelUrl(User user, Episode episode) {
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        // Each lookup yields "" when the user has no credential for the source, so the built URL
        // then carries empty username and password segments.
        String newPass = getPassword(user, source);
        String newUser = getUsername(user, source);
        String altUrl = getAltUrl(user, source);
        if (source instanceof M3USource) {
            if (((M3USource) source).isUsesPassword()) {
                String password = source.getPassword();
                String username = source.getUsername();
                if (type.equals(Category.Type.SERIES)) {
                    return episode.getStreamId().replace(password, newPass).replace(username, newUser);
                } else {
                    return channelUrl.replace(password, newPass).replace(username, newUser);
                }
            } else {
                if (type.equals(Category.Type.SERIES)) {
                    return episode.getStreamId();
                } else {
                    return channelUrl; // return live stream url
                }
            }
        } else if (source instanceof XCSource) {
            StringBuilder url = new StringBuilder();
            // A non-empty alternate URL from the user's credential replaces the source base URL.
            // It is not trimmed, unlike the source URL.
            if (!altUrl.isEmpty()) {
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
                // This matches the other overload's complete-URL case, but the stored URL still
                // embeds the source's credentials, so they are swapped for the user's by text
                // replacement.
                if (episode.getContainer().isEmpty()) {
                    String password = source.getPassword();
                    String username = source.getUsername();
                    return episode.getStreamId().replace(password, newPass).replace(username, newUser);
                }
                url.append("series/").append(newUser).append("/").append(newPass).append("/").append(episode.getStreamId()).append(".").append(episode.getContainer());
            }
            return url.toString();
        } else {
            if (channelUrl.contains("www.youtube.com")) {
                return getYoutubeLink(channelUrl);
            }
            return channelUrl;
        }
    }

    /**
     * Downloads the page text line by line, rejoining the lines with newlines. It then returns the
     * first quoted value that follows "hlsManifestUrl":. The non-greedy group stops at the next
     * double quote. If the key is missing or any IOException occurs, the original page URL is
     * returned instead.
     */
    private String getYoutubeLink(String channelUrl) {
        URLConnection conn = null;
        try {
            conn = URI.create(channelUrl).toURL().openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String inputLine;
            while ((inputLine = br.readLine()) != null)
                sb.append(inputLine).append("\n");
            br.close();
            String pageSource = sb.toString();
            String regex = "\"hlsManifestUrl\":\"(.*?)\"";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(pageSource);
            if (matcher.find())
                return matcher.group(1);
        } catch (IOException ignored) {
        }
        return channelUrl;
    }

    /**
     * The first credential whose source id matches wins. getUsername and getAltUrl scan the same
     * list the same way, so all three values come from that one credential when ids are unique.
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
     * Shows the prefixed or suffixed output name, so list displays match what getOutputChannelName
     * produces.
     */
    public String toString() {
        return getOutputChannelName();
    }

    /**
     * Natural sort on channel names. For example, "Channel 2" vs "Channel 10" split into ["Channel
     * ", 2] and ["Channel ", 10]. The text parts are equal and 2 < 10, so the result is negative,
     * whereas plain string order would put "10" first.
     */
    public int compareTo(LiveChannel o) {
        String chan1Name = getChannelname();
        String chan2Name = o.getChannelname();

        // When the config option is set, bracketed tags are stripped first, so "[UK] BBC" and
        // "BBC" compare as equal names.
        if (IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()) {
            chan1Name = getChannelNameWithoutPrefixSuffix(getChannelname());
            chan2Name = getChannelNameWithoutPrefixSuffix(o.getChannelname());
        }

        // Both lists are consumed from the front by remove(0), which partsOf's LinkedList makes
        // cheap.
        List<Object> parts1 = partsOf(chan1Name);
        List<Object> parts2 = partsOf(chan2Name);
        while (!parts1.isEmpty() && !parts2.isEmpty()) {
            Object part1 = parts1.remove(0);
            Object part2 = parts2.remove(0);
            int cmp;
            if (part1 instanceof Long && part2 instanceof Long) {
                cmp = ((Long) part1).compareTo((Long) part2);
            } else if (part1 instanceof String && part2 instanceof String) {
                // Text parts compare case-insensitively through uppercasing, so names differing
                // only in case return 0 here even when equals(Object) would distinguish them by
                // key.
                cmp = ((String) part1).toUpperCase().compareTo(((String) part2).toUpperCase());
            } else { // one is Long, the other is String
                // When one side has a number and the other text at the same position, the number
                // sorts first: "1 News" comes before "News".
                cmp = (part1 instanceof String) ? 1 : -1; // we want longs to sort before strings
            }
            if (cmp != 0) {
                return cmp;
            }
        }
        if (parts1.isEmpty() && parts2.isEmpty()) {
            return 0;
        } else {
            // When one name is a part-wise prefix of the other, the shorter sorts first: "ESPN "
            // (1 part) vs "ESPN 2" (2 parts) gives -1.
            return (parts1.isEmpty()) ? -1 : 1; // fewer parts sort first
        }
    }

    // turn the string into a series of parts: a part is a longest sequence of consecutive
    // digits or a longest sequence of consecutive characters that are not digits
    private static List<Object> partsOf(String s) {
        // A LinkedList, so the front removals in both compareTo methods do not shift elements.
        List<Object> parts = new LinkedList<>();
        int pos0 = 0;
        int pos = 0;
        // Starting as false means a leading digit triggers a boundary at pos 0 with pos == pos0.
        // Nothing is added; the flag just flips to digit mode.
        boolean wasDigit = false;
        while (true) {
            // Trace for "ab12": at pos 2 '1' is a digit and differs from wasDigit, so "ab" is
            // added. At pos 4 the end is reached, so 12L is added and the loop breaks. An empty
            // string yields an empty list.
            if (pos >= s.length() || Character.isDigit(s.charAt(pos)) != wasDigit) {
                if (pos > pos0) {
                    String part = s.substring(pos0, pos);
                    // Digit runs become Long values, so a run too long for a long makes
                    // Long.valueOf throw NumberFormatException. Leading zeros are dropped ("007"
                    // becomes 7).
                    parts.add(wasDigit ? Long.valueOf(part) : part);
                    pos0 = pos;
                }
                if (pos >= s.length()) {
                    break;
                }
                wasDigit = !wasDigit;
            }
            pos++;
        }
        return parts;
    }

    /**
     * Removes each shortest {...}, (...) and [...] group in that order, then trims. "[UK] BBC One
     * (HD)" becomes "BBC One". An unmatched opening bracket stays in place because the pattern
     * needs the closing one.
     */
    private static String getChannelNameWithoutPrefixSuffix(String channelname) {
        String updatedName = channelname;
        // The contains checks skip the regex pass when a bracket type is absent; the result is the
        // same either way.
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

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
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
     * Overload, not an override. It is chosen at compile time when the argument's static type is
     * LiveChannel, and it compares channelKey and categoryId case-sensitively, ignoring source and
     * type. Collections use equals(Object) instead.
     */
    public boolean equals(LiveChannel channel) {
        return channel.getChannelKey().equals(channelKey) && channel.getCategoryId().equals(categoryId);
    }

    public String getOriginalCategoryId() {
        return originalCategoryId;
    }

    public void setOriginalCategoryId(String originalCategoryId) {
        this.originalCategoryId = originalCategoryId;
    }

    /**
     * Two entries are equal when their keys match ignoring case and their source id, type and
     * category id match exactly. A null channelKey on this object, or a null categoryId, throws
     * instead of comparing.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LiveChannel c)) {
            return false;
        }
        return this.getChannelKey().equalsIgnoreCase(c.getChannelKey()) && this.getSourceId() == c.getSourceId() && this.type.equals(c.type) && this.getCategoryId().equals(c.getCategoryId());
    }

    @Override
    public int hashCode() {
        // Each code point is uppercased then lowercased before hashing. Keys that equalsIgnoreCase
        // treats as equal therefore get the same hash, which keeps hashCode consistent with
        // equals(Object).
        int keyHash = channelKey == null ? 0 : channelKey.codePoints()
                .map(cp -> Character.toLowerCase(Character.toUpperCase(cp)))
                .reduce(0, (a, b) -> 31 * a + b);
        // Uses the same four values that equals(Object) compares, with the key folded to ignore
        // case.
        return Objects.hash(keyHash, sourceId, type, categoryId);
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

    public String getLast_modified() {
        return last_modified;
    }

    public void setLast_modified(String last_modified) {
        this.last_modified = last_modified;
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

    public String getGroupTitle() {
        return groupTitle;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    /**
     * With an empty source prefix the name is returned unchanged. If the source marks the text as
     * a prefix, "UK: " gives "UK: BBC One"; otherwise the same text is appended as a suffix. The
     * source is fetched again for each check.
     */
    public String getOutputChannelName() {
        if (IPTVBoss.getSourceManager().getSource(sourceId).getPrefix().isEmpty()) {
            return channelname;
        }
        if (IPTVBoss.getSourceManager().getSource(sourceId).isUseAsPrefix()) {
            return IPTVBoss.getSourceManager().getSource(sourceId).getPrefix() + channelname;
        }
        return channelname + IPTVBoss.getSourceManager().getSource(sourceId).getPrefix();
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

    public String getChannelUrl() {
        return channelUrl;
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
     * One series episode. The streamId holds either an id for the XC series path or a full URL
     * when container is empty, as getChannelUrl handles.
     */
    public static class Episode implements Comparable<Episode> {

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
         * Episodes match on stream id alone, ignoring case, regardless of title or container.
         */
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Episode c)) {
                return false;
            }
            return this.getStreamId().equalsIgnoreCase(c.getStreamId());
        }

        @Override
        public int compareTo(Episode o) {
            List<Object> parts1 = partsOf(title);
            List<Object> parts2 = partsOf(o.title);
            while (!parts1.isEmpty() && !parts2.isEmpty()) {
                Object part1 = parts1.remove(0);
                Object part2 = parts2.remove(0);
                int cmp;
                if (part1 instanceof Long && part2 instanceof Long) {
                    cmp = ((Long) part1).compareTo((Long) part2);
                } else if (part1 instanceof String && part2 instanceof String) {
                    cmp = ((String) part1).toUpperCase().compareTo(((String) part2).toUpperCase());
                } else { // one is Long, the other is String
                    cmp = (part1 instanceof String) ? 1 : -1; // we want longs to sort before strings
                }
                if (cmp != 0) {
                    return cmp;
                }
            }
            if (parts1.isEmpty() && parts2.isEmpty()) {
                return 0;
            } else {
                return (parts1.isEmpty()) ? -1 : 1; // fewer parts sort first
            }
        }
    }
}
