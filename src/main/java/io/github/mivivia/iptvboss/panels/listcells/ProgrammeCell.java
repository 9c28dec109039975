/*
 * A list cell that shows a programme as its start time in the system time zone above its decoded
 * title. The programme that is airing now gets the enabled style, and every other programme gets
 * the disabled style. The user's config chooses between a 24-hour and a 12-hour clock.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;
import io.github.mivivia.iptvboss.epg.Programme;
import io.github.mivivia.iptvboss.utils.Utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ProgrammeCell extends TextFieldListCell<Programme> {

	public ProgrammeCell() {

	}

	public void updateItem(Programme programme, boolean empty) {
		super.updateItem(programme, empty);
		if (programme != null) {
			setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
			// Start and stop are epoch seconds, turned into UTC local date-times so they can be
			// compared with the current UTC time.
			Instant startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
			LocalDateTime startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);
			Instant stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
			LocalDateTime stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
			LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);
			// Only the displayed start time is converted to the system zone; the airing check
			// stays in UTC.
			LocalDateTime myTime = startDateTime.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault())
					.toLocalDateTime();
			String displayTime;
			if (IPTVBoss.getConfig().isUse24HourTime()) {
				// The pattern prints, for example, "Mon Jan 05 - 14:30", and the 12-hour pattern
				// prints "Mon Jan 05 - 02:30 PM".
				displayTime = myTime.format(DateTimeFormatter.ofPattern("EEE LLL dd - HH:mm"));
			} else {
				displayTime = myTime.format(DateTimeFormatter.ofPattern("EEE LLL dd - hh:mm a"));
			}
			// The title is stored Base64-encoded and is decoded only for display.
			String label = displayTime + "\n" + Utils.decodeBase64(programme.getTitle());
			// Highlight the programme that is currently airing
			if (current.isAfter(startDateTime) && current.isBefore(stopDateTime)) {
				setId("enabledcategorytext");
			} else {
				setId("disabledcategorytext");
			}
			setText(label);

		} else {
			setText("");
			// The style id is cleared so an empty cell does not keep the highlight from a previous
			// programme.
			setId(null);
		}
	}

}
