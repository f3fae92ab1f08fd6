package tv.valbevio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** Fullscreen player. Up/Down and the channel/track keys zap; holding Up,
 * or pressing Left, Right or Menu, opens the side channel panel; OK shows the OSD or
 * toggles pause; the media keys play and pause.
 *
 * One engine is kept and reused across channel switches; it is replaced
 * only when failover switches the engine type.
 *
 * Zap shutter: every channel switch raises a black overlay showing the
 * target's logo, held until the first rendered frame of the new stream
 * (onFirstFrame). The error box sits above it. */
public class PlayerActivity extends Activity implements Engine.Listener {

    /** Diagnostic log hook; does nothing in this build. */
    private static void plog(String s) {
    }

    /**
     * How long the OSD stays up after it is last shown.
     */
    private static final long OSD_MS = 5_000;
    /**
     * No first frame or end of buffering within this time counts as a stall.
     */
    private static final long STALL_MS = 25_000;
    /**
     * Wait before each failover retry.
     */
    private static final long RETRY_MS = 1_000;
    /** Wait after a channel pick before its stream is opened, so a fast
     * D-pad hold does not open every channel it passes. The shutter rises
     * at once. */
    private static final long ZAP_DELAY_MS = 350;

    private final List<Data.Channel> list = new ArrayList<>();
    /**
     * Position in list (the playable channels), not in Data.channels; -1 when the id is not found.
     */
    private int index;

    private FrameLayout videoBox;
    private Engine engine;
    private View shutter; private ImageView shutterLogo;
    private LinearLayout spin; private TextView spinText;
    private LinearLayout pauseMark;            // pause glyphs, shown while paused
    private LinearLayout osd;                  // top bar: logo + name/meta + clock
    private View osdBottom;                    // bottom bar: key hint
    TextView osdClock;
    private ImageView osdLogo; private TextView osdName, osdMeta;
    private LinearLayout panel; private LinearLayout panelList;
    private LinearLayout errBox; private TextView errTitle, errBody, errRetry;
    private TextView hint;

    private int attempt;
    private boolean started, gotFrame, paused, zapping, okDown;
    private boolean osdOn;           // visibility, independent of animation
    private boolean useSys;
    /** A key just opened the panel: swallow every key (incl. repeats)
     * until a release, so a held key cannot go on to zap. */
    private boolean swallowUntilUp;
    /** Up was held long enough to open the panel. */
    private boolean upLong;
    /**
     * Used only for the startup time in the first-frame log line.
     */
    private long openedAt;

    private final Runnable hideOsd = this::hideOsdNow;
    /** Deferred open after a channel pick, so a fast D-pad hold never
     * stacks engine opens; only the channel it stops at opens. */
    private final Runnable openNow = this::openCurrent;

    // Failover: first failure → same engine again; codec/format
    // failure → swap engine once; then the error box.
    private final Runnable retry = this::openCurrent;
    /**
     * A stall reports kind "timeout" and goes through the same tiers as engine errors.
     */
    private final Runnable stall = () -> onError("timeout", "stall");

    /** Updates the OSD clock and re-posts itself at the next minute. */
    private final Runnable clockTick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            osdClock.setText(DateFormat.format("HH:mm", now));
            // Waits until the next whole minute. At 12:34:20.500, now % 60000 is 20500, so the
            // next tick runs 39500 ms later, at 12:35:00.
            App.ui.postDelayed(this, 60_000L - now % 60_000L);
        }
    };

    static void start(Context ctx, String id) {
        Data.Channel ch = null;
        for (Data.Channel c : Data.channels) if (c.id.equals(id)) { ch = c; break; }
        // Unknown or unplayable ids start nothing.
        if (ch == null || !ch.playable()) return;
        Intent i = new Intent(ctx, PlayerActivity.class);
        i.putExtra("id", id);
        ctx.startActivity(i);
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Fullscreen + keep screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The player zaps through the playable list; the panel rows are
        // built from the same list, so their indexes match.
        list.addAll(Data.playable);
        String id = getIntent().getStringExtra("id");
        index = -1;
        // There is no break, so if an id appears twice the last match is used.
        for (int i = 0; i < list.size(); i++) if (list.get(i).id.equals(id)) index = i;
        if (index < 0) {
            Toast.makeText(this, Qr.t("tv.playerNoChannels"), Toast.LENGTH_LONG).show();
            finish(); return;
        }
        build();
        immersive();
    }

    /** True fullscreen: the player paints edge-to-edge (covering status
     * + nav bars), re-asserted whenever the window regains focus so a
     * transient system overlay can't permanently un-hide the bars. */
    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }

    @Override protected void onStart() {
        super.onStart();
        // Same case as in dispatchKeyEvent: no channel was found and the views were never built.
        if (index < 0) return;
        started = true;
        clockTick.run();
        attempt = 0;
        // Returning to the foreground starts a fresh failover sequence.
        paused = false; pauseMark.setVisibility(View.GONE);
        // Returning with the error box up keeps it shown; playback restarts only through its
        // buttons.
        if (errBox.getVisibility() != View.VISIBLE) {
            // Unless the error box is up, show the OSD and start playback.
            showOsd();
            openCurrent();
        }
    }

    @Override protected void onStop() {
        // Cleared first so that errors reported while the engine is released below are ignored by
        // onError.
        started = false;
        // Leaving the foreground: stop the clock and release the engine.
        App.ui.removeCallbacks(clockTick);
        cancelTimers();
        releaseEngine();
        super.onStop();
    }

    @Override protected void onDestroy() {
        App.ui.removeCallbacks(hideOsd);
        cancelTimers();
        releaseEngine();
        super.onDestroy();
    }

    /** Cancels the pending open, retry and stall callbacks. */
    private void cancelTimers() {
        App.ui.removeCallbacks(openNow);
        App.ui.removeCallbacks(retry); App.ui.removeCallbacks(stall);
    }

    private void releaseEngine() {
        if (engine == null) return;
        engine.release();
        // The engine's view is the only child videoBox ever gets, so this removes it.
        videoBox.removeAllViews();
        engine = null;
    }

    private int dp(float v) { return Ui.dp(this, v); }

    /** Single root frame: the shutter, spinner, OSD, panel and error box
     * are overlays on the video surface, so none of them resizes it. */
    private void build() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        // Video surface.
        videoBox = new FrameLayout(this);
        root.addView(videoBox, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));

        // ZAP SHUTTER, raised when a channel is picked and dropped on the
        // first rendered frame of the new stream; it hides the open wait
        // and the engine swap. Above the video surface, below the other
        // overlays.
        FrameLayout shut = new FrameLayout(this);
        shut.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams lCh = new FrameLayout.LayoutParams(dp(112), dp(112), Gravity.CENTER);
        // With CENTER gravity, FrameLayout subtracts bottomMargin from the centred top, so the
        // logo box sits 170 dp above the middle.
        lCh.bottomMargin = dp(170);          // lifted above center
        FrameLayout shutChannel = new FrameLayout(this);
        shutChannel.setBackground(Ui.round(dp(14), 0xFF1A1E28));
        shutChannel.setPadding(dp(8), dp(8), dp(8), dp(8));
        shutterLogo = new ImageView(this);
        shutterLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shutChannel.addView(shutterLogo, new FrameLayout.LayoutParams(-1, -1));
        shut.addView(shutChannel, lCh);
        shutter = shut;
        root.addView(shut, new FrameLayout.LayoutParams(-1, -1));

        // Loading spinner + label (centered). Shown until first frame.
        spin = new LinearLayout(this);
        spin.setOrientation(LinearLayout.VERTICAL);
        spin.setGravity(Gravity.CENTER_HORIZONTAL);
        ProgressBar pb = new ProgressBar(this);
        pb.setIndeterminateTintList(ColorStateList.valueOf(0xFFD6FF3F));
        spin.addView(pb, new LinearLayout.LayoutParams(dp(56), dp(56)));
        spinText = Ui.line(this, 17, 0xFFF5F7FB, false);
        spinText.setGravity(Gravity.CENTER); spinText.setPadding(0, dp(10), 0, 0);
        // Leaves at least 48 dp free on each side of the screen for long text.
        spinText.setMaxWidth(getResources().getDisplayMetrics().widthPixels - dp(48) * 2);
        spin.addView(spinText, new LinearLayout.LayoutParams(-2, -2));
        root.addView(spin, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // Pause glyphs (two bars + label), centered over the video,
        // shown while paused.
        pauseMark = new LinearLayout(this);
        pauseMark.setGravity(Gravity.CENTER_VERTICAL);
        pauseMark.setBackground(Ui.round(dp(16), 0xE6090B10));
        pauseMark.setPadding(dp(30), dp(16), dp(32), dp(16));
        for (int i = 0; i < 2; i++) {
            View bar = new View(this);
            bar.setBackground(Ui.round(dp(2), 0xFFF5F7FB));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(dp(8), dp(32));
            // 7 dp between the two bars, 16 dp before the label.
            bl.rightMargin = dp(i == 0 ? 7 : 16);
            pauseMark.addView(bar, bl);
        }
        TextView pauseText = Ui.text(this, 28, 0xFFF5F7FB, true);
        pauseText.setText(Qr.t("tv.playerPaused"));
        pauseMark.addView(pauseText);
        pauseMark.setVisibility(View.GONE);
        root.addView(pauseMark, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));

        // Top OSD bar: channel logo, name with LIVE badge, meta line and
        // clock. Above the video surface and the shutter, so the picked
        // channel stays on screen while zapping.
        osd = new LinearLayout(this);
        osd.setGravity(Gravity.CENTER_VERTICAL);
        osd.setPadding(dp(48), dp(27), dp(48), dp(44));
        osd.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE6090B10, 0x00090B10}));
        FrameLayout oLogoBox = new FrameLayout(this);
        oLogoBox.setBackground(Ui.round(dp(10), 0xFF1A1E28));
        oLogoBox.setPadding(dp(6), dp(6), dp(6), dp(6));
        osdLogo = new ImageView(this);
        osdLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        oLogoBox.addView(osdLogo, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout.LayoutParams lo = new LinearLayout.LayoutParams(dp(64), dp(64));
        lo.rightMargin = dp(16);
        osd.addView(oLogoBox, lo);
        LinearLayout osdText = new LinearLayout(this);
        osdText.setOrientation(LinearLayout.VERTICAL);
        osdName = Ui.line(this, 28, 0xFFF5F7FB, true);
        // Name and LIVE badge on one row.
        LinearLayout nameRow = new LinearLayout(this);
        nameRow.setGravity(Gravity.CENTER_VERTICAL);
        nameRow.addView(osdName, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams lbLive = new LinearLayout.LayoutParams(-2, -2);
        lbLive.leftMargin = dp(12);
        nameRow.addView(Ui.liveBadge(this), lbLive);
        osdText.addView(nameRow);
        osdMeta = Ui.line(this, 17, 0xFFB4BCCB, false);
        osdText.addView(osdMeta);
        osd.addView(osdText, new LinearLayout.LayoutParams(0, -2, 1));
        // Clock text comes from clockTick.
        osdClock = Ui.text(this, 24, 0xFFF5F7FB, false);
        osd.addView(osdClock);
        root.addView(osd, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // Bottom hint bar; shown and hidden together with the OSD.
        hint = Ui.line(this, 16, 0xFFF5F7FB, false);
        fillHint();
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(dp(48), dp(40), dp(48), dp(27));
        hint.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xE6090B10, 0x00090B10}));
        osdBottom = hint;
        root.addView(hint, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));

        // Right-side channel panel, opened with Left/Right/Menu or by
        // holding Up.
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{0xFA090B10, 0xF0090B10, 0xC0090B10}));
        panel.setPadding(dp(24), dp(27), dp(48), dp(27));
        // Focus scale-up (onRowFocusChange below) can transform a row past the
        // panel's edge; these keep it from being cropped.
        panel.setClipChildren(false); panel.setClipToPadding(false);
        panel.setVisibility(View.GONE);
        TextView ptitle = Ui.text(this, 22, 0xFFF5F7FB, true);
        ptitle.setText(Qr.t("tv.playerList")); ptitle.setPadding(dp(6), 0, 0, dp(8));
        panel.addView(ptitle);
        ScrollView sc = new ScrollView(this); sc.setVerticalScrollBarEnabled(false);
        sc.setClipChildren(false); sc.setClipToPadding(false);
        panelList = new LinearLayout(this); panelList.setOrientation(LinearLayout.VERTICAL);
        panelList.setClipChildren(false); panelList.setClipToPadding(false);
        panelList.setPadding(dp(6), dp(6), dp(6), dp(6)); // headroom for the 1.04× scale
        for (int i = 0; i < list.size(); i++) panelList.addView(panelRow(i));
        sc.addView(panelList);
        // Height 0 with weight 1 gives the scroll view all the height left under the title.
        panel.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(panel, new FrameLayout.LayoutParams(dp(360), -1, Gravity.RIGHT));

        // Error box — centered, focusable buttons, over the player in the
        // root frame.
        errBox = new LinearLayout(this); errBox.setOrientation(LinearLayout.VERTICAL);
        errBox.setGravity(Gravity.CENTER); errBox.setBackgroundColor(0xF2090B10);
        errBox.setClipChildren(false);
        errBox.setVisibility(View.GONE);
        errTitle = Ui.text(this, 30, 0xFFF5F7FB, true); errTitle.setGravity(Gravity.CENTER);
        errBox.addView(errTitle);
        errBody = Ui.text(this, 18, 0xFFB4BCCB, false); errBody.setGravity(Gravity.CENTER);
        errBody.setPadding(dp(80), dp(8), dp(80), dp(24));
        errBox.addView(errBody);
        LinearLayout row = new LinearLayout(this);
        row.setClipChildren(false);
        row.setGravity(Gravity.CENTER);
        errRetry = Ui.button(this, Qr.t("tv.retry"), true);
        // Retry restarts the whole failover sequence on the same channel.
        errRetry.setOnClickListener(v -> { hideError(); attempt = 0; useSys = false; showOsd(); openCurrent(); });
        row.addView(errRetry);
        TextView nx = Ui.button(this, Qr.t("tv.playerNext"), false);
        // With one channel, Next opens it again: zap would only show the OSD over a released engine.
        nx.setOnClickListener(v -> { hideError(); if (list.size() < 2) select(index); else zap(1); });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.leftMargin = dp(14);
        row.addView(nx, bp);
        TextView bk = Ui.button(this, Qr.t("tv.playerBack"), false);
        bk.setOnClickListener(v -> finish());
        row.addView(bk, bp);
        errBox.addView(row);
        root.addView(errBox, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
        fillOsd();
    }

    private View panelRow(final int i) {
        final Data.Channel c = list.get(i);
        LinearLayout r = new PanelRow(this);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(10), dp(6), dp(10), dp(6));
        float rad = dp(10);
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable f = Ui.round(rad, 0xFF1A1E28); f.setStroke(dp(3), 0xFFD6FF3F);
        bg.addState(new int[]{android.R.attr.state_focused}, f);
        bg.addState(new int[]{android.R.attr.state_selected}, Ui.round(rad, 0xFF242936));
        // StateListDrawable uses the first matching entry, so focused wins over selected. The
        // empty state set must stay last because it matches every state.
        bg.addState(new int[]{}, Ui.round(rad, 0x00000000));
        r.setBackground(bg);
        ImageView lg = new ImageView(this); lg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Qr.load(lg, c.logoUri(), dp(40), true);
        r.addView(lg, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(12), 0, 0, 0);
        // Channel name on a single line.
        col.addView(Ui.title(this, 17, 0xFFF5F7FB, true, c.name, 0, 1));
        TextView s = Ui.line(this, 14, 0xFFB4BCCB, false); s.setText(Ui.sport(c.sport));
        col.addView(s);
        r.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
        Ui.focusScale(r, 1.04f);
        r.setOnFocusChangeListener(PlayerActivity::onRowFocusChange);
        r.setOnClickListener((v) -> onRowClick(i, v));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(6); r.setLayoutParams(lp);
        return r;
    }

    /** Focus animation and marquee for a panel row. */
    static void onRowFocusChange(View v, boolean f) {
        Ui.animFocus(v, f, 1.04f);
        Ui.marquee(v, f);
    }

    /** Click on a panel row. */
    private void onRowClick(final int i, final View v) {
        closePanel();
        // Picking the channel already playing just closes the panel —
        // unless the error box is up: then it reopens that channel.
        if (i != index || errBox.getVisibility() == View.VISIBLE) { hideError(); select(i); }
    }

    // ── OSD / state ────────────────────────────────────────────────

    private void fillOsd() {
        Data.Channel c = list.get(index);
        osdName.setText(c.name);
        String region = Qr.opt("watch.regions." + c.region, "");
        osdMeta.setText(region.length() > 0
                ? Ui.sport(c.sport) + "  ·  " + region : Ui.sport(c.sport));
        Qr.load(osdLogo, c.logoUri(), dp(64), true);
        Qr.load(shutterLogo, c.logoUri(), dp(112), true);
        // Marks the playing channel's row. The row indexes equal list indexes because build() adds
        // one row per list entry.
        for (int i = 0; i < panelList.getChildCount(); i++)
            panelList.getChildAt(i).setSelected(i == index);
    }

    private void fillHint() {
        hint.setText(paused ? Qr.t("tv.playerHintPaused")
                : Qr.t("tv.playerHint"));
    }

    private void showOsd() {
        osdOn = true; fillHint();
        osd.setVisibility(View.VISIBLE); osdBottom.setVisibility(View.VISIBLE);
        osd.animate().alpha(1f).setDuration(140).start();
        osdBottom.animate().alpha(1f).setDuration(140).start();
        App.ui.removeCallbacks(hideOsd);
        // While paused the OSD has no auto-hide timeout.
        if (!paused) App.ui.postDelayed(hideOsd, OSD_MS);
    }

    private void hideOsdNow() {
        osdOn = false;
        App.ui.removeCallbacks(hideOsd);
        // osdOn flips at once while the fade runs. An OK press during the fade-out therefore
        // counts as OSD hidden and shows it again rather than pausing.
        osd.animate().alpha(0f).setDuration(220).withEndAction(() -> osd.setVisibility(View.GONE)).start();
        osdBottom.animate().alpha(0f).setDuration(220).withEndAction(() -> osdBottom.setVisibility(View.GONE)).start();
    }

    private boolean osdShown() { return osdOn; }

    private void openPanel() {
        if (panel.getVisibility() == View.VISIBLE) return;
        hideOsdNow();                       // OSD yields the screen to the panel
        panel.setVisibility(View.VISIBLE);
        panel.setTranslationX(dp(60)); panel.setAlpha(0f);
        panel.animate().translationX(0).alpha(1f).setDuration(180).start();
        // Focus starts on the playing channel's row.
        View cur = panelList.getChildAt(index); if (cur != null) cur.requestFocus();
    }

    private void closePanel() {
        if (panel.getVisibility() != View.VISIBLE) return;
        // Focus is cleared before hiding, so the row's focus scale and marquee end.
        View f = getCurrentFocus(); if (f != null) f.clearFocus();
        panel.setVisibility(View.GONE);
    }

    // ── playback ───────────────────────────────────────────────────

    private void select(int i) {
        // Each pick resets the failover state, so the new channel gets a fresh same-engine retry
        // and starts on Exo.
        index = i; attempt = 0; useSys = false; paused = false; pauseMark.setVisibility(View.GONE);
        fillOsd(); showOsd();
        // Drops the pending open of an earlier pick, so during a fast hold only the last pick's
        // open remains.
        cancelTimers();
        // Cut to the channel the instant it is picked: shutter up +
        // engine stop are immediate feedback; the open is deferred so a
        // fast hold only ever opens where it stops.
        zapping = true;
        shutter.setVisibility(View.VISIBLE);
        // stop() rather than release(): openCurrent reuses the engine unless the failover type
        // changes.
        if (engine != null) engine.stop();
        showSpin();
        App.ui.postDelayed(openNow, ZAP_DELAY_MS);
    }

    /** Steps d channels through the playable list, wrapping around; with
     * fewer than two channels it only shows the OSD. */
    private void zap(int d) {
        if (list.size() < 2) { showOsd(); return; }
        // Adding list.size() keeps the sum non-negative before the %. With 5 channels, d = -1 from
        // index 0 gives (0 - 1 + 5) % 5 = 4, the last channel. The formula holds only for |d| up
        // to list.size().
        select((index + d + list.size()) % list.size());
    }

    private void showSpin() {
        spinText.setText(attempt > 0 ? Qr.t("tv.playerRetrying")
                : Qr.t("player.loading"));
        spin.setVisibility(View.VISIBLE);
    }

    private void openCurrent() {
        // A deferred open or retry posted before onStop can still run; this check keeps it from
        // creating an engine in the background.
        if (!started || isFinishing()) return;
        cancelTimers();
        Data.Channel c = list.get(index);
        // An unplayable channel opens nothing and arms no stall timer, so the shutter and spinner
        // stay up.
        if (!c.playable()) return;
        boolean sys = useSys;
        // The engine is reused across channels and replaced only when
        // the failover engine type differs.
        if (engine == null || (engine instanceof Engine.Sys) != sys) {
            releaseEngine();
            engine = sys ? new Engine.Sys(this, this) : new Engine.Exo(this, this);
            videoBox.addView(engine.view(), new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        }
        // zapping is cleared only here, so onFirstFrame takes frames from this open and ignores
        // those from earlier ones.
        gotFrame = false; zapping = false; paused = false;
        pauseMark.setVisibility(View.GONE);
        // Shutter is normally already up (select() raises it the instant
        // a channel is picked); raise it here too for the other paths.
        shutter.setVisibility(View.VISIBLE);
        openedAt = SystemClock.elapsedRealtime();
        showSpin();
        plog("open id=" + c.id + " engine=" + engine.name() + " attempt=" + attempt);
        // Armed before open(). If no first frame clears it within STALL_MS, onError gets kind
        // "timeout" and the failover tiers run.
        App.ui.postDelayed(stall, STALL_MS);
        engine.open(c.url);
    }

    // ── Engine.Listener ────────────────────────────────────────────

    @Override public void onReady() { plog("state=READY");  if (gotFrame) spin.setVisibility(View.GONE); }

    @Override public void onBuffering(boolean buffering) {
        plog("state=" + (buffering ? "BUFFERING" : "NOT_BUFFERING"));
        // While paused, buffering neither shows the spinner nor re-arms the stall watchdog, so a
        // long pause never ends in a timeout error.
        if (paused) return;                 // paused = frozen by choice, not stall
        if (buffering) {
            spin.setVisibility(View.VISIBLE);
            App.ui.removeCallbacks(stall); App.ui.postDelayed(stall, STALL_MS);
        } else if (gotFrame) {
            spin.setVisibility(View.GONE);
            App.ui.removeCallbacks(stall);
        }
    }

    /** First rendered frame of the opened stream → drop the zap shutter.
     * Frames arriving while a zap is still pending are ignored. */
    @Override public void onFirstFrame() {
        // select() sets zapping and only openCurrent() clears it. A frame from the old stream
        // during the ZAP_DELAY_MS wait therefore leaves the shutter up.
        if (zapping) return;                // frame of the outgoing channel
        shutter.setVisibility(View.GONE);
        // One open→first-frame line per channel entry.
        if (!gotFrame) {
            long startupMs = SystemClock.elapsedRealtime() - openedAt;
            plog("first_frame ms=" + startupMs);
        }
        gotFrame = true; attempt = 0;
        spin.setVisibility(View.GONE);
        App.ui.removeCallbacks(stall);
    }

    @Override public void onVideoSize(int w, int h) { plog("video_size=" + w + "x" + h); }

    @Override public void onError(String kind, String detail) {
        plog("error kind=" + kind + " detail=" + detail + " attempt=" + attempt
                + " engine=" + (engine == null ? "-" : engine.name()));
        // Errors after onStop are ignored.
        if (!started) return;
        cancelTimers();
        // Tier 1: same engine once.
        if (attempt == 0) {
            attempt = 1; showSpin();
            App.ui.postDelayed(retry, RETRY_MS);
            return;
        }
        // Tier 2: codec / unsupported-format failure → swap engine once.
        boolean codec = "media".equals(kind) || "unsupported".equals(kind);
        // The swap to Engine.Sys happens at most once per entry. select() and the Retry button
        // reset useSys, so each entry starts on Engine.Exo.
        if (codec && !useSys) {
            useSys = true; attempt = 2; showSpin();
            App.ui.postDelayed(retry, RETRY_MS);
            return;
        }
        // Tier 3: release the engine and show the error box.
        releaseEngine();
        showError(kind);
    }

    private void showError(String kind) {
        // Maps the error kind to a text-key suffix; any kind not listed here uses "unavailable".
        String k = "geo".equals(kind) ? "geo"
                   : "timeout".equals(kind) ? "timeout"
                   : "unsupported".equals(kind) ? "unsupported"
                   : "media".equals(kind) ? "media" : "unavailable";
        errTitle.setText(Qr.t("player.errors." + k + "Title"));
        errBody.setText(list.get(index).name + "\n" + Qr.t("player.errors." + k + "Body"));
        spin.setVisibility(View.GONE); closePanel(); hideOsdNow();
        errBox.setVisibility(View.VISIBLE);
        // Focus goes to Retry so a single OK retries.
        errRetry.requestFocus();
    }

    private void hideError() {
        View f = getCurrentFocus(); if (f != null) f.clearFocus();
        errBox.setVisibility(View.GONE);
    }

    // ── pause / resume ─────────────────────────────────────────────

    /** Pauses or resumes through Engine.pause()/resumeLive(). */
    private void togglePause() {
        // There is no engine after an error or onStop, so the pause keys do nothing then.
        if (engine == null) return;
        paused = !paused;
        if (paused) {
            engine.pause();
            // No stall watchdog while paused.
            App.ui.removeCallbacks(stall);
            spin.setVisibility(View.GONE);
            pauseMark.setVisibility(View.VISIBLE);
            showOsd();                      // stays up while paused
        } else {
            engine.resumeLive();
            // Re-arm the watchdog the pause parked while no frame has
            // been shown yet.
            if (!gotFrame) App.ui.postDelayed(stall, STALL_MS);
            pauseMark.setVisibility(View.GONE);
            showOsd();
        }
        plog("paused=" + paused);
    }

    // ── keys ───────────────────────────────────────────────────────

    /** After a key opens the channel panel, every key event is swallowed
     * until a release, so a held key cannot go on to zap or move through
     * the panel. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        boolean up = e.getAction() == KeyEvent.ACTION_UP;
        // index is -1 only when onCreate found no channel and finished before build(), so the
        // views used below are null.
        if (index < 0) return super.dispatchKeyEvent(e);

        // BACK is left to onBackPressed.
        if (code != KeyEvent.KEYCODE_BACK) {
        if (swallowUntilUp) {
            // Only a release ends the swallow. upLong is reset here because the DPAD_UP release
            // that would otherwise reset it is swallowed.
            if (up) { swallowUntilUp = false; upLong = false; }
            return true;
        }
        if (errBox.getVisibility() == View.VISIBLE) {
            // Error box is up: its focusable buttons get the keys.
            return super.dispatchKeyEvent(e);
        }
        if (panel.getVisibility() == View.VISIBLE) {
            // Panel open: the D-pad moves through its rows; Menu closes
            // it; channel keys are ignored.
            if (code == KeyEvent.KEYCODE_MENU) { if (up) closePanel(); return true; }
            if (code == KeyEvent.KEYCODE_CHANNEL_UP
                    || code == KeyEvent.KEYCODE_CHANNEL_DOWN) return true;
            return super.dispatchKeyEvent(e);
        }

        switch (code) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                // OK tap: show the OSD, or toggle pause when the OSD is
                // already up or playback is paused.
                if (down && e.getRepeatCount() == 0) okDown = true;
                else if (up && okDown) {
                    okDown = false;
                    plog("ok osd=" + osdShown() + " paused=" + paused);
                    if (osdShown() || paused) togglePause();
                    else showOsd();
                }
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Only the first press toggles. PLAY and PAUSE below check paused, so repeating
                // them changes nothing.
                if (down && e.getRepeatCount() == 0) togglePause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (down && paused) togglePause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down && !paused) togglePause();
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_CHANNEL_UP:
                // Repeats are ignored, so holding the key steps only one channel.
                if (down && e.getRepeatCount() == 0) zap(1);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (down && e.getRepeatCount() == 0) zap(-1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Short press → previous channel; holding opens the
                // channel panel on the first repeat and swallows the rest.
                if (down && e.getRepeatCount() > 0 && !upLong) {
                    upLong = true; swallowUntilUp = true; openPanel();
                } else if (up) {
                    if (!upLong) zap(-1);
                    upLong = false;
                }
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MENU:
                // Set after openPanel() so that repeats and the release of this key do not move
                // focus in the panel just opened.
                if (down && e.getRepeatCount() == 0) { openPanel(); swallowUntilUp = true; }
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                // Repeats are ignored here; a held Down steps only once.
                if (down && e.getRepeatCount() == 0) zap(1);
                return true;
        }
        }
        return super.dispatchKeyEvent(e);
    }

    /** Back closes the panel first, then leaves the player. */
    @Override public void onBackPressed() {
        if (panel.getVisibility() == View.VISIBLE) { closePanel(); return; }
        super.onBackPressed();
    }
}
