package tv.valbevio.app;

import android.content.Context;
import android.graphics.Rect;
import android.widget.ScrollView;

/** Page scroller; D-pad moves scroll smoothly (the default), keeping room around the focus. */
final class Ui$VScroll extends ScrollView {
    /** Gets the new scroll y on every scroll change; may be null. */
    public java.util.function.IntConsumer onY;

    Ui$VScroll(Context context) {
        super(context);
        setFillViewport(true);
        setVerticalScrollBarEnabled(false);
        setClipChildren(false);
        // Only the page's own views take focus, never the scroller.
        setFocusable(false);
    }

    @Override protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onY != null) onY.accept(t);
    }

    /** Keeps 60 dp around the focused view, so a row's section title stays in view. */
    @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect r) {
        int m = Ui.dp(getContext(), 60);
        return super.computeScrollDeltaToGetChildRectOnScreen(new Rect(r.left, r.top - m, r.right, r.bottom + m));
    }
}
