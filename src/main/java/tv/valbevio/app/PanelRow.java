package tv.valbevio.app;

import android.content.Context;
import android.widget.LinearLayout;

/** Channel panel row: its selected state is not passed on to its children. */
final class PanelRow extends LinearLayout {
    PanelRow(Context context) { super(context); }

    /**
     * Empty on purpose: selecting the row leaves its children unselected.
     */
    @Override public final void dispatchSetSelected(boolean selected) {}
}
