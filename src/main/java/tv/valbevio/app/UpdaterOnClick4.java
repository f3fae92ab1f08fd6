package tv.valbevio.app;

import android.app.Activity;
import android.content.DialogInterface;

/** Dialog button that dismisses the update prompt. */
public final class UpdaterOnClick4 implements DialogInterface.OnClickListener {
    public final Activity activity;

    public UpdaterOnClick4(Activity a) { this.activity = a; }

    @Override public final void onClick(DialogInterface d, int which) {
        // Whichever button was pressed, the quiet checks stop offering this version.
        Qr.dismissUpdate(activity);
    }
}
