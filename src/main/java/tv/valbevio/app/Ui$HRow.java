package tv.valbevio.app;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/** Horizontal rail of cards or chips, 48 dp side padding and a 14 dp gap after each item. */
final class Ui$HRow extends HorizontalScrollView {
    final LinearLayout box;

    Ui$HRow(Context context) {
        super(context);
        setHorizontalScrollBarEnabled(false);
        setClipChildren(false);
        setFocusable(false);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setClipChildren(false);
        box.setClipToPadding(false);
        box.setPadding(Ui.dp(context, 48), Ui.dp(context, 6), Ui.dp(context, 48), Ui.dp(context, 10));
        addView(box, new LayoutParams(-2, -2));
    }

    /** Items without LinearLayout params get wrap/wrap. */
    void add(View v) {
        ViewGroup.LayoutParams p = v.getLayoutParams();
        LinearLayout.LayoutParams lp = p instanceof LinearLayout.LayoutParams
                ? (LinearLayout.LayoutParams) p : new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = Ui.dp(getContext(), 14);
        box.addView(v, lp);
    }

    /** Keeps the 48 dp inset beside the focused item. */
    @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
        int m = Ui.dp(getContext(), 48);
        return super.computeScrollDeltaToGetChildRectOnScreen(new Rect(r.left - m, r.top, r.right + m, r.bottom));
    }
}
