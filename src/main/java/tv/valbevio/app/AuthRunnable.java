package tv.valbevio.app;

import android.view.View;

import org.json.JSONObject;

/**
 * Posted work picked by {@code kind}: 0 hands a reply to a callback, 1 hands an
 * item to the Home page, any other value focuses a language tab on the Live page.
 */
public final class AuthRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    @Override
    public final void run() {
        // Each cast follows kind; a target or arg of the wrong type throws ClassCastException when
        // the runnable runs.
        switch (this.kind) {
            case 0:
                Qr account = (Qr) this.target;
                account.ok((JSONObject) this.arg);
                return;
            case 1:
                Pages$Home home = (Pages$Home) this.target;
                Pages$Home.initNow(home, (Pages$Home$Item) this.arg);
                return;
            default:
                Pages$Live live = (Pages$Live) this.target;
                String tab = (String) this.arg;
                MainActivity activity = live.activity;
                // Language tabs are found by view tag, so a tab value of "en" looks for the tag
                // "lang:en".
                View view = activity.findViewById(android.R.id.content).findViewWithTag("lang:" + tab);
                if (view != null) {
                    view.requestFocus();
                } else {
                    // With no matching tab view, focus falls back to the page content.
                    activity.focusContent();
                }
                return;
        }
    }

    public AuthRunnable(Object target, Object arg, int kind) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }
}
