/*
 * A daemon thread that scrolls a ListView while a drag is held near its edge. After a short start
 * delay it loops, and every 50 ms it posts a task to the FX thread that moves the vertical scroll
 * bar up or down according to the current ScrollMode. Callers switch the direction with scrollUp
 * or scrollDown and end the loop with stopScrolling.
 */
package io.github.mivivia.iptvboss.panels.listcells;

import io.github.mivivia.iptvboss.IPTVBoss;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;

public class AutoScrollableListviewThread extends Thread {

	private boolean running = true;
	private ScrollMode scrollMode = ScrollMode.NONE;
	private final ScrollBar verticalScrollBar;
	private final ListView listView;
	
	public AutoScrollableListviewThread(ListView listView) {
		// As a daemon, the thread does not keep the JVM alive.
		this.setDaemon(true);
		this.listView = listView;
		// The scroll bar is looked up only once, here; if it is not found, the posted tasks do
		// nothing.
		verticalScrollBar = (ScrollBar) listView.lookup(".scroll-bar:vertical");
	}

	public void run() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e1) {
			IPTVBoss.getErrorHandler().handleError("AUTOSCROLL ERROR", "An Autoscroll Error Occured", e1);
		}
		while (running) {
			// Scroll bar values are only changed on the FX application thread.
			Platform.runLater(() -> {
				if (verticalScrollBar != null && scrollMode == ScrollMode.UP) {
					// Each step is 2.0 divided by the item count, so 100 items gives 0.02. An
					// upward step that would go below 0 is skipped, and downward steps are not
					// bounded here.
					if (!(verticalScrollBar.getValue() - (2.0 / listView.getItems().size()) < 0.0)) {
						verticalScrollBar.setValue(verticalScrollBar.getValue() - (2.0 / listView.getItems().size()));
					}
				} else if (verticalScrollBar != null && scrollMode == ScrollMode.DOWN) {
					verticalScrollBar.setValue(verticalScrollBar.getValue() + (2.0 / listView.getItems().size()));
				}
			});

			try {
				sleep(50);
			} catch (InterruptedException e) {
				IPTVBoss.getErrorHandler().handleError("AUTOSCROLL ERROR", "An Autoscroll Error Occured", e);
			}
		}
	}

	public void scrollUp() {
		this.scrollMode = ScrollMode.UP;
		this.running = true;
	}

	public void scrollDown() {
		this.scrollMode = ScrollMode.DOWN;
		this.running = true;
	}

	public void stopScrolling() {
		// The loop ends at its next check, after the current 50 ms sleep.
		this.running = false;
		this.scrollMode = ScrollMode.NONE;
	}

	public enum ScrollMode {
		UP, DOWN, NONE
	}
}
