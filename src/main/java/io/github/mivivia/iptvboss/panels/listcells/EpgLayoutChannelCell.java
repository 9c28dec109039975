/*
 * Shows one layout channel as a row: an optional channel-number prefix, the channel name coloured
 * by its status, and a catchup icon when the channel supports it. Each update looks the channel up
 * through the source manager and builds fresh Text nodes and an HBox as the cell graphic. The work
 * is posted with Platform.runLater, so it runs on a later pass of the FX application thread rather
 * than inside the update call. When an EpgViewerGUI is supplied, it decides the displayed name.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.EpgSourceIds;
import io.github.mivivia.iptvboss.layouts.LayoutChannel;
import io.github.mivivia.iptvboss.panels.EpgViewerGUI;
import io.github.mivivia.iptvboss.sources.Category;
import io.github.mivivia.iptvboss.sources.Channel;
import io.github.mivivia.iptvboss.utils.time.MetadataTimeUtil;

import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class EpgLayoutChannelCell extends TextFieldListCell<LayoutChannel> {

    private final TextField textField = new TextField();
    /**
     * May be null, since the no-argument constructor passes null; then the channel's own
     * toString() is shown.
     */
    private final EpgViewerGUI viewer;

    public EpgLayoutChannelCell() {
        this(null);
    }

    public EpgLayoutChannelCell(EpgViewerGUI viewer) {
        this.viewer = viewer;
    }

    @Override
    public void updateItem(LayoutChannel item, boolean b) {
        Platform.runLater(() -> {
            Text text = new Text();
            Text chan = new Text();

            super.updateItem(item, b);
            if (item != null) {
                // A layout channel whose source channel cannot be found is shown blank.
                Channel channel = IPTVBoss.getSourceManager().getChannel(item);
                setText(null);
                // The number Text is always placed first in the row; when numbering is off it
                // stays empty.
                if (IPTVBoss.getConfig().isUseChannelNumbers()) {
                    chan.setText(getChanNumber(item));
                    chan.setId("defaulttext");
                    chan.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                }
                if (channel != null) {
                    ImageView imageView = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("catchup.png"))));
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    imageView.setFitWidth(18);
                    text.setText(viewer == null ? channel.toString() : viewer.getChannelDisplayName(item, channel));

                    text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));

                    // Colour precedence: a channel whose last sync is not in the same cycle as its
                    // source's gets the removed colour. Otherwise a disabled entry gets the
                    // disabled colour. Otherwise it starts with its source's colour and may be
                    // overridden below.
                    if (MetadataTimeUtil.sameSyncCycle(channel.getLastSync(), IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getLastSync())) {
                        text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getColor(IPTVBoss.getTheme())));
                        if (item.isEnabled()) {
                            // Channels added after the previous GUI opening get the new-channel
                            // colour. For live channels with missing-EPG highlighting on, every
                            // branch of the chain below sets the fill again and so replaces it.
                            if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
                                text.setFill(Color.valueOf(IPTVBoss.getConfig().getNewChannelColor(IPTVBoss.getTheme())));
                            }
                            if (IPTVBoss.getConfig().isHighlightMissingEpg() && channel.getType().equals(Category.Type.LIVE)) {
                                // The first match wins: no known EPG source (unless it is the
                                // channel-name dummy) or an id of NO_EPG; a non-dummy channel
                                // whose tvg id has no database key; a missing logo when that
                                // highlight is on; any dummy source; else the EPG source's own
                                // colour.
                                if ((IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) == null && channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY) || channel.getEpgSourceId() == EpgSourceIds.NO_EPG)
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                                else if (channel.getEpgSourceId() != EpgSourceIds.CHANNEL_NAME_DUMMY && !IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid()))
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                                else if (IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty()))
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                                else if (EpgSourceIds.isDummy(channel.getEpgSourceId()))
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getDummyEpgColor()));
                                else
                                    text.setFill(Color.valueOf(IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()).getColor(IPTVBoss.getTheme())));
                            } else if (IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty()))
                                text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                        } else {
                            text.setFill(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme())));
                        }
                    } else {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme())));
                    }

                    HBox display;
                    // The icon is created for every channel but appended only when catchup is
                    // enabled.
                    if (channel.catchupEnabled()) {
                        display = new HBox(chan, text, imageView);
                    } else {
                        display = new HBox(chan, text);
                    }
                    display.setAlignment(Pos.CENTER_LEFT);
                    display.setSpacing(3);
                    setGraphic(display);
                } else {
                    setText("");
                    setGraphic(null);
                }
            } else {
                setText("");
                setGraphic(null);
            }
        });
    }

    /**
     * Gives the custom number when it is not -1, otherwise the layout's channel number, followed
     * by ": ". For example, custom -1 and number 12 give "12: ". Disabled entries get an empty
     * string.
     */
    private String getChanNumber(LayoutChannel item) {
        if (item.isEnabled()) {
            return item.getCustomChannelNumber() != -1 ? item.getCustomChannelNumber() + ": " : item.getChannelNumber() + ": ";
        } else {
            return "";
        }
    }

}
