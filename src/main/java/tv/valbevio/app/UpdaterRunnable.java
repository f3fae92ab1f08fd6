/*
 * Fetches the update manifest, checks it, and posts the outcome to Qr.showUpdateResult with the
 * manual flag unchanged. A 404 counts as up to date. Any other non-200 status, or any exception,
 * counts as an error. A 200 body becomes an Updater$Info only if every check passes.
 */
package tv.valbevio.app;

import android.app.Activity;

import java.util.Locale;

import org.json.JSONObject;

/** Fetches the update manifest in the background and posts the result. */
public final class UpdaterRunnable implements Runnable {
    public final Activity activity;
    public final boolean manual;

    public UpdaterRunnable(Activity a, boolean manual) {
        this.activity = a;
        this.manual = manual;
    }

    @Override public final void run() {
        Updater$Info info = null;
        boolean error = false, upToDate = false;
        try {
            Net$Res res = Qr.get(8000, 10000, "https://updates.example/app/update.json");
            if (res.status == 404) {
                // No manifest = up to date, not an error.
                upToDate = true;
            } else if (res.status != 200) {
                error = true;
            } else {
                JSONObject o =
                    new JSONObject(new String(res.body, "UTF-8"));
                Updater$Info i = new Updater$Info();
                i.version = o.optString("version");
                i.url = o.optString("url");
                i.code = o.optInt("code", 0);
                i.size = o.optLong("size", 0);
                // The digest is lowercased so the hex check below also accepts an uppercase
                // digest.
                i.sha256 = o.optString("sha256").toLowerCase(Locale.US);
                JSONObject notes = o.optJSONObject("notes");
                // The notes come from the current language's entry, falling back to English and
                // then to empty.
                if (notes != null)
                    i.notes = notes.optString(Qr.lang(),
                        notes.optString("en", ""));
                boolean https = i.url.startsWith("https://");
                // Rejects an empty version, a non-HTTPS URL, a digest that is not 64 hex
                // characters, or a size over 67108864 bytes.
                if (i.version.length() == 0 || !https
                        || !i.sha256.matches("[0-9a-f]{64}")
                        || i.size > 64 * 1024 * 1024) error = true;
                else info = i;
            }
        } catch (Exception e) { error = true; }
        Activity a = activity;
        boolean manual = this.manual;
        Updater$Info parsed = info;
        boolean[] flags = {error, upToDate};
        App.post(() -> Qr.showUpdateResult(a, parsed, manual, flags));
    }
}
