package tv.valbevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.valbevio.stubs.StubKeyStore;

/**
 * The app on a TV remote: builds MainActivity, then per line of standard input presses a key
 * (up, down, left, right, ok, back, menu, hold-up, play, next) or runs a command (type TEXT,
 * wait SECONDS, offline), runs the main looper and prints the texts on screen and the focused view.
 * Started activities are built and stacked as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSession {

    /** The same session with native graphics, which writes a PNG of the screen after each step. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Native extends HostSession {}

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shot;

    @Test public void run() throws Exception {
        StubKeyStore.install();
        // A TV is never in touch mode: D-pad focus works as on the device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        stack.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle(3000);
        print("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !stack.isEmpty() && (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("type ")) {
                View f = top().getWindow().getDecorView().findFocus();
                if (f instanceof EditText) {
                    ((EditText) f).setText(line.substring(5));
                    ((EditText) f).setSelection(line.length() - 5);
                }
            } else if (line.startsWith("wait")) {
                settle(1000L * Integer.parseInt((line + " 2").split(" ")[1]));
            } else if (line.equals("offline")) {
                // The stand-in is out of reach from now on, as with no network.
                Fixture.offline();
            } else if (line.equals("hold-up")) {
                hold(KeyEvent.KEYCODE_DPAD_UP);
            } else {
                press(top(), code(line));
            }
            settle(800);
            print(line);
        }
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    }

    private Activity top() { return stack.peek().get(); }

    private static int code(String key) {
        switch (key) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "ok": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "play": return KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
            case "next": return KeyEvent.KEYCODE_CHANNEL_UP;
            default: throw new IllegalArgumentException("unknown key " + key);
        }
    }

    /**
     * One key press as the window delivers it: to the showing dialog or the activity, and an
     * arrow that nothing handles moves the focus, as the view root does.
     */
    static void press(Activity a, int code) {
        dispatch(a, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dispatch(a, new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A held key: the down, one repeat, then the release. */
    static void hold(Activity a, int code) {
        dispatch(a, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        dispatch(a, KeyEvent.changeTimeRepeat(new KeyEvent(KeyEvent.ACTION_DOWN, code), 500, 1));
        dispatch(a, new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hold(int code) { hold(top(), code); }

    private static void dispatch(Activity a, KeyEvent e) {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean dialog = d != null && d.isShowing();
        View root = dialog ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        boolean handled = dialog ? d.dispatchKeyEvent(e) : a.dispatchKeyEvent(e);
        int dir = direction(e.getKeyCode());
        if (!handled && dir != 0 && e.getAction() == KeyEvent.ACTION_DOWN) {
            View f = root.findFocus();
            View next = f == null ? null : f.focusSearch(dir);
            if (next != null) next.requestFocus(dir);
        }
    }

    private static int direction(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    /** Runs the main looper for about ms of real time while the background threads work. */
    private void settle(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
            follow();
        }
    }

    /** Builds an activity the top one started, and drops finished ones. */
    private void follow() {
        if (stack.isEmpty()) return;
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null && next.getComponent() != null && PlayerActivity.class.getName().equals(next.getComponent().getClassName())) {
            stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(PlayerActivity.class, next).setup());
        } else if (next != null) {
            System.out.println("  started: " + next + " data=" + next.getData() + " flags=" + Integer.toHexString(next.getFlags()));
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            stack.pop().pause().stop().destroy();
            if (!stack.isEmpty()) stack.peek().restart().resume();
        }
    }

    private String toast;

    private void print(String step) throws Exception {
        System.out.println("== " + step + " -> " + (stack.isEmpty() ? "(app closed)" : top().getClass().getSimpleName()));
        if (stack.isEmpty()) return;
        Dialog d = ShadowDialog.getLatestDialog();
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        texts(root, out);
        System.out.println("  screen:" + out);
        View f = root.findFocus();
        System.out.println("  focus: " + (f == null ? "none" : f.getClass().getSimpleName() + " tag=" + f.getTag()
                + (f instanceof TextView ? " \"" + ((TextView) f).getText() + "\"" : "")));
        String t = ShadowToast.getTextOfLatestToast();
        if (t != null && !t.equals(toast)) System.out.println("  toast: " + t);
        toast = t;
        if (getClass() == Native.class) png(root);
    }

    /** Visible texts in the first screenful, in drawing order. */
    private static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE || out.length() > 1500) return;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        if (at[0] > v.getResources().getDisplayMetrics().widthPixels || at[1] > v.getResources().getDisplayMetrics().heightPixels) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(" | ").append(((TextView) v).getText().toString().replace('\n', ' '));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    private void png(View root) throws Exception {
        if (root.getWidth() == 0) return;
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%03d.png", shot++)))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
