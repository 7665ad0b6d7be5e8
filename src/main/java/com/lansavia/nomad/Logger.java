package com.lansavia.nomad;

import app.core.AppContextHolder;

import android.content.Context;
import android.content.SharedPreferences;

import io.sentry.instrumentation.file.SentryFileReader;
import io.sentry.instrumentation.file.SentryFileWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class provides a central point for everything related to logging in the application.
 * Use the logXYZ methods/functions according to the severity of the message that should be logged.
 * An entry in the log will be created if the severity level is equal or higher than the threshold defined in {@link #logLevel logLevel}.
 * Beware that this class will write the log to the persistent storage of the device and therefore messages with a low severity can put the
 * log in rapid-rotation if no threshold is demanded.
 */
public abstract class Logger {
    /**
     * The path of the log file.
     */
    public static final String logPath = resolveCachePath("nomad_log.txt");

    /**
     * This is null after closeWriter until openWriter runs again.
     */
    public static File logFile;

    /**
     * The default file size that will trigger a rotation.
     */
    public static final int SIZE_LIMIT = 1024 * 1024;

    /**
     * 0 means not loaded yet. The static block replaces it with a value from 1 to 4.
     */
    public static int logLevel = 0;
    public static BufferedWriter writer;
    /**
     * This is a countdown from 10. A flush happens when it drops below zero, which is every 11th
     * write.
     */
    public static int writesUntilFlush = 10;

    // Static constructor
    static {
        // This is always true during class init. AppContextHolder.appContext must be set before
        // Logger is first touched, because logPath and this read both use it.
        if (logLevel == 0) {
            SharedPreferences prefs = AppContextHolder.appContext.getSharedPreferences("logger", Context.MODE_PRIVATE);
            try {
                // getInt throws if the key holds a different type, which leads to the fallback
                // below.
                logLevel = prefs.getInt("currentLogLevel", 2);
                logLevel = LogLevelToPriority(logLevel);
            } catch (Exception e) {
                // fall back to the default level setting
                logLevel = LogLevelToPriority(2);

                SharedPreferences settings = AppContextHolder.appContext.getSharedPreferences("logger", Context.MODE_PRIVATE);
                // Writes the fallback back, so the next start reads a stored value.
                settings.edit().putInt("currentLogLevel", levelOrdinal(logLevel)).apply();
            }
        }
        // Any old HTML log is deleted each time the class loads.
        String path = resolveCachePath("nomad_log.html");

        try {
            File htmlLog = new File(path);
            if (htmlLog.exists()) {
                htmlLog.delete();
            }
        } catch (Exception e) {
        }

        // If opening fails, writer stays null, and writeEntry tries to open it again.
        openWriter();
    }

    /**
     * Log message with log level debug.
     * @param tag the logger tag
     * @param message the message to write
     */
    public static void logDebug(String tag, String message) {
        writeEntry(1, tag, message, null);
    }

    /**
     * Map a stored level setting (0 to 3) to the internal level (1 to 4); other settings map to 3.
     */
    public static int LogLevelToPriority(int level) {
        switch (level) {
            case 0:
                return 1;

            case 1:
                return 2;

            case 3:
                return 4;

            default:
                return 3;
        }
    }

    /**
     * The stored and displayed ordinal (0 to 3) of an internal level (1 to 4).
     */
    public static int levelOrdinal(int level) {
        return level - 1;
    }

    /**
     * Log message severity level info.
     * @param tag the logger tag
     * @param message the message to write
     */
    public static void logInfo(String tag, String message) {
        writeEntry(2, tag, message, null);
    }

    /**
     * Log message with severity level error.
     * @param tag the logger tag
     * @param message the message to write
     */
    public static void logError(String tag, String message) {
        writeEntry(4, tag, message, null);
    }

    /**
     * Log an error message which is related to the execution of a native plugin into the log file.
     * The entry is written under the tag 'SQLitePlugin'.
     * @param tag the message to write
     * @param e the exception that ocurred
     */
    public static void logPluginError(String tag, Exception e) {
        writeEntry(4, "SQLitePlugin", tag, e);
    }

    /**
     * Close the log writer and flush and pending writes.
     */
    public static void closeWriter() {
        // Also resets logFile and the counter, so rotateIfTooLarge returns early until openWriter
        // runs.
        if (writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (IOException e) {
            } finally {
                writer = null;
            }
        }
        logFile = null;
        writesUntilFlush = 10;
    }

    /**
     * Write an entry in the log file if the given log level is qualified according to {@link #logLevel logLevel}.
     * The log entry also contains the tag corresponding the the java class and the time of the log event.
     * If there is no tag specified the tag will be set to 'NATIVE'
     * @param level The log level, from 1 (debug) to 4 (error)
     * @param tag The class from where this message is posted
     * @param message The message to write
     * @param e an optional exception that ocurred.
     */
    public static int writeEntry(int level, String tag, String message, Exception e) {
        //filter messages with lower severity level
        if (levelOrdinal(level) < levelOrdinal(logLevel)) {
            return -1;
        }
        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String timestamp = df.format(new Date());
        boolean condition = false;

        if (tag.isEmpty()) {
            tag = "NATIVE";
        }
        int capacity = timestamp.length() + tag.length() + Math.min(message.length(), 200) + 15; // a little spare
        StringBuilder builder = new StringBuilder(capacity);

        int logLevel = levelOrdinal(level);
        builder.append("[" + logLevel + "]");
        builder.append("[" + timestamp + "]");
        builder.append("[" + tag + "]");
        // at threshold 3, messages below error are cut to 200 characters
        if (Logger.logLevel == 3 && level != 4) {
            condition = true;
        }
        if (message.length() > 200 && condition) {
            builder.append(message.substring(0, 200));
        } else {
            builder.append(message);
        }
        if (e != null) {
            builder.append(" ").append(e.getMessage());
        }
        builder.append("[nl]\n");

        String line = builder.toString();
        // writer is null after a rotation, a closeWriter call or a failed open.
        if (writer == null) {
            openWriter();
        }
        // A failed open leaves writer null, and the entry is dropped.
        if (writer == null) {
            return logLevel;
        }
        try {
            writer.write(line);
            //flush every writesUntilFlush entry if debug is set
            writesUntilFlush--;
            // At threshold 1, every entry is flushed and checked for size.
            if (writesUntilFlush < 0 || Logger.logLevel == 1) {
                try {
                    writer.flush();
                } catch (Exception ex) {
                }
                //default log 10 entries (flush every write on debug)
                writesUntilFlush = 10;
                // Size is only checked after a flush, so the file can grow past SIZE_LIMIT by up
                // to 11 entries before it rotates.
                rotateIfTooLarge();
            }
        } catch (IOException ex) {
        }
        // Returns the mapped level of the entry, or -1 when the entry was filtered out.
        return logLevel;
    }
    /**
     * Open the log file writer and create the log file if it does not exist.
     */
    public static void openWriter() {
        try {
            logFile = new File(logPath);
            if (!logFile.exists()) {
                logFile.createNewFile();
            }
            SentryFileWriter fw = new SentryFileWriter(logFile, true);
            writer = new BufferedWriter(fw);
        } catch (Exception e) {
        }
    }

    /**
     * Rotate the log file if the file size has reached the limit defined by {@link #SIZE_LIMIT SIZE_LIMIT}.
     * A log entry is identified by [nl] followed by a newline code to indicate the beginning of a new entry.
     */
    public static void rotateIfTooLarge() {
        if (logFile == null) {
            return;
        }
        if (logFile.length() < SIZE_LIMIT) {
            return;
        }

        // Closing first puts every buffered entry on disk before reading, and no append handle is
        // left open while the file is rewritten.
        closeWriter();

        //read the whole log file content into memory and determine the offset for the copy action
        String content = readLog();
        // SIZE_LIMIT counts bytes and the content characters, so the part kept is the share of
        // the characters that 70% of SIZE_LIMIT is of the file's bytes. For example, 1,100,000
        // one-byte characters keep 734003 of them and give sep = 365997.
        long size = new File(logPath).length();
        int sep = content.length() - (int) (content.length() * (SIZE_LIMIT * 0.7) / size);
        // Cutting just after the next entry marker makes the kept part start on a whole entry.
        // Without a marker, the cut falls at sep.
        int skip = content.indexOf("[nl]\n", sep);
        //prepare the new content...
        String newContent = content.substring(skip != -1 ? skip + "[nl]\n".length() : sep);
        //write the preserved part into the file
        try {
            // This writer truncates the file rather than appending to it.
            SentryFileWriter fw = new SentryFileWriter(logPath);
            try (BufferedWriter out = new BufferedWriter(fw)) {
                out.write(newContent);
            }
        }  catch (Exception e) {
            //log file may be damaged, delete the current files..
            try {
                File af = new File(logPath);
                if (af.exists()) {
                    af.delete();
                }
            } catch (Exception ee) {
            }
        }
        // Runs even when the rewrite failed. A deleted file is recreated empty.
        openWriter();
    }

    /**
     * Read the whole log file into memory and return the lines as a string.
     * @return the log file as string
     */
    public static String readLog() {
        String content = "";
        try(SentryFileReader r = new SentryFileReader(logPath)) {
            content = Logger.readAll(r);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return content;
    }

    public static String readAll(InputStreamReader reader) {
        StringBuilder lines = new StringBuilder();
        try (BufferedReader bReader = new BufferedReader(reader))
        {
            String line;
            // readLine drops line endings, so "\r\n" comes back as "\n" and the last line always
            // ends with "\n".
            while ((line = bReader.readLine()) != null) {
                lines.append(line);
                lines.append("\n");
            }
        }
        catch (IOException ee) {
            ee.printStackTrace();
        }
        return lines.toString();
    }

    public static String resolveCachePath(String filename) {
        Context context = AppContextHolder.appContext;
        final String path = new StringBuilder().append(context.getCacheDir().getPath()).append(File.separator).append(filename).toString();

        return path;
    }

}
