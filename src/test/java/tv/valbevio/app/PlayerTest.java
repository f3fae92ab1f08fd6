package tv.valbevio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.MediaItem;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player: zapping, the failover tiers and the channel panel. No stream decodes here. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String STREAMS = "https://streams.example/";
    private PlayerActivity p;

    /** The player as the app starts it on Arena One, first of the playable channels. */
    @Before public void setUp() throws Exception {
        Fixture.offline();
        Fixture.reset();
        MainActivity main = Fixture.main();
        PlayerActivity.start(main, "arena-one");
        Intent start = shadowOf(main).getNextStartedActivity();
        p = Robolectric.buildActivity(PlayerActivity.class, start).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            Field f = PlayerActivity.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(p);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    private Engine engine() { return field("engine"); }

    /** The stream the Exo engine was last asked to open, or null when it holds none. */
    private String playing() {
        MediaItem item = ((Engine.Exo) engine()).player.getCurrentMediaItem();
        return item == null ? null : item.localConfiguration.uri.toString();
    }

    private String osdName() { return ((TextView) field("osdName")).getText().toString(); }

    private boolean shown(String view) { return ((View) field(view)).getVisibility() == View.VISIBLE; }

    private View focus() { return p.getWindow().getDecorView().findFocus(); }

    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** A key press once the screen has been drawn (a view shown just now has no bounds until then). */
    private void key(int code) {
        idle(50);
        Fixture.press(p, code);
    }

    /** Down zaps to the next playable channel at once on screen (shutter up, old stream stopped) and opens
     *  its stream only after the pause, on the same engine; Up goes back and wraps to the last; channel up wraps to the first. */
    @Test public void zapSelectsAndOpensNextChannelAfterDelay() {
        assertEquals("Arena One", osdName());
        assertEquals(STREAMS + "arena-one/index.m3u8", playing());
        Engine exo = engine();

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Pitch Plus", osdName());
        assertTrue(shown("shutter"));
        assertNull(playing());
        idle(400);
        assertEquals(STREAMS + "pitch-plus/index.m3u8", playing());
        assertSame(exo, engine());

        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Omni Sports", osdName());
        idle(400);
        assertEquals(STREAMS + "omni-sports/index.m3u8", playing());
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        idle(400);
        assertEquals("Arena One", osdName());
        assertEquals(STREAMS + "arena-one/index.m3u8", playing());
    }

    /** Failover as the engine reports it: a timeout retries on the same engine, a second one shows the
     *  error box (Retry focused); Retry starts again on Exo; a media failure then retries, swaps to the
     *  system player once, and the next failure shows the box. */
    @Test public void failoverTiersEndInErrorBoxAndRetryRestartsOnExo() {
        Engine exo = engine();
        p.onError("timeout", "stall");
        assertFalse(shown("errBox"));
        assertEquals(Qr.t("tv.playerRetrying"), ((TextView) field("spinText")).getText().toString());
        idle(1000);
        assertSame(exo, engine());
        assertEquals(STREAMS + "arena-one/index.m3u8", playing());
        p.onError("timeout", "stall");
        assertTrue(shown("errBox"));
        assertNull(engine());
        assertEquals(Qr.t("player.errors.timeoutTitle"), ((TextView) field("errTitle")).getText().toString());
        View retry = focus();
        ViewGroup buttons = (ViewGroup) retry.getParent();
        assertSame(buttons.getChildAt(0), retry);
        assertEquals(Qr.t("tv.retry"), ((TextView) retry).getText().toString());
        assertEquals(Qr.t("tv.playerNext"), ((TextView) buttons.getChildAt(1)).getText().toString());
        assertEquals(Qr.t("tv.playerBack"), ((TextView) buttons.getChildAt(2)).getText().toString());

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shown("errBox"));
        assertTrue(engine() instanceof Engine.Exo);
        assertEquals(STREAMS + "arena-one/index.m3u8", playing());

        p.onError("media", "decoder");
        idle(1000);
        assertTrue(engine() instanceof Engine.Exo);
        p.onError("media", "decoder");
        idle(1000);
        assertTrue(engine() instanceof Engine.Sys);
        assertFalse(shown("errBox"));
        p.onError("media", "sys 1/0");
        assertTrue(shown("errBox"));
        assertEquals(Qr.t("player.errors.mediaTitle"), ((TextView) field("errTitle")).getText().toString());

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shown("errBox"));
        assertTrue(engine() instanceof Engine.Exo);
        assertEquals(STREAMS + "arena-one/index.m3u8", playing());
    }

    /** A held Up, as a remote repeats it. */
    private void holdUp(int repeats) {
        idle(50);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        p.dispatchKeyEvent(down);
        for (int i = 1; i <= repeats; i++) p.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, 50L * i, i));
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        idle(0);
    }

    /** A held Up opens the panel on the playing channel and swallows the rest of the hold: no zap, no move
     *  in the panel; OK on another row plays it; Back closes the panel, the next Back leaves the player. */
    @Test public void heldUpOpensPanelWithoutZapAndRowSwitchesChannel() {
        HostSession.hold(p, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(shown("panel"));
        assertEquals("Arena One", osdName());
        assertEquals(STREAMS + "arena-one/index.m3u8", playing());
        ViewGroup rows = field("panelList");
        assertSame(rows.getChildAt(0), focus());

        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertSame(rows.getChildAt(1), focus());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(shown("panel"));
        assertEquals("Pitch Plus", osdName());
        idle(400);
        assertEquals(STREAMS + "pitch-plus/index.m3u8", playing());
        assertTrue(rows.getChildAt(1).isSelected());

        holdUp(3);
        assertTrue(shown("panel"));
        assertEquals("Pitch Plus", osdName());
        assertSame(rows.getChildAt(1), focus());
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(shown("panel"));
        assertFalse(p.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(p.isFinishing());
    }
}
