package tv.valbevio.app;

import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * Uncaught crash -> timestamped stack trace in the given directory, then the
 * previous handler runs. At most {@link #KEEP} reports stay on disk.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /** Reports past this count (after sorting) are deleted. */
    private static final int KEEP = 10;

    private final Thread.UncaughtExceptionHandler previous;
    private final File dir;

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        // Any failure while writing the report is swallowed, so the previous handler still runs.
        try {
            dir.mkdirs();
            PrintWriter out = new PrintWriter(new FileWriter(new File(dir,
                    System.currentTimeMillis() + ".txt")));
            out.println("1.1.0 API " + Build.VERSION.SDK_INT + " " + Build.MODEL
                    + " thread " + thread.getName());
            error.printStackTrace(out);
            out.close();
            prune();
        } catch (Throwable ignored) {
        }
        // The previous handler always runs last, so its crash handling still follows the report.
        if (previous != null) previous.uncaughtException(thread, error);
    }

    private void prune() {
        File[] all = dir.listFiles();
        // listFiles returns null when the directory cannot be listed; nothing is pruned then.
        if (all == null || all.length <= KEEP) return;
        // After sorting, every entry from index KEEP on is deleted: with 13 reports, the last 3
        // go.
        java.util.Arrays.sort(all, new SortComparator(1));
        for (int i = KEEP; i < all.length; i++) all[i].delete();
    }

    public CrashHandler(File dir, Thread.UncaughtExceptionHandler previous) {
        this.dir = dir;
        this.previous = previous;
    }
}
