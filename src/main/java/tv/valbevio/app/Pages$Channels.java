/*
 * Builds a row of sport filter chips and, below it, a four-per-row grid of channels. render
 * rebuilds both parts, while choose and renderList redraw only the grid when the filter changes.
 * Focusing a chip posts the shared apply runnable after 220 ms and cancels any pending one, so
 * moving across several chips redraws once. A tap passes delay 0 and redraws at once. The pending
 * redraw is removed on hide and on pause.
 */
package tv.valbevio.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Channels page: playable channels first, then those on official apps, filterable by sport. */
final class Pages$Channels extends Pages$Page {

    /**
     * Sport key of the selected chip. The empty string means all sports and belongs to the first
     * chip, which is always present.
     */
    private String filter = "";
    private TextView selectedChip;
    private LinearLayout list;
    /**
     * A single shared instance, so removeCallbacks can find and cancel a pending delayed redraw.
     */
    private final Runnable apply = () -> renderList();

    Pages$Channels(MainActivity a) { super(a, 76); }

    @Override void render() {
        box.removeAllViews();
        heading(box, Qr.t("channels.title"));

        Ui$HRow row = new Ui$HRow(activity);
        row.box.setPadding(dp(48), dp(8), dp(48), dp(8));
        // Only sports carried by at least one channel get a chip, in CHANNEL_SPORTS order. The
        // inner loop stops at the first matching channel, and a sport with no channels adds
        // nothing.
        java.util.ArrayList<String> sports = new java.util.ArrayList<>();
        sports.add("");
        for (String s : Data.CHANNEL_SPORTS) {
            for (Data.Channel c : Data.channels) {
                if (c.sport.equals(s)) { sports.add(s); break; }
            }
        }
        // A filter kept from an earlier render whose sport no longer has channels falls back to
        // all, so some chip is always selected.
        if (!sports.contains(filter)) filter = "";
        selectedChip = null;
        for (final String s : sports) {
            final TextView chip = Ui.chip(activity, s.length() == 0
                    ? Qr.t("tv.all") : Ui.sport(s));
            chip.setTag("filter:" + s);
            chip.setSelected(s.equals(filter));
            if (s.equals(filter)) selectedChip = chip;
            // Focus changes the filter after a short delay; a tap applies it at once.
            chip.setOnFocusChangeListener((v, f) -> {
                Ui.animFocus(v, f, 1.08f);
                // Skipped when the focused chip already holds the filter, so refocusing the
                // current chip does not redraw.
                if (f && !filter.equals(s)) choose(chip, s, 220);
            });
            chip.setOnClickListener(new SheetsOnClick2(this, chip, s, 1));
            row.add(chip);
        }
        box.addView(row, new LinearLayout.LayoutParams(-1, -2));

        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setClipChildren(false);
        list.setClipToPadding(false);
        box.addView(list, new LinearLayout.LayoutParams(-1, -2));
        renderList();
    }

    private void choose(TextView chip, String s, long delay) {
        if (selectedChip != null) selectedChip.setSelected(false);
        selectedChip = chip;
        chip.setSelected(true);
        filter = s;
        // Cancel before scheduling so that only the latest choice is drawn, even if a delayed
        // redraw was still pending.
        App.ui.removeCallbacks(apply);
        if (delay == 0) renderList();
        else App.ui.postDelayed(apply, delay);
    }

    /** A chip click: filters at once. */
    static void filterChannels(Pages$Channels page, TextView chip, String s) { page.choose(chip, s, 0); }

    void renderList() {
        if (list == null) return;  // not rendered yet
        list.removeAllViews();
        // Two passes keep playable channels ahead of the rest, while each group keeps its
        // Data.channels order.
        java.util.ArrayList<Data.Channel> usable = new java.util.ArrayList<>();
        for (Data.Channel c : Data.channels) {
            if (c.playable() && (filter.length() == 0 || c.sport.equals(filter))) usable.add(c);
        }
        for (Data.Channel c : Data.channels) {
            if (!c.playable() && (filter.length() == 0 || c.sport.equals(filter))) usable.add(c);
        }
        // When the filter matches nothing, the grid area shows a single note.
        if (usable.isEmpty()) {
            note(list, Qr.t("tv.noChannels"));
            return;
        }
        int perRow = 4;
        grid(list, channelCards(usable, colWidth(perRow), "c", false), perRow);
    }

    /**
     * Focus returns to the selected chip rather than the first focusable view.
     */
    @Override View firstFocus() {
        return selectedChip != null ? selectedChip : super.firstFocus();
    }

    /**
     * A delayed redraw must not run against a hidden or paused page.
     */
    @Override void onHide() { App.ui.removeCallbacks(apply); }
    @Override void onPaused() { App.ui.removeCallbacks(apply); }
}
