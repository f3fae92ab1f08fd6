package tv.valbevio.app;

import android.view.View;

/** Click listeners sharing one class, picked by class id: 0 hands the
 *  sheet parts and provider to Qr, 1 opens a channel, 2 opens a sport,
 *  3 opens an event, anything else switches the UI language. */
public final class SheetsOnClick1 implements View.OnClickListener {
    public final int classId;
    public final Object target;
    public final Object value;

    public SheetsOnClick1(Object target, Object value, int classId) {
        this.classId = classId;
        this.target = target;
        this.value = value;
    }

    /**
     * Each constructor call must pair the class id with the target and value types its case casts
     * to. A mismatch throws ClassCastException.
     */
    @Override public final void onClick(View v) {
        int cid = classId;
        Object t = target;
        Object o = value;
        switch (cid) {
        case 0: Qr.fillParts((Sheets$Parts) t, (Data.Provider) o); break;
        case 1: {
            Pages$Page p = (Pages$Page) t;
            Data.Channel c = (Data.Channel) o;
            p.activity.openChannel(c);
            break;
        }
        case 2: ((Pages$Page) t).activity.openSport((String) o); break;
        case 3: ((Pages$Page) t).activity.openEvent((Event) o); break;
        default: {
            Pages$Live a = (Pages$Live) t;
            String code = (String) o;
            // Picking the language already in use does nothing: no relocalize and no re-render.
            if (!code.equals(Qr.lang())) {
                Qr.set(code, true);
                a.activity.relocalize();
                // Posted, so the Settings page re-renders after this click returns rather than inside it.
                App.post(() -> a.renderInLanguage(code));
            }
            break;
        }
        }
    }
}
