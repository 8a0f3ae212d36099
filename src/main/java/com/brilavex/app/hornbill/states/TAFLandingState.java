/*
 * Shows a landing screen for a received greeting and opens the content it points to. The
 * constructor pulls a sender out of the greeting, builds the not-found message from that sender,
 * and shows the greeting screen. A "Continue" event asks the client for the content by id, with
 * this state as listener. contentReceived then swaps this state for the content's UI, and error
 * picks a not-found screen or a generic error.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.CatalogUIDispatcher;
import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.common.utils.Persistent;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ODPContentListener;
import com.sun.cds.shopping.comm.CDSException;

public class TAFLandingState extends HornbillState implements ODPContentListener {

	private final static int SCR_GREETING = 0;
	private final static int SCR_NOT_FOUND = 1;
	private final static int SCR_NOT_FOUND_ROOT = 2;
	private final static String TAF_LANDING_SCREEN_NAME = "TAFLanding";
	private final static String TAF_ERROR_SCREEN_NAME = "TAFNotFound";
	private final static String TAF_ERROR_ROOT_SCREEN_NAME = "TAFNotFoundRoot";
	private final static String GREETING_PREFIX = "From:";
	private final static String GREETING_PREFIX_SHORT = "From";

	private String greeting = "";
	private String tafError = "";

	/**
	 * Looked up once, as the instance is built, from the "large" text box of each of the three
	 * screens; childSetScreen writes into them.
	 */
	private Text tafGreeting = UiManager.findTextBox(TAF_LANDING_SCREEN_NAME, "large");
	private Text tafNotFound = UiManager.findTextBox(TAF_ERROR_SCREEN_NAME, "large");
	private Text tafNotFoundRoot = UiManager.findTextBox(TAF_ERROR_ROOT_SCREEN_NAME, "large");

	private Persistent id;

	public TAFLandingState(HornbillApplication application, String greeting, Persistent id) {
		super(application);
		this.greeting = greeting;

		// Localized default sender, kept when the greeting is null, does not start with "From", or
		// cannot be split.
		String sender = UiFactory.loadKeyString("i18n_tafSender", null, true);
		String from = UiFactory.loadKeyString("i18n_from", null, true);

		//Check if greeting text is valid
		String remainder = null;
		HLogger.info("TAFLandingState: greeting: " + greeting);
		// For "From 5551234567:Check this" the search starts at index 6. The first space is at 21
		// but the colon at 15 comes first, so sender becomes "5551234567" and remainder "Check
		// this".
		if (greeting != null && greeting.startsWith(GREETING_PREFIX_SHORT)) {
			// Try the prefix with a colon first, then the one without
			int endingSpace = greeting.indexOf(" ", GREETING_PREFIX.length()+1); 
			// The sender's own format, "From <number>:<text>", ends the sender at that colon.
			int colon = greeting.indexOf(":", GREETING_PREFIX.length()+1);
			if (colon != -1 && (endingSpace == -1 || colon < endingSpace))
				endingSpace = colon;
			if (endingSpace != -1) {
				sender = greeting.substring(GREETING_PREFIX.length(), endingSpace).trim();
				remainder = greeting.substring(endingSpace+1).trim();
			} else {
				// Reached when neither a space nor a colon follows index 6; the space search is
				// retried from index 5 and the text after that space becomes the remainder.
				endingSpace = greeting.indexOf(" ", GREETING_PREFIX_SHORT.length()+1); 
				if (endingSpace != -1) {
					sender = greeting.substring(GREETING_PREFIX_SHORT.length(), endingSpace).trim();
					remainder = greeting.substring(endingSpace).trim();
				}
			}
		}
		if (remainder != null) {
			String hyphen = from+": "+sender+" - "+remainder;
		}
		tafError = UiFactory.loadKeyString("i18n_tafNotFound", null, true);

		// Built once here, so it carries whichever sender, parsed or default, was settled above in
		// place of '%'.
		tafError = HornbillUtils.substituteString(tafError, '%', new String[] {sender});
		this.id = id;
		// Runs last because the greeting screen reads the greeting field set above; the full,
		// unsplit greeting is what is displayed.
		setScreen(getRootScreen());
	}

	public int getRootScreen() {
		return SCR_GREETING;
	}

	public String getRootScreenName() {
		return TAF_LANDING_SCREEN_NAME;
	}

	public AppState.ScreenEntry childSetScreen(int screen) {
		AppState.ScreenEntry retval=null;
		switch (screen) {
		case SCR_GREETING:
			String greetStart = UiFactory.loadKeyString("i18n_tafStart", null, false);
			// Ensures a space between the localized opening text and the greeting.
			if (!greetStart.endsWith(" "))
				greetStart += " ";
			tafGreeting.setText(greetStart+greeting);
			retval = new AppState.ScreenEntry(TAF_LANDING_SCREEN_NAME, null);
			break;
		// Both not-found screens show the same tafError text; error chooses between them by
		// navigation depth.
		case SCR_NOT_FOUND:
			tafNotFound.setText(tafError);
			retval = new AppState.ScreenEntry(TAF_ERROR_SCREEN_NAME, null);
			break;
		case SCR_NOT_FOUND_ROOT:
			tafNotFoundRoot.setText(tafError);
			retval = new AppState.ScreenEntry(TAF_ERROR_ROOT_SCREEN_NAME, null);
			break;
		}
		return retval;
	}

	public boolean handleEvent(Event e, Node context) {
		if (e.getType().equals("Continue")) {
			// Loading stays on until contentReceived or error answers the request.
			this.setLoading(true);
			client.requestContent(id, this);
			return true;
		} else if (e.getType().equals("Ignore")) {
			// At depth 1 or less the state exits instead of going back; the Ignore event itself
			// still reaches super.handleEvent afterwards.
			if (application.getCurrentDepth() <= 1) {
				handleEvent(NodeFactory.createEvent("Exit"), null);
			} else {
				handleEvent(NodeFactory.createEvent("Back"), null);
			}
		}
		return super.handleEvent(e, context);
	}

	public int getStateID() {
		return HornbillApplication.STATE_TAF_LANDING;
	}

	@Override
	public void contentReceived(final Content received) {
		// A null result is ignored.
		if (received != null) {
			new Thread() {
				public void run() {
					// A purchased copy in history with the same id is preferred over the received
					// metadata.
					Content content = application.getHistory().getPurchasedContent(received.getId());
					if (content==null){
						content = received; // use existing metadata
					}
					// On its own thread, this state is taken off the application before
					// CatalogUIDispatcher shows the content; the thread then sleeps 200 ms,
					// ignoring any exception.
					application.removeState(TAFLandingState.this); // kill myself
					CatalogUIDispatcher.dispatch(content,null);
					try{
						Thread.sleep(200);
					}catch(Exception e){}
				}
			}.start();
		}
	}

	@Override
	public void error(Throwable t) {
		// Loading is cleared before any screen is chosen.
		this.setLoading(false);
		// Notify user
		if (((t instanceof CDSException) && ((CDSException)t).getErrorCode() != null && ((CDSException)t).getErrorCode().equals("CDS_EX_CONTENT_NOT_AVAILABLE")) 
				// special case for ALU
				|| ((t instanceof ALUClientException) && ((((ALUClientException)t).getErrorCode()==507) || (((ALUClientException)t).getErrorCode()==509)))) {
			// CDS code CDS_EX_CONTENT_NOT_AVAILABLE or ALU code 507 or 509 mean the content was
			// not found; depth 1 or less gets the root variant, deeper stacks the normal one. Any
			// other throwable goes to showErrorFor.
			if (application.getCurrentDepth() <= 1) {
				setScreen(SCR_NOT_FOUND_ROOT);
			} else {
				setScreen(SCR_NOT_FOUND);
			}
		} else {
			showErrorFor(t);
		}

	}

}
