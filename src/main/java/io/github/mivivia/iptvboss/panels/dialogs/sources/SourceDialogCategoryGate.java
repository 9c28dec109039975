/*
 * Allows the category manager to open only when the source fields are valid and the category list
 * is empty.
 */
package io.github.mivivia.iptvboss.panels.dialogs.sources;

final class SourceDialogCategoryGate {

    private SourceDialogCategoryGate() {
    }

    static boolean shouldOpenCategoryManager(boolean sourceFieldsValid, boolean categoriesEmpty) {
        return sourceFieldsValid && categoriesEmpty;
    }
}
