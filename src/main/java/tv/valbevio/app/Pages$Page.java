/*
 * Base for every page: a vertical box inside a Ui$VScroll, hooks the activity calls on show, hide,
 * pause and back, and builders that turn data lists into card views. Subclasses implement render
 * to fill box, mostly by calling heading, section, grid and note with cards from eventCards,
 * channelCards and sportTiles. dirty starts true, so the first onShow asks the activity to
 * re-render the page. Later shows skip that until something sets dirty again.
 */
package tv.valbevio.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Common page scaffold: scrollable column with helpers for rails, grids and cards. */
abstract class Pages$Page extends FrameLayout {
    final MainActivity activity;
    final LinearLayout box;
    final Ui$VScroll scroll;
    /** While set, the next show asks the activity to re-render the page. */
    boolean dirty = true;

    /**
     * topPad is 76 for pages that start with a heading and 0 for the hero page and for MinePage,
     * which lays out its own top margin.
     */
    Pages$Page(MainActivity a, int topPad) {
        super(a);
        activity = a;
        setClipChildren(false);
        scroll = new Ui$VScroll(a);
        // The scroll position is reported to a TopBarOnScroll built for the activity.
        scroll.onY = new TopBarOnScroll(a);
        box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setClipChildren(false);
        box.setClipToPadding(false);
        // The top padding comes from topPad. The 36 dp at the bottom leaves room below the last
        // rail.
        box.setPadding(0, dp(topPad), 0, dp(36));
        scroll.addView(box, new LayoutParams(-1, -2));
        addView(scroll, new FrameLayout.LayoutParams(-1, -1));
    }

    abstract void render();

    /**
     * dirty is cleared after the re-render, so each show renders at most once.
     */
    void onShow() { if (dirty) { activity.rerender(this); dirty = false; } }

    /** Called when the page is hidden. */
    void onHide() {}

    /** Called when the activity pauses. */
    void onPaused() {}

    /** Back press inside the page; true when the page handled it. */
    boolean onBack() { return false; }

    /** View to focus first; subclasses return their selected item where there is one. */
    View firstFocus() { return Ui.firstFocusable(box); }

    /**
     * Converts dp to pixels with this view's context.
     */
    int dp(float v) { return Ui.dp(getContext(), v); }

    /** Width for n-per-row tile grids inside the horizontal content margin. */
    int colWidth(int n) {
        Context c = getContext();
        int W = c.getResources().getDisplayMetrics().widthPixels;
        // Screen width minus a 48 dp margin on each side and a 14 dp gap between neighbouring
        // columns, split evenly and truncated. At 1920 px and 2 px per dp, four columns give (1920
        // − 192 − 84) / 4 = 411 px.
        return (W - Ui.dp(c, 48) * 2 - (n - 1) * dp(14)) / n;
    }

    /**
     * Cards are added in list order to a fresh Ui$HRow.
     */
    Ui$HRow row(java.util.List<View> cards) {
        Ui$HRow r = new Ui$HRow(getContext());
        for (View c : cards) r.add(c);
        return r;
    }

    /** A titled horizontal rail; nothing is added when there are no cards. */
    void section(LinearLayout parent, String t, java.util.ArrayList<View> cards) {
        // Empty lists add neither the title nor the row, so the section vanishes entirely.
        if (cards.isEmpty()) return;
        parent.addView(Ui.sectionTitle(getContext(), t), new LinearLayout.LayoutParams(-1, -2));
        parent.addView(row(cards), new LinearLayout.LayoutParams(-1, -2));
    }

    /** Wrap a flat card list into n-per-row rows. */
    void grid(LinearLayout parent, java.util.ArrayList<View> cards, int perRow) {
        for (int i = 0; i < cards.size(); i += perRow) {
            // Slices of perRow cards, with a shorter last row. For example, 10 cards at 4 per row
            // give rows of 4, 4 and 2.
            Ui$HRow r = row(cards.subList(i, Math.min(cards.size(), i + perRow)));
            // The 48 dp side padding matches the margin colWidth subtracts.
            r.box.setPadding(dp(48), dp(7), dp(48), dp(7));
            parent.addView(r, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    void note(LinearLayout parent, String s) {
        TextView t = Ui.text(getContext(), 17, 0xFFB4BCCB, false);
        t.setText(s);
        t.setPadding(dp(48), dp(10), dp(48), dp(10));
        parent.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    void heading(LinearLayout parent, String s) {
        TextView t = Ui.text(getContext(), 30, 0xFFF5F7FB, true);
        t.setText(s);
        t.setPadding(dp(48), 0, dp(48), dp(4));
        parent.addView(t, new LinearLayout.LayoutParams(-1, -2));
    }

    /** Event tiles, at most cap of them, each opening its event. */
    java.util.ArrayList<View> eventCards(java.util.List<Event> evs, int cap, String key) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        int cw = dp(270);
        // Stops at cap or at the end of the list, whichever comes first.
        for (int i = 0; i < evs.size() && i < cap; i++) {
            Event e = evs.get(i);
            // Each listener captures its own event, so a tap opens that event.
            out.add(Ui.eventCard(getContext(), e, cw, key, v -> activity.openEvent(e)));
        }
        return out;
    }

    /** Channel tiles; liveBadge adds the live badge to playable channels. */
    java.util.ArrayList<View> channelCards(java.util.List<Data.Channel> src, int cw, String key,
                                           boolean liveBadge) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        for (Data.Channel c : src) {
            Context ctx = getContext();
            // Each card is 156 dp tall, whatever its width.
            FrameLayout card = Ui.frame(cw, Ui.dp(ctx, 156), ctx, key + ":" + c.id);
            LinearLayout col = new LinearLayout(ctx);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(Ui.dp(ctx, 12), Ui.dp(ctx, 10), Ui.dp(ctx, 12), Ui.dp(ctx, 8));
            FrameLayout logoBox = new FrameLayout(ctx);
            String logo = c.logoUri();
            if (logo.length() > 0) {
                ImageView img = new ImageView(ctx);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Qr.load(img, logo, Ui.dp(ctx, 72), true);
                logoBox.addView(img, new FrameLayout.LayoutParams(-1, -1));
            } else {
                // No logo: show the first two letters of the name.
                TextView initials = Ui.text(ctx, 26, 0xFFB4BCCB, true);
                // Up to two characters, so a one-letter name shows one. The letters are uppercased
                // with Qr.locale.
                initials.setText(c.name.substring(0, Math.min(2, c.name.length())).toUpperCase(Qr.locale()));
                initials.setGravity(Gravity.CENTER);
                logoBox.addView(initials, new FrameLayout.LayoutParams(-1, -1));
            }
            // Zero height with weight 1 lets the logo take whatever height the name and footer
            // leave.
            col.addView(logoBox, new LinearLayout.LayoutParams(-1, 0, 1f));
            TextView name = Ui.title(ctx, 16, 0xFFF5F7FB, true, c.name, cw - Ui.dp(ctx, 24), 2);
            name.setGravity(Gravity.CENTER);
            col.addView(name, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout foot = new LinearLayout(ctx);
            foot.setGravity(Gravity.CENTER);
            Ui$Title sportLabel = Ui.title(ctx, 13, 0xFFB4BCCB, false, Ui.sport(c.sport), 0, 1);
            // Weight 1 gives the sport label the remaining width and pushes the badge to the right
            // end.
            foot.addView(sportLabel, new LinearLayout.LayoutParams(0, -2, 1f));
            String badge;
            int badgeBg;
            int badgeFg;
            // Playable channels get a play mark with the plays-here text. The rest say official
            // app, in dimmer colours.
            if (c.playable()) {
                badge = "\u25b6 " + Qr.t("tv.playsHere");
                badgeBg = 0xFF242936;
                badgeFg = 0xFFF5F7FB;
            } else {
                badge = Qr.t("tv.officialApp");
                badgeBg = 0xFF1A1E28;
                badgeFg = 0xFFB4BCCB;
            }
            foot.addView(Ui.badge(badgeBg, badgeFg, ctx, badge));
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, -2);
            fp.topMargin = Ui.dp(ctx, 3);
            col.addView(foot, fp);
            card.addView(col, new FrameLayout.LayoutParams(-1, -1));
            // The corner live badge needs both the flag and a playable channel.
            if (liveBadge && c.playable()) {
                FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT);
                bp.setMargins(Ui.dp(ctx, 8), Ui.dp(ctx, 8), 0, 0);
                card.addView(Ui.liveBadge(ctx), bp);
            }
            card.setOnClickListener(v -> activity.openChannel(c));
            out.add(card);
        }
        return out;
    }

    /** One tile per sport, plus the multi-sport tile. */
    java.util.ArrayList<View> sportTiles(int cw, String keyPrefix) {
        java.util.ArrayList<View> out = new java.util.ArrayList<>();
        // A copy, so adding the multi tile leaves Data.sports unchanged.
        java.util.ArrayList<String> tiles = new java.util.ArrayList<>(Data.sports);
        tiles.add("multi");
        for (String s : tiles) {
            Context ctx = getContext();
            // The tile is 16:9, with integer division. For example, a width of 210 gives a height
            // of 1890 / 16 = 118.
            FrameLayout tile = Ui.frame(cw, cw * 9 / 16, ctx, keyPrefix + ":" + s);
            FrameLayout clip = new FrameLayout(ctx);
            // Clipping to a rounded outline rounds the corners of the art and the shade.
            clip.setOutlineProvider(new RoundOutline(Ui.dp(ctx, 10)));
            clip.setClipToOutline(true);
            ImageView art = new ImageView(ctx);
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Qr.load(art, Ui.heroUri(ctx, s), cw, false);
            clip.addView(art, new FrameLayout.LayoutParams(-1, -1));
            View shade = new View(ctx);
            shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x10090B10, 0xE6090B10}));
            clip.addView(shade, new FrameLayout.LayoutParams(-1, -1));
            Ui$Title label = Ui.title(ctx, 19, 0xFFF5F7FB, true, Ui.sport(s), 0, 1);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            lp.setMargins(Ui.dp(ctx, 12), 0, Ui.dp(ctx, 12), Ui.dp(ctx, 7));
            clip.addView(label, lp);
            tile.addView(clip, new FrameLayout.LayoutParams(-1, -1));
            tile.setOnClickListener(new SheetsOnClick1(this, s, 2));
            out.add(tile);
        }
        return out;
    }
}
