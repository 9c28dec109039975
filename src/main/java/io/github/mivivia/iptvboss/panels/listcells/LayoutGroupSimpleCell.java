/*
 * A plain, non-editable list cell for layout groups that shows each group's name in bold and
 * styles it by whether the group is enabled.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.layouts.LayoutGroup;

import javafx.scene.control.ListCell;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class LayoutGroupSimpleCell extends ListCell<LayoutGroup> {

	@Override
    protected void updateItem(LayoutGroup item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            // The id chooses the enabled or disabled style; an empty cell keeps the id it last
            // had.
            if (item.isEnabled()) {
        		setId("enabledcategorytext");
            } else {
        		setId("disabledcategorytext");
            }
        } else {
            setText("");
        }
    }
    
}
