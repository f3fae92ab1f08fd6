package tv.valbevio.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Process-wide state: context, UI handler, background executor and the resumed activity. */
public class App extends Application implements Application.ActivityLifecycleCallbacks {
    static Context ctx;
    static Handler ui;
    static boolean lowRam;
    /** The resumed activity, or null between a pause and the next resume. */
    static volatile Activity top;
    static final ExecutorService net = Executors.newFixedThreadPool(2);

    @Override public void onCreate() {
        super.onCreate();
        ctx = this;
        ui = new Handler(Looper.getMainLooper());
        lowRam = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).isLowRamDevice();
        // Reports go to files/crashes; the handler that was installed before still runs after it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(new File(getFilesDir(), "crashes"),
                Thread.getDefaultUncaughtExceptionHandler()));
        registerActivityLifecycleCallbacks(this);
        Qr.restore();
        Data.init();
        // Trims the image disk cache on its own thread.
        new ImgDispatch(0).run();
    }

    static void post(Runnable r) { ui.post(r); }

    static void log(String s) { Log.i("valbevio", s); }

    @Override public void onActivityResumed(Activity a) { top = a; }
    @Override public void onActivityPaused(Activity a) { if (top == a) top = null; }
    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
