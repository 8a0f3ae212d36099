/*
 * Shared install step for device installers. install only stores the client, content and listener.
 * startNotify later reports the start and asks the server to confirm the download. After
 * confirmation it fetches and saves a license, records the purchase, marks the module group if one
 * is set, and reports completion.
 */
package com.brilavex.utils.hornbill;

import com.brilavex.app.hornbill.CHAPIListener;
import com.brilavex.app.hornbill.PurchaseCache;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.logger.Logger;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.utils.PlatformAdapter;
import com.brilavex.network.hornbill.ODPClient;
import com.brilavex.network.hornbill.ODPConfirmDownloadListener;
import com.brilavex.utils.InstallListener;
import com.pelvatix.vcast.apps.LicenseManager;

import net.rim.device.api.system.CodeModuleGroup;
import net.rim.device.api.system.CodeModuleManager;

/**
 * Common RIM functionality.
 * 
 */
abstract class RIMInstaller {

	protected ODPClient client;
	protected Content content;
	protected InstallListener listener;
	protected Transaction activeTransaction;
	protected CodeModuleGroup newGroup;

	public RIMInstaller() {
	}

	public void install(ODPClient client, Content content, InstallListener listener) {
		this.client = client;
		this.content = content;
		this.listener = listener;
	}

	protected void startNotify() {
		// Reported before any server call, even when no client is set.
		listener.installStarting(5);
		if (client == null) {
			// No license
		} else {
			client.confirmDownload(content, new ODPConfirmDownloadListener() {
				public void confirmationComplete() {
					PlatformAdapter adapter = ClockworkApplication.getPlatformAdapter();
					byte[] license = null;
					try {
						// A failure here is only logged: the purchase is still recorded and the
						// listener is still told the install completed.
						license = client.getLicense(adapter.getMSISDN(), adapter.getESN(), content.getKeyword());
						LicenseManager.saveLicense(content.getKeyword(), license);
					} catch (Exception e) {
						System.err.println("Exception getting license: " + e);
						license = null;
					}
					if (license == null) {
						Logger.error("Couldn't get license.");
					}
					CHAPIListener.getInstance().recordPurchase(content);
					CHAPIListener.getInstance().setCHAPIResult(5, 201);
					// This class never assigns newGroup, so it holds whatever a subclass stored;
					// when it is null, no property is written or stored.
					if (newGroup != null) {
						newGroup.setProperty("VZW-ODP-Confirmed", "true");
						newGroup.store();
					}
					CodeModuleManager.promptForResetIfRequired();
					listener.installComplete();
					// The cache entry is removed only after the listener has been told of
					// completion.
					PurchaseCache.getInstance().remove(content);
				}

				public void error(Throwable t) {
					listener.installError(t);
				}
			});
		}
	}
}
