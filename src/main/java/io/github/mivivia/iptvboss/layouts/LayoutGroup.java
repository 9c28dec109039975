/*
 * Holds the settings of one group inside a layout: its id, order, enabled state, linked
 * categories, EPG flags and a set of sports-group options. The sports sort order is kept as a
 * string of BUCKET:enabled pairs separated by semicolons. Each read parses that string, and each
 * write normalizes it, filling any missing buckets from the default order of the current preset.
 * Static comparators sort layout channels and groups, some of them looking up groups, channels and
 * advanced dummy channel state through the IPTVBoss singletons. Exclusion phrases are deduplicated
 * ignoring case and matched as lowercase substrings of a channel's original name.
 */
package io.github.mivivia.iptvboss.layouts;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgAdvancedDummyChannel;
import io.github.mivivia.iptvboss.services.AedStateResolver;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Natural ordering compares names while equals compares only groupId, so two groups can sort as
 * equal without being equal, and the other way round.
 */
public class LayoutGroup implements Serializable, Comparable<LayoutGroup> {

    /**
     * The preset chooses the default bucket order in getDefaultSportsSortOrder, and isTeamPriority
     * is what keeps the legacy teamChannelsFirst flag in step with it.
     */
    public enum SportsChannelSortPreset {
        TEAM_PRIORITY("Team Priority"),
        EVENT_PRIORITY("Event Priority"),
        NON_AED_BEFORE_TEAM_SPORTS("Non-AED Before Team Sports"),
        NON_AED_BEFORE_EVENT_SPORTS("Non-AED Before Event Sports");

        private final String displayName;

        SportsChannelSortPreset(String displayName) {
            this.displayName = displayName;
        }

        /**
         * Parses a stored enum name. Null, empty or unrecognised text falls back on the legacy
         * flag; for example fromStorage("bogus", true) returns TEAM_PRIORITY and fromStorage("",
         * false) returns EVENT_PRIORITY, so the result is never null.
         */
        public static SportsChannelSortPreset fromStorage(String storedValue, boolean legacyTeamChannelsFirst) {
            if (storedValue != null && !storedValue.isEmpty()) {
                try {
                    return SportsChannelSortPreset.valueOf(storedValue);
                } catch (IllegalArgumentException ignored) {
                    return legacyTeamChannelsFirst ? TEAM_PRIORITY : EVENT_PRIORITY;
                }
            }

            return legacyTeamChannelsFirst ? TEAM_PRIORITY : EVENT_PRIORITY;
        }

        /**
         * Both team-first presets report true; setSportsSortPreset copies this value into
         * teamChannelsFirst.
         */
        public boolean isTeamPriority() {
            return this == TEAM_PRIORITY || this == NON_AED_BEFORE_TEAM_SPORTS;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * Categories that sports channels are sorted into; getDefaultSportsSortOrder places NO_EVENT
     * last in every preset.
     */
    public enum SportsSortBucket {
        FAVORITE_TEAM("Fav Teams"),
        FAVORITE_ALT_TEAM("Fav Away-Team"),
        FAVORITE_EVENT("Fav Events"),
        SPORTS_TEAM("Teams"),
        SPORTS_EVENT("Events"),
        NON_AED("Non-AED"),
        NO_EVENT("No Event");

        private final String displayName;

        SportsSortBucket(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String toString() {
            return displayName;
        }
    }

    /**
     * A bucket paired with a mutable enabled flag; copy returns a separate instance, so toggling
     * the copy leaves the original unchanged.
     */
    public static class SportsSortOption {
        private final SportsSortBucket bucket;
        private boolean enabled;

        public SportsSortOption(SportsSortBucket bucket, boolean enabled) {
            this.bucket = bucket;
            this.enabled = enabled;
        }

        public SportsSortBucket getBucket() {
            return bucket;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public SportsSortOption copy() {
            return new SportsSortOption(bucket, enabled);
        }

        @Override
        public String toString() {
            return bucket.toString();
        }
    }

	/**
	 * The only field that equals compares, and it is fixed at construction.
	 */
	private final int groupId;
	private int order, layoutId;
	private String name;
	private boolean autoChannelEPG, autoAdvanceEpg, customSportsGroup, includeAwayTeamChannels, onlyEventsWithin24, 
			removeInactiveChannels, teamChannelsFirst, sortByStartTime, onlyTodaysEvents, endedEventsLast,
			treatTeamChannelsAsEvents;
	private String epgid;
	private boolean enabled;
	private Category.Type type;
	private ArrayList<Category> newChannelCategories; //list of categories that will be mapped to this group.
	private List<String> favoriteTeams;
	/**
	 * May be null; getSportsSortPreset then derives a preset from teamChannelsFirst.
	 */
	private SportsChannelSortPreset sportsSortPreset;
	/**
	 * Raw serialized order, possibly null or partial; the getters always parse it and complete it
	 * against the preset.
	 */
	private String sportsSortOrder;
	private String sportsNamePrefix = "";
	/**
	 * Defaults to 2; the setter clamps values into the range 0 to 4.
	 */
	private int sportsNamePadding = 2;
	private String sportsLogoSet = "";
	private String sportsLogoTemplate = "";
	private boolean overrideAedName, overrideAedLogo;
	private boolean excludeLinearChannels;
    private boolean sportsExclusionsEnabled;
	/**
	 * Always holds an immutable list, because the setter stores the result of List.copyOf.
	 */
	private List<String> sportsExclusions = List.of();
	private boolean ignoreEmptyGroupHealth;
	
	/**
	 * Legacy constructor: it derives the preset from teamChannelsFirst (false gives
	 * EVENT_PRIORITY), sets endedEventsLast to true and sets treatTeamChannelsAsEvents to false.
	 */
	public LayoutGroup(int groupId, String name, int layoutId, int order, boolean enabled, ArrayList<Category> linkedCategories, Category.Type type,
            boolean autoChannelEpg, boolean autoAdvanceEpg,  String epgid, 
            boolean customSportsGroup, List<String> favoriteTeams, boolean removeInactiveChannels, 
            boolean teamChannelsFirst, boolean includeAwayTeamChannels, boolean sortByStartTime, 
            boolean onlyEventsWithin24, boolean onlyTodaysEvents) {
		this(groupId, name, layoutId, order, enabled, linkedCategories, type, autoChannelEpg, autoAdvanceEpg, epgid,
				customSportsGroup, favoriteTeams, removeInactiveChannels,
				teamChannelsFirst, SportsChannelSortPreset.fromStorage("", teamChannelsFirst),
				includeAwayTeamChannels, sortByStartTime, onlyEventsWithin24, onlyTodaysEvents, true, false);
	}

	public LayoutGroup(int groupId, String name, int layoutId, int order, boolean enabled, ArrayList<Category> linkedCategories, Category.Type type,
            boolean autoChannelEpg, boolean autoAdvanceEpg,  String epgid, 
            boolean customSportsGroup, List<String> favoriteTeams, boolean removeInactiveChannels, 
            boolean teamChannelsFirst, SportsChannelSortPreset sportsSortPreset, boolean includeAwayTeamChannels,
            boolean sortByStartTime, boolean onlyEventsWithin24, boolean onlyTodaysEvents, boolean endedEventsLast,
            boolean treatTeamChannelsAsEvents) {
		this.groupId = groupId;
		this.name = name;
		this.layoutId = layoutId;
		this.order = order;
		this.enabled = enabled;
		// The caller's list is stored by reference, so clearLinkedCategories empties that same
		// list in place.
		this.newChannelCategories = linkedCategories;
		this.type = type;
		this.autoChannelEPG = autoChannelEpg;
		this.autoAdvanceEpg = autoAdvanceEpg;
		this.epgid = epgid;
		this.customSportsGroup = customSportsGroup;
		this.favoriteTeams = favoriteTeams;
		this.removeInactiveChannels = removeInactiveChannels;
		this.teamChannelsFirst = teamChannelsFirst;
		this.sportsSortPreset = sportsSortPreset;
		this.includeAwayTeamChannels = includeAwayTeamChannels;
		this.sortByStartTime = sortByStartTime;
		this.onlyEventsWithin24 = onlyEventsWithin24;
		this.onlyTodaysEvents = onlyTodaysEvents;
		this.endedEventsLast = endedEventsLast;
		this.treatTeamChannelsAsEvents = treatTeamChannelsAsEvents;
	}

    /**
     * Puts enabled channels before disabled ones, then sorts by ascending order within the same
     * enabled state.
     */
    public static Comparator<LayoutChannel> LayoutChannelOrderComparator = (chan1, chan2) -> {
        if (chan1.isEnabled() == chan2.isEnabled()) { //same state
            return chan1.getOrder() - chan2.getOrder();
        } else { //different enabled state
			Boolean chan1State = chan1.isEnabled();
            Boolean chan2State = chan2.isEnabled();
            // Boolean.compareTo ranks true above false, so the reversed comparison puts the
            // enabled channel first; with chan1 enabled and chan2 disabled it returns
            // false.compareTo(true), which is -1.
            return chan2State.compareTo(chan1State); 
        }

    };

    /**
     * Puts enabled channels first. Channels that have an AED start time come next, in ascending
     * time, with ties broken by event key (nulls last) and then by order. Channels with no start
     * time follow, sorted by order. Every comparison runs two database lookups.
     */
    public static Comparator<LayoutChannel> LayoutChannelAEDTimeComparator = (chan1, chan2) -> {
        if (chan1.isEnabled() != chan2.isEnabled()) {
            return Boolean.compare(chan2.isEnabled(), chan1.isEnabled());
        }

        io.github.mivivia.iptvboss.sources.Channel c1 = IPTVBoss.getDatabase().getChannel(
                chan1.getSourceId(), chan1.getChannelKey(), chan1.getType().toString());
        io.github.mivivia.iptvboss.sources.Channel c2 = IPTVBoss.getDatabase().getChannel(
                chan2.getSourceId(), chan2.getChannelKey(), chan2.getType().toString());

        AedStateResolver.ResolvedAedState s1 = resolveAedState(c1);
        AedStateResolver.ResolvedAedState s2 = resolveAedState(c2);

        // -1 marks a channel that has no resolved state or no start time; a start time before the
        // epoch also gives a negative value and is treated the same way.
        long t1 = (s1 != null && s1.startTime() != null) ? s1.startTime().getEpochSecond() : -1;
        long t2 = (s2 != null && s2.startTime() != null) ? s2.startTime().getEpochSecond() : -1;

        boolean invalid1 = t1 < 0;
        boolean invalid2 = t2 < 0;

        if (invalid1 && !invalid2) return 1;
        if (!invalid1 && invalid2) return -1;
        if (invalid1 && invalid2) return Integer.compare(chan1.getOrder(), chan2.getOrder());

        int timeCompare = Long.compare(t1, t2);
        if (timeCompare != 0) return timeCompare;

        // nullsLast puts a resolved state that has no event key after the ones that have a key at
        // the same start time.
        int eventCompare = java.util.Comparator.<String>nullsLast(String::compareTo).compare(
                s1 != null && s1.event() != null ? s1.event().eventKey() : null,
                s2 != null && s2.event() != null ? s2.event().eventKey() : null);
        if (eventCompare != 0) return eventCompare;

        return Integer.compare(chan1.getOrder(), chan2.getOrder());
    };
	
	/**
	 * Returns null when the channel, its tvgid or the EPG manager is missing, or when no advanced
	 * dummy channel exists for that tvgid. Otherwise it resolves the state with null as the third
	 * argument.
	 */
	private static AedStateResolver.ResolvedAedState resolveAedState(io.github.mivivia.iptvboss.sources.Channel channel) {
		if (channel == null || channel.getTvgid() == null || IPTVBoss.getEpgManger() == null) {
			return null;
		}
		EpgAdvancedDummyChannel aed =
				IPTVBoss.getEpgManger().getAdvancedDummyChannel(channel.getTvgid());
		return aed == null ? null : AedStateResolver.resolve(channel, aed, null);
	}
	
    /**
     * Works like LayoutChannelOrderComparator, but within the same enabled state it sorts by the
     * owning group's order before the channel's own order. It looks up both groups through the
     * layout manager on every comparison.
     */
    public static Comparator<LayoutChannel> LayoutChannelOrderComparatorWithGroup = (chan1, chan2) -> {
        if (chan1.isEnabled() == chan2.isEnabled()) { //same state
            LayoutGroup group1 = IPTVBoss.getLayoutManager().getLayout(chan1.getLayoutId()).getLayoutGroup(chan1.getGroupId());
            LayoutGroup group2 = IPTVBoss.getLayoutManager().getLayout(chan2.getLayoutId()).getLayoutGroup(chan2.getGroupId());
            if (group1.getOrder() == group2.getOrder()) {
                return chan1.getOrder() - chan2.getOrder();
            } else {
                return group1.getOrder() - group2.getOrder();
            }
        } else {
			Boolean chan1State = chan1.isEnabled();
            Boolean chan2State = chan2.isEnabled();
            return chan2State.compareTo(chan1State);
        }

    };
	
    /**
     * When both types are non-null and differ, the type's enum order decides. If either type is
     * null, this step is skipped and the enabled state and then the order decide.
     */
    public static Comparator<LayoutGroup> LayoutGroupOrderComparator = (group1, group2) -> {
        if (group1.getType() != null && group2.getType() != null && !group1.getType().equals(group2.getType())) { //if different types
            return group1.getType().compareTo(group2.getType());
        }
        else if (group1.isEnabled() == group2.isEnabled()) { //same state
            return group1.getOrder() - group2.getOrder();
        } else { //different enabled state
			Boolean chan1State = group1.isEnabled();
            Boolean chan2State = group2.isEnabled();
            return chan2State.compareTo(chan1State);
		}
    };

	public int getGroupId() {
		return groupId;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLayoutId() {
		return layoutId;
	}
	
	@Override
	public int compareTo(LayoutGroup o) {
		return this.getName().compareTo(o.getName());
	}
	
	@Override
	public String toString() {
		return this.getName();
	}
	
	/**
	 * Only groupId decides equality; name, layout and all settings are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (!(obj instanceof LayoutGroup)) {
			return false;
		} else {
			LayoutGroup c = (LayoutGroup) obj;
			return this.getGroupId() == c.getGroupId();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isIgnoreEmptyGroupHealth() {
		return ignoreEmptyGroupHealth;
	}

	public void setIgnoreEmptyGroupHealth(boolean ignoreEmptyGroupHealth) {
		this.ignoreEmptyGroupHealth = ignoreEmptyGroupHealth;
	}

	public ArrayList<Category> getNewChannelCategories() {
		return newChannelCategories;
	}

	public void setNewChannelCategories(ArrayList<Category> newChannelCategories) {
		this.newChannelCategories = newChannelCategories;
	}

	/**
	 * Empties the shared category list in place and then saves the group through the database.
	 */
	public void clearLinkedCategories() {
		this.newChannelCategories.clear();
		IPTVBoss.getDatabase().updateLayoutGroup(this);
	}

	public Category.Type getType() {
		return type;
	}

	public void setType(Category.Type type) {
		this.type = type;
	}

	public Layout getLayout() {
		return IPTVBoss.getLayoutManager().getLayout(this.layoutId);
	}

	public boolean isAutoChannelEPG() {
		return autoChannelEPG;
	}

	public void setAutoChannelEPG(boolean autoChannelEPG) {
		this.autoChannelEPG = autoChannelEPG;
	}

	public void setLayoutId(Integer layoutId) {
		this.layoutId = layoutId;
	}

	public boolean isAutoAdvanceEpg() {
		return autoAdvanceEpg;
	}

	public void setAutoAdvanceEpg(boolean autoAdvanceEpg) {
		this.autoAdvanceEpg = autoAdvanceEpg;
	}

	/**
	 * Replaces a null id with an empty string on first read, so this getter never returns null.
	 */
	public String getEpgid() {
		if (this.epgid == null) {
			this.epgid = "";
		}
		return this.epgid;
	}
	
	public void setEpgid(String epgid) {
		this.epgid = epgid;
	}

	public boolean isTeamChannelsFirst() {
		return teamChannelsFirst;
	}
	
	public void setTeamChannelsFirst(boolean teamChannelsFirst) {
		this.teamChannelsFirst = teamChannelsFirst;
	}
	
	/**
	 * Goes through fromStorage so that a null stored preset falls back to teamChannelsFirst; the
	 * result is never null.
	 */
	public SportsChannelSortPreset getSportsSortPreset() {
		return SportsChannelSortPreset.fromStorage(
				sportsSortPreset == null ? "" : sportsSortPreset.name(),
				teamChannelsFirst);
	}
	
	/**
	 * A non-null preset overwrites teamChannelsFirst. A null preset leaves that flag unchanged,
	 * and the flag then decides what getSportsSortPreset returns.
	 */
	public void setSportsSortPreset(SportsChannelSortPreset sportsSortPreset) {
		this.sportsSortPreset = sportsSortPreset;
		if (sportsSortPreset != null) {
			this.teamChannelsFirst = sportsSortPreset.isTeamPriority();
		}
	}
	
	/**
	 * Lists the buckets in stored order, disabled ones included.
	 */
	public java.util.List<SportsSortBucket> getSportsSortOrder() {
		ArrayList<SportsSortBucket> buckets = new ArrayList<>();
		for (SportsSortOption option : getSportsSortOptions()) {
			buckets.add(option.getBucket());
		}
		return buckets;
	}
	
	/**
	 * Parsed again on every call, so changes made to the returned options have no effect until
	 * they are serialized and passed back to setSportsSortOrder.
	 */
	public java.util.List<SportsSortOption> getSportsSortOptions() {
		return parseSportsSortOrder(sportsSortOrder, getSportsSortPreset());
	}
	
	public String getSportsSortOrderString() {
		return serializeSportsSortOrder(getSportsSortOptions());
	}
	
	/**
	 * Fills in buckets missing from the input in the order of the current preset. With
	 * TEAM_PRIORITY, "NO_EVENT:false" becomes NO_EVENT:false followed by FAVORITE_TEAM,
	 * FAVORITE_ALT_TEAM, FAVORITE_EVENT, SPORTS_TEAM, SPORTS_EVENT and NON_AED, each set to true.
	 */
	public void setSportsSortOrder(String sportsSortOrder) {
		this.sportsSortOrder = normalizeSportsSortOrder(sportsSortOrder, getSportsSortPreset());
	}
	
	public static java.util.List<SportsSortBucket> getDefaultSportsSortOrder(SportsChannelSortPreset preset) {
		ArrayList<SportsSortBucket> buckets = new ArrayList<>();
		switch (preset) {
		case TEAM_PRIORITY:
			buckets.add(SportsSortBucket.FAVORITE_TEAM);
			buckets.add(SportsSortBucket.FAVORITE_ALT_TEAM);
			buckets.add(SportsSortBucket.FAVORITE_EVENT);
			buckets.add(SportsSortBucket.SPORTS_TEAM);
			buckets.add(SportsSortBucket.SPORTS_EVENT);
			buckets.add(SportsSortBucket.NON_AED);
			break;
		case EVENT_PRIORITY:
			buckets.add(SportsSortBucket.FAVORITE_EVENT);
			buckets.add(SportsSortBucket.FAVORITE_TEAM);
			buckets.add(SportsSortBucket.FAVORITE_ALT_TEAM);
			buckets.add(SportsSortBucket.SPORTS_EVENT);
			buckets.add(SportsSortBucket.SPORTS_TEAM);
			buckets.add(SportsSortBucket.NON_AED);
			break;
		case NON_AED_BEFORE_TEAM_SPORTS:
			buckets.add(SportsSortBucket.FAVORITE_TEAM);
			buckets.add(SportsSortBucket.FAVORITE_ALT_TEAM);
			buckets.add(SportsSortBucket.FAVORITE_EVENT);
			buckets.add(SportsSortBucket.NON_AED);
			buckets.add(SportsSortBucket.SPORTS_TEAM);
			buckets.add(SportsSortBucket.SPORTS_EVENT);
			break;
		case NON_AED_BEFORE_EVENT_SPORTS:
			buckets.add(SportsSortBucket.FAVORITE_EVENT);
			buckets.add(SportsSortBucket.FAVORITE_TEAM);
			buckets.add(SportsSortBucket.FAVORITE_ALT_TEAM);
			buckets.add(SportsSortBucket.NON_AED);
			buckets.add(SportsSortBucket.SPORTS_EVENT);
			buckets.add(SportsSortBucket.SPORTS_TEAM);
			break;
		default:
			break;
		}
		// Added after the switch, so NO_EVENT comes last whatever the preset.
		buckets.add(SportsSortBucket.NO_EVENT);
		return buckets;
	}
	
	/**
	 * Each part separated by semicolons is BUCKET or BUCKET:flag, and unknown bucket names are
	 * skipped. A repeated bucket takes the later flag but keeps the position where it first
	 * appeared, because LinkedHashMap keeps insertion order when a key is replaced.
	 */
	public static java.util.List<SportsSortOption> parseSportsSortOrder(String value, SportsChannelSortPreset preset) {
		LinkedHashMap<SportsSortBucket, SportsSortOption> buckets = new LinkedHashMap<>();
		if (value != null && !value.isEmpty()) {
			String[] parts = value.split(";");
			for (String part : parts) {
				if (part == null || part.isEmpty()) {
					continue;
				}
				try {
					String[] bucketParts = part.split(":");
					SportsSortBucket bucket = SportsSortBucket.valueOf(bucketParts[0]);
					// A bare name counts as enabled; any flag other than "true" (case ignored)
					// disables the bucket, so "SPORTS_TEAM:yes" is disabled.
					boolean enabled = bucketParts.length < 2 || Boolean.parseBoolean(bucketParts[1]);
					buckets.put(bucket, new SportsSortOption(bucket, enabled));
				} catch (IllegalArgumentException ignored) {
				}
			}
		}
		for (SportsSortBucket bucket : getDefaultSportsSortOrder(preset)) {
			// putIfAbsent keeps each stored position and flag, and only appends missing default
			// buckets as enabled.
			buckets.putIfAbsent(bucket, new SportsSortOption(bucket, true));
		}
		return new ArrayList<>(buckets.values());
	}
	
	/**
	 * Writes NAME:flag entries, each followed by a semicolon, then drops the final semicolon; an
	 * empty list gives "".
	 */
	public static String serializeSportsSortOrder(java.util.List<SportsSortOption> buckets) {
		StringBuilder builder = new StringBuilder();
		for (SportsSortOption bucket : buckets) {
			builder.append(bucket.getBucket().name()).append(":").append(bucket.isEnabled()).append(";");
		}
		if (builder.isEmpty()) {
			return "";
		}
		return builder.substring(0, builder.length() - 1);
	}
	
	private static String normalizeSportsSortOrder(String value, SportsChannelSortPreset preset) {
		return serializeSportsSortOrder(parseSportsSortOrder(value, preset));
	}
	
	public boolean isRemoveInactiveChannels() {
		return removeInactiveChannels;
	}
	
	public void setRemoveInactiveChannels(boolean removeInactiveChannels) {
		this.removeInactiveChannels = removeInactiveChannels;
	}
	
	public java.util.List<String> getFavoriteTeams() {
		return favoriteTeams;
	}

	public void setFavoriteTeams(java.util.List<String> favoriteTeams) {
		this.favoriteTeams = favoriteTeams;
	}
	
	public boolean isCustomSportsGroup() {
		return customSportsGroup;
	}

	public void setCustomSportsGroup(boolean customSportsGroup) {
		this.customSportsGroup = customSportsGroup;
	}

	public boolean isIncludeAwayTeamChannels() {
		return includeAwayTeamChannels;
	}

	public void setIncludeAwayTeamChannels(boolean includeAwayTeamChannels) {
		this.includeAwayTeamChannels = includeAwayTeamChannels;
	}

	public boolean isSortByStartTime() {
		return sortByStartTime;
	}

	public void setSortByStartTime(boolean sortByStartTime) {
		this.sortByStartTime = sortByStartTime;
	}

	public boolean isOnlyEventsWithin24() {
		return onlyEventsWithin24;
	}

	public void setOnlyEventsWithin24(boolean onlyEventsWithin24) {
		this.onlyEventsWithin24 = onlyEventsWithin24;
	}
	
	public boolean isOnlyTodaysEvents() {
		return onlyTodaysEvents;
	}

	public void setOnlyTodaysEvents(boolean onlyTodaysEvents) {
		this.onlyTodaysEvents = onlyTodaysEvents;
	}
	
	public boolean isEndedEventsLast() {
		return endedEventsLast;
	}

	public void setEndedEventsLast(boolean endedEventsLast) {
		this.endedEventsLast = endedEventsLast;
	}
	
	public boolean isTreatTeamChannelsAsEvents() {
		return treatTeamChannelsAsEvents;
	}

	public void setTreatTeamChannelsAsEvents(boolean treatTeamChannelsAsEvents) {
		this.treatTeamChannelsAsEvents = treatTeamChannelsAsEvents;
	}
	
	public String getSportsNamePrefix() {
		return sportsNamePrefix == null ? "" : sportsNamePrefix;
	}
	
	public void setSportsNamePrefix(String sportsNamePrefix) {
		// A null prefix becomes an empty string, and surrounding whitespace is trimmed.
		this.sportsNamePrefix = sportsNamePrefix == null ? "" : sportsNamePrefix.trim();
	}
	
	public int getSportsNamePadding() {
		return sportsNamePadding;
	}
	
	public void setSportsNamePadding(int sportsNamePadding) {
		// Clamps the padding into 0 to 4; for example 7 becomes 4 and -1 becomes 0.
		this.sportsNamePadding = Math.max(0, Math.min(4, sportsNamePadding));
	}
	
	public String getSportsLogoSet() {
		return sportsLogoSet == null ? "" : sportsLogoSet;
	}
	
	public void setSportsLogoSet(String sportsLogoSet) {
		this.sportsLogoSet = sportsLogoSet == null ? "" : sportsLogoSet;
	}
	
	public String getSportsLogoTemplate() {
		return sportsLogoTemplate == null ? "" : sportsLogoTemplate;
	}
	
	public void setSportsLogoTemplate(String sportsLogoTemplate) {
		// Unlike the logo set, the template is trimmed before it is stored.
		this.sportsLogoTemplate = sportsLogoTemplate == null ? "" : sportsLogoTemplate.trim();
	}
	
	public boolean isOverrideAedName() {
		return overrideAedName;
	}
	
	public void setOverrideAedName(boolean overrideAedName) {
		this.overrideAedName = overrideAedName;
	}
	
	public boolean isOverrideAedLogo() {
		return overrideAedLogo;
	}
	
	public void setOverrideAedLogo(boolean overrideAedLogo) {
		this.overrideAedLogo = overrideAedLogo;
	}

	public boolean isSportsExclusionsEnabled() {
		return sportsExclusionsEnabled;
	}

	public void setSportsExclusionsEnabled(boolean enabled) {
		this.sportsExclusionsEnabled = enabled;
	}

	public List<String> getSportsExclusions() {
		// Returns an immutable copy, so callers cannot change the stored phrases.
		return sportsExclusions == null ? List.of() : List.copyOf(sportsExclusions);
	}

	/**
	 * Skips null and blank phrases and trims the rest. It deduplicates on the lowercase form and
	 * keeps the first spelling seen, so [" NFL ", "nfl", ""] is stored as ["NFL"].
	 */
	public void setSportsExclusions(List<String> phrases) {
		LinkedHashMap<String, String> unique = new LinkedHashMap<>();
		if (phrases != null) {
			for (String phrase : phrases) {
				if (phrase == null || phrase.isBlank()) {
					continue;
				}
				String trimmed = phrase.trim();
				unique.putIfAbsent(trimmed.toLowerCase(Locale.ROOT), trimmed);
			}
		}
		this.sportsExclusions = List.copyOf(unique.values());
	}

	public String getSportsExclusionsString() {
		return String.join("\n", getSportsExclusions());
	}

	public void setSportsExclusionsString(String phrases) {
		// String.lines splits on any line terminator, so each line becomes one phrase before the
		// same cleanup runs.
		setSportsExclusions(phrases == null ? List.of() : phrases.lines().toList());
	}

	/**
	 * Returns true only for a custom sports group with exclusions enabled, and only when some
	 * phrase occurs in the original channel name, ignoring case; for example "NBA: Lakers" matches
	 * the phrase "lakers".
	 */
	public boolean excludesSportsChannel(Channel channel) {
		if (!customSportsGroup || !sportsExclusionsEnabled || channel == null) {
			return false;
		}
		String original = channel.getOrginalChannelName();
		if (original == null || original.isBlank()) {
			return false;
		}

		String normalized = original.toLowerCase(Locale.ROOT);
		return getSportsExclusions().stream().anyMatch(phrase -> normalized.contains(phrase.toLowerCase(Locale.ROOT)));
	}
	
	public boolean isExcludeLinearChannels() {
		return excludeLinearChannels;
	}
	
	public void setExcludeLinearChannels(boolean excludeLinearChannels) {
		this.excludeLinearChannels = excludeLinearChannels;
	}
	
}
