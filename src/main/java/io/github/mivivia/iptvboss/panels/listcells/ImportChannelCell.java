/*
 * Displays import channels as a row holding the name and, for catchup channels, an icon, coloured
 * by each channel's source. The selected channels can be dragged out under the ChannelImports
 * format. Other cells accept such drags as moves and dim while hovered, but no drop handler is set
 * here. Each update rebuilds the image, the text nodes and the HBox.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.sources.Channel;

import java.util.ArrayList;
import java.util.Objects;

import javafx.geometry.Pos;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class ImportChannelCell extends TextFieldListCell<Channel> {

    public ImportChannelCell(){

        // Resolved by id, so it is null unless the ChannelImports format was created before this
        // cell.
        DataFormat channels = DataFormat.lookupMimeType("ChannelImports");
        this.setOnDragOver(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(channels) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }});


        this.setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(channels) != null) {
                setOpacity(0.3);
            }
        });

        this.setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(channels) != null) {
                setOpacity(1);
            }
        });

        this.setOnDragDetected(event -> {
            if (getItem() != null) {
                // All selected channels travel together, copied into a new list when the drag
                // starts.
                ArrayList<Channel> channelsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(channels, channelsToCopy);
                dragboard.setContent(content);
            }
        });

        this.setOnDragDone(DragEvent::consume);
    }

    @Override
    public void updateItem(Channel t, boolean bln){

        // The catchup icon is loaded from the classpath on every update; requireNonNull throws if
        // catchup.png cannot be found beside the IPTVBoss class.
        ImageView imageView = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("catchup.png"))));
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setFitWidth(18);
        Text text = new Text();
        // chan is never given text here, so it only takes the first slot of the row.
        Text chan = new Text();
        super.updateItem(t, bln);
        // Plain text is cleared so that only the graphic shows the name.
        setText(null);
        if(t != null ){
            text.setText(t.toString());

            text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD,Font.getDefault().getSize()));
            // The colour comes from the theme colour of the channel's source, looked up by source
            // id.
            text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(t.getSourceId()).getColor(IPTVBoss.getTheme())));

            HBox display;
            if (t.catchupEnabled()) {
                display = new HBox(chan, text, imageView);
            } else {
                display = new HBox(chan, text);
            }
            display.setAlignment(Pos.CENTER_LEFT);
            display.setSpacing(3);
            setGraphic(display);
        }else{
            setText("");
            setGraphic(null);
        }
    }

}
