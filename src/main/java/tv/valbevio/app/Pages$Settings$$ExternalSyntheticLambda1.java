package tv.valbevio.app;

import android.view.View;

/** Focus listener shared by the settings cards (id 0) and the player (other ids). */
public final /* synthetic */ class Pages$Settings$$ExternalSyntheticLambda1 implements View.OnFocusChangeListener {
    public final /* synthetic */ int classId;

    @Override
    public final /* synthetic */ void onFocusChange(View v, boolean f) {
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

    public /* synthetic */ Pages$Settings$$ExternalSyntheticLambda1(int i) {
        this.classId = i;
    }
}
