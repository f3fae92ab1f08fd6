package tv.valbevio.app;

import android.content.DialogInterface;

/** Dialog button that closes the update prompt. */
public final class UpdaterOnClick5 implements DialogInterface.OnClickListener {

    public UpdaterOnClick5() {}

    @Override public final void onClick(DialogInterface d, int which) {
        // Holds no state, so the close goes through Qr alone.
        Qr.closeUpdate();
    }
}
