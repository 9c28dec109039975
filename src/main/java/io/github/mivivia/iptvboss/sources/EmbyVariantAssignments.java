/*
 * Numbers the repeated appearances of the same tvg-id within each layout, so that duplicates can
 * be told apart as variants. Builder.recordOccurrence is called once for each channel occurrence
 * in order, and build freezes the counts. Afterwards the instance answers three questions: how
 * many variants one layout holds, the largest count in any layout, and which number one occurrence
 * got. Every lookup falls back to 1 when nothing was recorded.
 */
package io.github.mivivia.iptvboss.sources;

import io.github.mivivia.iptvboss.layouts.LayoutChannel;

import java.util.HashMap;

public class EmbyVariantAssignments {

	public record OccurrenceKey(int layoutId, int groupId, int layoutChannelId) {
	}

	private final HashMap<String, Integer> maxVariantsByTvgId;
	private final HashMap<Integer, HashMap<String, Integer>> layoutVariantCounts;
	/**
	 * Keyed by layout, group and layout-channel id; the tvg-id is not part of the key.
	 */
	private final HashMap<OccurrenceKey, Integer> occurrenceVariants;

	private static final EmbyVariantAssignments EMPTY = new EmbyVariantAssignments(new HashMap<>(), new HashMap<>(),
			new HashMap<>());

	public static class Builder {
		private final HashMap<String, Integer> maxVariantsByTvgId = new HashMap<>();
		private final HashMap<Integer, HashMap<String, Integer>> layoutVariantCounts = new HashMap<>();
		private final HashMap<OccurrenceKey, Integer> occurrenceVariants = new HashMap<>();

		public void recordOccurrence(int layoutId, int groupId, LayoutChannel layoutChannel, String tvgId) {
			if (layoutChannel == null || tvgId == null || tvgId.isEmpty()) {
				return;
			}
			HashMap<String, Integer> tvgCounts = layoutVariantCounts.computeIfAbsent(layoutId, x -> new HashMap<>());
			// The running count for this tvg-id in this layout becomes the 1-based variant number.
			// For example, two occurrences of "x" in layout 5 get 1 and 2, and one occurrence in
			// layout 6 gets 1.
			int variant = tvgCounts.merge(tvgId, 1, Integer::sum);
			occurrenceVariants.put(new OccurrenceKey(layoutId, groupId, layoutChannel.getId()), variant);
			// Keeps the highest per-layout count, so in the example above "x" has a universal
			// count of 2.
			maxVariantsByTvgId.merge(tvgId, variant, Math::max);
		}

		public EmbyVariantAssignments build() {
			// The builder's maps are handed to the constructor as they are, so recording after
			// build also changes the built result.
			return new EmbyVariantAssignments(maxVariantsByTvgId, layoutVariantCounts, occurrenceVariants);
		}
	}

	public EmbyVariantAssignments(HashMap<String, Integer> maxVariantsByTvgId,
			HashMap<Integer, HashMap<String, Integer>> layoutVariantCounts,
			HashMap<OccurrenceKey, Integer> occurrenceVariants) {
		this.maxVariantsByTvgId = maxVariantsByTvgId;
		this.layoutVariantCounts = layoutVariantCounts;
		this.occurrenceVariants = occurrenceVariants;
	}

	/**
	 * Returns one shared instance with empty maps; every query on it returns 1.
	 */
	public static EmbyVariantAssignments empty() {
		return EMPTY;
	}

	public int getVariantCountForLayout(int layoutId, String tvgId) {
		HashMap<String, Integer> tvgCounts = layoutVariantCounts.get(layoutId);
		if (tvgCounts == null || tvgId == null) {
			return 1;
		}
		return Math.max(tvgCounts.getOrDefault(tvgId, 1), 1);
	}

	public int getVariantCountForUniversal(String tvgId) {
		if (tvgId == null) {
			return 1;
		}
		return Math.max(maxVariantsByTvgId.getOrDefault(tvgId, 1), 1);
	}

	/**
	 * The tvgId argument is not used: the result depends only on the occurrence key, and is 1 when
	 * that key was never recorded.
	 */
	public int getVariantNumber(int layoutId, int groupId, LayoutChannel layoutChannel, String tvgId) {
		if (layoutChannel == null) {
			return 1;
		}
		Integer variant = occurrenceVariants.get(new OccurrenceKey(layoutId, groupId, layoutChannel.getId()));
		if (variant != null) {
			return variant;
		}
		return 1;
	}
}
