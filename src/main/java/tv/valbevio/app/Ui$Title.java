package tv.valbevio.app;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

/** Title ending in an ellipsis; Ui.marquee scrolls it while focused. */
final class Ui$Title extends TextView {
    Ui$Title(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
