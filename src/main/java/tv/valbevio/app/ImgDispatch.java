/*
 * Runs an action chosen by id: 0 trims the disk cache on a new img-trim thread, 1 ends the
 * session, 2 refreshes channels, 3 calls the listener, and other ids trim directly.
 */
package tv.valbevio.app;

public final class ImgDispatch implements Runnable {
	public final int id;

	public ImgDispatch(int id) {
		this.id = id;
	}

	@Override
	public final void run() {
		switch (id) {
			case 0 -> new Thread(new ImgDispatch(4), "img-trim").start();
			case 1 -> {
				Qr.clearSession();
				if (App.top instanceof MainActivity mainActivity) {
					mainActivity.onMemberChanged(Qr.t("tv.mineExpired"));
				}
			}
			case 2 -> Data.refreshRemoteChannels();
			case 3 -> {
				// Read once so the null check and the call use the same listener.
				Runnable listener = Data.listener;
				if (listener != null) listener.run();
			}
			default -> Qr.trimDiskCache();
		}
	}
}
