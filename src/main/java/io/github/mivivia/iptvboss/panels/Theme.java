/*
 * Two display themes, light and dark, as a plain enum.
 */
package io.github.mivivia.iptvboss.panels;

public enum Theme {
    LIGHT, DARK
}
