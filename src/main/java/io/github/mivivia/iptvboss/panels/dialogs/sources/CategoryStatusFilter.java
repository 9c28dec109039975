package io.github.mivivia.iptvboss.panels.dialogs.sources;

import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Source;

/** Which categories the category manager of a source shows: all, the ones seen in the last sync, or the stale ones. */
public enum CategoryStatusFilter {
    ALL("All"),
    ACTIVE("Active"),
    STALE("Stale");

    private final String displayName;

    CategoryStatusFilter(String displayName) {
        this.displayName = displayName;
    }

    public boolean matches(Source source, Category category) {
        boolean stale = source != null && source.isCategoryOutOfDate(category);
        return switch (this) {
            case ALL -> true;
            case ACTIVE -> !stale;
            case STALE -> stale;
        };
    }

    @Override
    public String toString() {
        return displayName;
    }
}
