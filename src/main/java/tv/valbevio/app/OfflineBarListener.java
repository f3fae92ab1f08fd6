package tv.valbevio.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

public final class OfflineBarListener implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // kind 0 requires target to be an Activity, and any other kind requires a
                // Pages$Home. Otherwise the cast throws.
                Toast.makeText((Activity) target, Qr.t("tv.reconnecting"), Toast.LENGTH_SHORT).show();
                // Each click on the offline bar asks for a forced data refresh.
                Data.refresh(true);
                return;

            default:
                Pages$Home.handleClick((Pages$Home) target);
                return;
        }
    }

    public OfflineBarListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }
}
