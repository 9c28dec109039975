/*
 * Preview size choices, each with a display name and a width; fromSetting maps a stored name back
 * to a constant.
 */
package io.github.mivivia.iptvboss.utils;

/** Size of the full video preview in the layout editor. */
public enum LayoutEditorPreviewSize {
    SMALL("Small", 320),
    MEDIUM("Medium", 480),
    LARGE("Large", 640);

    private final String displayName;
    private final double width;

    LayoutEditorPreviewSize(String displayName, double width) {
        this.displayName = displayName;
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Matches the constant name case-insensitively; null or any unknown value gives MEDIUM.
     */
    public static LayoutEditorPreviewSize fromSetting(String value) {
        for (LayoutEditorPreviewSize size : values()) {
            if (size.name().equalsIgnoreCase(value)) {
                return size;
            }
        }
        return MEDIUM;
    }

    /**
     * Shows the display name, so controls that render these constants list "Small", "Medium" and
     * "Large".
     */
    @Override
    public String toString() {
        return displayName;
    }
}
