/*
 * Logo size choices, each with a display name and a width; fromSetting maps a stored name back to
 * a constant.
 */
package io.github.mivivia.iptvboss.utils;

/** Size of the channel logo shown in the layout editor's channel details. */
public enum LayoutEditorLogoSize {
    SMALL("Small", 80),
    MEDIUM("Medium", 120),
    LARGE("Large", 160);

    private final String displayName;
    private final double width;

    LayoutEditorLogoSize(String displayName, double width) {
        this.displayName = displayName;
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    /**
     * Matches the constant name case-insensitively; null or any unknown value gives LARGE.
     */
    public static LayoutEditorLogoSize fromSetting(String value) {
        for (LayoutEditorLogoSize size : values()) {
            if (size.name().equalsIgnoreCase(value)) {
                return size;
            }
        }
        return LARGE;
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
