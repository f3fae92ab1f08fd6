package tv.valbevio.app;

import android.view.View;

import org.json.JSONObject;

/**
 * Posted work picked by {@code kind}: 0 hands a reply to a callback, 1 hands an
 * item to the Home page, any other value focuses a language chip on the Settings page.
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
                ((Qr) this.target).ok((JSONObject) this.arg);
                return;
            case 1:
                Pages$Home.fillAndFadeInArt((Pages$Home) this.target, (Pages$Home$Item) this.arg);
                return;
            default:
                Pages$Live live = (Pages$Live) this.target;
                String lang = (String) this.arg;
                MainActivity activity = live.activity;
                // Language chips are found by view tag, so a value of "en" looks for the tag
                // "lang:en".
                View view = activity.findViewById(android.R.id.content).findViewWithTag("lang:" + lang);
                if (view != null) {
                    view.requestFocus();
                } else {
                    // With no matching chip, focus falls back to the page content.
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
