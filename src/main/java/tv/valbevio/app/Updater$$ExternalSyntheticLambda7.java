package tv.valbevio.app;

import java.util.function.IntConsumer;

/** The onY listener of every page's scroll: the top bar shows only near the top of the page. */
public final /* synthetic */ class Updater$$ExternalSyntheticLambda7 implements IntConsumer {
    public final /* synthetic */ MainActivity activity;

    public /* synthetic */ Updater$$ExternalSyntheticLambda7(MainActivity a) { this.activity = a; }

    @Override public final void accept(int y) {
        activity.showBar(y < Ui.dp(activity, 24));
    }
}
