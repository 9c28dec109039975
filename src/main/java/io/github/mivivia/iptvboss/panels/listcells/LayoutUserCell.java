/*
 * A list cell for layout users that shows each user's name in bold, with the enabled or disabled
 * style picked from the user's state.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.panels.dialogs.sources.ManageLayoutUsers;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class LayoutUserCell extends TextFieldListCell<ManageLayoutUsers.LayoutUser> {

    public void updateItem(ManageLayoutUsers.LayoutUser item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            // The user's name is shown instead of toString, and the style id is reset on every
            // non-empty update.
            setText(item.getName());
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
