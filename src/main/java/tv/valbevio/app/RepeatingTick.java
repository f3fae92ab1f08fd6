/*
 * A Runnable that reposts itself on App.ui. Id 0 rotates the home hero every 8 seconds, and any
 * other id refreshes the player's clock every 15 seconds. The owner is cast to Pages$Home or
 * PlayerActivity to match the id.
 */
package tv.valbevio.app;

import android.view.KeyEvent;

/** Repeating tick: rotates the Home hero (id 0) or refreshes the player's clock (other ids). */
final class RepeatingTick implements Runnable {
    public final int classId;
    final KeyEvent.Callback owner;

    @Override
    public final void run() {
        switch (classId) {
            case 0: {
                Pages$Home home = (Pages$Home) owner;
                // While the activity is not resumed, the tick neither updates nor reposts, so the
                // rotation stops until something posts it again.
                if (home.activity.isResumedNow()) {
                    if (home.items.size() > 1 && home.isShown()) {
                        // Modulo wraps to the start. For example, idx 2 of 3 items goes to 0.
                        home.showItem((home.idx + 1) % home.items.size(), true);
                    } else if (!home.items.isEmpty() && home.isShown()) {
                        // With a single item, fill redraws it, which refreshes its countdown text.
                        home.fill(home.items.get(home.idx));
                    }
                    App.ui.postDelayed(this, 8000);
                }
                return;
            }
            default: {
                PlayerActivity player = (PlayerActivity) owner;
                player.osdClock.setText(Ui.clock(player, System.currentTimeMillis()));
                // Unlike id 0, this branch reposts every time without checking any state.
                App.ui.postDelayed(this, 15000);
                return;
            }
        }
    }

    public RepeatingTick(KeyEvent.Callback owner, int classId) {
        this.classId = classId;
        this.owner = owner;
    }
}
