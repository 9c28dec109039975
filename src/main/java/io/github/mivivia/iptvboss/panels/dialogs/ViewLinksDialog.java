/*
 * Shows a dialog with the M3U and EPG links of one layout and exports per-user login links to CSV
 * files. The constructor builds the layout picker and buttons, then blocks in showAndWait. Each
 * change of the picked layout runs updateContent, which rebuilds the whole pane and keeps the link
 * text fields and copy buttons in instance fields. updateLinks then fills those fields with links
 * for the chosen or first enabled user. Both CSV exports share getDatalines, and both EPG columns
 * fall back from the layout's own EPG to the global config EPG through the two resolve helpers.
 */
package io.github.mivivia.iptvboss.panels.dialogs;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.layouts.Layout;
import io.github.mivivia.iptvboss.sources.SourceManager;
import io.github.mivivia.iptvboss.sources.User;
import io.github.mivivia.iptvboss.utils.ConvertToCSV;
import io.github.mivivia.iptvboss.utils.Utils;
import io.github.mivivia.iptvboss.utils.text.TextFormatter;
import io.github.mivivia.iptvboss.utils.xccloud.XCUserLinkBuilder;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ViewLinksDialog {

    /**
     * Link fields and copy buttons pulled out of the boxes that Utils.getLinkBox builds;
     * updateContent resets them to null on each rebuild, and a null one tells updateLinks and
     * updateEpgLink to skip that row.
     */
    private TextField m3uLink = null;
    private TextField tinym3uLink = null;
    private TextField epgLink = null;
    private TextField epgGzLink = null;
    private Button m3uLinkButton = null;
    private Button tinyM3uLinkButton = null;
    private Button epgLinkButton = null;
    private Button epgGzLinkButton = null;
    /**
     * Non-null only when more than one user exists in the source manager; updateLinks falls back
     * to the layout's first enabled user when it is null.
     */
    private ComboBox<User> users = null;
    private final ComboBox<Layout> selectedLayout;
    private final VBox layoutBox;

    /**
     * The dialog is created at field initialisation, so it already exists when the constructor
     * body runs.
     */
    Dialog<ButtonType> dialog = new Dialog<>();

    public ViewLinksDialog(Layout toOpen) {
        IPTVBoss.initDialogOwner(dialog);
        dialog.setResizable(true);
        // Any key or mouse input inside the pane restarts the application's shared transition from
        // the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        dialog.setTitle(new TextFormatter().format("dialogs.layoutLinks"));

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        final Label layoutLabel = new Label(new TextFormatter().format("epgBrowser.layout"));
        selectedLayout = new ComboBox<>();
        selectedLayout.setPrefWidth(155);
        // The rebuild is queued with runLater instead of running inside the combo box's own action
        // handler.
        selectedLayout.setOnAction( (e) -> Platform.runLater(this::updateContent));

        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // With no layout passed in, index 0 is picked, so the first layout in the manager's list
        // opens by default.
        if (toOpen != null) {
            selectedLayout.getSelectionModel().select(toOpen);
        } else {
            selectedLayout.getSelectionModel().select(0);
        }

        // layoutBox is kept in a field because updateContent puts it on top of every rebuilt pane.
        layoutBox = new VBox(layoutLabel, selectedLayout);

        // Builds the first content before the export buttons are added, so the pane already has
        // content when the dialog opens.
        updateContent();

        ButtonType outputLayoutLogins = new ButtonType("Output Layout Logins", ButtonBar.ButtonData.BACK_PREVIOUS);
        ButtonType outputAllLayouts = new ButtonType("Output All Logins", ButtonBar.ButtonData.NEXT_FORWARD);

        dialog.getDialogPane().getButtonTypes().addAll(outputLayoutLogins, outputAllLayouts, ButtonType.CLOSE);

        final Button outputLayoutLoginsButton = (Button) dialog.getDialogPane().lookupButton(outputLayoutLogins);
        // The ACTION event is consumed in a filter, so pressing the button writes the CSV but does
        // not close the dialog; only OK and CLOSE end showAndWait.
        outputLayoutLoginsButton.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            outputUserLinks(selectedLayout.getSelectionModel().getSelectedItem());
        });

        final Button outputAllLoginsButton = (Button) dialog.getDialogPane().lookupButton(outputAllLayouts);
        outputAllLoginsButton.addEventFilter(ActionEvent.ACTION, ae -> {
            ae.consume();
            outputUserLinks();
        });

        // Focus is requested later because the dialog is not shown yet at this point; showAndWait
        // below blocks until the dialog closes.
        Platform.runLater(selectedLayout::requestFocus);
        dialog.showAndWait();
    }

    /**
     * Writes one CSV for the given layout: a header row, then one row per enabled user. The path
     * joins the main folder and the layout name directly with no separator added, so a layout
     * named Sports gives <main folder>Sports.csv.
     */
    private void outputUserLinks(Layout layout) {
        List<String[]> dataLines = new ArrayList<>();
        String[] header = {"User Name", "Email Address", "Layout", "M3U Link", "EPG Link", "EPG GZ Link"};
        dataLines.add(header);
        getDatalines(dataLines, layout);
        new ConvertToCSV(IPTVBoss.getMainFolder() + layout.getName() + ".csv", dataLines, "Layout Logins");
    }

    /**
     * Same export for every layout into a single AllLayouts.csv with one shared header; a user
     * enabled in two layouts gets two rows, one per layout.
     */
    private void outputUserLinks() {
        List<String[]> dataLines = new ArrayList<>();
        String[] header = {"User Name", "Email Address", "Layout", "M3U Link", "EPG Link", "EPG GZ Link"};
        dataLines.add(header);
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            getDatalines(dataLines, layout);
        }
        new ConvertToCSV(IPTVBoss.getMainFolder() + "AllLayouts.csv", dataLines, "Layout Logins");
    }

    /**
     * Appends rows to the caller's list in place, in the order getEnabledUsers returns them. The
     * EPG columns use the layout's own EPG link when the layout outputs its own EPG, else the
     * global config link, each passed through XCUserLinkBuilder.resolveEpg for that user.
     */
    private void getDatalines(List<String[]> dataLines, Layout layout) {
        for (User user : layout.getEnabledUsers()) {
            String epgLink = XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgLink(layout));
            String epgGzLink = XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgGzLink(layout));

            String[] dataLine = {user.getUserName(), user.getEmailAddress(), layout.getName(),
                    user.getM3uLink(layout), epgLink, epgGzLink};
            dataLines.add(dataLine);
        }
    }

    /**
     * Rebuilds the pane for the picked layout and does nothing if no layout is selected. The order
     * is M3U section, then EPG sections, then the pane is set and updateLinks fills per-user
     * values.
     */
    private void updateContent() {
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            // Clear every stored control first so updateLinks never writes into fields from the
            // previous layout's pane.
            m3uLink = null;
            tinym3uLink = null;
            epgLink = null;
            epgGzLink = null;
            m3uLinkButton = null;
            tinyM3uLinkButton = null;
            epgLinkButton = null;
            epgGzLinkButton = null;
            users = null;

            Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
            Label m3uLinkLabel = new Label(new TextFormatter().format("dialogs.m3uLinks"));
            // Tiny URL rows appear only when tiny URLs are enabled in config and XC links are not
            // in use.
            boolean showTinyLinks = IPTVBoss.getConfig().getTinyUrlEnabled() && !XCUserLinkBuilder.shouldUseXcLinks();
            // firstUser is null for a layout with no enabled users; it stands in for the selected
            // user when there is no user combo box.
            User firstUser = layout.getEnabledUsers().isEmpty() ? null : layout.getEnabledUsers().getFirst();
            // With XC links the shown M3U link is built for the first enabled user; otherwise it
            // is the layout's own link.
            String displayedM3uLink = XCUserLinkBuilder.shouldUseXcLinks()
                    ? XCUserLinkBuilder.m3u(firstUser, layout)
                    : layout.getM3ULink();
            HBox dbM3uBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"),
                    displayedM3uLink);
            HBox tinyM3uBox = null;

            if (showTinyLinks) {
                tinyM3uBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"),
                        layout.getTinyURLM3ULink());
            }
            VBox m3uLinks;

            // Counts every user in the source manager, not only this layout's enabled users. So
            // two users overall give a picker even if the layout has just one enabled user.
            if (IPTVBoss.getSourceManager().getUsers().size() > 1) {

                Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.user"));
                HBox dbEpgBox = new HBox(epgLinkLabel);
                users = new ComboBox<>();
                users.setMinWidth(150);
                users.setMaxWidth(150);
                VBox usersBox = new VBox(dbEpgBox, users);
                // The combo box holds only this layout's enabled users, sorted by
                // SourceManager.userAlphabetizeComparator.
                users.setItems(FXCollections.observableList(FXCollections.observableList(layout.getEnabledUsers())));
                users.getItems().sort(SourceManager.userAlphabetizeComparator);
                // Changing the user only refreshes link texts and copy actions and does not
                // rebuild the pane.
                users.setOnAction((e)-> updateLinks(layout));
                VBox epgLinks;
                if (showTinyLinks) {
                    epgLinks = new VBox(m3uLinkLabel, dbM3uBox, tinyM3uBox);
                } else {
                    epgLinks = new VBox(m3uLinkLabel, dbM3uBox);
                }
                epgLinks.setSpacing(5);
                m3uLinks = new VBox(usersBox, epgLinks);
                m3uLinks.setSpacing(25);
                //EXTRACT LINK FIELDS AND COPY BUTTONS OUT OF THE HBOXES
                m3uLink = getTextFeildFromHBox(dbM3uBox);
                if (showTinyLinks && tinyM3uBox != null) {
                    tinym3uLink = getTextFeildFromHBox(tinyM3uBox);
                    tinyM3uLinkButton = getButtonFromHBox(tinyM3uBox);
                }
                m3uLinkButton = getButtonFromHBox(dbM3uBox);
                // Picks the alphabetically first user and writes that user's links over the
                // layout-level values just placed in the boxes.
                users.getSelectionModel().select(0);
                User user = users.getSelectionModel().getSelectedItem();
                if (user != null) {
                    m3uLink.setText(user.getM3uLink(layout));
                    m3uLinkButton.setOnAction((e) -> Utils.copyToClipboard(user.getM3uLink(layout)));
                    if (showTinyLinks) {
                        tinym3uLink.setText(user.getTinyM3uLink(layout));
                        tinyM3uLinkButton.setOnAction((e) -> Utils.copyToClipboard(user.getTinyM3uLink(layout)));
                    }
                }

            } else {
                if (showTinyLinks) {
                    m3uLinks = new VBox(m3uLinkLabel, dbM3uBox, tinyM3uBox);
                } else {
                    m3uLinks = new VBox(m3uLinkLabel, dbM3uBox);
                }
                m3uLinks.setSpacing(5);
            }

            VBox epgGZLinks = null;
            VBox epgLinks = null;
            // Same user that updateLinks will choose: the picker's selection, or the first enabled
            // user when there is no picker.
            User displayedUser = users == null ? firstUser : users.getSelectionModel().getSelectedItem();
            // Layout-specific EPG wins. Only when the layout does not output its own EPG is the
            // universal EPG from config shown, and then only if it is enabled. The raw and gzip
            // sections are each optional.
            if (layout.isOutputLayoutEpg()) {
                if (layout.isUploadRawEPG()) {
                    Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.epgLinks"));
                    HBox dbEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"),
                            XCUserLinkBuilder.resolveEpg(displayedUser, layout, layout.getEPGLink()));
                    // Only the provider link row is stored for later updates. The tiny EPG rows
                    // are not kept, so they show the layout or config tiny link and do not change
                    // with the user.
                    epgLink = getTextFeildFromHBox(dbEpgBox);
                    epgLinkButton = getButtonFromHBox(dbEpgBox);
                    if (showTinyLinks) {
                        HBox tinyEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"),
                                XCUserLinkBuilder.resolveTinyUrl(layout.getTinyURLEPGLink()));
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox, tinyEpgBox);
                    } else {
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox);
                    }
                    epgLinks.setSpacing(5);
                }
                if (layout.isUploadZippedEPG()) {
                    Label epgGZLinkLabel = new Label(new TextFormatter().format("dialogs.epgGZLinks"));
                    HBox dbGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"),
                            XCUserLinkBuilder.resolveEpg(displayedUser, layout, layout.getEPGGZLink()));
                    epgGzLink = getTextFeildFromHBox(dbGZEpgBox);
                    epgGzLinkButton = getButtonFromHBox(dbGZEpgBox);

                    if (showTinyLinks) {
                        HBox tinyGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"),
                                XCUserLinkBuilder.resolveTinyUrl(layout.getTinyURLEPGGZLink()));
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox, tinyGZEpgBox);
                    } else {
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox);
                    }
                    epgGZLinks.setSpacing(5);
                }
            } else if (IPTVBoss.getConfig().isEnableUniversalEpg()) {
                if (IPTVBoss.getConfig().isUploadRawEPG()) {
                    Label epgLinkLabel = new Label(new TextFormatter().format("dialogs.uniEpgLinks"));
                    HBox dbEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"),
                            XCUserLinkBuilder.resolveEpg(displayedUser, layout, IPTVBoss.getConfig().getEpgLink()));
                    epgLink = getTextFeildFromHBox(dbEpgBox);
                    epgLinkButton = getButtonFromHBox(dbEpgBox);
                    if (showTinyLinks) {
                        HBox tinyEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"),
                                XCUserLinkBuilder.resolveTinyUrl(IPTVBoss.getConfig().getTinyURLEPGLink()));
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox, tinyEpgBox);
                    } else {
                        epgLinks = new VBox(epgLinkLabel, dbEpgBox);
                    }
                    epgLinks.setSpacing(5);
                }
                if (IPTVBoss.getConfig().isUploadZippedEPG()) {
                    Label epgGZLinkLabel = new Label(new TextFormatter().format("dialogs.uniEpgGZLink"));
                    HBox dbGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.cloudProviderLink"),
                            XCUserLinkBuilder.resolveEpg(displayedUser, layout, IPTVBoss.getConfig().getEpgGZLink()));
                    epgGzLink = getTextFeildFromHBox(dbGZEpgBox);
                    epgGzLinkButton = getButtonFromHBox(dbGZEpgBox);
                    if (showTinyLinks) {
                        HBox tinyGZEpgBox = Utils.getLinkBox(new TextFormatter().format("dialogs.tinyUrlLink"),
                                XCUserLinkBuilder.resolveTinyUrl(IPTVBoss.getConfig().getTinyURLEPGGZLink()));
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox, tinyGZEpgBox);
                    } else {
                        epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox);
                    }
                    epgGZLinks.setSpacing(5);
                }
            }
            // Only the sections that were built are stacked. For example, with universal EPG on
            // and only raw upload enabled, the content is the M3U section plus the raw EPG
            // section.
            VBox content;
            if (epgGZLinks != null && epgLinks != null) {
                content = new VBox(m3uLinks, epgLinks, epgGZLinks);
            } else if (epgLinks != null) {
                content = new VBox(m3uLinks, epgLinks);
            } else if (epgGZLinks != null) {
                content = new VBox(m3uLinks, epgGZLinks);
            } else {
                content = new VBox(m3uLinks);
            }
            content.setSpacing(25);
            VBox pane = new VBox(layoutBox, content);
            pane.setSpacing(25);
            dialog.getDialogPane().setContent(pane);
            // Runs after the pane is set so the stored fields belong to the new pane.
            updateLinks(layout);
            Platform.runLater(layoutBox::requestFocus);
        }
    }

    private void updateLinks(Layout layout) {
        // Chooses the user the same way as displayedUser in updateContent. When the layout has no
        // enabled users and there is no picker, the user is null and nothing is changed.
        User user = users == null ? (layout.getEnabledUsers().isEmpty() ? null : layout.getEnabledUsers().getFirst()) : users.getSelectionModel().getSelectedItem();
        if (user != null) {
            if (m3uLink != null && m3uLinkButton != null) {
                m3uLink.setText(user.getM3uLink(layout));
                m3uLinkButton.setOnAction((e) -> Utils.copyToClipboard(user.getM3uLink(layout)));
            }
            // The config check repeats showTinyLinks so a stored tiny field is only written while
            // tiny links still apply.
            if (tinym3uLink != null && tinyM3uLinkButton != null
                    && IPTVBoss.getConfig().getTinyUrlEnabled()
                    && !XCUserLinkBuilder.shouldUseXcLinks()) {
                tinym3uLink.setText(user.getTinyM3uLink(layout));
                tinyM3uLinkButton.setOnAction((e) -> Utils.copyToClipboard(user.getTinyM3uLink(layout)));
            }
            // EPG values use the same layout-or-global fallback as the CSV export, so the dialog
            // and the files show the same links for a user.
            updateEpgLink(epgLink, epgLinkButton,
                    XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgLink(layout)));
            updateEpgLink(epgGzLink, epgGzLinkButton,
                    XCUserLinkBuilder.resolveEpg(user, layout, resolveLayoutEpgGzLink(layout)));
        }
    }

    /**
     * The copy action holds the value passed in, not the field's text, so hand edits in the field
     * are not what gets copied.
     */
    private void updateEpgLink(TextField field, Button button, String value) {
        if (field != null && button != null) {
            field.setText(value);
            button.setOnAction(e -> Utils.copyToClipboard(value));
        }
    }

    /**
     * Uses the layout's raw EPG link when the layout outputs its own EPG, else the global config
     * link.
     */
    private String resolveLayoutEpgLink(Layout layout) {
        return layout.isOutputLayoutEpg() ? layout.getEPGLink() : IPTVBoss.getConfig().getEpgLink();
    }

    private String resolveLayoutEpgGzLink(Layout layout) {
        return layout.isOutputLayoutEpg() ? layout.getEPGGZLink() : IPTVBoss.getConfig().getEpgGZLink();
    }

    /**
     * Returns the first TextField among the box's direct children, or null if there is none.
     */
    private TextField getTextFeildFromHBox(HBox dbM3uBox) {
        for (Node node : dbM3uBox.getChildren()) {
            if (node instanceof TextField) {
                return (TextField) node;
            }
        }
        return null;
    }

    /**
     * Returns the first Button among the box's direct children, or null; it is used as the copy
     * button for the row.
     */
    private Button getButtonFromHBox(HBox dbM3uBox) {
        for (Node node : dbM3uBox.getChildren()) {
            if (node instanceof Button) {
                return (Button) node;
            }
        }
        return null;
    }
}
