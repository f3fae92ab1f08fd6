package tv.valbevio.app;

import org.json.JSONObject;

/**
 * Wraps the caller's callback; {@code kind} picks the behaviour. 0 clears the
 * session before notifying, 1 refreshes the cached member on success (keeps
 * {@link Qr#nickname()} fresh) and kicks on an auth failure, 2 stores the
 * config, any other value finishes a sign-in on the Mine page.
 */
final class AuthCallback extends Qr {

    public final int kind;
    final Qr cb;

    AuthCallback(Qr c, int kind) {
        this.kind = kind;
        cb = c;
    }

    @Override
    final void ok(JSONObject body) {
        switch (kind) {
            case 0:
                // The session is cleared before the callback runs, so the callback already sees
                // the signed-out state.
                clearSession();
                if (cb != null) {
                    cb.ok(body);
                }
                return;
            case 1: {
                JSONObject mem = body.optJSONObject("member");
                if (mem != null) {
                    // The cached member is replaced and saved only when the reply carries a member
                    // object; otherwise the previous one stays.
                    member = mem;
                    saveMember(mem);
                }
                if (cb != null) {
                    cb.ok(body);
                }
                return;
            }
            case 2:
                // The config is stored even when there is no wrapped callback.
                saveConfig(body);
                return;
            default: {
                // The default kind requires cb to be a MinePage$SignIn; any other callback fails
                // the cast here.
                MinePage$SignIn signIn = (MinePage$SignIn) cb;
                // A successful sign-in clears the error, empties the password field, returns the
                // page to idle and shows the welcome toast.
                MinePage.setError(signIn.outer, "");
                MinePage page = signIn.outer;
                page.pass.setText("");
                page.showIdle();
                page.activity.toast(t("tv.mineWelcome", "name", nickname()));
                return;
            }
        }
    }

    @Override
    final void fail(int status, String code, String message) {
        switch (kind) {
            case 0:
                // Failure clears the session too, so kind 0 ends signed out either way.
                clearSession();
                if (cb != null) {
                    cb.fail(status, code, message);
                }
                return;
            case 1:
                // A plain 401 carries no reason but is handled as a kick too.
                if ("kicked".equals(code) || status == 401) {
                    // The kick is handled before the wrapped callback is told about the failure.
                    handleKick(code, message);
                }
                if (cb != null) {
                    cb.fail(status, code, message);
                }
                return;
            case 2:
                if (cb != null) {
                    cb.fail(status, code, message);
                }
                return;
            default:
                // A sign-in failure only shows the message; no other callback is notified.
                MinePage.setError(((MinePage$SignIn) cb).outer, message);
                return;
        }
    }

    private void saveConfig(JSONObject body) {
        config = body;
        if (cb != null) {
            cb.ok(body);
        }
    }
}
