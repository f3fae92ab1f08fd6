/*
 * Holds the views and dialog of one sheet, shared by its click listeners.
 */
package tv.valbevio.app;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Sheets$Parts {
    ImageView qr;
    TextView url;
    LinearLayout left;
    Dialog dialog;
}
