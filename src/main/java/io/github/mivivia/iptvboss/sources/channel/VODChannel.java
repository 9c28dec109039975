/*
 * Holds one entry from a playlist source (a live channel, movie or series) together with its
 * metadata, and builds the URL that plays it. Both getChannelUrl variants look up the owning
 * Source through the global source manager by sourceId, then choose a URL by source kind (M3U, XC
 * or other) and by the entry's type; the User variant swaps in that user's credentials for the
 * source. compareTo and the nested Episode's compareTo share partsOf, giving a natural order in
 * which runs of digits compare as numbers. getOutputChannelName, and through it toString, adds the
 * source's prefix or suffix to the name. equals(Object) matches on key, source, type and category.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ordering is by display name only, while equals(Object) compares key, source id, type and
 * category, so two entries with the same name compare as 0 even when equals returns false.
 */
public class VODChannel implements Comparable<io.github.mivivia.iptvboss.sources.channel.VODChannel>, Serializable {

    /**
     * Key into the source manager; every URL builder and getOutputChannelName resolves the owning
     * Source from it on each call.
     */
    private int sourceId;

    private String duration;
    private String tvgid;
    private String orgTvgid;
    private String tvglogo;
    private String orgLogo;
    private Category.Type type;
    private boolean updateLogoOnSync;
    private String updateLogoSource;

    private String categoryId;
    private String originalCategoryId;
    private String channelname;
    private int channelOrder;
    private String orginalChannelName;
    /**
     * Returned as stored for M3U and other sources; the XC branches never read it and build the
     * URL from the source's base URL and channelKey instead.
     */
    private String channelUrl;
    private String lastSync;
    /**
     * For XC sources this is the stream id placed in the live and movie URL paths; it is also part
     * of both equals overloads.
     */
    private String channelKey;
    /**
     * Read and written through catchupEnabled and setCatchupEnabled rather than bean-style
     * accessors.
     */
    private boolean catchup = false;
    private String catchupString;
    private String catchupSource;
    private int catchupDays;
    private String timeshift;
    private int tvgrec;
    private boolean userCreated;
    private boolean ignoreNameChanges;
    private long addedToBoss;
    private String groupTitle;

    private String cuid;
    private boolean magicMapped;

    public int getChannelOrder() {
        return channelOrder;
    }

    public void setChannelOrder(int channelOrder) {
        this.channelOrder = channelOrder;
    }

    public boolean catchupEnabled() {
        return this.catchup;
    }

    public void setCatchupEnabled(boolean enabled) {
        this.catchup = enabled;
    }


    private int epgSourceId;

    public void setEpgSourceId(int epgSourceId) {
        this.epgSourceId = epgSourceId;
    }

    public int getEpgSourceId() {
        return this.epgSourceId;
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
        return this.sourceId;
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

    public void setChannelName(String channelName) {
        this.channelname = channelName;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }


    public String getDuration() {
        return this.duration;
    }

    public String getChannelUrl() {
        return this.channelUrl;
    }

    public String getTvgid() {
        return this.tvgid;
    }

    public String getTvglogo() {
        return this.tvglogo;
    }

    public String getChannelname() {
        return this.channelname;
    }

    /**
     * Builds the playback URL using the source's own stored credentials. When fromDatabase is
     * true, an M3U series returns channelUrl and an XC source returns only its trimmed base URL,
     * so the episode may be null in those cases. For M3U, only a SERIES entry read with
     * fromDatabase false uses the episode's stream id. Other source types return channelUrl,
     * except that YouTube page URLs are resolved over the network.
     */
    public String getChannelUrl(boolean fromDatabase, Episode episode) {
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        if (source instanceof M3USource) {
            if (this.type.equals(Category.Type.SERIES) && !fromDatabase) {
                return episode.getStreamId();
            } else {
                return channelUrl;
            }
        } else if (source instanceof XCSource) {
            StringBuilder sb = new StringBuilder();
            sb.append(source.getUrl().trim());
            if (!fromDatabase) {
                if (this.type.equals(Category.Type.LIVE)) {
                    // The format is matched case-insensitively and written in lower case; any
                    // format other than m3u8 falls through to a ".ts" extension.
                    if (source.getStreamFormat().equalsIgnoreCase("m3u8")) {
                        sb.append("live/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".").append(source.getStreamFormat().toLowerCase());
                    } else {
                        sb.append("live/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".ts");
                    }
                } else if (this.type.equals(Category.Type.VOD)) {
                    // Movies take their extension from containerType, which may differ from the
                    // live stream format.
                    sb.append("movie/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(channelKey).append(".").append(getContainerType());
                } else if (this.type.equals(Category.Type.SERIES)) {
                    // An empty container means the episode's stream id is returned as it stands
                    // instead of being placed inside a series path.
                    if (episode.getContainer().isEmpty()) {
                        return episode.getStreamId();
                    }
                    sb.append("series/").append(source.getUsername()).append("/").append(source.getPassword()).append("/").append(episode.getStreamId()).append(".").append(episode.getContainer());
                }
            }
            return sb.toString();
        } else {
            // The check is a plain substring test, so any URL containing that host triggers a page
            // fetch on every call.
            if (channelUrl.contains("www.youtube.com")) {
                return getYoutubeLink(channelUrl);
            }
            return channelUrl;
        }

    }

    /**
     * Builds the URL for a specific user by replacing the source's stored credentials with the
     * user's. When the user has no credential for this source, both replacements are empty
     * strings, which leaves empty path segments or deletes the old values from an M3U URL. Unlike
     * the boolean overload, the XC branch always builds the full path.
     */
    public String getChannelUrl(User user, Episode episode) {
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        String newPass = getPassword(user, source);
        String newUser = getUsername(user, source);
        if (source instanceof M3USource) {
            if (((M3USource) source).isUsesPassword()) {
                String oldPass = source.getPassword();
                String oldUser = source.getUsername();
                if (this.type.equals(Category.Type.SERIES)) {
                    return episode.getStreamId().replace(oldPass, newPass).replace(oldUser, newUser);
                } else {
                    return channelUrl.replace(oldPass, newPass).replace(oldUser, newUser);
                }
            } else {
                if (this.type.equals(Category.Type.SERIES)) {
                    return episode.getStreamId();
                }
                return channelUrl;
            }
        } else if (source instanceof XCSource) {
            StringBuilder sb = new StringBuilder();
            sb.append(source.getUrl().trim());
            if (this.type.equals(Category.Type.LIVE)) {
                if (source.getStreamFormat().equalsIgnoreCase("m3u8")) {
                    sb.append("live/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".").append(source.getStreamFormat().toLowerCase());
                } else {
                    sb.append("live/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".ts");
                }
            } else if (this.type.equals(Category.Type.VOD)) {
                sb.append("movie/").append(newUser).append("/").append(newPass).append("/").append(channelKey).append(".").append(getContainerType());
            } else if (this.type.equals(Category.Type.SERIES)) {
                // Mirrors the boolean overload: an empty container means the stream id is used as
                // it stands, but here it first has the source credentials swapped by text
                // replacement, as in the M3U branch.
                if (episode.getContainer().isEmpty()) {
                    String oldPass = source.getPassword();
                    String oldUser = source.getUsername();
                    return episode.getStreamId().replace(oldPass, newPass).replace(oldUser, newUser);
                }
                sb.append("series/").append(newUser).append("/").append(newPass).append("/").append(episode.getStreamId()).append(".").append(episode.getContainer());
            }
            return sb.toString();
        } else {
            if (channelUrl.contains("www.youtube.com")) {
                return getYoutubeLink(channelUrl);
            }
            return channelUrl;
        }

    }

    /**
     * Downloads the page at the stored channelUrl and returns the first value of an
     * "hlsManifestUrl" JSON field, matched lazily up to the next double quote. Falls back to the
     * stored URL when there is no match or any IOException occurs, so callers always get a
     * non-empty result if channelUrl is non-empty.
     */
    private String getYoutubeLink(String channelUrl) {
        URLConnection conn = null;
        try {
            conn = URI.create(this.channelUrl).toURL().openConnection();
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
            } else {
                return this.channelUrl;
            }
        } catch (IOException e) {
            return this.channelUrl;
        }

    }

    /**
     * Returns the password of the first credential whose source id matches, or an empty string
     * when none matches; getUsername below follows the same rule.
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

    public String getLastSync() {
        return this.lastSync;
    }

    /**
     * Delegates to getOutputChannelName, so building a display string also triggers a source
     * lookup.
     */
    @Override
    public String toString() {
        return getOutputChannelName();
    }

    /**
     * Natural ordering by name: each name is split into text and number runs that are compared
     * pairwise. For example, "Movie 9" vs "Movie 10" gives ["Movie ", 9] vs ["Movie ", 10]; the
     * text runs are equal ignoring case and 9 < 10, so "Movie 9" sorts first, where a plain string
     * compare would put "10" first.
     */
    @Override
    public int compareTo(io.github.mivivia.iptvboss.sources.channel.VODChannel o) {
        String chan1Name = getChannelname();
        String chan2Name = o.getChannelname();

        // With this option on, bracketed tags are removed from both names before comparing, so
        // "[EN] Zulu" sorts by "Zulu".
        if (IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()) {
            chan1Name = getChannelNameWithoutPrefixSuffix(getChannelname());
            chan2Name = getChannelNameWithoutPrefixSuffix(o.getChannelname());
        }

        List<Object> parts1 = partsOf(chan1Name);
        List<Object> parts2 = partsOf(chan2Name);

        while (!parts1.isEmpty() && !parts2.isEmpty()) {
            Object object1 = parts1.remove(0);
            Object object2 = parts2.remove(0);

            final int cmp;
            if (object1 instanceof Long && object2 instanceof Long) {
                Long long1 = (Long) object1;
                Long long2 = (Long) object2;
                cmp = Long.compare(long1, long2);
            } else if (object1 instanceof String && object2 instanceof String) {
                String string1 = (String) object1;
                String string2 = (String) object2;
                cmp = string1.toUpperCase().compareTo(string2.toUpperCase());
            } else {
                // When a number meets text at the same position, the number sorts first.
                cmp = object1 instanceof String ? +1 : -1;
            }

            if (cmp != 0) {
                return cmp;
            }
        }

        // When one list of runs is a prefix of the other, the shorter name sorts first.
        if (parts1.isEmpty() && parts2.isEmpty()) {
            return 0;
        } else {
            return parts1.isEmpty() ? -1 : +1;
        }
    }

    /**
     * Splits a string into alternating runs, with non-digit runs kept as String and digit runs
     * parsed as Long. For example, "S01E10" gives ["S", 1, "E", 10], and an empty string gives an
     * empty list. A digit run too long for a long makes Long.valueOf throw NumberFormatException.
     */
    private static List<Object> partsOf(String s) {
        List<Object> parts = new LinkedList<>();
        int pos0 = 0, pos = 0;
        boolean wasDigit = false;
        while (true) {
            // A boundary is any position where the digit state changes, plus the end of the
            // string, which flushes the last run.
            if (pos >= s.length() || Character.isDigit(s.charAt(pos)) != wasDigit) {
                // Scanning starts in the non-digit state, so a string that begins with a digit
                // hits a boundary at position 0 with an empty run; this check skips that run.
                if (pos > pos0) {
                    String part = s.substring(pos0, pos);
                    parts.add(wasDigit ? Long.valueOf(part) : part);
                    pos0 = pos;
                }
                if (pos >= s.length()) {
                    return parts;
                }
                // Flipping the state at each boundary keeps wasDigit in step with the character at
                // pos, because the boundary test fires exactly when they differ.
                wasDigit = !wasDigit;
            }
            ++pos;
        }
    }

    /**
     * Removes every {...}, (...) and [...] group, each matched lazily to its first closing
     * bracket, then trims. For example, "{HD} News (US) [EN]" becomes "News". An opening bracket
     * with no closing bracket is left in place. The contains checks only skip the regex pass when
     * a bracket is absent.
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
        return this.channelKey;
    }

    public void setChannelKey(String key) {
        this.channelKey = key;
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
     * This is an overload, not an override: Java chooses it only when the argument's static type
     * is VODChannel. It compares key and category case-sensitively and ignores source and type,
     * while collections calling equals(Object) get the stricter check below.
     */
    public boolean equals(io.github.mivivia.iptvboss.sources.channel.VODChannel c) {
        return c.getChannelKey().equals(this.channelKey) && c.getCategoryId().equals(this.categoryId);
    }

    public String getOriginalCategoryId() {
        return originalCategoryId;
    }

    public void setOriginalCategoryId(String originalCategoryId) {
        this.originalCategoryId = originalCategoryId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof io.github.mivivia.iptvboss.sources.channel.VODChannel)) {
            return false;
        }
        io.github.mivivia.iptvboss.sources.channel.VODChannel c = (io.github.mivivia.iptvboss.sources.channel.VODChannel) obj;
        // The key is compared ignoring case, but the category id is compared exactly.
        return this.getChannelKey().equalsIgnoreCase(c.getChannelKey())
                && (this.getSourceId() == c.getSourceId())
                && (this.type.equals(c.type))
                && this.getCategoryId().equals(c.getCategoryId());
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

    /************************************* XC CHANNEL DETAILS ********************************************/
    private String year;
    /**
     * The fields from here down hold the movie and series details of an XC entry.
     */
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
    private String added;
    /**
     * Filled for series entries. The getter returns this same list object, so changes made by
     * callers alter the entry directly.
     */
    private ArrayList<Episode> episodes = new ArrayList<>();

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

    /********************************************** EPISODES *********************************************************/
    public static class Episode implements Comparable<Episode>, Serializable {
        /**
         * For XC series this is the stream id placed in the series path. For M3U sources, and for
         * XC episodes with an empty container, it is returned as the URL itself.
         */
        private String title;
        private String streamId;
        /**
         * File extension appended after the stream id in XC series URLs; an empty value switches
         * the URL builders to use the stream id as it stands.
         */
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
         * Episodes are equal when their stream ids match ignoring case; the title and container
         * are not compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof VODChannel.Episode)) {
                return false;
            } else {
                Episode c = (VODChannel.Episode) obj;
                return (this.getStreamId().equalsIgnoreCase(c.getStreamId()));
            }
        }

        /**
         * Uses the same natural order as VODChannel.compareTo, applied to episode titles with no
         * bracket stripping, so "Episode 2" sorts before "Episode 10".
         */
        @Override
        public int compareTo(Episode o) {
            List<Object> parts1 = partsOf(title);
            List<Object> parts2 = partsOf(o.title);

            while (!parts1.isEmpty() && !parts2.isEmpty()) {
                Object object1 = parts1.remove(0);
                Object object2 = parts2.remove(0);

                final int cmp;
                if (object1 instanceof Long && object2 instanceof Long) {
                    Long long1 = (Long) object1;
                    Long long2 = (Long) object2;
                    cmp = Long.compare(long1, long2);
                } else if (object1 instanceof String && object2 instanceof String) {
                    String string1 = (String) object1;
                    String string2 = (String) object2;
                    cmp = string1.toUpperCase().compareTo(string2.toUpperCase());
                } else {
                    cmp = object1 instanceof String ? +1 : -1;
                }

                if (cmp != 0) {
                    return cmp;
                }
            }

            if (parts1.isEmpty() && parts2.isEmpty()) {
                return 0;
            } else {
                return parts1.isEmpty() ? -1 : +1;
            }
        }


    }

    /**
     * Looks the source up again for each check. An empty prefix returns the bare name; otherwise
     * the value is prepended when isUseAsPrefix is set and appended as a suffix when it is not.
     * For example, prefix "UK: " with the prefix option set turns "News" into "UK: News".
     */
    public String getOutputChannelName() {
        if (IPTVBoss.getSourceManager().getSource(this.sourceId).getPrefix().isEmpty()) {
            return channelname;
        } else if (IPTVBoss.getSourceManager().getSource(this.sourceId).isUseAsPrefix()) {
            return IPTVBoss.getSourceManager().getSource(this.sourceId).getPrefix() + channelname;
        } else {
            return channelname + IPTVBoss.getSourceManager().getSource(this.sourceId).getPrefix();
        }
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

}
