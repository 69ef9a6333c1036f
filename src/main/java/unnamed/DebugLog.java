/*
 * Static wrappers around android.util.Log that log only while enabled is true. The location-aware
 * methods build a stack trace and store the direct caller's file, method and line in shared static
 * fields through recordCaller. They then prefix the message with these values through
 * formatMessage. The tag is customTag when useCustomTag is set, and the caller's file name
 * otherwise. The caller fields are static and are overwritten on every location-aware call.
 */
package unnamed;

import android.util.Log;

/**
 * Centralized logging utility with location-aware debugging capabilities.
 * Provides automatic caller detection and configurable log output.
 */

public abstract class DebugLog
{
    /**
     * False by default, so every method does nothing until this is set.
     */
    public static boolean enabled;
    public static boolean useCustomTag;
    public static String callerFile;
    public static String callerMethod;

    public static String customTag = StringDecoder.decode(
            ""
            ,"");
    public static int callerLine;

    public static void logInfo(String tag, String message)
    {
        // Null messages are skipped rather than passed to Log.i.
        if (enabled && message != null) {
            Log.i(tag, message);
        }
    }

    public static void log(String tag, String message)
    {
        logInfo(tag, message);
    }

    public static String formatMessage(String message)
    {
        return (StringDecoder.decode(
                ""
                ,"") + callerMethod + StringDecoder.decode(
                ""
                ,"") + callerLine
                + StringDecoder.decode(
                ""
                ,"") + message);
    }

    public static void errorWithLocation(String message)
    {
        if (enabled)
        {
            // Index 0 of the new Throwable's trace is this method, so index 1, read by
            // recordCaller, is the code that called it.
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            recordCaller(stackTraceElements);
            if (useCustomTag)
            {
                Log.e(customTag, formatMessage(message));
            }
            else {
                Log.e(DebugLog.callerFile, formatMessage(message));
            }
        }
    }

    public static void errorWithLocationAndThrowable(String message, Throwable throwable)
    {
        if (enabled)
        {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            recordCaller(stackTraceElements);
            if (useCustomTag)
            {
                Log.e(customTag, formatMessage(message), throwable);
            }
            else {
                Log.e(callerFile, formatMessage(message), throwable);
            }
        }
    }

    public static void logThrowable(Throwable throwable)
    {
        // Only the throwable is checked for null here; the tag and message are fixed strings.
        if (enabled && throwable != null)
        {
            Log.e(StringDecoder.decode(
                    ""
                    ,""), StringDecoder.decode(
                    ""
                    ,""), throwable);
        }
    }

    public static void recordCaller(StackTraceElement[] stackTraceElement)
    {
        // Expects at least two frames; index 1 is the caller of the method that built the trace.
        // getFileName can return null when that information is not available.
        callerFile = stackTraceElement[1].getFileName();
        callerMethod = stackTraceElement[1].getMethodName();
        callerLine = stackTraceElement[1].getLineNumber();
    }

    public static void logError(String tag, String message)
    {
        if (enabled)
        {
            if (message != null)
            {
                Log.e(tag, message);
            }
        }
    }

    public static void infoWithLocation(String message)
    {
        if (enabled)
        {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            recordCaller(stackTraceElements);
            if (useCustomTag)
            {
                Log.i(customTag, formatMessage(message));
            }
            else {
                Log.i(callerFile, formatMessage(message));
            }
        }
    }
    public static void warnWithLocation(String message)
    {
        if (enabled)
        {
            StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
            recordCaller(stackTraceElements);
            if (useCustomTag)
            {
                Log.w(customTag, formatMessage(message));
            }
            else {
                Log.w(callerFile, formatMessage(message));
            }
        }
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable throwable)
    {
        if (enabled)
        {
            // Nothing is logged unless both the message and the throwable are non-null.
            if ((message != null) && (throwable != null))
            {
                Log.e(tag, message, throwable);
            }
        }
    }
}
