/*
 * Shows the logger's in-memory lines when the screen opens, with buttons to email that snapshot or
 * to view the newest saved log file. Button work runs on new threads. Emailing writes the snapshot
 * to odplog.txt in the log directory and shares it through a content URI with a read grant.
 * Viewing reads the last file in case-insensitive name order. Background threads never touch
 * views; they store text in uiValues, and a single posted runnable later copies the latest values
 * into the views on the UI thread.
 */
package com.brilavex.platform.android.logreader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brilavex.app.hornbill.R;
import com.brilavex.common.utils.Utils;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.microedition.io.Connector;
import com.brilavex.microedition.io.file.FileConnection;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class LogReaderActivity extends Activity {

  /**
   * Keys into uiValues, one for each text view that uiUpdate fills.
   */
  public static final String FILENAME = "filename";
  public static final String CONSOLE = "console";

  protected String logContents = null;

  /**
   * The file work runs on its own thread. Any exception is only printed, and the screen is left as
   * it was.
   */
  private View.OnClickListener emailOCL = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      new Thread() {
        @Override
        public void run() {
          try {
            emailFile();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }.start();
    }
  };

  private View.OnClickListener viewOCL = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      new Thread() {
        @Override
        public void run() {
          try {
            viewFile();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }.start();
    }
  };

  final Handler uiHandler = new Handler();
  /**
   * The 500 ms pause happens on the UI thread before the values are read. Values stored during
   * that pause are shown in the same pass.
   */
  final Runnable uiRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        Thread.sleep(500);
      } catch (Exception e) {/**/}
      uiUpdate();
    }
  };

  /**
   * True when no uiRunnable is pending, so the next stored value must post one.
   */
  volatile boolean ready = true;
  /**
   * Hashtable is synchronized, so worker threads and the UI thread can put and get concurrently.
   */
  private volatile Hashtable uiValues = new Hashtable();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.logreader);

    uiCreate();
  }

  private void uiCreate() {
    Button email = (Button) findViewById(R.id.emailfile);
    email.setOnClickListener(emailOCL);
    Button view = (Button) findViewById(R.id.viewfile);
    view.setOnClickListener(viewOCL);

    // Runs on the UI thread during onCreate, so the live log appears without pressing a button.
    loadLiveLogs();
  }

  private void emailFile() throws IOException {
    emailIntent();
  }

  private void viewFile() throws Exception {
    String filepath = getSelectedFile();
    String content = getFileContent(filepath);
    uiConsole(content);
  }

  private String getFileContent(String filepath) throws Exception {
    File file = getFile(filepath);
    // Reads the whole file into one array sized from its length. The bytes are decoded with the
    // platform default charset.
    DataInputStream dis = new DataInputStream(new FileInputStream(file));
    long length = file.length();
    byte[] buffer = new byte[(int) length];
    dis.readFully(buffer);
    return new String(buffer);
  }

  private void saveFileContent(String filepath, byte[] content)
      throws IOException {
    File file = new File(filepath);
    // The old file is deleted first, so the new content replaces it rather than overlaying a
    // longer earlier version.
    if (file != null && file.exists()) {
      file.delete();
    }
    FileConnection con = null;
    OutputStream os = null;
    try {
      con = (FileConnection) Connector.open(filepath, 2);
      if (!con.exists()) {
        con.create();
      }
      os = con.openOutputStream(0);
      os.write(content);

      os.flush();

      con.close();
    } catch (IOException ioe) {
      System.out.println("Unable to write data to " + filepath);
      ioe.printStackTrace();
      // The exception is rethrown after logging. The finally block still closes the stream and the
      // connection, ignoring errors from the second close.
      throw ioe;
    } finally {
      Utils.close(os);
      try {
        con.close();
      } catch (Exception e) {/**/}
    }
  }

  private String getSelectedFile() throws IOException {
    String logpath = getLogPath();

    List<String> logfileList = getLogfileList(logpath);
    // Picks the last name in case-insensitive order. Between "log1.txt" and "Log2.txt", "Log2.txt"
    // is chosen.
    Collections.sort(logfileList, String.CASE_INSENSITIVE_ORDER);

    String first = logfileList.get(0);
    // An empty log directory makes get(0) throw IndexOutOfBoundsException, which ends up in
    // viewOCL's catch.
    return logfileList.get(logfileList.size() - 1);
  }

  private String getLogPath() {
    // where HLogger writes: "glogs/" under the app's files directory (AndroidFileProvider)
    return getFilesDir() + "/glogs/";
  }

  private File getFile(String fullpath) throws IOException {
    File file = new File(fullpath);
    boolean exists = file.exists();
    if (!exists) {
      throw new IOException("Not found:" + fullpath);
    }
    return file;
  }

  public List<String> getLogfileList(String logpath) throws IOException {
    File file = getFile(logpath);
    // Full paths are stored, so callers can open the entries directly.
    File[] fileList = file.listFiles();
    List<String> nameList = new ArrayList<String>(fileList.length);
    for (int i = 0; i < fileList.length; i++) {
      nameList.add(fileList[i].getAbsolutePath());
    }
    Collections.sort(nameList, String.CASE_INSENSITIVE_ORDER);
    return nameList;
  }

  public void emailIntent(String filepath) throws IOException {
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_EMAIL,
        new String[] { "logs@mail.example" });

    String uriString = "file://" + filepath;
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VCast log file " + uriString);
    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
    sendIntent.putExtra(Intent.EXTRA_TEXT, "Attached is log file " + filepath);
    startActivity(Intent.createChooser(sendIntent, "Email:"));
  }

  public void emailIntent() throws IOException {
    // Saves the snapshot taken by loadLiveLogs, not the logger's current lines.
    String liveLogName = getLogPath() + "odplog.txt";
    saveFileContent(liveLogName, logContents.getBytes());
    // The mail app cannot read the app's private files, so it gets a content URI with a read grant.
    String uriString = LogFileProvider.CONTENT_URI + "/odplog.txt";
    Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    // Lets the chosen mail app read the URI below without any permission of its own.
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    String toString = "logs@mail.example";
    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { toString });
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VCast log");
    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uriString));
    sendIntent.putExtra(Intent.EXTRA_TEXT, "Attached is log file " + liveLogName);
    startActivity(Intent.createChooser(sendIntent, "Email:"));
  }

  /**
   * Each log line gets a trailing newline. A null result from the logger leaves both logContents
   * and the screen unchanged.
   */
  public void loadLiveLogs() {
    StringBuffer str = new StringBuffer();
    Vector logLines = HLogger.getAllLogs();
    if (logLines != null) {
      for (int i = 0; i < logLines.size(); i++) {
        str.append((String) logLines.elementAt(i));
        str.append("\n");
      }
      logContents = str.toString();
      uiConsole(logContents);
      uiFilename("Viewing live log");
    }
  }

  private String getSdPath(String filename) {
    return Environment.getExternalStorageDirectory() + "/" + filename;
  }

  private File getSdFile(String filename) {
    String sdPath = getSdPath(filename);
    return new File(sdPath);
  }

  /**
   * Both keys are read on every pass. ready is reset last, so the next stored value posts a new
   * runnable.
   */
  private void uiUpdate() { // run from ui thread
    String consoleLines = (String) uiValues.get(CONSOLE);
    TextView filenameText = (TextView) findViewById(R.id.filename);
    filenameText.setText((String) uiValues.get(FILENAME));

    TextView consoleText = (TextView) findViewById(R.id.console);
    consoleText.setText(consoleLines);

    ready = true;
  }

  /**
   * The value is always stored, but a runnable is posted only when none is pending. Many quick
   * updates therefore collapse into one screen refresh showing the latest values.
   */
  private void uiUpdateValue(String key, String value) {
    String previous = (String) uiValues.put(key, value);
    String current = (String) uiValues.get(key);
    if (ready) {
      ready = false;
      uiHandler.post(uiRunnable);
    }
  }

  private void uiFilename(String value) {
    uiUpdateValue(FILENAME, value);
  }

  private void uiConsole(String value) {
    // One newline is appended, so the console text always ends with a blank line break.
    uiUpdateValue(CONSOLE, value + "\n");
  }

  private void uiConsoleClear() {
    // An empty console value clears the console view on the next refresh.
    uiUpdateValue(CONSOLE, "");
  }

}
