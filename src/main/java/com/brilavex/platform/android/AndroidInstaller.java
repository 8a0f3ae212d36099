/*
 * Installs a purchased Android package given as a path string, a platform file or raw bytes, then
 * confirms the download through the server client. startInstall stores the client, content, data
 * and listener in fields, and install turns the data into a file path, writing bytes to a temp
 * file if needed. installStartActivity opens a package-installer screen on a background thread and
 * then calls startNotify, which confirms the download and reports completion or error to the
 * listener. Stage codes 0, 2, 4 and 5 go to installStarting along the way; download fetches a
 * package to external storage and calls install on success.
 */
package com.brilavex.platform.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.brilavex.app.hornbill.CHAPIListener;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.PurchaseCache;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPConfirmDownloadListener;
import com.brilavex.utils.InstallListener;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

public class AndroidInstaller {

    /**
     * Shared state set by startInstall and read later from transaction callbacks, the installer
     * thread and the confirmation listener; calling startInstall again replaces all of it.
     */
    private InstallListener listener;
    private Content content;
    private Object data;
    /**
     * Only download sets this, so cancel has nothing to stop once install has begun.
     */
    private Transaction activeTransaction;
    private ODPClient client;

    /**
     * Reports stage 0, then runs install on the caller's thread up to the point where the
     * installer thread starts.
     */
    public void startInstall(ODPClient client, Content content, Object data, int targetDirectory, InstallListener listener) {
        this.listener = listener;
        this.content = content;
        this.data = data;
        this.client = client;

        listener.installStarting(0);
        install();
    }

    /**
     * Clearing the field makes a second call a no-op; the installer thread and any pending
     * confirmation keep running.
     */
    public void cancel() {
        if (activeTransaction != null) {
            activeTransaction.cancel();
            activeTransaction = null;
        }
    }

    private void download() {
        String url = "http://files.example/apps/MusicID.apk";

        String destinationDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        String apkName = "/MusicID.apk"; //$NON-NLS-1$
        // The package lands at the root of external storage under a fixed name, so each download
        // overwrites the last one.
        final String localFileName = destinationDir + apkName;

        listener.installStarting(2);

        activeTransaction = ClockworkApplication.getInstance().getPool().doGetToFile(url, new TransactionListener() {

            @Override
            public void statusReceived(Object arg, int statusCode) {
                int x = 3 * 5;
            }

            @Override
            public void downloadProgress(long progress, long currentSize) {
                // Multiplying before dividing keeps integer division from rounding down to zero:
                // 250 of 1000 gives 100*250/1000 = 25, while 250/1000*100 would give 0.
                listener.installProgress((int)(100 * progress / currentSize));
            }

            @Override
            public void transactionFailed(Object context, Throwable cause) {
                listener.installError(cause);
            }

            @Override
            public void transactionSucceeded(Object context, byte[] result) {
                // Success hands off to install, which reports stage 4 and takes the package path
                // from the data field.
                install();
            }
        }, null, localFileName);
    }

    private void install() {
        listener.installStarting(4);
        // Logs the size reported by the content, or "?" when no content was given.
        HLogger.info(new StringBuilder("Installing purchased content.  Reported Size: ").append(this.content != null ? Long.valueOf(this.content.getSize()) : "?").toString());
        try {
            String apkFile = null;
            // If data is none of the three handled types, apkFile stays null and is passed on
            // unchanged.
            if (data instanceof String) {
                apkFile = (String) data;
            } else if (data instanceof com.brilavex.common.io.File) {
                apkFile = ((com.brilavex.common.io.File)data).getPath();
            } else if (data instanceof byte[]) {
                com.brilavex.common.io.File apkTmpFile =
                    ClockworkApplication.getPlatformAdapter().getTempFile();

                // Any IOException while writing goes to installError, and no installer is opened.
                DataOutputStream dos = new DataOutputStream(apkTmpFile.openOutputStream(false));
                dos.write((byte[])data);
                dos.close();
                apkFile = apkTmpFile.getPath();
            }

            installStartActivity(apkFile);

        } catch (IOException e) {
            listener.installError(e);
        }
    }

    private void installStartActivity(final String filename) {
    	// Runs on its own thread so the half-second pause and the activity start don't block the
    	// caller; an interrupted sleep is ignored.
    	new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				File apkFile = new File(filename);
		        // The on-disk length is logged next to the reported size for comparison and is 0
		        // if the file does not exist.
		        long size = apkFile.length();
		        HLogger.info("Size on disk: " + size);
		        
		        // Try the VZW package installer first, falling back to the built-in Android installer.
		        try {
		        	HLogger.info("Trying to launch VZWPackageInstallerActivity first.");
		            Intent installApkIntent = new Intent(Intent.ACTION_VIEW);

		            // If no activity handles this type, startActivity throws and the catch retries
		            // with the standard Android package MIME type.
		            installApkIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.vzw.package-archive"); //$NON-NLS-1$
		            installApkIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "com.brilavex.app.hornbill"); //$NON-NLS-1$
		            ((Activity) HornbillApplication.getApplicationDelegate()).startActivity(installApkIntent);
		            // Runs once the activity is started, without waiting for the user to finish
		            // installing.
		            startNotify();
		        } catch (Exception e) {
		        	HLogger.error("Failed.", e);
		        	HLogger.info("Launching built-in Android package installer instead.");
			        Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
			        installApkIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive"); //$NON-NLS-1$
			        installApkIntent.putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, "com.brilavex.app.hornbill"); //$NON-NLS-1$
			        ((Activity) HornbillApplication.getApplicationDelegate()).startActivity(installApkIntent);
			        startNotify();
		        }
			};
		}.start();
    }

    private void startNotify() {
        listener.installStarting(5);
        try {
            // With no client or no content, the listener never gets installComplete or
            // installError.
            if (client != null) {
                if (content != null) {
                    client.confirmDownload(content, new ODPConfirmDownloadListener() {
                        @Override
                        public void confirmationComplete() {
                            HLogger.info("AndroidInstaller.confirmationComplete() -- confirmed download, calling installComplete()");

                            // The purchase is recorded and the result set before the listener
                            // hears of completion; the cache entry is removed last.
                            CHAPIListener.getInstance().recordPurchase(content);
                            CHAPIListener.getInstance().setCHAPIResult(Activity.RESULT_OK, 201);

                            listener.installComplete();

                            PurchaseCache.getInstance().remove(content);
                        }

                        @Override
                        public void error(Throwable t) {
                            HLogger.error("AndroidInstaller.error(): died calling client.downloadComplete()", t);
                            HLogger.error("Now calling listener.installError()");
                            listener.installError(t);
                        }
                    });
                }
            }
        } catch (Throwable e) {
            // Exceptions thrown directly by confirmDownload are logged and then reported as a
            // successful install, not as an error.
            HLogger.error("AndroidInstaller.startNotify() died calling client.downloadComplete()", e);
            HLogger.error("Ideally we should attempt a retry, but right now we're just calling listener.installComplete().");
            listener.installComplete();
        }
    }

}
