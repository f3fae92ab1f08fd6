/*
 * Starts each test offline with the fixture reset, so Home is built only from the bundled catalog.
 * It checks that text in the chosen language appears on a channel card, a sport tile and the whole
 * screen. The texts helper collects what the checks match against.
 */
package tv.valbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before public void setUp() throws Exception {
        Fixture.offline();
        Fixture.reset();
    }

    /** The bundled catalog on Home: a featured channel's card and the sport tiles, in the saved language. */
    @Test public void homeShowsBundledCatalogInCurrentLanguage() throws Exception {
        // Set before the activity is built, so the first layout already reads it.
        Qr.set("ms", true);
        MainActivity a = Fixture.main();
        View card = Fixture.tagged(a, "channels:arena-one");
        assertNotNull(card);
        assertTrue(texts(card).contains("Arena One"));
        View tile = Fixture.tagged(a, "sports:football");
        // Trimmed because texts ends each TextView's text with a space.
        assertEquals("Bola sepak", texts(tile).trim());
        assertTrue(texts(a.getWindow().getDecorView()).contains("Saluran pilihan"));
    }

    /**
     * Depth-first, appends each TextView's text and a space, visible or not; non-text views add
     * nothing themselves.
     */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView) b.append(((TextView) v).getText()).append(' ');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
