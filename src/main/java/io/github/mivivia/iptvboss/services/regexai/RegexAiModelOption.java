/*
 * Describes one selectable AI model by id, display name and free flag; toString shows the name, or
 * the id when the name is blank.
 */
package io.github.mivivia.iptvboss.services.regexai;

public record RegexAiModelOption(String id, String displayName, boolean free) {

    public RegexAiModelOption(String id) {
        this(id, id, false);
    }

    public RegexAiModelOption(String id, String displayName) {
        this(id, displayName, false);
    }

    @Override
    public String toString() {
        return displayName != null && !displayName.isBlank() ? displayName : id;
    }
}
