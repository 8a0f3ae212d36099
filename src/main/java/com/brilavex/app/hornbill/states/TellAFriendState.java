/*
 * Lets the user send a message about a piece of content to friends, chosen from a filterable list,
 * several at once through menu selection, or by typing a 10-digit number. The constructor looks up
 * the widgets, builds the list and shows it. Menu events move to the message screen, and "send"
 * starts a client transaction whose outcome arrives through tellAFriendComplete or error. Menu
 * positions map to filteredFriends, which configureFriendList rebuilds on every filter change, so
 * friend lookups must use the list built with the current filter. When chosenFriends is non-empty
 * it wins over the single friend. A transaction still running is cancelled when the state leaves
 * the foreground.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.app.hornbill.model.Content;
import com.brilavex.app.hornbill.model.Friend;
import com.brilavex.app.hornbill.utils.HornbillUtils;
import com.brilavex.common.app.AppState;
import com.brilavex.common.network.Transaction;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.nodes.NodeFactory;
import com.brilavex.common.ui.Img;
import com.brilavex.common.ui.Menu;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.TextEntry;
import com.brilavex.common.ui.UiFactory;
import com.brilavex.common.ui.UiManager;
import com.brilavex.logger.hornbill.HLogger;
import com.brilavex.network.hornbill.ALUClientException;
import com.brilavex.network.hornbill.ODPTellFriendListener;
import com.sun.cds.shopping.comm.CDSException;

import java.util.Enumeration;
import java.util.Vector;

/**
 * State for the "Tell a Friend" action.
 */
public class TellAFriendState extends HornbillState implements ODPTellFriendListener {

	private final static String MESSAGE_SCREEN_NAME = "TellMessage";
	private final static String FRIEND_LIST_SCREEN_NAME = "ChooseSingleFriend";
	// hack - make sure the name cannot be that of a real friend
	private final static String FRIEND_NUMERIC = "__FriendNumeric";
	private final static String SUCCESS_SCREEN_NAME = "ToldAFriend";
	private final static String ERROR_SCREEN_NAME = "NoTell";
	private final static String ERROR_INCOMPATIBLE_SCREEN_NAME = "NoTellIncompatible";
	private final static int SCR_FRIEND_LIST = 0;
	private final static int SCR_SUCCESS = 1;
	private final static int SCR_ERROR = 2;
	private final static int SCR_MESSAGE = 3;
	private final static int SCR_ERROR_INCOMPATIBLE = 4; // when Tell a Friend is not compatible with the device
	private static final int MESSAGE_MAX_LENGTH = 160;
	private static final int MESSAGE_POSTFIX_ID_LENGTH = 4;
	private Content content;
	/**
	 * Full contact list as given; filteredFriends holds the subset shown, in the same order as the
	 * menu items.
	 */
	private Vector friends;
	private Vector filteredFriends;
	/**
	 * Filled by choseFriends for multi-select and emptied on a single pick; send uses it whenever
	 * it is non-empty.
	 */
	private Vector chosenFriends;
	private Friend friend;
	/**
	 * Built from the filter text only when that text is a 10-digit number, otherwise null.
	 */
	private Friend numberFriend;

	/**
	 * Set by send; cancelled and cleared if the state goes to the background.
	 */
	private Transaction activeTransaction;
	
	// UI items looked up when the state is created
	private final Menu friendMenu;
	private final Text counter;
	private final Text contactsSelected;
	private final Text noFriends;
	private final Text noMatches;
	private final TextEntry message;
	private TextEntry filter;
	private Img doneButton;
	private Img sendButton;

	public TellAFriendState(HornbillApplication application, Content c, Vector friends) {
		super(application);
		this.content = c;
		this.friends = friends;
		chosenFriends = new Vector();
		friendMenu = UiManager.findMenu(FRIEND_LIST_SCREEN_NAME, "friend_menu");
		counter = UiManager.findText(MESSAGE_SCREEN_NAME, "counter");
		contactsSelected = UiManager.findText(MESSAGE_SCREEN_NAME, "contactsSelected");
		noFriends = UiManager.findText(FRIEND_LIST_SCREEN_NAME, "noFriends");
		noMatches = UiManager.findText(FRIEND_LIST_SCREEN_NAME, "noResults");
		message = UiManager.findTextEntry(MESSAGE_SCREEN_NAME, "enter");
		filter = UiManager.findTextEntry(FRIEND_LIST_SCREEN_NAME, "enter");
		// Falls back to the "filterText" entry when the list screen has no "enter" entry.
		if (filter == null) {
			filter = UiManager.findTextEntry(FRIEND_LIST_SCREEN_NAME, "filterText");
		}
		doneButton = UiManager.findImage(FRIEND_LIST_SCREEN_NAME, "edit");
		sendButton = UiManager.findImage(MESSAGE_SCREEN_NAME, "sendMessage");

		configureFriendList();
		setScreen(SCR_FRIEND_LIST);
	}

	public int getRootScreen() {
		return SCR_FRIEND_LIST;
	}

	public String getRootScreenName() {
		return FRIEND_LIST_SCREEN_NAME;
	}

	public AppState.ScreenEntry childSetScreen(int screen) {
		AppState.ScreenEntry retval = null;
		switch (screen) {
		case SCR_FRIEND_LIST:
			configureFriendList();
			setScreenTitle(FRIEND_LIST_SCREEN_NAME, "screen_title", "ChooseSingleFriend.title");
			retval = new AppState.ScreenEntry(FRIEND_LIST_SCREEN_NAME, null);
			break;
		case SCR_SUCCESS:
			retval = new AppState.ScreenEntry(SUCCESS_SCREEN_NAME, null);
			break;
		case SCR_ERROR:
			retval = new AppState.ScreenEntry(ERROR_SCREEN_NAME, null);
			break;
		case SCR_ERROR_INCOMPATIBLE:
			retval = new AppState.ScreenEntry(ERROR_INCOMPATIBLE_SCREEN_NAME, null);
			break;							
		case SCR_MESSAGE:
			configureMessage();
			retval = new AppState.ScreenEntry(MESSAGE_SCREEN_NAME, null);
			break;
		}
		return retval;
	}

	public boolean handleEvent(Event e, Node node) {
		if ("cancel".equals(e.getType())) {
            application.popState();
            return true;
		} else if (e.getType().equals("resetText")) {
			message.setText("");
			filter.setText("");
			return true;
		} else if ("friendSelected".equals(e.getType())) {
			// -1 means no item has focus; the event is consumed without doing anything.
			int index = friendMenu.getFocusIndex();
			if (index == -1)
				return true;
			// The focus index is a position in filteredFriends because items were added in the
			// same order.
			friend = (Friend)filteredFriends.elementAt(index);
			// Cleared so send addresses only this one friend.
			chosenFriends.removeAllElements();
			UiManager.setTransition(UiManager.TRANS_SLIDE,UiManager.TRANS_LEFT);
			setScreen(SCR_MESSAGE);
			return true;
		} else if ("choseFriends".equals(e.getType())) {
			choseFriends();
			setScreen(SCR_MESSAGE);
			return true;
		} else if ("send".equals(e.getType())) {
			send();
			return true;
		} else  if ("updateCounter".equals(e.getType())) {
			// Shows characters left, e.g. a limit of 100 with 30 typed shows "70".
			counter.setText(""+(message.getMaxChars()-message.getText().length()));
			return true;
		} else if ("MenuSelect".equals(e.getType())) {
			updateDoneButton();
			UiManager.requestRedraw();
			// Returns false, leaving the selection event unconsumed, after refreshing the done
			// button.
			return false;
		} else if ("filterChanged".equals(e.getType())) {
			configureFriendList();
			return true;
		} else if (FRIEND_NUMERIC.equals(e.getType())) {
			friend = numberFriend;
			chosenFriends.removeAllElements();
			UiManager.setTransition(UiManager.TRANS_SLIDE,UiManager.TRANS_LEFT);
			setScreen(SCR_MESSAGE);
			return true;
		} else if ("Back".equals(e.getType())) {
			// Only the message screen gets special handling here, sliding back to the list; on any
			// other screen Back goes to the base handler.
			int curScreenID = currentScreen.getScreenID();
			if (curScreenID == SCR_MESSAGE) {
				UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
				setScreen(SCR_FRIEND_LIST);
				return true;
			}
		}
		return super.handleEvent(e, node);
	}

	/**
	 * Collects the friends selected in the friend menu.
	 */
	public void choseFriends() {
		// Starts empty each time, so a new selection replaces the previous one.
		chosenFriends.removeAllElements();
		Vector selected = friendMenu.getSelectedChildren();
		Vector focusList = friendMenu.getFocusList();
		if (focusList == null || selected == null) return;
		for (int i=0; i < selected.size(); i++) {
			// A selected node's position in the focus list is its index in filteredFriends.
			int focusIndex = focusList.indexOf(selected.elementAt(i));
			chosenFriends.addElement(filteredFriends.elementAt(focusIndex));
		}

	}

	private void updateDoneButton() {
		Vector selected = friendMenu.getSelectedChildren();
		if (doneButton != null) {
			if (selected != null && !selected.isEmpty()) {
				// The done button becomes active once at least one friend is selected and is set
				// to -1 otherwise.
				doneButton.setActive(1);
			} else {
				doneButton.setActive(-1);
			}
		}
	}

	public void setForeground(boolean fore) {
		super.setForeground(fore);
		// Leaving the foreground means the prompt was dismissed, so a running send is cancelled.
		if (!fore && activeTransaction != null) {
			// something has happened to dismiss the tell a friend prompt
			activeTransaction.cancel();
			activeTransaction = null;
		}

	}

	private void send() {
		this.setLoading(true);
	    // Produces "From <MSISDN>:<text> ", the form that TAFLandingState's parser splits at the
	    // colon. The text is read from the message screen's "enter" widget.
	    String tellAFriendMessage = "From " + HornbillApplication.getPlatformAdapter().getMSISDN() + ":" 
	        + UiManager.findText(MESSAGE_SCREEN_NAME, "enter").getDisplayText() + " ";
		HLogger.info("Tell-a-Friend message: " + tellAFriendMessage);
		// Several chosen friends go out in one tellFriends call; otherwise the single friend
		// picked from the list or by number is used.
		if (chosenFriends != null && chosenFriends.size() > 0){
			activeTransaction = client.tellFriends(chosenFriends, content.getId(), tellAFriendMessage, this);
		}else{
		    // the client expects a phone number, so convert the friend's address
		    activeTransaction = client.tellFriend(friend.getAddressAsPhoneNumber(), content.getId(), tellAFriendMessage, this);
		}
	}

	public int getStateID() {
		return HornbillApplication.STATE_TELL_FRIEND;
	}

	public TextEntry getMessage() {
		return message;
	}

	public TextEntry getFilter() {
		return filter;
	}

	private void configureFriendList() {
		friendMenu.clearFocusList();
		// The no-friends label reflects the full list, not the filtered one.
		noFriends.setActive(friends.isEmpty() ? 1 : -1);
		String firstFilterText = filter.getText().toLowerCase();
		// pre-pend a space to allow for searching from beginning of first name or last name
		String  latterFilterText = " "+firstFilterText;
		Enumeration e = friends.elements();
		filteredFriends = new Vector();
		int i = 0;
		while (e.hasMoreElements()) {
			Friend t = (Friend)e.nextElement();
			String name = t.name;
			if (name == null) name = "";
			String lcName = name.toLowerCase();
			if (lcName.startsWith(firstFilterText) || (lcName.indexOf(latterFilterText) != -1) || (firstFilterText.length() == 0) ) {
				// The running count i is appended to the item name, so two friends called "Ann"
				// become "Ann0" and "Ann1".
				Rect item = friendMenu.addTemplatedItem("item", name+i++, name);
				filteredFriends.addElement(t);
				Text address = (Text)item.find("address");
				if (t.address != null && t.address.length() > 0) {
					address.setText(t.address);
				} else {
					// user has no number on record
					String noNumberMessage = UiFactory.loadKeyString("i18n_noMobileNumber", null, false);
					address.setText(noNumberMessage);
					// With no address on record, the item shows the localized no-number text and
					// its active flag is set to 0.
					item.setActive(0);
				}
			}
		}
		if (doneButton != null) {
            // The menu was rebuilt, so the done button is reset until a new MenuSelect updates it.
            doneButton.setActive(-1);
		}
		numberFriend = null;
		if (firstFilterText != null) {
			try {
				// A filter of exactly 10 characters that Long.parseLong accepts, e.g.
				// "5551234567", adds one extra item after the friends. Setting i to 1 keeps the
				// no-matches label hidden. Any other text throws NumberFormatException, which is
				// ignored and adds no item.
				if (firstFilterText.length() == 10) {
					Long.parseLong(firstFilterText);
					numberFriend = new Friend("", firstFilterText);
					Rect item = friendMenu.addTemplatedItem("item", FRIEND_NUMERIC, firstFilterText);
					item.addEvent(NodeFactory.NULL_EVENT, "select");
					item.addEvent(NodeFactory.createEvent(FRIEND_NUMERIC), "select");
					i = 1;
					noFriends.setActive(-1);
				}
			} catch (NumberFormatException numE) {
			}
		}
		// The no-matches label shows only when no item was added and the contact list is not
		// empty.
		noMatches.setActive(i == 0 && !friends.isEmpty() ? 1 : -1);
		// Called after every item, including the number item, has been added.
		friendMenu.buildFocusList();
	}

	private void configureMessage() {
		String defaultMessage = UiFactory.loadKeyString("i18n_tellAFriend_default", null, false);
		// The message is reset to the localized default every time this screen is shown, so text
		// typed before going back to the list is lost.
		message.setText(defaultMessage);
		// Runs the updateCounter handler so the counter matches the new default text.
		handleEvent(UiFactory.createEvent("updateCounter"), null);
		UiManager.getScreen(MESSAGE_SCREEN_NAME).setFocusChild("enter");	
		// With more than one chosen friend the count replaces '%', e.g. 3 chosen gives the plural
		// text with "3". Zero or one chosen uses the singular label.
		if ((chosenFriends != null) && (chosenFriends.size() > 1)){
			String text = UiFactory.loadKeyString("i18n_contactsSelected", null, false);
			String newText = HornbillUtils.substituteString(text, '%', new String[] { Integer.toString(chosenFriends.size()) });
			contactsSelected.setText(newText);
		}else{
			contactsSelected.setText(UiFactory.loadKeyString("i18n_contactSelected", null, false));
        }
	}

	public void tellAFriendComplete(int resultStatus) {
		// A status of 1 means success; any other value shows the error screen.
		if (resultStatus == 1) {
			setScreen(SCR_SUCCESS);
		} else {
			setScreen(SCR_ERROR);
		}
		this.setLoading(false);
	}

	public void error(Throwable t) {
		// These two CDS codes show the plain error screen. For ALU errors, code 540 shows the
		// incompatible-device screen and every other ALU code shows the plain error screen. Any
		// other throwable goes to showErrorFor. Loading is cleared after every branch.
		if ((t instanceof CDSException) && (("CDS_EX_DEVICE_NUMBER_NOT_FOUND".equals(((CDSException)t).getErrorCode())) ||
				("CDS_EX_GENERAL_EXCEPTION".equals(((CDSException)t).getErrorCode())))) {
			setScreen(SCR_ERROR);
		} else if (t instanceof ALUClientException) {
			int errorCode = ((ALUClientException)t).getErrorCode();
			if (errorCode == 540) {
				setScreen(SCR_ERROR_INCOMPATIBLE);
			}else{
				setScreen(SCR_ERROR);
			}
		} else {
			showErrorFor(t);
		}
		this.setLoading(false);		
	}

}
