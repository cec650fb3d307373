package com.salesforce.marketingcloud;

import android.util.Log;

import java.util.Locale;

/**
 * Log tags and logging for the library, written to android.util.Log.
 */
public final class LogTags {
    /**
     * Older Android versions reject tags longer than this.
     */
    private static final int MAX_TAG_LENGTH = 23;

    private LogTags() {
    }

    /**
     * The tag of a class: "MC." and its simple name, cut to 23 characters.
     */
    public static String tagFor(Class<?> clazz) {
        String tag = "MC." + clazz.getSimpleName();
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    /**
     * Logs at debug level; the message is String.format of format and args.
     */
    public static void log(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    /**
     * Logs at error level with the throwable and its stack trace.
     */
    public static void logException(String tag, Throwable throwable, String format, Object... args) {
        Log.e(tag, format(format, args), throwable);
    }

    // Without args the format is the message as it stands, so a '%' in it is not read as a
    // conversion.
    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.ENGLISH, format, args);
    }
}
