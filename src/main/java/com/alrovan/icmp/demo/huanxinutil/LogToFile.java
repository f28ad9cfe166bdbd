/*
 * Appends timestamped log lines to one file per init call under the app's files directory, through
 * the level methods v to e. init must run first; until then writeToFile only reports to Logcat and
 * drops the message. init and writeToFile are both static synchronized, so they share the class
 * lock. As a result, the single SimpleDateFormat, which is not thread-safe, is never used by two
 * threads at once.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogToFile {

  private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
  private static Date date = new Date();

  static String fileName;
  private static String logPath;

  private static final char VERBOSE = 'v';
  private static final char DEBUG = 'd';
  private static final char INFO = 'i';
  private static final char WARN = 'w';
  private static final char ERROR = 'e';

  private static String TAG = "LogToFile";

  public static synchronized void init(Context context) {
    logPath = getFilePath(context) + "/Logs";
    // The name is fixed at init, e.g. <files>/Logs/log_yyyy-MM-dd_HH-mm-ss.log, so all later lines
    // go to that file until init runs again.
    fileName = logPath + "/log_" + dateFormat.format(new Date()) + ".log";
  }

  private static String getFilePath(Context context) {
    String Status = Environment.getExternalStorageState();
    // External app storage is used when it is mounted or built in rather than removable; otherwise
    // internal files are used.
    if (Status.equals(Environment.MEDIA_MOUNTED) || !Environment.isExternalStorageRemovable()) {
      return context.getExternalFilesDir(null).getPath();
    }
    return context.getFilesDir().getPath();
  }

  public static void v(String tag, String msg) {
    writeToFile(VERBOSE, tag, msg);
  }

  public static void d(String tag, String msg) {
    writeToFile(DEBUG, tag, msg);
  }

  public static void i(String tag, String msg) {
    writeToFile(INFO, tag, msg);
  }

  public static void w(String tag, String msg) {
    writeToFile(WARN, tag, msg);
  }

  public static void e(String tag, String msg) {
    writeToFile(ERROR, tag, msg);
  }

  private static synchronized void writeToFile(char type, String tag, String msg) {
    // Every line records the chat login state, and that lookup runs even before the null check
    // below.
    msg = "huanxin isconnect :" + HuanxinUtil.get().isHuanxinLogin() + " ," + msg;
    if (null == logPath) {
      Log.e(TAG, "logPath == null ，未初始化LogToFile");
      return;
    }
    String log = dateFormat.format(new Date()) + " " + type + " " + tag + " " + msg + "\n";
    File dir = new File(logPath);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    BufferedWriter bufferedWriter = null;
    try {
      // Append mode keeps earlier lines, and closing the writer in finally flushes the buffer so
      // the line reaches the file.
      FileOutputStream fileOutputStream = new FileOutputStream(fileName, true);
      bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
      bufferedWriter.write(log);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (bufferedWriter != null) {
        try {
          bufferedWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
