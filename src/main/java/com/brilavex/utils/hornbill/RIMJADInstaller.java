/*
 * Downloads an application from a URL and blocks the calling thread until the download reports
 * success or failure. install stores the content and URL, reports stage 0, then calls download.
 * download builds an RIMJADInstallTransaction whose listener maps byte progress onto 0 to 90
 * percent, submits it to the application's transaction pool, and then waits on a WrappedListener
 * until a callback or a start-up exception marks it complete. cancel stops the inherited active
 * transaction, and forceReboot separately runs and removes a bundled module.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.utils.InstallListener;

import java.io.InputStream;

import net.rim.device.api.system.ApplicationDescriptor;
import net.rim.device.api.system.ApplicationManager;
import net.rim.device.api.system.CodeModuleManager;

class RIMJADInstaller extends RIMInstaller 
{
    private static final String INSTALL_DIR = "Install/";
    
    private Content content;
    private String downloadURL;
    
    /**
     * The application argument must be the download URL as a String, or the cast throws
     * ClassCastException. The reset prompt runs before any download starts.
     */
    public void install(ODPClient client, Content content, Object application, int type, InstallListener listener) {
        super.install(client, content, listener);
        CodeModuleManager.promptForResetIfRequired();
        this.content = content;
        this.downloadURL = (String) application;
        listener.installStarting(0);
        download();
    }
    
    public void cancel()
    {
        // activeTransaction is cleared after cancelling, so a second cancel does nothing.
        // download() keeps waiting until a transaction callback marks the wrapped listener
        // complete.
        if (activeTransaction != null)
        {
            activeTransaction.cancel();
            activeTransaction = null;
        }
    }

    
    /**
     * This runs on the caller's thread and returns only after setComplete(true) is called, either
     * by a transaction callback or by the catch block below.
     */
    private void download()
    {
        listener.installStarting(2);
        final WrappedListener wrappedListener = new WrappedListener(listener);
    	final TransactionPool pool = ClockworkApplication.getInstance().getPool();
    	try
        {
    	    Logger.info("RIM building install transaction");
        	activeTransaction = new RIMJADInstallTransaction(content, downloadURL, new TransactionListener() {
        		public void statusReceived(Object context, int status) {}
        		
        		public void downloadProgress(long transferred, long total) {
        		    // Bytes are scaled onto 0 to 90, so 512 of 1024 bytes gives 90*512/1024 = 45.
        		    // The multiplication is done before the division in long arithmetic, so small
        		    // fractions are not truncated to zero first.
        		    listener.installProgress((int) (90*transferred/total));
        		}
        		
        		public void transactionFailed(Object context, Throwable error) {
        		    
        		    listener.installError(error);
        		    // Setting complete wakes the wait loop at the end of download().
        		    wrappedListener.setComplete(true);
        		    activeTransaction = null;
        		}
        		
        		public synchronized void transactionSucceeded(Object context, byte[] result) {
        			// startNotify runs before completion is set, so download() returns only after
        			// it finishes.
        			startNotify();
        			wrappedListener.setComplete(true);
        			activeTransaction = null;
        		}
        	}, null, pool, null);
        	
        	pool.doCustomTransaction(activeTransaction);
        }
        catch (Throwable t)
        {
            // If building or submitting the transaction throws, completion is set here so that the
            // wait loop exits at once instead of blocking.
            Logger.error("Could not start downloading for RIM", t);
            listener.installError(t);
            wrappedListener.setComplete(true);
        }
    
    	Logger.info("Waiting for install to complete");
    	// isComplete is checked again inside the lock before waiting, so a setComplete that
    	// happens between the loop test and wait() is not missed. Interrupts are swallowed and the
    	// loop simply tests again.
    	while (!wrappedListener.isComplete()) {
    	    try {
            synchronized (wrappedListener) {
                if (!wrappedListener.isComplete()) wrappedListener.wait();
            }
        } catch (InterruptedException ie) {
            
        }
    	}
    	Logger.info("Install complete.");
    }
    
    /**
     * Reads the whole /res/Stub resource, sized by available(), into a new code module and saves
     * it. It then runs that module's first application descriptor, deletes the module and asks for
     * a reset prompt if one is required. Any exception is printed and swallowed.
     */
    protected void forceReboot() 
	{   	
    	 try 
            {
    			   final int[] handle = new int[1];
    			   InputStream is = this.getClass().getResourceAsStream("/res/Stub");
    			   try {
    			       int n = is.available();
    			       byte[] b = new byte[n];
    			       is.read(b);	
    			       handle[0] = CodeModuleManager.createNewModule(n, b, n);
    			       CodeModuleManager.saveNewModule(handle[0], true);
    			       ApplicationDescriptor app = CodeModuleManager.getApplicationDescriptors(handle[0])[0];
    			       ApplicationManager.getApplicationManager().runApplication(app, false);
    			       CodeModuleManager.deleteModule(app.getModuleHandle(), true);
                           CodeModuleManager.promptForResetIfRequired();
                           Logger.info("Reboot try complete");
    			   } finally { is.close(); }
            } 
    	 catch (Exception f) 
            {
    			System.out.println(f);
    			f.printStackTrace();
            }

	}
    
    /**
     * Forwards every InstallListener call to the inner listener and adds a completion flag.
     * setComplete and installError call notifyAll on this object, which is the monitor that
     * download() waits on.
     */
    class WrappedListener implements InstallListener 
    {
        private boolean complete = false;
        private InstallListener innerListener;
        
        public WrappedListener(InstallListener inner) 
        {
            this.innerListener = inner;
        }
        
        public synchronized boolean isComplete() 
        {
            return complete;
        }
        
        public synchronized void setComplete(boolean b)
        {
            this.complete = b;
            notifyAll();
        }
        
        public void installStarting(int totalSize) 
        {
            innerListener.installStarting(totalSize);
        }

        public void installProgress(int percentComplete) 
        {
            innerListener.installProgress(percentComplete);
        }

        public synchronized void installError(Throwable error) 
        {
            innerListener.installError(error);
            notifyAll();
        }
        
        public void installComplete() 
        {
            innerListener.installComplete();
        }
    }
}
