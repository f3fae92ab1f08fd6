/*
 * Dismisses a sheet's dialog when clicked, whatever class id the listener was built with.
 */
package tv.valbevio.app;

import android.view.View;

/** Click listeners sharing one class; every class id dismisses the sheet. */
public final class SheetsOnClick3 implements View.OnClickListener {
    public final int classId;
    public final Sheets$Parts parts;

    /**
     * The parts must already hold a dialog, because the click calls dismiss on it directly.
     */
    public SheetsOnClick3(Sheets$Parts parts, int classId) {
        this.classId = classId;
        this.parts = parts;
    }

    @Override public final void onClick(View v) {
        int cid = classId;
        Sheets$Parts p = parts;
        switch (cid) {
        case 0: p.dialog.dismiss(); break;
        default: p.dialog.dismiss(); break;
        }
    }
}
