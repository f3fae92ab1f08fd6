/*
 * Once the alert dialog is shown, gives focus to its positive button so the remote or keyboard
 * starts there.
 */
package tv.valbevio.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/** Moves focus to the positive button once the dialog shows. */
public final class UpdaterOnShow implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;

    public UpdaterOnShow(AlertDialog d) { this.dialog = d; }

    @Override public final void onShow(DialogInterface di) {
        View primary = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // getButton returns null when the dialog has no positive button, so focus is left alone
        // then.
        if (primary != null) {
            // Lets requestFocus succeed in touch mode as well.
            primary.setFocusableInTouchMode(true);
            primary.requestFocus();
        }
    }
}
