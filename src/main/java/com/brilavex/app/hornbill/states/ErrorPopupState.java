/*
 * Shows one error popup screen. The constructor puts a default network-error message into the
 * popup's error text box, and setErrorText can replace that text later. The state ID is 17, and
 * every event goes to the parent state.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.TextBox;
import com.brilavex.common.ui.UiManager;

public class ErrorPopupState extends HornbillState {

	/**
	 * Error Popup.
	 */

	public static final int ERROR_POPUP = 0;

	public static final String ERROR_POPUP_NAME = "ErrorPopUp";

	public ErrorPopupState(HornbillApplication mid) {
		super(mid);

		TextBox t = UiManager.findTextBox(ERROR_POPUP_NAME, "errorText");
		// If the text box is missing from the screen, the default text is skipped.
		if (t != null) {
			t.setText("We're sorry, an error seems to have occured.  Please find some better network coverage and try your operation again");
		}

		setScreen(getRootScreen());
	}

	/**
	 * Looks up the same "errorText" node as a Text instead of a TextBox. If it is not found,
	 * nothing happens.
	 */
	public void setErrorText(String text) {
		Text t = UiManager.findText(ERROR_POPUP_NAME, "errorText");
		if (t != null) {
			t.setText(text);
		}
	}

	public boolean handleEvent(Event event, Node node) {
		return super.handleEvent(event, node);
	}

	public int getRootScreen() {
		return ERROR_POPUP;
	}

	public String getRootScreenName() {
		return ERROR_POPUP_NAME;
	}

	public int getStateID() {
		// The state ID is given as the literal 17, not as a named constant.
		return 17;
	}

	public ScreenEntry childSetScreen(int screen) {
		ScreenEntry se;

		switch (screen) {
			case ERROR_POPUP:
				se = new ScreenEntry(ERROR_POPUP_NAME, null);
				break;
			// Only the popup screen exists; any other ID gives null.
			default:
				se = null;
		}

		return se;
	}
}
