/*
 * Renders one sport's page from the key given at construction. It shows a 230 dp hero with art,
 * the sport name and an optional blurb, then the sport's events and a four-per-row grid of its
 * channels. The key multi never lists events and gets no note for their absence. The channels
 * title is always present, with a note when the list is empty.
 */
package tv.valbevio.app;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Per-sport page: hero, the sport's events and its channels. */
final class Pages$Sport extends Pages$Page {
    private final String sport;

    Pages$Sport(MainActivity a, String s) { super(a, 0); sport = s; }

    @Override void render() {
        box.removeAllViews();
        FrameLayout hero = new FrameLayout(activity);
        ImageView art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        String s = sport;
        Qr.load(art, Ui.heroUri(activity, s), activity.getResources().getDisplayMetrics().widthPixels, false);
        hero.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View bot = new View(activity);
        // The gradient darkens toward the bottom, where the title and blurb sit.
        bot.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF090B10, 0x88090B10, 0x55090B10}));
        hero.addView(bot, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout t = new LinearLayout(activity);
        t.setOrientation(LinearLayout.VERTICAL);
        t.setGravity(Gravity.BOTTOM);
        t.setPadding(dp(48), dp(76), dp(48), dp(8));
        TextView title = Ui.text(activity, 38, 0xFFF5F7FB, true);
        title.setText(Ui.sport(s));
        t.addView(title);
        // The default is the empty string, so a sport without a blurb entry adds no second line.
        String blurb = Qr.opt("sportBlurbs." + s, "");
        if (blurb.length() > 0) {
            TextView b = Ui.text(activity, 18, 0xFFB4BCCB, false);
            b.setText(blurb);
            t.addView(b);
        }
        hero.addView(t, new FrameLayout.LayoutParams(-1, -1));
        box.addView(hero, new LinearLayout.LayoutParams(-1, dp(230)));

        // multi uses an empty list, so Data.forSport is never queried for it.
        java.util.List<Event> evs = "multi".equals(s) ? new java.util.ArrayList<Event>() : Data.forSport(s);
        if (!evs.isEmpty()) {
            section(box, Qr.t("tv.sportEvents"), eventCards(evs, 24, "e"));
        } else if (!"multi".equals(s)) {
            // The multi-sport page has no events of its own, so it gets no empty note.
            box.addView(Ui.sectionTitle(activity, Qr.t("tv.sportEvents")), new LinearLayout.LayoutParams(-1, -2));
            note(box, Qr.t("tv.noEventsSport"));
        }
        // The channel title is added unconditionally. Only the body switches between the note and
        // the grid.
        java.util.ArrayList<Data.Channel> chs = Data.channelsForSport(s);
        box.addView(Ui.sectionTitle(activity, Qr.t("tv.sportChannels")), new LinearLayout.LayoutParams(-1, -2));
        if (chs.isEmpty())
            note(box, Qr.t("tv.noChannels"));
        else {
            int perRow = 4;
            // Four columns, each colWidth(4) wide.
            grid(box, channelCards(chs, colWidth(perRow), "c", false), perRow);
        }
    }
}
