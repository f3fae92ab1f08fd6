package tv.valbevio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import tv.valbevio.stubs.StubKeyStore;
import tv.valbevio.stubs.StubServer;

/** Test fixture: each test starts as a new process would, on a TV remote, with the stand-ins at hand. */
final class Fixture {
    private static StubServer server;

    /** The stand-in server (one a JVM), with the hosts setting pointed at it. */
    static StubServer server() {
        if (server == null) server = StubServer.start(0);
        System.setProperty("tv.valbevio.hosts", server.base());
        return server;
    }

    /** No hosts setting: every outside request fails, as with no network. */
    static void offline() { System.clearProperty("tv.valbevio.hosts"); }

    /**
     * Forgets the statics an earlier test left in this JVM, then reads the bundled data and the
     * cached feed and channel catalog again.
     */
    static void reset() throws Exception {
        StubKeyStore.install();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Data.sports.clear();
        Data.badmintonProviders.clear();
        Data.leagues.clear();
        Data.providers.clear();
        Data.events = new ArrayList<>();
        Data.listener = null;
        ((Map<?, ?>) field("loaded").get(null)).clear();
        field("remoteTried").set(null, false);
        field("liveAt").set(null, 0L);
        Qr.sourceError = false;
        Data.init();
    }

    private static Field field(String name) throws Exception {
        Field f = Data.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static MainActivity main() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** Runs the main looper until the condition holds, while background threads work (at most 10 s). */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the start-up work is over: the network pool idle and no refresh or update check running. */
    static void untilQuiet() throws InterruptedException {
        ThreadPoolExecutor net = (ThreadPoolExecutor) App.net;
        until(() -> net.getActiveCount() == 0 && net.getQueue().isEmpty() && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("update-check") || t.getName().equals("data-refresh")));
    }

    static void press(Activity a, int code) { HostSession.press(a, code); }

    @SuppressWarnings("unchecked")
    static <T extends View> T tagged(Activity a, String tag) {
        return (T) a.getWindow().getDecorView().findViewWithTag(tag);
    }
}
