/*
 * One class serves three pages, chosen by classId. 0 lists live events and playable channels, 1
 * builds settings, and any other value shows the sports tile grid. Settings has language chips,
 * buttons to check for updates and clear caches, and focusable about and legal cards built by
 * legal. On settings, firstFocus returns the chip for the current language, and renderInLanguage
 * redraws the page after a language change.
 */
package tv.valbevio.app;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Three pages in one class: what is streaming now (0), settings (1) and the sports grid (others). */
final class Pages$Live extends Pages$Page {
    public final int classId;

    public Pages$Live(MainActivity a, int classId) {
        super(a, 76);
        this.classId = classId;
    }

    @Override void render() {
        switch (classId) {
            // The events rail is replaced by a note when nothing is live. The channels title and
            // grid are added either way, and an empty playable list adds no grid rows.
            case 0: {
                box.removeAllViews();
                heading(box, Qr.t("tv.tabLive"));
                java.util.ArrayList<Event> evs = Data.live();
                if (evs.isEmpty()) {
                    note(box, Qr.t("tv.nothingLive") + ". " + Qr.t("tv.nothingLiveBody"));
                } else {
                    section(box, Qr.t("tv.liveEvents"), eventCards(evs, 24, "ev"));
                }
                box.addView(Ui.sectionTitle(activity, Qr.t("tv.liveChannels")), new LinearLayout.LayoutParams(-1, -2));
                int perRow = 4;
                grid(box, channelCards(Data.playable, colWidth(perRow), "ch", true), perRow);
                return;
            }
            case 1: {
                box.removeAllViews();
                heading(box, Qr.t("tv.tabSettings"));
                box.addView(Ui.sectionTitle(activity, Qr.t("tv.settingsLanguage")), new LinearLayout.LayoutParams(-1, -2));
                Ui$HRow langs = new Ui$HRow(activity);
                // Only the first three entries of Qr.LANGS and Qr.LABELS are used, paired by
                // index.
                for (int i = 0; i < 3; i++) {
                    String lang = Qr.LANGS[i];
                    View chip = Ui.choiceChip(activity, Qr.LABELS[i], lang.equals(Qr.lang()));
                    // firstFocus looks this tag up to land on the current language's chip.
                    chip.setTag("lang:" + lang);
                    chip.setOnClickListener(new SheetsOnClick1(this, lang, 4));
                    langs.add(chip);
                }
                box.addView(langs, new LinearLayout.LayoutParams(-1, -2));
                box.addView(Ui.sectionTitle(activity, Qr.t("tv.settingsUpdates") + " · " + Qr.t("tv.settingsCache")),
                        new LinearLayout.LayoutParams(-1, -2));
                Ui$HRow actions = new Ui$HRow(activity);
                View check = Ui.button(activity, Qr.t("tv.settingsCheck"), false);
                check.setTag("check");
                check.setOnClickListener(v -> Qr.check(activity, false));
                actions.add(check);
                View clear = Ui.button(activity, Qr.t("tv.settingsClear"), false);
                clear.setTag("clear");
                // Qr.clear and Data.clearCaches both run before activity.afterCacheClear, so the
                // activity acts once both are cleared. The toast comes last.
                clear.setOnClickListener(v -> {
                    Qr.clear();
                    Data.clearCaches();
                    activity.afterCacheClear();
                    activity.toast(Qr.t("tv.settingsCleared"));
                });
                actions.add(clear);
                box.addView(actions, new LinearLayout.LayoutParams(-1, -2));
                box.addView(Ui.sectionTitle(activity, Qr.t("tv.settingsAbout")), new LinearLayout.LayoutParams(-1, -2));
                legal("about", "Matchday Hub",
                        Qr.t("tv.settingsVersion", "version", "1.1.0") + "\n" + Qr.statusLine() + "\n"
                        + Qr.t("tv.settingsNotice"));
                box.addView(Ui.sectionTitle(activity, Qr.t("tv.settingsLegal")), new LinearLayout.LayoutParams(-1, -2));
                // Each topic builds both lookup keys. For example, hosting reads
                // disclaimer.hostingTitle and disclaimer.hostingBody.
                String[] topics = {"hosting", "availability", "accuracy", "links", "trademarks"};
                for (int i = 0; i < 5; i++) {
                    String topic = topics[i];
                    legal(topic, Qr.t("disclaimer." + topic + "Title"), Qr.t("disclaimer." + topic + "Body"));
                }
                legal("dmca", Qr.t("dmca.title"),
                        Qr.t("dmca.intro") + "\n" + Qr.t("tv.settingsCopyright", "email", "legal@contact.example"));
                return;
            }
            default: {
                box.removeAllViews();
                heading(box, Qr.t("nav.sports"));
                // Three tiles per row, each colWidth(3) wide.
                grid(box, sportTiles(colWidth(3), "t"), 3);
                return;
            }
        }
    }

    @Override View firstFocus() {
        switch (classId) {
            case 1: {
                // Falls back to the default when no chip carries the tag for the current language.
                View chip = box.findViewWithTag("lang:" + Qr.lang());
                return chip == null ? super.firstFocus() : chip;
            }
            default:
                return super.firstFocus();
        }
    }

    /** Re-renders the Settings page in the new language, then focuses that language's chip. */
    void renderInLanguage(String lang) {
        render();
        // render has just run in the new language. Clearing dirty stops the next onShow from
        // rendering the page a second time.
        dirty = false;
        // The follow-up is posted through App.post, so it runs after this call returns.
        App.post(new AuthRunnable(this, lang, 2));
    }

    /** A focusable text card for the about and legal sections. */
    private void legal(String key, String title, String body) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag("legal:" + key);
        card.setPadding(dp(18), dp(10), dp(18), dp(12));
        // StateListDrawable uses the first state that matches. The focused entry must be added
        // first, because the empty state set matches every state.
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable focused = Ui.round(dp(10), 0xFF1A1E28);
        focused.setStroke(dp(3), 0xFFD6FF3F);
        GradientDrawable normal = Ui.round(dp(10), 0xFF11141B);
        normal.setStroke(dp(1), 0xFF2B3140);
        bg.addState(new int[]{android.R.attr.state_focused}, focused);
        bg.addState(new int[0], normal);
        card.setBackground(bg);
        card.setFocusable(true);
        // Id 0 makes the card scale to 1.015 on focus through Ui.animFocus.
        card.setOnFocusChangeListener(new FocusScaleListener(0));
        TextView head = Ui.text(activity, 18, 0xFFF5F7FB, true);
        head.setText(title);
        card.addView(head);
        TextView text = Ui.text(activity, 16, 0xFFB4BCCB, false);
        text.setText(body);
        text.setLineSpacing(dp(2), 1f);
        card.addView(text);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.setMargins(dp(48), dp(6), dp(48), dp(6));
        box.addView(card, lp);
    }
}
