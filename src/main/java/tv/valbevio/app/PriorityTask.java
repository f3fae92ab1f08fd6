/*
 * Runs an action chosen by id: 0 runs a wrapped task at background thread priority, 1 passes a
 * message to a foreground MainActivity, 2 to 4 redraw page views, and others re-layout a surface
 * view.
 */
package tv.valbevio.app;

import android.os.Process;
import android.view.SurfaceView;

public final class PriorityTask implements Runnable {
	public final int id;
	public final Object value;

	public PriorityTask(int id, Object value) {
		this.id = id;
		this.value = value;
	}

	@Override
	public final void run() {
		Object value = this.value;
		switch (id) {
			case 0 -> {
				Runnable body = (Runnable) value;
				// Run image work at background priority
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				body.run();
			}
			case 1 -> {
				// Does nothing when the top activity is not a MainActivity.
				if (App.top instanceof MainActivity main) {
					main.onMemberChanged((String) value);
				}
			}
			case 2 -> ((Pages$Channels) value).renderList();
			case 3 -> ((Pages$Home) value).fadeInText();
			case 4 -> ((Pages$Schedule) value).renderList();
			default -> ((SurfaceView) value).requestLayout();
		}
	}
}
