package tv.valbevio.app;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/** Round-rect outline of the whole view, for clipping tile art to the card corners. */
final class RoundOutline extends ViewOutlineProvider {
    private final int radius;

    RoundOutline(int radiusPx) { radius = radiusPx; }

    @Override public void getOutline(View view, Outline outline) {
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
