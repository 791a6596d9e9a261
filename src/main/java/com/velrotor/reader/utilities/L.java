/*
 * Every level method funnels into one synchronized log, which prints to logcat and then, through
 * fileWriter, to a log file opened lazily on first use. The file is opened only if isEnabled holds
 * at that moment; setting enabled later lets a following call retry the open. The timestamp and
 * level letter go only into the file line, and a throwable's stack trace goes to both outputs.
 */
package com.velrotor.reader.utilities;

import android.util.Log;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logger: writes to logcat and, when logging is enabled, appends to current.log in the
 * external files dir (the previous run's log is kept as previous.log), which VersionActivity mails.
 */
public final class L {
    /**
     * Null when logging was off at the first call or the file could not be opened.
     */
    private static PrintWriter writer;
    /**
     * Marks that an open was attempted, so the rename and open run once per process unless enabled
     * later asks for a retry.
     */
    private static boolean opened;
    /** Turned on from the settings (opening the version screen) for the rest of the process. */
    public static boolean enabled;

    private L() {
    }

    public static boolean isEnabled() {
        try {
            // Any RuntimeException from the resource reads counts as disabled.
            return enabled || Application.getAppResources().getBoolean(R.bool.debug)
                    || Application.getAppResources().getBoolean(R.bool.log_level_verbose);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void verbose(String tag, String msg) { log(Log.VERBOSE, tag, msg, null); }
    public static void verbose(String tag, String msg, Throwable t) { log(Log.VERBOSE, tag, msg, t); }
    public static void debug(String tag, String msg) { log(Log.DEBUG, tag, msg, null); }
    public static void debug(String tag, String msg, Throwable t) { log(Log.DEBUG, tag, msg, t); }
    public static void info(String tag, String msg) { log(Log.INFO, tag, msg, null); }
    public static void info(String tag, String msg, Throwable t) { log(Log.INFO, tag, msg, t); }
    public static void warn(String tag, String msg) { log(Log.WARN, tag, msg, null); }
    public static void warn(String tag, String msg, Throwable t) { log(Log.WARN, tag, msg, t); }
    public static void error(String tag, String msg) { log(Log.ERROR, tag, msg, null); }
    public static void error(String tag, String msg, Throwable t) { log(Log.ERROR, tag, msg, t); }

    public static void logException(Throwable t) {
        log(Log.ERROR, t.getClass().getSimpleName(), t.getMessage(), t);
    }

    /**
     * Synchronized so that lines from several threads do not interleave and the lazy open runs
     * once.
     */
    private static synchronized void log(int level, String tag, String msg, Throwable t) {
        String text = msg == null ? "" : msg;
        Log.println(level, tag, t == null ? text : text + '\n' + Log.getStackTraceString(t));
        PrintWriter out = fileWriter();
        if (out != null) {
            // The letter is indexed from VERBOSE, so levels run from VERBOSE (2) to ERROR (6); for
            // example WARN is 5, 5 - 2 = 3, and charAt(3) is W.
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + ' ' + "VDIWE".charAt(level - Log.VERBOSE) + '/' + tag + ": " + text);
            if (t != null) {
                t.printStackTrace(out);
            }
            out.flush();
        }
    }

    private static PrintWriter fileWriter() {
        // Retries when enabled was switched on after a first attempt that left no writer.
        if (!opened || (writer == null && enabled)) {
            opened = true;
            try {
                File dir = isEnabled() ? Application.getAppContext().getExternalFilesDir(null) : null;
                if (dir != null) {
                    File current = new File(dir, "current.log");
                    // Moves the last run's log aside before opening current.log for appending.
                    current.renameTo(new File(dir, "previous.log"));
                    writer = new PrintWriter(new FileWriter(current, true));
                }
            } catch (Exception e) {
                // A failure leaves file logging off; logcat output continues.
                writer = null;
            }
        }
        return writer;
    }
}
