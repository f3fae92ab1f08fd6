package tv.valbevio.app;

import android.view.View;

/** Focus listener shared by the settings cards (id 0) and the player (other ids). */
public final class FocusScaleListener implements View.OnFocusChangeListener {
    public final int classId;

    @Override
    public final void onFocusChange(View v, boolean f) {
        switch (this.classId) {
            case 0:
                // Cards grow to 1.015, less than the 1.08 used for chips.
                Ui.animFocus(v, f, 1.015f);
                return;
            default:
                PlayerActivity.onRowFocusChange(v, f);
                return;
        }
    }

    public FocusScaleListener(int i) {
        this.classId = i;
    }
}
