/*
 * Simulates installing purchased content without writing anything to the device. startInstall
 * stores the client, content, purchase data and listener, then runs install, which logs the binary
 * size and descriptor text and starts a five-second timer. When the timer fires, startNotify asks
 * the client to confirm the download. The confirmation callback either records the purchase and
 * reports completion, or passes the error to the listener. cancel stops a pending timer, so no
 * confirmation is requested.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.CHAPIListener;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.content.InvocationFactory;
import com.brilavex.common.network.Transaction;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPConfirmDownloadListener;
import com.brilavex.utils.InstallListener;
import com.sun.cds.shopping.proxy.data.PurchaseResponse;

import java.util.Timer;
import java.util.TimerTask;

public class DummyPlatformInstaller {
    private Content content;
    private PurchaseResponse data;
    private InstallListener listener;
    private ODPClient client;
    private Transaction activeTransaction;
    private Timer installTimer;

    /**
     * The arguments are kept in fields because the timer thread and the confirmation callback read
     * them later. A second call before the first finishes replaces them for both installs.
     */
    public void startInstall(ODPClient client, final Content content, final PurchaseResponse data, int installType, InstallListener listener_) {
            listener = listener_;
            this.content = content;
            this.data = data;
            this.client = client;

            // TODO -- figure out which installation type it is, and adjust the values in the
            // listener statements accordingly
           listener.installStarting(0);

        download();
    }

    /**
     * Cancelling before the timer fires means startNotify never runs, so the listener gets neither
     * installComplete nor installError.
     */
    public void cancel() {
        if (installTimer != null) {
            installTimer.cancel();
            installTimer = null;
        }
        if (activeTransaction != null) {
            activeTransaction.cancel();
            activeTransaction = null;
        }
    }

    /**
     * No bytes are fetched here; the purchase response already carries the binary, so control
     * passes straight to install.
     */
    private void download() {
        install();
    }

    private void install() {
        listener.installStarting(4);
        HLogger.info("Installing purchased content.");

        // getBinary is logged by length only when it is a byte array; any other type is skipped.
        if (data.getBinary() instanceof byte[]) {
            HLogger.info("Binary is " + ((byte[]) data.getBinary()).length + " bytes long.");
        }
       
        // The descriptor bytes are decoded with the platform default charset.
        String descriptorData = new String(data.getDescriptorFile());
        HLogger.info("descriptorFile reads:\n" + descriptorData);

        //"Install" a few seconds later
        final Timer timer = new Timer();
        installTimer = timer;
        // The task cancels its own timer so the timer thread ends after this single run.
        timer.schedule(new TimerTask() {
            public void run() { timer.cancel(); startNotify(); }},
        5000);
    }


    private void startNotify() {
        listener.installStarting(5);

        client.confirmDownload(content, new ODPConfirmDownloadListener() {
            public void confirmationComplete() {
                CHAPIListener.getInstance().recordPurchase(content);
                // The result code is set before installComplete so anything reacting to completion
                // sees it.
                CHAPIListener.getInstance().setCHAPIResult(InvocationFactory.getOK(),201 );
                listener.installComplete();
            }

            public void error(final Throwable t) {
                listener.installError(t);
            }
        });
    }
}
