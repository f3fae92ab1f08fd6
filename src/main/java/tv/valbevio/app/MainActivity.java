package tv.valbevio.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/** The launcher screen: a top bar that switches the pages, the pages, the source-error bar and the sheets. */
public class MainActivity extends Activity {

    private static final String[] TABS = {"home", "live", "sports", "channels", "schedule", "mine", "settings"};
    private static final long REFRESH_MS = 120_000;

    private final List<Pages$Page> pages = new ArrayList<>();
    private FrameLayout content;
    private LinearLayout bar;
    private TextView offline;
    private Pages$Page current;
    private boolean resumed;
    private final Runnable refreshTick = new Runnable() {
        @Override public void run() {
            Data.refresh(false);
            App.ui.postDelayed(this, REFRESH_MS);
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF090B10);
        content = new FrameLayout(this);
        root.addView(content, new FrameLayout.LayoutParams(-1, -1));
        pages.add(new Pages$Home(this));
        pages.add(new Pages$Live(this, 0));
        pages.add(new Pages$Live(this, 2));
        pages.add(new Pages$Channels(this));
        pages.add(new Pages$Schedule(this));
        pages.add(new MinePage(this));
        pages.add(new Pages$Live(this, 1));
        for (Pages$Page p : pages) {
            p.setVisibility(View.GONE);
            content.addView(p, new FrameLayout.LayoutParams(-1, -1));
        }

        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(Ui.dp(this, 48), Ui.dp(this, 14), Ui.dp(this, 48), Ui.dp(this, 14));
        bar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xF2090B10, 0x00090B10}));
        TextView brand = Ui.text(this, 20, 0xFFD6FF3F, true);
        brand.setText("Matchday Hub");
        bar.addView(brand, new LinearLayout.LayoutParams(0, -2, 1f));
        for (int i = 0; i < TABS.length; i++) {
            TextView tab = Ui.chip(this, "");
            tab.setTag("tab:" + TABS[i]);
            Pages$Page page = pages.get(i);
            tab.setOnFocusChangeListener((v, f) -> Ui.animFocus(v, f, 1.08f));
            tab.setOnClickListener(v -> { show(page); focusContent(); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.leftMargin = Ui.dp(this, 8);
            bar.addView(tab, lp);
        }
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        offline = Ui.button(this, "", false);
        offline.setTag("offline");
        offline.setTextColor(0xFFFF8A8A);
        offline.setOnClickListener(new OfflineBarListener(this, 0));
        offline.setVisibility(View.GONE);
        FrameLayout.LayoutParams op = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        op.bottomMargin = Ui.dp(this, 20);
        root.addView(offline, op);
        setContentView(root);
        relabel();

        Data.listener = this::renderAll;
        show(pages.get(0));
        bar.findViewWithTag("tab:home").requestFocus();
        Qr.check(this, true);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        showSourceError(Qr.sourceError);
        // The feeds' own TTLs decide what a refresh fetches again; the remote catalog goes once a process.
        Data.refresh(false);
        Data.refreshRemoteChannels();
        App.ui.postDelayed(refreshTick, REFRESH_MS);
        if (current != null) current.onShow();
    }

    @Override protected void onPause() {
        resumed = false;
        App.ui.removeCallbacks(refreshTick);
        for (Pages$Page p : pages) p.onPaused();
        super.onPause();
    }

    boolean isResumedNow() { return resumed; }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /** Hides the shown page, shows p and lets it render when it is dirty. */
    private void show(Pages$Page p) {
        if (current != null && current != p) {
            current.onHide();
            current.setVisibility(View.GONE);
            if (!pages.contains(current)) content.removeView(current);
        }
        current = p;
        p.setVisibility(View.VISIBLE);
        p.scroll.scrollTo(0, 0);
        showBar(true);
        for (int i = 0; i < TABS.length; i++) bar.getChildAt(i + 1).setSelected(pages.get(i) == p);
        p.onShow();
    }

    /** Renders the page; when it dropped the focused view, focus goes back to the view of the same tag. */
    void rerender(Pages$Page p) {
        View f = getWindow().getDecorView().findFocus();
        boolean inside = f == null || isInside(p, f);
        Object tag = f == null ? null : f.getTag();
        p.render();
        if (p != current || !inside || f != null && isInside(p, f)) return;
        View back = tag == null ? null : p.findViewWithTag(tag);
        if (back != null && back.isFocusable()) back.requestFocus(); else focusContent();
    }

    private static boolean isInside(ViewGroup g, View v) {
        for (Object o = v.getParent(); o instanceof View; o = ((View) o).getParent()) if (o == g) return true;
        return false;
    }

    void focusContent() {
        View v = current == null ? null : current.firstFocus();
        if (v != null && v.requestFocus()) return;
        bar.findViewWithTag("tab:home").requestFocus();
    }

    /** The top bar shows at the top of a page and hides while it scrolls down. */
    void showBar(boolean on) { bar.setVisibility(on ? View.VISIBLE : View.INVISIBLE); }

    void showSourceError(boolean on) { offline.setVisibility(on ? View.VISIBLE : View.GONE); }

    /** After a language switch: new labels, and every page renders again when next shown. */
    void relocalize() {
        relabel();
        for (Pages$Page p : pages) p.dirty = true;
    }

    private void relabel() {
        for (int i = 0; i < TABS.length; i++) ((TextView) bar.getChildAt(i + 1)).setText(Qr.t("nav." + TABS[i]));
        offline.setText(Qr.t("tv.sourceError"));
    }

    /** New data marks every page dirty and re-renders the one shown. */
    private void renderAll() {
        for (Pages$Page p : pages) p.dirty = true;
        if (current != null) { rerender(current); current.dirty = false; }
    }

    /** After the caches are cleared: fetch everything again and render the shown page anew. */
    void afterCacheClear() {
        Data.refresh(true);
        renderAll();
    }

    /** The session changed (kick, expiry): tell the user and show the Mine page's new state. */
    void onMemberChanged(String msg) {
        if (msg != null && msg.length() > 0) toast(msg);
        MinePage mine = (MinePage) pages.get(5);
        mine.renderMember();
        if (current == mine && getWindow().getDecorView().findFocus() == null) focusContent();
    }

    /** Back: the page first, then a sport's page goes to Sports, any other page to Home, Home leaves. */
    @Override public void onBackPressed() {
        if (current.onBack()) return;
        if (current instanceof Pages$Sport) { show(pages.get(2)); focusContent(); return; }
        if (current != pages.get(0)) { show(pages.get(0)); focusContent(); return; }
        super.onBackPressed();
    }

    void openSport(String sport) {
        Pages$Sport page = new Pages$Sport(this, sport);
        content.addView(page, new FrameLayout.LayoutParams(-1, -1));
        show(page);
        focusContent();
    }

    /** Where to watch: the league's providers (URL and QR on the right), the sport's playable channels, close. */
    void openEvent(Event e) {
        Sheets$Parts parts = sheet(Ui.eventTitle(e), Ui.leagueLine(e) + "  ·  " + Ui.when(this, e));
        Data.League league = (Data.League) Data.leagues.get(e.leagueId);
        List<?> ids = "badminton".equals(e.sport) ? Data.badmintonProviders : league == null ? new ArrayList<>() : league.providers;
        Data.Provider first = null;
        for (Object id : ids) {
            Data.Provider p = (Data.Provider) Data.providers.get(id);
            if (p == null) continue;
            if (first == null) first = p;
            entry(parts, p.name, "provider:" + id, new SheetsOnClick1(parts, p, 0));
        }
        for (Object o : Data.channelsForSport(e.sport)) {
            Data.Channel c = (Data.Channel) o;
            if (c.playable()) entry(parts, "\u25b6 " + c.name, "play:" + c.id, new SheetsOnClick2(parts, this, c, 0));
        }
        if (first != null) Qr.fillParts(parts, first);
        else { parts.url.setText(Qr.t("tv.noProviders")); parts.qr.setVisibility(View.GONE); }
        openSheet(parts);
    }

    /** A playable channel plays; any other shows its official link as QR and text. */
    void openChannel(Data.Channel c) {
        if (c.playable()) { PlayerActivity.start(this, c.id); return; }
        String region = Qr.opt("watch.regions." + c.region, "");
        Sheets$Parts parts = sheet(c.name, region.length() > 0 ? Ui.sport(c.sport) + "  ·  " + region : Ui.sport(c.sport));
        if (c.officialUrl.length() > 0) {
            parts.url.setText(c.officialUrl);
            Qr.show(parts.qr, c.officialUrl);
        } else {
            parts.url.setText(Qr.t("tv.officialAppOnly"));
            parts.qr.setVisibility(View.GONE);
        }
        openSheet(parts);
    }

    private Sheets$Parts sheet(String title, String sub) {
        Sheets$Parts parts = new Sheets$Parts();
        LinearLayout row = new LinearLayout(this);
        row.setPadding(Ui.dp(this, 32), Ui.dp(this, 28), Ui.dp(this, 32), Ui.dp(this, 28));
        row.setBackground(Ui.round(Ui.dp(this, 18), 0xFF11141B));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView t = Ui.text(this, 26, 0xFFF5F7FB, true);
        t.setText(title);
        col.addView(t);
        TextView s = Ui.text(this, 16, 0xFFB4BCCB, false);
        s.setText(sub);
        col.addView(s);
        col.addView(Ui.sectionTitle(this, Qr.t("tv.whereToWatch")));
        parts.left = new LinearLayout(this);
        parts.left.setOrientation(LinearLayout.VERTICAL);
        col.addView(parts.left);
        row.addView(col, new LinearLayout.LayoutParams(Ui.dp(this, 420), -2));
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setGravity(Gravity.CENTER_HORIZONTAL);
        parts.qr = new ImageView(this);
        right.addView(parts.qr, new LinearLayout.LayoutParams(Ui.dp(this, 200), Ui.dp(this, 200)));
        parts.url = Ui.text(this, 15, 0xFFB4BCCB, false);
        parts.url.setGravity(Gravity.CENTER);
        parts.url.setPadding(0, Ui.dp(this, 10), 0, 0);
        right.addView(parts.url, new LinearLayout.LayoutParams(-1, -2));
        row.addView(right, new LinearLayout.LayoutParams(Ui.dp(this, 260), -2));
        parts.dialog = new Dialog(this, android.R.style.Theme_Material_Dialog_NoActionBar);
        parts.dialog.setContentView(row);
        return parts;
    }

    private void entry(Sheets$Parts parts, String label, String tag, View.OnClickListener click) {
        TextView b = Ui.button(this, label, false);
        b.setTag(tag);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 8);
        parts.left.addView(b, lp);
    }

    private void openSheet(Sheets$Parts parts) {
        entry(parts, Qr.t("tv.close"), "close", new SheetsOnClick3(parts, 0));
        parts.dialog.show();
        parts.left.getChildAt(0).requestFocus();
    }
}
