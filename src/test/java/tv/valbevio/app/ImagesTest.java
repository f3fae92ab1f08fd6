package tv.valbevio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    private static final String ARENA = "asset:logos/arena-one.png", PITCH = "asset:logos/pitch-plus.png",
            COURT = "https://channels.example/logos/court-vision.png";

    @Before public void setUp() throws Exception {
        Fixture.offline();
        Fixture.reset();
        // The memory cache outlives a test in this JVM.
        memory().evictAll();
    }

    /** The Live page's channel card gets its bundled logo, decoded off the UI thread, then set in the card's view. */
    @Test public void assetLogoLoadsIntoChannelCard() throws Exception {
        MainActivity a = Fixture.main();
        Fixture.untilQuiet();
        memory().evictAll();
        Fixture.press(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        Fixture.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        ImageView img = image(Fixture.tagged(a, "ch:arena-one"));
        Fixture.until(() -> img.getDrawable() != null);
        assertSame(memory().get(ARENA), bitmap(img));
        assertEquals(64, bitmap(img).getWidth());
    }

    /** An https image is fetched into the disk cache, loads from disk offline once memory is empty, and clear() empties both. */
    @Test public void httpsImageIsCachedOnDisk() throws Exception {
        Fixture.server();
        ImageView first = new ImageView(App.ctx);
        Qr.load(first, COURT, 0, true);
        Fixture.until(() -> first.getDrawable() != null);
        File[] files = new File(App.ctx.getCacheDir(), "img").listFiles();
        assertEquals(1, files.length);
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/channels.example/logos/court-vision.png")),
                Files.readAllBytes(files[0].toPath()));

        Fixture.offline();
        memory().evictAll();
        ImageView second = new ImageView(App.ctx);
        Qr.load(second, COURT, 0, true);
        Fixture.until(() -> second.getDrawable() != null);
        assertEquals(64, bitmap(second).getWidth());

        Qr.clear();
        assertEquals(0, new File(App.ctx.getCacheDir(), "img").listFiles().length);
        assertEquals(0, memory().size());
    }

    /** A view rebound to another image keeps the newer one: a late result for its old URI is dropped. */
    @Test public void lateResultForOldUriIsDropped() throws Exception {
        ImageView other = new ImageView(App.ctx);
        Qr.load(other, PITCH, 0, true);
        Fixture.until(() -> other.getDrawable() != null);
        ImageView v = new ImageView(App.ctx);
        Qr.load(v, ARENA, 0, true);
        // Decoded and posted, not yet run by the main looper.
        for (long end = System.currentTimeMillis() + 10_000; memory().get(ARENA) == null && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertNotNull(memory().get(ARENA));
        Qr.load(v, PITCH, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(memory().get(PITCH), bitmap(v));
    }

    /** A crash leaves a report in files/crashes, then the handler set before runs; only the ten newest reports stay. */
    @Test public void crashIsReportedThenPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(before instanceof CrashHandler);
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            // The app starts as a process would, over the handler that was there.
            App app = (App) RuntimeEnvironment.getApplication();
            app.onCreate();
            File dir = new File(app.getFilesDir(), "crashes");
            dir.mkdirs();
            for (int i = 0; i < 12; i++) {
                File old = new File(dir, "10" + i + ".txt");
                Files.write(old.toPath(), new byte[]{1});
                old.setLastModified(1_000_000L * (i + 1));
            }
            RuntimeException boom = new RuntimeException("boom");
            Thread worker = new Thread(() -> { throw boom; }, "worker");
            worker.start();
            worker.join();
            assertEquals(List.of(boom), passedOn);
            List<String> left = new ArrayList<>(Arrays.asList(dir.list()));
            assertEquals(10, left.size());
            for (int i = 0; i < 3; i++) assertFalse(left.contains("10" + i + ".txt"));
            left.removeIf(n -> n.matches("10\\d+\\.txt"));
            String report = new String(Files.readAllBytes(new File(dir, left.get(0)).toPath()));
            assertTrue(report, report.contains("thread worker") && report.contains("RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static BitmapCache memory() throws Exception {
        Method m = Qr.class.getDeclaredMethod("memory");
        m.setAccessible(true);
        return (BitmapCache) m.invoke(null);
    }

    private static ImageView image(View v) {
        while (!(v instanceof ImageView)) v = ((ViewGroup) v).getChildAt(0);
        return (ImageView) v;
    }

    /** The bitmap a view shows, directly or as the new layer of its fade-in. */
    private static Bitmap bitmap(ImageView v) {
        Drawable d = v.getDrawable();
        if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
        return ((BitmapDrawable) d).getBitmap();
    }
}
