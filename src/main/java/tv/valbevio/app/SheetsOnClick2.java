package tv.valbevio.app;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/** Click listeners sharing one class, picked by class id: 0 dismisses the
 *  sheet and starts the player on the channel, anything else filters the
 *  channel list. */
public final class SheetsOnClick2 implements View.OnClickListener {
    public final int classId;
    public final Object owner;
    public final KeyEvent.Callback host;
    public final Object value;

    public SheetsOnClick2(Object owner, KeyEvent.Callback host, Object value, int classId) {
        this.classId = classId;
        this.owner = owner;
        this.host = host;
        this.value = value;
    }

    /**
     * Id 0 needs Sheets$Parts, MainActivity and Data.Channel. Any other id needs Pages$Channels,
     * TextView and String. A mismatch throws ClassCastException.
     */
    @Override public final void onClick(View v) {
        int cid = classId;
        Object o = owner;
        KeyEvent.Callback h = host;
        Object x = value;
        switch (cid) {
        case 0: {
            Sheets$Parts q = (Sheets$Parts) o;
            MainActivity a = (MainActivity) h;
            Data.Channel c = (Data.Channel) x;
            // The sheet closes first, then the player opens on the channel's id.
            q.dialog.dismiss();
            PlayerActivity.start(a, c.id);
            break;
        }
        default:
            Pages$Channels.filterChannels((Pages$Channels) o, (TextView) h, (String) x);
            break;
        }
    }
}
