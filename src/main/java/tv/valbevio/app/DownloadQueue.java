package tv.valbevio.app;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Since offers go to the head, takers from the head get the newest task first.
 */
final class DownloadQueue extends LinkedBlockingDeque<Runnable> {
	// Newest tasks go to the front so they are taken first
	@Override
	public final boolean offer(Runnable task) {
		return offerFirst(task);
	}
}
