/*
 * Builds the home page: a hero banner that cycles through featured items, then rails for live
 * events and channels, the rest of today's schedule, all channels and sport tiles. render refills
 * items, lays out the hero views and shows items[idx]. RepeatingTick id 0 then advances idx every
 * 8 seconds through showItem, which fades the art and text and swaps the content through fill. The
 * rotation is posted only while the activity is resumed and the page visible, each post removes
 * any pending one first, and hide and pause remove it.
 */
package tv.valbevio.app;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Featured card first: rotates through top live events then playable channels. */
final class Pages$Home extends Pages$Page {

    private ImageView art;
    private LinearLayout textBox, eyebrow;
    private TextView title, meta, cta;
    /**
     * Hero entries in display order. Each one gets exactly one of event or channel, from addEvents
     * or from the channel loop in render.
     */
    final java.util.ArrayList<Pages$Home$Item> items = new java.util.ArrayList<>();
    /**
     * Index of the hero item on screen. It is kept across renders and clamped into range there.
     */
    int idx;
    /**
     * Self-reposting tick that advances the hero every 8 s. It is removed on hide and pause.
     */
    private final Runnable rotate = new RepeatingTick(this, 0);

    Pages$Home(MainActivity a) { super(a, 0); }

    @Override void render() {
        box.removeAllViews();
        items.clear();
        // Hero order: live right now, channels, then the soonest upcoming.
        java.util.ArrayList<Event> live = Data.live();
        // At most three live events. The min keeps subList within the list's size when fewer are
        // live.
        addEvents(live.subList(0, Math.min(3, live.size())));
        // Up to two playable channels follow the live events.
        for (int i = 0; i < Data.playable.size() && i < 2; i++) {
            Pages$Home$Item it = new Pages$Home$Item();
            it.channel = Data.playable.get(i);
            items.add(it);
        }
        // The window is 12 hours in milliseconds: 12 × 3,600,000 = 43,200,000.
        addEvents(Data.upcomingWithin(2, 12 * 3_600_000L));
        // When nothing is live, no channel is playable and nothing is due within 12 hours, the
        // window widens to 72 hours.
        if (items.isEmpty()) addEvents(Data.upcomingWithin(3, 72 * 3_600_000L));

        FrameLayout hero = new FrameLayout(activity);
        hero.setClipChildren(false);
        art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setCropToPadding(true);
        hero.addView(art, new FrameLayout.LayoutParams(-1, -1));
        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xF2090B10, 0x99090B10, 0x00090B10}));
        hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
        View bottomFade = new View(activity);
        bottomFade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xFF090B10, 0x00090B10}));
        // A 110 dp fade along the bottom blends the hero into the rails below it.
        hero.addView(bottomFade, new FrameLayout.LayoutParams(-1, dp(110), Gravity.BOTTOM));

        textBox = new LinearLayout(activity);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setClipChildren(false);
        textBox.setClipToPadding(false);
        // Bottom gravity keeps the eyebrow, title, meta and button grouped at the lower edge of
        // the hero.
        textBox.setGravity(Gravity.BOTTOM);
        textBox.setPadding(dp(48), dp(70), dp(48), dp(8));
        eyebrow = new LinearLayout(activity);
        eyebrow.setGravity(Gravity.CENTER_VERTICAL);
        textBox.addView(eyebrow, new LinearLayout.LayoutParams(-2, -2));
        title = Ui.text(activity, 32, 0xFFF5F7FB, true);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(640), -2);
        tp.topMargin = dp(4);
        textBox.addView(title, tp);
        meta = Ui.line(activity, 18, 0xFFB4BCCB, false);
        textBox.addView(meta, new LinearLayout.LayoutParams(dp(640), -2));
        cta = Ui.button(activity, Qr.t("tv.watch"), true);
        cta.setTag("hero");
        cta.setOnClickListener(new OfflineBarListener(this, 1));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.topMargin = dp(8);
        cp.leftMargin = dp(4);
        textBox.addView(cta, cp);
        hero.addView(textBox, new FrameLayout.LayoutParams(-1, -1));
        box.addView(hero, new LinearLayout.LayoutParams(-1, dp(292)));

        // Nothing to feature: hide the call to action.
        if (items.isEmpty()) cta.setVisibility(View.GONE);

        // Clamp idx because items may have shrunk since the last render. For example, idx 4 with 3
        // items becomes 2. With no items, max stops the value from going to -1 and it becomes 0.
        idx = Math.min(idx, Math.max(0, items.size() - 1));
        if (!items.isEmpty()) showItem(idx, false);

        // Live rail: events, then playable channels with a live badge.
        java.util.ArrayList<View> liveCards = eventCards(Data.live(), 12, "live");
        // Channel cards are 190 dp wide and carry the live badge, because liveBadge is true.
        liveCards.addAll(channelCards(Data.playable, dp(190), "livech", true));
        section(box, Qr.t("home.liveEvents"), liveCards);

        java.util.ArrayList<Event> todayFuture = new java.util.ArrayList<>();
        // Today's events minus those with status live, which already appear in the live rail
        // above.
        for (Event e : Data.today()) if (!"live".equals(Data.status(e))) todayFuture.add(e);
        if (todayFuture.isEmpty()) {
            // Keep the section visible with a note when nothing else is on today.
            box.addView(Ui.sectionTitle(activity, Qr.t("home.todaySchedule")),
                    new LinearLayout.LayoutParams(-1, -2));
            note(box, Qr.t("home.noToday"));
        } else
            section(box, Qr.t("home.todaySchedule"), eventCards(todayFuture, 16, "today"));
        section(box, Qr.t("home.featuredChannels"), channelCards(Data.channels, dp(190), "channels", false));
        section(box, Qr.t("home.browseSports"), sportTiles(dp(210), "sports"));

        // Remove before posting, so a re-render restarts the 8 s wait instead of leaving a second
        // tick queued.
        App.ui.removeCallbacks(rotate);
        if (activity.isResumedNow() && getVisibility() == VISIBLE) App.ui.postDelayed(rotate, 8000);
    }

    private void addEvents(java.util.List<Event> evs) {
        for (Event ev : evs) { Pages$Home$Item it = new Pages$Home$Item(); it.event = ev; items.add(it); }
    }

    final void showItem(int i, boolean animate) {
        idx = i;
        final Pages$Home$Item it = items.get(i);
        // When animate is false or the device is low on RAM, the content is swapped directly with
        // no fades.
        if (animate && !App.lowRam) {
            // The art dims to 0.15 over 180 ms and the text fades fully out over 160 ms. The end
            // actions run once each fade finishes.
            art.animate().alpha(0.15f).setDuration(180).withEndAction(new AuthRunnable(this, it, 1)).start();
            textBox.animate().alpha(0f).setDuration(160).withEndAction(new PriorityTask(3, this)).start();
        } else fill(it);
    }

    /** Swaps in the item at the faded-out point and fades the art back in. */
    static void fillAndFadeInArt(Pages$Home home, Pages$Home$Item it) {
        // The content is swapped while the art is dim. Then the art returns to full alpha over 280
        // ms.
        home.fill(it);
        home.art.animate().alpha(1f).setDuration(280).start();
    }

    final void fadeInText() { textBox.animate().alpha(1f).setDuration(260).start(); }

    /** The hero button: opens the shown event's sheet or plays the shown channel. */
    static void handleClick(Pages$Home home) {
        // The button is hidden when items is empty, but this guard still stops items.get from
        // throwing.
        if (home.items.isEmpty()) return;
        // render clamps idx and rotation wraps it, so the button acts on the item currently shown.
        Pages$Home$Item it = home.items.get(home.idx);
        if (it.event != null) home.activity.openEvent(it.event);
        else home.activity.openChannel(it.channel);
    }

    final void fill(Pages$Home$Item it) {
        eyebrow.removeAllViews();
        // Only one of event and channel is set, so the sport comes from whichever one is present.
        String sport = it.event != null ? it.event.sport : it.channel.sport;
        String heroUri = Ui.heroUri(activity, sport);
        // The image loads only when the hero URI differs from the one stored under the img_uri
        // tag. Rotating between items of the same sport keeps the current image.
        if (!heroUri.equals(art.getTag(R.id.img_uri)))
            Qr.load(art, heroUri, activity.getResources().getDisplayMetrics().widthPixels, false);
        if (it.event != null) {
            Event ev = it.event;
            String st = Data.status(ev);
            if ("live".equals(st)) eyebrow.addView(Ui.liveBadge(activity));
            else {
                TextView nx = Ui.text(activity, 16, 0xFFF5F7FB, true);
                nx.setText(Qr.t("home.eyebrowNext"));
                eyebrow.addView(nx);
            }
            title.setText(Ui.eventTitle(ev));
            // Scheduled events with a confirmed time show a countdown; the rest show the usual time.
            String when;
            if ("scheduled".equals(st) && !ev.tbc) {
                // Whole minutes to start, truncated. Zero or negative gives starting now. 45 gives
                // minutes only. 150 gives 2 hours 30 minutes. 1,500 gives 1 day and 1 hour, since
                // 1500 / 1440 = 1 and (1500 / 60) % 24 = 1.
                long mins = (ev.start - System.currentTimeMillis()) / 60_000;
                if (mins <= 0) when = Qr.t("time.startingNow");
                else if (mins < 60) when = Qr.t("time.inMinutes", "minutes", mins);
                else if (mins < 24 * 60) when = Qr.t("time.inHoursMinutes",
                        "hours", mins / 60, "minutes", mins % 60);
                else when = Qr.t("time.inDaysHours",
                        "days", mins / (24 * 60), "hours", (mins / 60) % 24);
            } else {
                when = Ui.when(activity, ev);
            }
            meta.setText(Ui.leagueLine(ev) + "  ·  " + when);
            cta.setText(Qr.t("tv.whereToWatch"));
        } else {
            Data.Channel ch = it.channel;
            // Channel items always show the live badge.
            eyebrow.addView(Ui.liveBadge(activity));
            title.setText(ch.name);
            meta.setText(Ui.sport(ch.sport) + "  ·  " + Qr.t("tv.channel247"));
            cta.setText(Qr.t("tv.watch"));
        }
    }

    /**
     * super may ask the activity to re-render when dirty. Removing the pending tick before posting
     * keeps only one rotation running.
     */
    @Override void onShow() {
        super.onShow();
        App.ui.removeCallbacks(rotate);
        if (activity.isResumedNow() && getVisibility() == VISIBLE)
            App.ui.postDelayed(rotate, 8000);
    }

    @Override void onHide() { App.ui.removeCallbacks(rotate); }
    @Override void onPaused() { App.ui.removeCallbacks(rotate); }

    /**
     * Focus starts on the watch button when there is something to feature.
     */
    @Override View firstFocus() {
        return cta != null && cta.getVisibility() == VISIBLE ? cta : super.firstFocus();
    }
}
