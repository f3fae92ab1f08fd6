package tv.valbevio.app;

import org.json.JSONObject;

/**
 * Login callback: a reply counts only when it carries both a token and a member;
 * anything else reaches the wrapped callback as a bad-credentials failure.
 */
final class Auth$SessionCb extends Qr {
    private final Qr cb;

    Auth$SessionCb(Qr cb) {
        this.cb = cb;
    }

    @Override
    final void ok(JSONObject body) {
        String deviceToken = body.optString("token");
        JSONObject mem = body.optJSONObject("member");
        // optString returns "" for a missing token, so this one check covers both an absent and a
        // blank token.
        if (deviceToken.length() == 0 || mem == null) {
            // Reported as status 200 with code "bad_credentials" unless the reply supplies its own
            // code.
            cb.fail(200, body.optString("code", "bad_credentials"),
                    Qr.errorMessage(Qr.t("tv.mineBadCredentials"), body));
            return;
        }
        // The session is stored before the wrapped callback runs, so it can rely on being signed
        // in.
        setSession(deviceToken, mem);
        cb.ok(body);
    }

    @Override final void fail(int status, String code, String message) {
        cb.fail(status, code, message);
    }
}
