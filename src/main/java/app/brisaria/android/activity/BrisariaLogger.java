/*
 * Logs debug, verbose and error messages to Android logcat. When tracing is on, it also appends
 * debug and error lines to a text file on external storage. One lazily created shared instance
 * holds that file. The static traceEnabled flag, set only through getInstance(boolean), decides
 * whether the static d and e methods write to the file. Each append opens, writes and closes the
 * file, so no writer stays open between calls.
 */
package app.brisaria.android.activity;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class BrisariaLogger {

  /**
   * Static, so the static logging methods can test it without an instance; it stays false until
   * getInstance(boolean) is called.
   */
  private static boolean traceEnabled;
  private static BrisariaLogger instance = null;
  private File tracefile = null;
  private String TAG = BrisariaLogger.class.getName();

  private BrisariaLogger() {
    final File path = Environment.getExternalStorageDirectory();
    tracefile = new File(path, "brisaria_trace.txt");
  }

  /**
   * Overwrites the trace flag on every call, even when the instance already exists, so the latest
   * caller decides whether later messages reach the file.
   */
  public static BrisariaLogger getInstance(boolean trace) {
    traceEnabled = trace;
    if (instance == null) {
      instance = new BrisariaLogger();
    }
    return instance;
  }


  public static BrisariaLogger getInstance() {
    if (instance == null) {
      instance = new BrisariaLogger();
    }
    return instance;
  }

  public File getTracefile() {
    return tracefile;
  }

  public static void d(String tag, String msg) {
    if (traceEnabled) {
      BrisariaLogger.getInstance().append(tag, msg);
    }
    Log.d(tag, msg);
  }

  public static void v(String tag, String msg) {
    Log.v(tag, msg);
  }

  /**
   * Logs msg, then one more debug line per stack frame in the form "class - method:line", each
   * sent through d so file and logcat get the same lines.
   */
  public static void d(String tag, String msg, StackTraceElement[] elems) {
    BrisariaLogger.d(tag, msg);
    for (final StackTraceElement el : elems) {
      BrisariaLogger.d(tag, String.format("%s - %s:%s", el.getClassName(),
          el.getMethodName(), el.getLineNumber()));
    }
  }

  private void append(String tag, String message) {
    if (tracefile == null) {
      Log.e(TAG, "no tracefile set!!");
    }
    PrintWriter pw;
    try {
      pw = new PrintWriter(new FileWriter(tracefile, true));
      pw.printf("%s : %s  - %s\n", new Date(), tag, message);
      pw.close();
    } catch (final IOException e) {
      e.printStackTrace();
    }
  }

  private void appendStacktrace(String tag, Throwable ex) {
    if (tracefile == null) {
      Log.e(TAG, "no tracefile set!!");
    }
    PrintWriter pw;
    try {
      pw = new PrintWriter(new FileWriter(tracefile, true));
      ex.printStackTrace(pw);
      pw.close();
    } catch (final IOException e) {
      e.printStackTrace();
    }
  }

  public static void e(String tag, String message, Exception ex) {
    if (traceEnabled) {
      BrisariaLogger.getInstance().append(tag, String.format("ERROR: %s - %s", message, ex.getMessage()));
      BrisariaLogger.getInstance().appendStacktrace(tag, ex);
    }
    Log.e(tag, message, ex);
  }

}
