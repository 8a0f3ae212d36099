/*
 * Downloads content described by a VCM byte array from the launching intent into a temp file named
 * after the content id, showing progress until it finishes. The download runs on a background
 * thread while a Handler on the UI thread polls its progress every 100 ms. Pausing cancels the
 * running Download, and resuming starts a new one that appends to the same file. The UI thread and
 * worker threads share cloudDownloader, state, running and the static cancel flag. The outcome
 * goes back to the caller as RESULT_OK, RESULT_ERROR or RESULT_CANCELED. A media-eject broadcast
 * cancels the current download.
 */
package com.brilavex.platform.android.cloud;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavex.app.hornbill.R;
import com.brilavex.common.io.File;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.platform.android.AndroidPlatformAdapter;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.cybemex.vcsi.common.Utils;
import com.cybemex.vcsi.odp.Download;

import java.io.FileOutputStream;
import java.util.HashMap;

public class CloudDownloadActivity extends Activity {
  /**
   * Same value as Activity.RESULT_FIRST_USER. It is set when the download returns a negative code
   * other than the user-cancel code.
   */
  public static final int RESULT_ERROR = 1;
  public static final String EXTRA_ID = "contentID";
  public static final String EXTRA_VCM = "vcm";

  /**
   * These values decide what the toggle button does next. DOWNLOADING makes it pause, PAUSED or
   * ERROR makes it restart, and CANCELED makes it do nothing.
   */
  public static final int STATE_DOWNLOADING = 0;
  public static final int STATE_PAUSED = 1;
  public static final int STATE_ERROR = 2;
  public static final int STATE_CANCELED = 3;

  public static final int REQUEST_START = 1;

  public BroadcastReceiver intentReceiver = null;

  private int id;
  private byte[] vcm;
  private Button toggle;
  private ProgressBar progress;
  private Download cloudDownloader;
  private TextView status;
  private TextView percentage;

  private DownloadingSetter downloadingSetter;
  private ErrorSetter errorSetter;
  private ProgressUpdater progressUpdater;
  /**
   * Written on the UI thread, both directly in toggle and quit and through the runnables posted
   * with runOnUiThread.
   */
  private int state;
  /**
   * The progress polling loop keeps rescheduling itself while this is true. It is only cleared
   * after a successful download.
   */
  private boolean running;
  /**
   * Highest progress shown so far, so the bar never moves backwards when a resumed Download starts
   * reporting from a lower value.
   */
  private float lastProgress;

  /**
   * Static, so it is shared by all instances. It is reset in onCreate and lets quit start only one
   * cancel per activity.
   */
  public static boolean cancel = false;

  private AndroidPlatformAdapter adapter;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.state = STATE_DOWNLOADING;
    this.running = true;
    cancel = false;

    Intent request = this.getIntent();
    // A missing extra yields content id 0, which still names a temp file.
    this.id = request.getIntExtra(EXTRA_ID, 0);
    this.vcm = request.getByteArrayExtra(EXTRA_VCM);
    setContentView(R.layout.cloud);

    this.toggle = (Button) findViewById(R.id.toggle);
    this.progress = (ProgressBar) findViewById(R.id.progress);
    this.status = (TextView) findViewById(R.id.status);
    this.percentage = (TextView) findViewById(R.id.progressPercent);
    this.errorSetter = new ErrorSetter();
    this.downloadingSetter = new DownloadingSetter();
    this.progress.setProgress(0);
    this.progress.setMax(100);

    // The worker creates cloudDownloader asynchronously. The updater started next may therefore
    // see null for a while, which it checks for.
    this.startDownload();
    this.progressUpdater = new ProgressUpdater();
    // The first message starts the self-rescheduling poll loop.
    this.progressUpdater.sendEmptyMessage(0);

    // register filter
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
    // Media broadcasts carry a file: data URI. An IntentFilter with no data scheme would not match
    // them.
    intentFilter.addDataScheme("file");

    this.adapter = AndroidPlatformAdapter.getInstance();

    this.intentReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
          if (cloudDownloader != null) {
            // SD removed, display error and update task
            Toast.makeText(context, R.string.insert_sd, Toast.LENGTH_LONG).show();
            // Only the downloader is cancelled here. The state and the buttons are left unchanged
            // by this receiver.
            cloudDownloader.cancel();
          }
        }
      }

    };

    registerReceiver(this.intentReceiver, intentFilter);
    // Released in onDestroy, so acquire and release stay paired for each activity instance.
    HornbillPlatformAdapter.getInstance().acquireWakeLock();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean consumed = false;
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // The key is always consumed, so the default back handling never finishes the activity
        // directly. If no downloader exists yet, or a cancel has already started, quit does
        // nothing and the press is swallowed.
        quit(this.getWindow().getCurrentFocus());
        consumed = true;
        break;
      default:
        consumed = super.onKeyDown(keyCode, event);
        break;
    }
    return consumed;
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // cancel dowload on destroy
    if (cloudDownloader != null) {
      this.cloudDownloader.cancel();
    }

    // Matches the registerReceiver call in onCreate. Both must stay in the same lifecycle pair.
    this.unregisterReceiver(this.intentReceiver);
    HornbillPlatformAdapter.getInstance().releaseWakeLock();
  }

  // ***********************************************************************
  // UI actions

  public void toggle(View v) {
    // Pausing works by cancelling the downloader. Resuming creates a fresh Download on a new
    // thread, which appends to the partial file.
    if (this.state == STATE_DOWNLOADING) {
      // Before the worker has created a downloader, a press here changes nothing.
      if (this.cloudDownloader != null) {
        this.cloudDownloader.cancel();
        this.state = STATE_PAUSED;
        this.toggle.setText(R.string.resume);
        this.status.setText(R.string.paused);
      }
    } else if (this.state == STATE_PAUSED || this.state == STATE_ERROR) {
      // A restart is only attempted while external storage is mounted. Otherwise the user is asked
      // to insert the card, and the state stays PAUSED or ERROR.
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        this.startDownload();
        this.state = STATE_DOWNLOADING;
        this.toggle.setText(R.string.pause);
        this.status.setText(R.string.downloading);
      } else {
        this.status.setText(R.string.insert_sd);
      }
    }
  }

  public void quit(View v) {
    // The flag is checked and set on the UI thread before the cancel thread starts, so repeated
    // presses start at most one cancel.
    if (this.cloudDownloader != null && !cancel) {
      cancel = true;
      if (this.status != null) {
        this.status.setText(R.string.canceled);
      }

      this.state = STATE_CANCELED;
      // The cancel call runs off the UI thread, and finish is then posted back to the UI thread.
      Thread t = new Thread() {
        public void run() {
          cloudDownloader.cancel();
          setResult(Activity.RESULT_CANCELED);
          runOnUiThread(new Runnable() {
            public void run() {
              // terminate the activity
              finish();
            }
          });
        }
      };
      t.start();
    }
  }

  // ***********************************************************************
  // private helper methods

  private void startDownload() {
    if (this.status != null) {
      this.status.setText(R.string.downloading);
    }
    // downloadCloud is synchronized. A restart that follows a cancel therefore waits until the
    // previous run has returned.
    Thread t = new Thread() {
      public void run() {
        downloadCloud();
      }
    };
    t.start();
  }

  public static String getCloudLocalName(int contentID) {
    // For example, content id 42 gives the name "42tmp.apk".
    return contentID + "tmp.apk";
  }

  private synchronized void downloadCloud() {
    // Only a return value of 0 counts as a readable manifest. Any other value skips the download
    // entirely, without setting a result or changing the UI. The HashMap receiving the parsed
    // fields is discarded.
    boolean isVCM = 0L == Utils.readVCMManifest(this.vcm, new HashMap());
    if (isVCM) {
      FileOutputStream fos = null;
      try {
        String tempFileName = getCloudLocalName(this.id);
        File apkFile = AndroidPlatformAdapter.getInstance().getTempFile(tempFileName, false);

        // Opened in append mode with the current file length as offset; Download cuts the file
        // back to its last whole block, so a resumed download continues from there.
        fos = new FileOutputStream(apkFile.getPath(), true);

        this.cloudDownloader = new Download(fos, apkFile.length());
        // The buttons switch to the downloading state on the UI thread before the blocking call
        // below starts.
        runOnUiThread(this.downloadingSetter);
        // Blocks this worker thread until the download completes, fails or is cancelled.
        long result = cloudDownloader.downloadContentFromVCM(this.vcm);

        // Clearing running stops the progress loop before finish.
        if (result >= 0) {
          setResult(Activity.RESULT_OK);
          this.running = false;
          finish();
        } else if (result != -5L) {
          // -5 means the download was canceled by the user
          setResult(RESULT_ERROR);
          // Switches the button to Retry, which puts toggle into its restart branch.
          runOnUiThread(this.errorSetter);
        }
      } catch (Exception e) {
        // A thrown exception is only logged. No result is set and the screen keeps its current
        // state.
        HLogger.info("CDSODPClient.processPurchase(): cloud download failed!", e);
      }
    }
  }

  // ***********************************************************************
  // UI related methods

  private class DownloadingSetter implements Runnable {
    /**
     * Posted with runOnUiThread by the worker once a new Download exists.
     */
    public void run() {
      if (CloudDownloadActivity.this.toggle != null) {
        CloudDownloadActivity.this.toggle.setText(R.string.pause);
      }
      if (CloudDownloadActivity.this.status != null) {
        CloudDownloadActivity.this.status.setText(R.string.downloading);
      }
      CloudDownloadActivity.this.state = STATE_DOWNLOADING;
    }
  }

  private class ErrorSetter implements Runnable {
    public void run() {
      if (CloudDownloadActivity.this.toggle != null) {
        CloudDownloadActivity.this.toggle.setText(R.string.retry);
      }
      if (CloudDownloadActivity.this.status != null) {
        CloudDownloadActivity.this.status.setText(R.string.interrupted);
      }
      // STATE_ERROR lets the next toggle press start the download again.
      CloudDownloadActivity.this.state = STATE_ERROR;
    }
  }

  /**
   * Created in onCreate on the UI thread, so handleMessage runs there and may touch views.
   */
  private class ProgressUpdater extends Handler {
    public void handleMessage(Message msg) {
      if (CloudDownloadActivity.this.running) {
        if (CloudDownloadActivity.this.state == STATE_DOWNLOADING
            && CloudDownloadActivity.this.progress != null && cloudDownloader != null) {
          float completeness = cloudDownloader.getProgress();
          // Example: if 37.5 was shown and a resumed Download reports 0, the bar keeps 37.5 until
          // the new value passes it.
          if (CloudDownloadActivity.this.lastProgress > completeness) {
            completeness = CloudDownloadActivity.this.lastProgress;
          } else {
            CloudDownloadActivity.this.lastProgress = completeness;
          }

          // The cast truncates, so 99.9 shows as 99 both on the bar and in the text.
          CloudDownloadActivity.this.progress.setProgress((int) completeness);

          if (completeness > 0) {
            CloudDownloadActivity.this.percentage.setText((int) completeness + "%");
          } else {
            CloudDownloadActivity.this.percentage.setText("");
          }

        } else {
          CloudDownloadActivity.this.percentage.setText("");
        }
        // Polls every 100 ms. The loop ends only once running is false.
        this.sendEmptyMessageDelayed(0, 100);
      }
    }
  }
}
