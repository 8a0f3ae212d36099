/*
 * Offers license choices on one screen and installs the one picked. Each of five events fetches a
 * license file over HTTP through the application's pool. The received bytes go to the platform
 * adapter for installation; success shows the complete screen, and a failed transfer or rejected
 * install calls setScreen(100). Loading is turned on before the request and off in both outcome
 * callbacks.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.common.app.AppState;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.network.TransactionListener;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.logger.hornbill.HLogger;

/**
 * This state displays the available options for acquiring a
 * license and installs the license that was chosen.
 *
 */
public class LicenseState extends HornbillState {
	private static final String LICENSE_CHOICE_SCREEN_NAME = "LicenseChoices";
	private static final String LICENSE_COMPLETE_SCREEN_NAME = "LicenseComplete";
	
	private static final int SCR_LICENSE_CHOICE = 0;
	private static final int SCR_LICENSE_COMPLETE = 1;

	private Content content;
	private Transaction activeTransaction;
	public LicenseState(HornbillApplication mid, Content newContent) {
		super(mid);
		this.content = newContent;
		setScreen(SCR_LICENSE_CHOICE);
	}

	public int getRootScreen() {
		return SCR_LICENSE_CHOICE;
	}

	public String getRootScreenName() {
		return LICENSE_CHOICE_SCREEN_NAME;
	}

	/**
	 * IDs outside the two screen constants yield a null entry.
	 */
	public AppState.ScreenEntry childSetScreen(int screen) {
		AppState.ScreenEntry se;

		switch(screen) {
			case SCR_LICENSE_CHOICE:
				se = new AppState.ScreenEntry(LICENSE_CHOICE_SCREEN_NAME, null);
				break;
			case SCR_LICENSE_COMPLETE:
				se = new AppState.ScreenEntry(LICENSE_COMPLETE_SCREEN_NAME , null);
				break;
			default:
				se = null;
				break;
		}

		return se;
	}

	/**
	 * Each license event is consumed here; any other event goes to the superclass.
	 */
	public boolean handleEvent(Event event, Node node) {
		boolean rv;

		if("LicenseDemo".equals(event.getType())) {
			acquireLicense("http://licenses.example/tests/license/demo.txt");
			rv = true;
		}
		else if("LicenseFull".equals(event.getType())) {
			acquireLicense("http://licenses.example/tests/license/full.txt");
			rv = true;
		}
		else if("LicenseSubscription".equals(event.getType())) {
			acquireLicense("http://licenses.example/tests/license/sub.txt");
			rv = true;
		}
		else if("LicenseCredits".equals(event.getType())) {
			acquireLicense("http://licenses.example/tests/license/credits.txt");
			rv = true;
		}
		else if("LicenseNone".equals(event.getType())) {
			acquireLicense("http://licenses.example/tests/license/none.txt");
			rv = true;
		}
		else {
			rv = super.handleEvent(event, node);
		}
		
		return rv;
	}

	private void acquireLicense(String url) {
		setLoading(true);
		// Status updates are only logged and progress is ignored; the result reaches the screen
		// only through the failure and success callbacks.
		application.getPool().doGet(url, new TransactionListener() {
			public void statusReceived(Object receipt, int status) {
				HLogger.info("New status " + status);
			}
			public void downloadProgress(long have, long total) {
			}
			
			public void transactionFailed(Object receipt, Throwable reason) {
				setScreen(100);
				setLoading(false);
			}
			public void transactionSucceeded(Object receipt, byte[] data) {
				// The install result decides the next screen: true shows the complete screen,
				// false calls setScreen(100), as a failed transfer does.
				boolean rv = hornbillPlatformAdapter.installLicense(content, data);
				if(rv)
					setScreen(SCR_LICENSE_COMPLETE);
				else
					setScreen(100);
				setLoading(false);
			}
		}, null);
	}

	public int getStateID() {
		return -5;
	}

	private synchronized void cancel() {
		if(activeTransaction != null) {
			activeTransaction.cancel();
			activeTransaction = null;
		}
	}

	/**
	 * The content's title is used only when no title text is set yet, and the text is applied only
	 * if a title widget exists.
	 */
	public void setTitle() {
		if(titleText == null)
			titleText = content.getTitle();
		if(title != null)
			title.setText(titleText);
	}
}
