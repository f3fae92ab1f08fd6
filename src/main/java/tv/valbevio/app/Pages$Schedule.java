/*
 * Shows eight day chips, offsets −1 to 6 from today, and below them the selected day's events in
 * league rails sorted by LeagueOrder. Focusing a chip posts the shared apply runnable after 240
 * ms, while a tap redraws at once. Only list is rebuilt on a change. day survives re-renders, so
 * the chosen day stays selected when the page is drawn again.
 */
package tv.valbevio.app;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

/** Schedule: events for one day from yesterday to six days ahead, grouped by league. */
final class Pages$Schedule extends Pages$Page {

    private int day = 0;  // offset from today; the chips run from -1 to 6
    private TextView selectedChip;
    private LinearLayout list;
    private final Runnable apply = () -> renderList();

    Pages$Schedule(MainActivity a) { super(a, 76); }

    @Override void render() {
        box.removeAllViews();
        heading(box, Qr.t("schedule.title"));
        Ui$HRow row = new Ui$HRow(activity);
        row.box.setPadding(dp(48), dp(8), dp(48), dp(8));
        long now = System.currentTimeMillis();
        selectedChip = null;
        for (int i = -1; i < 7; i++) {
            // The label is computed from a moment 12 hours after Data.dayStart for offset i, not
            // from the boundary itself.
            final TextView chip = Ui.chip(activity, Ui.dayLabel(Data.dayStart(i, now) + 12 * 3_600_000L));
            chip.setTag("day:" + i);
            chip.setSelected(i == day);
            if (i == day) selectedChip = chip;
            // A final copy of the loop index, so each lambda keeps its own offset.
            final int offset = i;
            // Focus picks the day after a short delay; a tap applies it at once.
            chip.setOnFocusChangeListener((v, f) -> {
                Ui.animFocus(v, f, 1.08f);
                // Refocusing the chip of the current day schedules nothing.
                if (f && day != offset) choose(chip, offset, 240);
            });
            chip.setOnClickListener(v -> choose(chip, offset, 0));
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

    private void choose(TextView chip, int i, long delay) {
        if (selectedChip != null) selectedChip.setSelected(false);
        selectedChip = chip;
        chip.setSelected(true);
        day = i;
        // Cancel first so that only the most recent day choice is drawn.
        App.ui.removeCallbacks(apply);
        if (delay == 0) renderList();
        else App.ui.postDelayed(apply, delay);
    }

    void renderList() {
        if (list == null) return;  // not rendered yet
        list.removeAllViews();
        java.util.ArrayList<Event> evs = Data.onDay(day);
        if (evs.isEmpty()) {
            note(list, Qr.t("tv.noEventsDay"));
        } else {
            TextView n = Ui.text(activity, 16, 0xFFB4BCCB, false);
            n.setText(Qr.t("schedule.results", "count", evs.size()));
            n.setPadding(dp(48), dp(2), dp(48), 0);
            list.addView(n);
            // LinkedHashMap keeps leagues in first-seen order, and each list keeps the order from
            // Data.onDay. The keys are then sorted with LeagueOrder.
            LinkedHashMap<String, java.util.List<Event>> byLeague = new LinkedHashMap<>();
            for (Event e : evs) {
                java.util.List<Event> l = byLeague.get(e.leagueId);
                if (l == null) byLeague.put(e.leagueId, l = new java.util.ArrayList<>());
                l.add(e);
            }
            java.util.ArrayList<String> ids = new java.util.ArrayList<>(byLeague.keySet());
            java.util.Collections.sort(ids, new LeagueOrder());
            for (String id : ids) {
                // The title reads leagues.<id> and falls back to the raw id. Each league shows up
                // to 40 cards, keyed s plus the id.
                section(list, Qr.opt("leagues." + id, id), eventCards(byLeague.get(id), 40, "s" + id));
            }
        }
        // Closing note on badminton coverage, shown under every day.
        note(list, Qr.t("schedule.badmintonNote"));
    }

    @Override View firstFocus() {
        return selectedChip != null ? selectedChip : super.firstFocus();
    }

    /**
     * A delayed redraw must not run after the page is hidden or paused.
     */
    @Override void onHide() { App.ui.removeCallbacks(apply); }
    @Override void onPaused() { App.ui.removeCallbacks(apply); }
}
