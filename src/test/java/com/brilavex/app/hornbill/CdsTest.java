package com.brilavex.app.hornbill;

import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.UiFactory;

/**
 * A job on the CDS protocol, which the Testing screen's "Switch server format" selects for the next
 * start in the same process; the phone stores the stand-in's CDS URL as the app's server URL.
 */
public abstract class CdsTest extends PhoneTest {
	/** Starts the app, switches the format on the Testing screen and starts it again up to the root list. */
	protected void launchOnCds() throws Exception {
		launchAndAcceptTerms();
		testing("format");
		waitFor("Switched", "Using CDS Server.");
		phone.close();
		launchAndAcceptTerms(); // the switch reset the preferences, and the phone's launch stores the CDS URL again
	}

	/** Lets the app work until the image node shows the image it names, for at most 10 seconds. */
	protected void waitShown(Img img) throws Exception {
		for (int i = 0; i < 100 && UiFactory.loadImage((String) img.getImage(0)) == null; i++) {
			phone.idle(100);
		}
		if (UiFactory.loadImage((String) img.getImage(0)) == null) {
			throw new AssertionError("image " + img.getImage(0) + " not shown");
		}
	}
}
