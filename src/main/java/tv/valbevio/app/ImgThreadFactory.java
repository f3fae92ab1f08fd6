/*
 * Creates threads named img whose task first drops to background priority.
 */
package tv.valbevio.app;

import java.util.concurrent.ThreadFactory;

public final class ImgThreadFactory implements ThreadFactory {
	@Override
	public final Thread newThread(Runnable task) {
		return new Thread(new PriorityTask(0, task), "img");
	}
}
