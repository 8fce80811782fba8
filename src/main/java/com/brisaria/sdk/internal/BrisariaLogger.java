/*
 * Sends log messages to Android's Log and, when tracing is on, also appends them with a date to a
 * fixed trace file under external storage. Tracing is a static flag written only by
 * getInstance(boolean), so the last value passed applies to every later static d and e call. The
 * lazily created singleton owns the trace file path. Each append opens the file in append mode,
 * writes, and closes it, so no writer stays open between calls.
 */
package com.brisaria.sdk.internal;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class BrisariaLogger {

    private static BrisariaLogger instance;
    /**
     * False until getInstance(true) runs; read by d and e.
     */
    private static boolean traceEnabled;

    private File tracefile = null;

    private String TAG = BrisariaLogger.class.getName();

    private BrisariaLogger() {
        File sdcard = Environment.getExternalStorageDirectory();
        tracefile = new File(sdcard,"brisaria_trace.txt");
    }

    public static BrisariaLogger getInstance(boolean trace) {
        // Overwritten on every call, even when the instance already exists, so a later
        // getInstance(false) turns tracing off.
        traceEnabled  = trace;
        if (null == instance) {
            instance = new BrisariaLogger();
        }
        return instance;
    }
    public static BrisariaLogger getInstance() {

        if (null == instance) {
            instance = new BrisariaLogger();
        }
        return instance;
    }


    /**
     * Always reaches logcat; the trace file gets the line only while tracing is enabled.
     */
    public static void d(String tag, String message) {
        if(traceEnabled) {
            BrisariaLogger.getInstance().append(tag, message);
        }
        Log.d(tag, message);
    }

    /**
     * Goes only to logcat, never to the trace file.
     */
    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    /**
     * Emits one d call for the message, then one per stack element, each formatted like "com.x.Foo
     * - bar:42".
     */
    public static void d(String tag, String message, StackTraceElement[] stackTraceElements) {
        d(tag, message);
        for(StackTraceElement elem : stackTraceElements) {
            d(tag, String.format("%s - %s:%s", elem.getClassName(), elem.getMethodName(), elem.getLineNumber()));
        }
    }

    public static  void e(String tag, String message, Exception ex) {
        if(traceEnabled) {
            // Writes an "ERROR: message - exception message" line, then the full stack trace, as
            // two separate file opens.
            BrisariaLogger.getInstance().append(tag, String.format("ERROR: %s - %s", message, ex.getMessage()));
            BrisariaLogger.getInstance().appendStacktrace(tag, ex);
        }
        Log.e(tag, message, ex);
    }

    /**
     * return the tracefile.
     * @return tracefile
     */
    public File getTracefile() {
        return tracefile;
    }


    /**
     * Append a message to the tracefile
     * @param tag
     * @param message
     */
    private void append(String tag, String message) {
        if(tracefile == null) {
            Log.e(TAG, "no tracefile set!!");
        }

        try {
            // The second FileWriter argument, true, appends instead of truncating earlier trace
            // lines.
            PrintWriter pw = new PrintWriter(new FileWriter(tracefile,true));
            // Each line reads "<date> : <tag>  - <message>", using Date's default toString.
            pw.printf("%s : %s  - %s\n",new Date(),tag,message);
            pw.close();

        } catch (IOException e) {
            // IOException is only printed, so a failed trace write never reaches the logging
            // caller.
            e.printStackTrace();
        }
    }

    /**
     * Append an exceptions stactrace to the tracefile
     * @param tag
     * @param ex
     */
    private void appendStacktrace(String tag, Throwable ex) {
        if(tracefile == null) {
            Log.e(TAG, "no tracefile set!!");
        }

        try {
            PrintWriter pw = new PrintWriter(new FileWriter(tracefile,true));
            ex.printStackTrace(pw);
            pw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
