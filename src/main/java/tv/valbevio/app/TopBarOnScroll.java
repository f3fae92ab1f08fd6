package tv.valbevio.app;

import java.util.function.IntConsumer;

/** The onY listener of every page's scroll: the top bar shows only near the top of the page. */
public final class TopBarOnScroll implements IntConsumer {
    public final MainActivity activity;

    public TopBarOnScroll(MainActivity a) { this.activity = a; }

    @Override public final void accept(int y) {
        activity.showBar(y < Ui.dp(activity, 24));
    }
}
