/*
 * Four kinds of selection: total, new, deleted or category.
 */
package io.github.mivivia.iptvboss.sources;

public enum SelectionType {
    TOTAL,  NEW,
    DELETED, CATEGORY
}
