/*
 * Static logging methods map to android.util.Log priorities and all go through write(), which adds
 * thread name, caller frames, border and stack trace as configured and then prints. Configuration
 * lives in static fields that Builder.build() sets in one step under the Logger.class lock. File
 * output is optional: build() chooses the file, appendToFile opens a buffered appending writer
 * lazily on the first entry, and flush() pushes buffered lines to disk. An I/O error during an
 * append closes the writer and turns file logging off until the next build().
 */
package com.uc.vadda.util.log;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's logging facade. Entries go to android.util.Log under the caller's tag, and, once the
 * Builder's tag names a file path, are also appended to that file (written out by flush()).
 */
public final class Logger {

    /**
     * Only needed for the one instance method, error().
     */
    public static final Logger instance = new Logger();

    /** True when the app logs in debug detail (the builder's border mode, set for debug runs). */
    public static volatile boolean debugEnabled;

    private static volatile LogLevel logLevel = LogLevel.FULL;
    private static volatile boolean showThreadInfo;
    private static volatile boolean showBorder;
    private static volatile int methodCount;
    /**
     * Guarded by the Logger.class monitor, which both the synchronized static methods and build()
     * use.
     */
    private static File logFile;
    private static BufferedWriter fileWriter;

    private Logger() {
    }

    /**
     * Settings are held in the builder and take effect only when build() copies them all at once.
     */
    public static class Builder {
        private boolean threadInfo;
        private String tag;
        private int methods;
        private LogLevel level = LogLevel.FULL;
        private boolean border;

        public Builder setShowThreadInfo(boolean show) {
            threadInfo = show;
            return this;
        }

        /** A tag holding a path separator names the log file. */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setMethodCount(int count) {
            methods = count;
            return this;
        }

        public Builder setLogLevel(LogLevel level) {
            this.level = level;
            return this;
        }

        public Builder setShowBorder(boolean show) {
            border = show;
            return this;
        }

        public void build() {
            synchronized (Logger.class) {
                showThreadInfo = threadInfo;
                methodCount = methods;
                logLevel = level;
                showBorder = border;
                // The same border flag sets both the visual border and debugEnabled.
                debugEnabled = border;
                // The old writer is closed first so later entries cannot go to the previous file;
                // the new file is opened only on the next append.
                closeFile();
                // The tag only chooses the file: "/sdcard/app/log.txt" logs there, while "MyApp"
                // turns file logging off and is not used as a logcat tag.
                logFile = tag != null && tag.contains(File.separator) ? new File(tag) : null;
            }
        }
    }

    public static void logError(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void logFormat(String msg) {
        write(Log.DEBUG, null, msg, null);
    }

    public static void logFormat(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void logInfo(String msg) {
        write(Log.INFO, null, msg, null);
    }

    public static void logInfo(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void logObject(String tag, Object msg) {
        write(Log.DEBUG, tag, String.valueOf(msg), null);
    }

    public static void logTagged(Object owner, String msg) {
        write(Log.DEBUG, tagOf(owner), msg, null);
    }

    public static void logTaggedInfo(Object owner, String msg) {
        write(Log.INFO, tagOf(owner), msg, null);
    }

    /**
     * msg is a format string filled with args by format().
     */
    public static void logTaggedError(Object owner, String msg, Object... args) {
        write(Log.ERROR, tagOf(owner), format(msg, args), null);
    }

    public static void logTaggedThrowable(Object owner, Throwable t, String msg, Object... args) {
        write(Log.ERROR, tagOf(owner), format(msg, args), t);
    }

    /**
     * Same as logTaggedThrowable, with the message before the throwable.
     */
    public static void logTaggedWithThrowable(Object owner, String msg, Throwable t, Object... args) {
        write(Log.ERROR, tagOf(owner), format(msg, args), t);
    }

    public static void logThrowable(Throwable t, String msg, Object... args) {
        write(Log.ERROR, null, format(msg, args), t);
    }

    public static void logValue(String msg) {
        write(Log.DEBUG, null, msg, null);
    }

    public static void logVerbose(String msg) {
        write(Log.VERBOSE, null, msg, null);
    }

    public static void logVerbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void logWarning(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void logWarning(String msg, Throwable t) {
        write(Log.WARN, null, msg, t);
    }

    /**
     * Unlike the others, msg is used as given and never formatted.
     */
    public void error(Object owner, String msg, Throwable t) {
        write(Log.ERROR, tagOf(owner), msg, t);
    }

    /** Writes out the entries buffered for the log file. */
    public static synchronized void flush() {
        if (fileWriter != null) {
            try {
                fileWriter.flush();
            } catch (IOException e) {
                // The writer is closed but logFile is kept, so the next append tries to reopen the
                // file.
                closeFile();
            }
        }
    }

    /**
     * Strings are used as tags as given, Class objects give their own name, and other objects give
     * their class's simple name: a Foo instance gives "Foo".
     */
    private static String tagOf(Object owner) {
        if (owner == null) {
            return "vlog";
        }
        if (owner instanceof String) {
            return (String) owner;
        }
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        String name = c.getSimpleName();
        // Anonymous classes have an empty simple name, so the full name such as "com.x.Foo$1" is
        // used.
        return name.isEmpty() ? c.getName() : name;
    }

    private static String format(String msg, Object... args) {
        // Without args the message is used as is, so a literal "%" in plain text is never parsed.
        if (args == null || args.length == 0 || msg == null) {
            return msg;
        }
        try {
            return String.format(Locale.US, msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        if (logLevel == LogLevel.NONE) {
            return;
        }
        if (tag == null) {
            tag = "vlog";
        }
        StringBuilder sb = new StringBuilder();
        // E.g. "[main] loading" when thread info is on.
        if (showThreadInfo) {
            sb.append('[').append(Thread.currentThread().getName()).append("] ");
        }
        sb.append(msg);
        // methodCount = 2 adds trace[2] and trace[3], the caller of the Logger method and the
        // caller's caller.
        if (methodCount > 0) {
            StackTraceElement[] trace = new Throwable().getStackTrace();
            // trace[0] is write, trace[1] the Logger entry point.
            for (int i = 2; i < trace.length && i < 2 + methodCount; i++) {
                sb.append("\n    at ").append(trace[i]);
            }
        }
        if (t != null) {
            sb.append('\n').append(Log.getStackTraceString(t));
        }
        // The border lines wrap the whole text, including the stack traces.
        String text = showBorder ? "----\n" + sb + "\n----" : sb.toString();
        Log.println(priority, tag, text);
        // The file gets the same text, after it has been printed to logcat.
        appendToFile(priority, tag, text);
    }

    private static synchronized void appendToFile(int priority, String tag, String text) {
        if (logFile == null) {
            return;
        }
        try {
            if (fileWriter == null) {
                File dir = logFile.getParentFile();
                if (dir != null && !dir.exists()) {
                    dir.mkdirs();
                }
                // true opens in append mode, so entries from earlier runs are kept.
                fileWriter = new BufferedWriter(new FileWriter(logFile, true));
            }
            String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // priority - 2 maps VERBOSE(2) to V, DEBUG to D, INFO to I, WARN to W, ERROR to E and
            // ASSERT(7) to A; the clamp keeps any other value inside the six letters.
            fileWriter.write(time + " " + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2))) + "/" + tag + ": " + text);
            fileWriter.newLine();
        } catch (IOException e) {
            closeFile();
            // Clearing logFile stops all file writes until build() sets a path again.
            logFile = null;
        }
    }

    private static void closeFile() {
        if (fileWriter != null) {
            try {
                fileWriter.close();
            } catch (IOException ignored) {
            }
            // Nulled even when close fails, so the next append opens a fresh writer.
            fileWriter = null;
        }
    }
}
