/*
 * Builds the TV account page as a two-column row: a scrollable card with avatar, name, badge,
 * summary text, a hidden input form and two buttons, and a scrollable right column showing a
 * registration QR code. The card works as a small state machine. The mode field picks idle, login
 * or register, and busy blocks input while a request is running. The button listeners switch modes
 * and call layoutForm, which swaps the inputs shown in the form. doLogin and doRegister send
 * requests through Qr callbacks that report back through setBusy and showIdle. renderMember
 * redraws every label from the current Qr sign-in state, and onShow re-renders, rebuilds the right
 * column, reloads config and refreshes the profile.
 */
package tv.valbevio.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * The TV account page: a member card with the login/register form on the left and
 * a registration QR code on the right.
 */
final class MinePage extends Pages$Page {

    /**
     * Created once in the constructor, then cleared and refilled by buildRight on every onShow.
     */
    private final LinearLayout rightCol;

    // right-column live widgets, refreshed in place by renderMember()
    private ImageView qr;
    /**
     * Both stay null until buildRight runs, and the constructor calls renderMember first, so
     * renderMember checks them for null.
     */
    private TextView qrHint;

    // left-card widgets, re-rendered by renderMember()
    private TextView avatar, name, badge, sub, err, primaryBtn, secondaryBtn;
    /**
     * Each input is created once and moved in and out of the form by layoutForm, so typed text
     * survives a switch between modes.
     */
    private EditText user, uid, phone, nickname;
    /**
     * The one password field is used by both the login and register forms, and is cleared only
     * after a successful request.
     */
    EditText pass;
    private CheckBox pdpa;
    private LinearLayout form;

    // 1 idle · 2 login · 3 register
    private int mode = 1;
    /**
     * Changed only through setBusy; while true, both click listeners and the password IME action
     * ignore input, so a second request cannot start before the first callback unlocks.
     */
    private boolean busy;

    MinePage(MainActivity a) {
        super(a, 0);
        // Starts from an empty page so the row built below is its only child.
        removeAllViews();

        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        row.setPadding(dp(48), dp(6), dp(48), 0);
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(-1, -1);
        rp.topMargin = dp(76);
        addView(row, rp);

        LinearLayout card = new LinearLayout(a);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setClipChildren(false);
        card.setClipToPadding(false);
        card.setPadding(dp(22), dp(22), dp(22), dp(20));
        GradientDrawable cg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { 0xFF1A1E28, 0xFF11141B });
        cg.setCornerRadius(dp(16));
        cg.setStroke(dp(1), 0x33D6FF3F);
        card.setBackground(cg);
        // The card scrolls, so the register form's buttons stay reachable on a 540 dp screen.
        Ui$VScroll cardScroll = new Ui$VScroll(a);
        cardScroll.addView(card, new FrameLayout.LayoutParams(-1, -2));
        // The card column is a fixed 320 dp wide; the right column gets a 0 width with weight 1,
        // so it takes all remaining width.
        row.addView(cardScroll, new LinearLayout.LayoutParams(dp(320), -2));

        // scrollable right column
        Ui$VScroll rightScroll = new Ui$VScroll(a);
        rightCol = new LinearLayout(a);
        rightCol.setOrientation(LinearLayout.VERTICAL);
        rightCol.setPadding(dp(28), dp(8), 0, dp(40));
        rightScroll.addView(rightCol, new FrameLayout.LayoutParams(-1, -2));
        row.addView(rightScroll, new LinearLayout.LayoutParams(0, -1, 1f));

        card.removeAllViews();
        avatar = Ui.text(a, 28f, 0xFF10140A, true);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable av = new GradientDrawable();
        av.setShape(GradientDrawable.OVAL);
        av.setColor(0xFFD6FF3F);
        avatar.setBackground(av);
        card.addView(avatar, new LinearLayout.LayoutParams(dp(72), dp(72)));

        name = Ui.text(a, 20f, 0xFFF5F7FB, true);
        name.setPadding(0, dp(12), 0, dp(4));
        name.setGravity(Gravity.CENTER);
        card.addView(name, new LinearLayout.LayoutParams(-2, -2));

        badge = Ui.text(a, 13f, 0xFFF5F7FB, true);
        badge.setPadding(dp(10), dp(2), dp(10), dp(2));
        card.addView(badge, new LinearLayout.LayoutParams(-2, -2));

        sub = Ui.text(a, 13f, 0xFFB4BCCB, false);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, dp(8), 0, dp(12));
        sub.setLineSpacing(dp(3), 1f);
        card.addView(sub, new LinearLayout.LayoutParams(-1, -2));

        // login/register form — hidden until the user asks to log in / register
        form = new LinearLayout(a);
        form.setOrientation(LinearLayout.VERTICAL);
        // Becomes visible only through layoutForm; showIdle and the signed-in branch of
        // renderMember hide it again.
        form.setVisibility(GONE);

        // The inputs are created here but not attached; layoutForm adds only the ones the current
        // mode needs.
        user = field(Qr.t("tv.mineLoginId"), false, false);
        pass = field(Qr.t("tv.minePassword"), true, false);
        uid = field(Qr.t("tv.mineUid"), false, false);
        phone = field(Qr.t("tv.minePhone"), false, true);
        nickname = field(Qr.t("tv.mineNickname"), false, false);

        pdpa = new CheckBox(a);
        pdpa.setText(Qr.t("tv.minePdpa"));
        pdpa.setTextColor(0xFFB4BCCB);
        pdpa.setTextSize(13f);
        pdpa.setPadding(0, dp(8), 0, dp(4));
        pdpa.setFocusable(true);

        err = Ui.text(a, 13f, 0xFFFF8A8A, false);
        err.setPadding(0, dp(6), 0, 0);
        card.addView(form, new LinearLayout.LayoutParams(-1, -2));
        // err lives inside the form, so it is visible only while the form is; messages given while
        // idle have to be toasts.
        form.addView(err);

        primaryBtn = Ui.button(a, Qr.t("tv.mineSignIn"), true);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-1, -2);
        pp.topMargin = dp(12);
        // The buttons sit outside the form, so they stay visible in idle mode as well.
        card.addView(primaryBtn, pp);

        secondaryBtn = Ui.button(a, Qr.t("tv.mineRegister"), false);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, -2);
        sp.topMargin = dp(10);
        card.addView(secondaryBtn, sp);

        // ── wiring ──
        primaryBtn.setOnClickListener(v -> {
            if (busy) return;
            // When signed in, the primary button means logout: the page re-renders at once, and
            // again when the logout call returns, with the same toast whether it succeeds or
            // fails.
            if (Qr.signedIn()) {
                Qr.logout(new Qr() {
                    void ok(JSONObject d) {
                        renderMember();
                        activity.toast(Qr.t("tv.mineSignedOut"));
                    }

                    void fail(int code, String msg, String friendly) {
                        renderMember();
                        activity.toast(Qr.t("tv.mineSignedOut"));
                    }
                });
                renderMember();
                return;
            }
            // From idle the primary button opens the login form; once a form is open, it submits
            // that form.
            if (mode == 1) {
                mode = 2;
                layoutForm(false);
                compact(true);
                renderMember();
                user.requestFocus();
            } else if (mode == 2) {
                doLogin();
            } else {
                doRegister();
            }
        });

        secondaryBtn.setOnClickListener(v -> {
            if (busy) return;
            // While a form is open, this button is labelled Cancel and returns to idle.
            if (mode != 1) {
                showIdle();
                return;
            }
            // Respect the runtime register_open flag; a missing config counts as open.
            org.json.JSONObject cfg = Qr.config;
            // optBoolean falls back to true, so a config without the key leaves registration open;
            // only an explicit false, as in {"register_open": false}, shows the toast and stays
            // idle.
            boolean regOpen = cfg == null || cfg.optBoolean("register_open", true);
            if (!regOpen) {
                // The form (and err in it) is hidden while idle, so the message is a toast.
                activity.toast(Qr.t("tv.mineRegisterClosed"));
                return;
            }
            mode = 3;
            layoutForm(true);
            compact(true);
            renderMember();
            uid.requestFocus();
        });

        // D-pad stepping within the form (fields sit above the buttons).
        View[] order = { user, pass, primaryBtn };
        for (int i = 0; i < order.length; i++) {
            final int idx = i;
            order[idx].setOnKeyListener((vv, code, ev) -> {
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (code == KeyEvent.KEYCODE_DPAD_DOWN && idx + 1 < order.length) {
                    order[idx + 1].requestFocus();
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_UP && idx > 0) {
                    order[idx - 1].requestFocus();
                    return true;
                }
                return false;
            });
        }
        // A view keeps a single key listener, so this loop replaces the listeners set above on
        // pass and primaryBtn; of the login chain, only the one on user remains.
        View[] reg = { uid, phone, pass, nickname, pdpa, primaryBtn };
        for (int i = 0; i < reg.length; i++) {
            final int idx = i;
            reg[idx].setOnKeyListener((vv, code, ev) -> {
                if (ev.getAction() != KeyEvent.ACTION_DOWN) return false;
                // The isShown checks skip detached fields: in the login form, DOWN on pass (index
                // 2) finds nickname not shown, returns false, and default focus search takes over.
                if (code == KeyEvent.KEYCODE_DPAD_DOWN && idx + 1 < reg.length && reg[idx + 1].isShown()) {
                    reg[idx + 1].requestFocus();
                    return true;
                }
                if (code == KeyEvent.KEYCODE_DPAD_UP && idx > 0 && reg[idx - 1].isShown()) {
                    reg[idx - 1].requestFocus();
                    return true;
                }
                return false;
            });
        }

        // Any IME action on the password field submits the current form, unless a request is in
        // flight. It always returns true, even when idle.
        pass.setOnEditorActionListener((vv, actionId, ev) -> {
            if (busy) return true;
            if (mode == 2) doLogin();
            else if (mode == 3) doRegister();
            return true;
        });

        // Runs before buildRight, while qr and qrHint are still null.
        renderMember();
        buildRight();
    }

    // ── navigation hooks ───────────────────────────────────────────────────────

    /** Opens the login form unless already signed in. */
    final void openLogin() {
        if (Qr.signedIn()) {
            renderMember();
            return;
        }
        // Same steps as the first primary-button click from idle, so a navigation hook can jump
        // straight to the login form.
        mode = 2;
        layoutForm(false);
        compact(true);
        renderMember();
        user.requestFocus();
    }

    /**
     * Shared reset used by Cancel, onBack and both success callbacks; it ends with focus on the
     * primary button so the D-pad has a target once the form collapses.
     */
    final void showIdle() {
        mode = 1;
        form.setVisibility(GONE);
        compact(false);
        err.setText("");
        renderMember();
        primaryBtn.requestFocus();
    }

    /** Shows only the inputs for login or register. */
    private void layoutForm(boolean register) {
        // Detaching everything lets the same EditText objects be re-added in a new order; err is
        // added last so it always sits under the inputs.
        form.removeAllViews();
        if (register) {
            form.addView(uid);
            form.addView(phone);
            form.addView(pass);
            form.addView(nickname);
            form.addView(pdpa);
        } else {
            form.addView(user);
            form.addView(pass);
        }
        form.addView(err);
        form.setVisibility(VISIBLE);
        err.setText("");
    }

    /** Shrink/restore the hero so the visible form rows stay in view. */
    private void compact(boolean on) {
        sub.setVisibility(on ? GONE : VISIBLE);
        // The layout params are changed in place (48 dp when compact, 72 dp otherwise), so
        // requestLayout is needed for the new size to take effect.
        avatar.getLayoutParams().width = avatar.getLayoutParams().height = dp(on ? 48 : 72);
        avatar.setTextSize(on ? 18f : 28f);
        avatar.requestLayout();
    }

    /** Right-hand info panel with the registration QR. */
    private void buildRight() {
        // Rebuilt on every onShow, so the title, hints and QR pick up the current language.
        rightCol.removeAllViews();
        Context a = this.activity;

        rightCol.addView(Ui.sectionTitle(a, Qr.t("tv.mineQrTitle")));
        // Child 0 is the section title just added.
        rightCol.getChildAt(0).setPadding(0, dp(4), 0, dp(8));

        qr = new ImageView(a);
        qr.setAdjustViewBounds(true);
        rightCol.addView(qr, new LinearLayout.LayoutParams(dp(200), dp(200)));
        // The QR link carries the current Qr.lang() value, so it changes with the language;
        // renderMember regenerates it the same way.
        Qr.show(qr, "https://tvapp.example/" + Qr.lang() + "/register?from=tv");

        qrHint = Ui.text(a, 15f, 0xFFB4BCCB, false);
        qrHint.setText(Qr.t("tv.mineQrHint"));
        qrHint.setPadding(0, dp(10), dp(24), dp(16));
        qrHint.setLineSpacing(dp(2), 1f);
        rightCol.addView(qrHint);

        TextView free = Ui.text(a, 15f, 0xFFB4BCCB, false);
        free.setText(Qr.t("tv.mineFreeNote"));
        free.setLineSpacing(dp(2), 1f);
        free.setPadding(0, 0, dp(24), dp(16));
        rightCol.addView(free);

        TextView meta = Ui.text(a, 13f, 0xFF929CAE, false);
        meta.setText("Arena TV  v1.1.0  ·  " + a.getPackageName());
        rightCol.addView(meta);
    }

    /** Member-aware rendering of the hero + primary/secondary actions. */
    final void renderMember() {
        // Retranslate every input hint and the QR.
        user.setHint(Qr.t("tv.mineLoginId"));
        pass.setHint(Qr.t("tv.minePassword"));
        uid.setHint(Qr.t("tv.mineUid"));
        phone.setHint(Qr.t("tv.minePhone"));
        nickname.setHint(Qr.t("tv.mineNickname"));
        pdpa.setText(Qr.t("tv.minePdpa"));
        if (qrHint != null) qrHint.setText(Qr.t("tv.mineQrHint"));
        if (qr != null) Qr.show(qr, "https://tvapp.example/" + Qr.lang() + "/register?from=tv");

        if (Qr.signedIn()) {
            String nick = Qr.nickname();
            // An empty nickname falls back to the member label; the avatar shows the first
            // character uppercased, so a nickname "lee" gives "L".
            if (nick.length() == 0) nick = Qr.t("tv.mineMember");

            avatar.setText(nick.substring(0, 1).toUpperCase());
            name.setText(nick);

            badge.setText(Qr.t("tv.mineMember"));
            badge.setTextColor(0xFF10140A);
            badge.setBackground(Ui.round(dp(10), 0xFFD6FF3F));

            String uidStr = Qr.member.optString("uid");
            StringBuilder body = new StringBuilder();
            // The uid line appears only when the member object has a non-empty uid; the benefits
            // text always follows.
            if (uidStr.length() > 0) body.append(Qr.t("tv.mineUidLabel", "uid", uidStr)).append('\n');
            body.append(Qr.t("tv.mineBenefits"));
            sub.setText(body);

            primaryBtn.setText(Qr.t("tv.mineLogout"));
            secondaryBtn.setVisibility(GONE);
            form.setVisibility(GONE);
            // Forces idle, so a form that was open is dropped once the user is signed in.
            mode = 1;
            return;
        }

        // signed out / mid-auth
        avatar.setText(Qr.t("tv.mineGuestInitial"));
        name.setText(Qr.t("tv.mineGuest"));

        badge.setText(Qr.t("tv.mineSignedOutBadge"));
        badge.setTextColor(0xFFB4BCCB);
        badge.setBackground(Ui.round(dp(10), 0x22FFFFFF));

        sub.setText(Qr.t("tv.mineGuestSub"));

        // Labels follow the mode: the primary button submits in login or register mode, and the
        // secondary button turns into Cancel whenever a form is open.
        if (mode == 2) {
            primaryBtn.setText(Qr.t("tv.mineSignIn"));
            secondaryBtn.setText(Qr.t("tv.mineCancel"));
        } else if (mode == 3) {
            primaryBtn.setText(Qr.t("tv.mineCreate"));
            secondaryBtn.setText(Qr.t("tv.mineCancel"));
        } else {
            primaryBtn.setText(Qr.t("tv.mineSignIn"));
            secondaryBtn.setText(Qr.t("tv.mineRegister"));
        }
        secondaryBtn.setVisibility(VISIBLE);
    }

    // ── actions ────────────────────────────────────────────────────────────────

    /** Register: validate the form, fetch a regtoken, then submit the registration. */
    private void doRegister() {
        final String u = uid.getText().toString().trim();
        final String ph = phone.getText().toString().trim();
        final String pw = pass.getText().toString();
        final String nn = nickname.getText().toString().trim();
        // uid, phone and password are required; the nickname is optional. Only the password is
        // left untrimmed.
        if (u.length() == 0 || ph.length() == 0 || pw.length() == 0) {
            err.setText(Qr.t("tv.mineNeedRegister"));
            return;
        }
        org.json.JSONObject c = Qr.config;
        // The config can raise the minimum but never lower it below 8: password_min 6 gives 8, 12
        // gives 12, and no config gives 8.
        int min = c != null ? Math.max(8, c.optInt("password_min", 8)) : 8;
        // The password is also rejected when it equals the uid ignoring case, or equals the phone
        // exactly.
        if (pw.length() < min || pw.equalsIgnoreCase(u) || pw.equals(ph)) {
            err.setText(Qr.t("tv.mineWeakPassword", "n", min));
            return;
        }
        if (!pdpa.isChecked()) {
            err.setText(Qr.t("tv.minePdpaRequired"));
            return;
        }
        // Locks the buttons for both steps below; every path out of the callbacks calls setBusy
        // with false.
        setBusy(Qr.t("tv.mineRegistering"), true);
        Qr.regtoken(new Qr() {
            void ok(JSONObject d) {
                String rt = d.optString("regtoken");
                // An empty regtoken counts as the service being unavailable, and the request stops
                // there.
                if (rt.length() == 0) {
                    setBusy(Qr.t("tv.mineUnavailable"), false);
                    return;
                }
                try {
                    // Country comes from the config's default_region, else "MY"; pdpa is sent as
                    // true because the checkbox was verified above, and hp is always sent empty.
                    JSONObject body = new JSONObject()
                            .put("uid", u)
                            .put("country", Qr.config != null ? Qr.config.optString("default_region", "MY") : "MY")
                            .put("phone", ph)
                            .put("password", pw)
                            .put("pdpa", true)
                            .put("regtoken", rt)
                            .put("hp", "");
                    if (nn.length() > 0) body.put("nickname", nn);
                    Qr.register(body, new Qr() {
                        void ok(JSONObject rr) {
                            // On success, only password and nickname are cleared (uid and phone
                            // keep their text), and showIdle re-renders from whatever sign-in
                            // state Qr now holds.
                            setBusy("", false);
                            pass.setText("");
                            nickname.setText("");
                            showIdle();
                        }

                        void fail(int code, String msg, String friendly) {
                            setBusy(friendly, false);
                        }
                    });
                } catch (Exception e) {
                    setBusy(Qr.t("tv.mineUnavailable"), false);
                }
            }

            void fail(int code, String msg, String friendly) {
                setBusy(friendly, false);
            }
        });
    }

    private void doLogin() {
        String u = user.getText().toString().trim();
        String pw = pass.getText().toString();
        if (u.length() == 0 || pw.length() == 0) {
            err.setText(Qr.t("tv.mineNeedFields"));
            return;
        }
        setBusy(Qr.t("tv.mineSigningIn"), true);
        // Uses the same region fallback as registration.
        Qr.login(u, pw, Qr.config != null ? Qr.config.optString("default_region", "MY") : "MY", new Qr() {
            void ok(JSONObject d) {
                // Unlocks, clears the password, closes the form, then greets the user by the
                // nickname Qr now holds.
                setBusy("", false);
                pass.setText("");
                showIdle();
                activity.toast(Qr.t("tv.mineWelcome", "name", Qr.nickname()));
            }

            void fail(int code, String msg, String friendly) {
                // Failures keep the form open and show the friendly message inline through err.
                setBusy(friendly, false);
            }
        });
    }

    /** Builds a rounded input that rings in the accent colour while focused. */
    private EditText field(String hint, boolean password, boolean phoneInput) {
        EditText text = new EditText(activity);
        text.setHint(hint);
        text.setSingleLine(true);
        text.setTextColor(0xFFF5F7FB);
        text.setHintTextColor(0xFF929CAE);
        text.setTextSize(16f);
        text.setPadding(dp(14), 0, dp(14), 0);
        if (password) {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (phoneInput) {
            text.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
        // The password field gets the Done action, which fires the editor listener that submits
        // the form; the other fields get Next.
        text.setImeOptions((password ? EditorInfo.IME_ACTION_DONE : EditorInfo.IME_ACTION_NEXT)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        StateListDrawable bg = new StateListDrawable();
        GradientDrawable focused = Ui.round(dp(10), 0x22FFFFFF);
        focused.setStroke(dp(2), 0xFFD6FF3F);
        // StateListDrawable uses the first matching entry, so the focused ring must come before
        // the empty state array, which matches any state.
        bg.addState(new int[] { android.R.attr.state_focused }, focused);
        bg.addState(new int[0], Ui.round(dp(10), 0x14FFFFFF));
        text.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(46));
        lp.topMargin = dp(8);
        text.setLayoutParams(lp);
        return text;
    }

    /** Shows a request's outcome on the page and unlocks its inputs. */
    static void setError(MinePage page, String msg) { page.setBusy(msg, false); }

    /** Lock/unlock inputs while a request is in flight; {@code msg} is the inline status line. */
    final void setBusy(String msg, boolean b) {
        // A null message clears the status line instead of printing text.
        busy = b;
        primaryBtn.setEnabled(!b);
        secondaryBtn.setEnabled(!b);
        err.setText(msg == null ? "" : msg);
    }

    /**
     * Does nothing; the page redraws through renderMember, which onShow and the actions call.
     */
    @Override
    final void render() {}

    @Override
    final View firstFocus() {
        return primaryBtn;
    }

    @Override
    final boolean onBack() {
        if (mode != 1) {
            showIdle();
            return true;
        }
        return false;
    }

    @Override
    final void onShow() {
        activity.showBar(true);
        renderMember();
        buildRight();
        Qr.loadConfig();
        if (Qr.signedIn()) {
            // Refresh the profile; re-render only while this page is visible.
            Qr.me(new Qr() {
                void ok(JSONObject d) {
                    // The profile reply may arrive after the page is hidden, so both outcomes
                    // re-render only while the page is still visible.
                    if (MinePage.this.getVisibility() == VISIBLE) renderMember();
                }

                void fail(int code, String msg, String friendly) {
                    if (MinePage.this.getVisibility() == VISIBLE) renderMember();
                }
            });
        }
    }

}
