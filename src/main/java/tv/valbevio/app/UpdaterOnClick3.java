/*
 * A dialog button listener that passes its captured activity and update info to Qr.installUpdate,
 * whichever button was pressed.
 */
package tv.valbevio.app;

import android.app.Activity;
import android.content.DialogInterface;

/** Dialog button that installs the given update. */
public final class UpdaterOnClick3 implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final Updater$Info info;

    public UpdaterOnClick3(Activity a, Updater$Info info) { this.activity = a; this.info = info; }

    @Override public final void onClick(DialogInterface d, int which) {
        Qr.installUpdate(activity, info);
    }
}
