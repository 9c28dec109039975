/*
 * Holds one channel category of a source (live, VOD or series) along with its sync settings:
 * whether it is included, its list order, its default EPG source, and its flags for clearing
 * deleted channels and ignoring name changes. Two categories are equal when their id matches
 * ignoring case and their source id and type match, and hashCode follows the same rule. The
 * natural order sorts by name, while the static comparators sort by the stored order numbers.
 * getChannels passes the category id and type to the owning Source.
 */
package io.github.mivivia.iptvboss.sources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class Category implements Serializable, Comparable<Category> {

	/**
	 * Sorts channels by their stored channel order, lowest first; ties keep no particular order.
	 */
	public static Comparator<Channel> M3UChannelOrderComparator = (o1, o2) -> {
		return Integer.compare(o1.getChannelOrder(), o2.getChannelOrder());
	};

	/**
	 * Sorts categories by categoryOrder, lowest first, unlike compareTo, which sorts by name.
	 */
	public static Comparator<Category> M3UCategoryOrderComparator = (o1, o2) -> {
		return Integer.compare(o1.getCategoryOrder(), o2.getCategoryOrder());
	};

	public enum Type {
		LIVE, VOD, SERIES
	}

	private Type type;
	private boolean included;
	private int categoryOrder;
	private int defaultEpgSource;
	private boolean autoClearDeletedChannels;
	private boolean ignoreNameChanges;

	private String id;
	private String name;

	private int sourceId;

	private String lastSync;

	public Category() {
	}

	public Category(Type type, String id, String name, String lastSync, boolean included, int categoryOrder,
			int sourceId, boolean autoClearDeletedChannels, boolean ignoreNameChanges, int defaultEpgSource) {
		this.type = type;
		this.id = id;
		this.sourceId = sourceId;
		this.name = name;
		this.lastSync = lastSync;
		this.included = included;
		this.categoryOrder = categoryOrder;
		this.autoClearDeletedChannels = autoClearDeletedChannels;
		this.ignoreNameChanges = ignoreNameChanges;
		this.defaultEpgSource = defaultEpgSource;

	}

	public void setIncluded(boolean include) {
		included = include;
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getLastSync() {
		return lastSync;
	}

	public void setLastSync(String lastSync) {
		this.lastSync = lastSync;
	}

	public boolean isIncluded() {
		return included;
	}

	public void setOriginalName(String originalName) {
	}

	@Override
	public String toString() {
		return name;
	}

	public void setId(String category_id) {
		this.id = category_id;
	}

	/**
	 * The Source does the channel lookup, selecting by this category's id and type.
	 */
	public ArrayList<Channel> getChannels(Source source) {
		return source.getChannels(SelectionType.CATEGORY, getId(), type);
	}

	@Override
	public int compareTo(Category o) {
		// Orders by name alone, so two categories from different sources or types with the same
		// name compare as 0.
		return this.getName().compareTo(o.getName());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Category)) {
			return false;
		}
		Category c = (Category) obj;
		// Equality ignores name, order and flags: only the case-insensitive id, the source id and
		// the type count.
		return this.getId().equalsIgnoreCase(c.getId()) && this.getSourceId() == c.getSourceId()
				&& this.getType().equals(c.getType());
	}

	@Override
	public int hashCode() {
		int h = 0;
		if (id != null) {
			for (int i = 0; i < id.length(); i++) {
				// Each character is mapped to upper and then lower case, so ids that
				// equalsIgnoreCase treats as equal hash the same, keeping HashMap and HashSet use
				// consistent with equals.
				h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
			}
		}
		// Example: id "Ab", sourceId 2 and type VOD (ordinal 1) give h = 31*97 + 98 = 3105, and
		// the result is 31*(31*3105 + 2) + 1 = 2983968.
		return 31 * (31 * h + sourceId) + (type == null ? 0 : type.ordinal());
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCategoryOrder() {
		return categoryOrder;
	}

	public void setCategoryOrder(int categoryOrder) {
		this.categoryOrder = categoryOrder;
	}

	public int getSourceId() {
		return sourceId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public boolean isAutoClearDeletedChannels() {
		return autoClearDeletedChannels;
	}

	public void setAutoClearDeletedChannels(boolean autoClearDeletedChannels) {
		this.autoClearDeletedChannels = autoClearDeletedChannels;
	}

	public boolean isIgnoreNameChanges() {
		return ignoreNameChanges;
	}

	public void setIgnoreNameChanges(boolean ignoreNameChanges) {
		this.ignoreNameChanges = ignoreNameChanges;
	}

	public int getDefaultEpgSource() {
		return defaultEpgSource;
	}

	public void setDefaultEpgSource(int defaultEpgSource) {
		this.defaultEpgSource = defaultEpgSource;
	}

}
