/*
 * Runs a help menu and a set of numbered help pages named "Help" followed by a number. A
 * "HelpScreen" event takes the page number from the source node's name, slides left to that page,
 * and remembers it in helpScreenNum. "Back" on a page slides right to the menu. childSetScreen and
 * setForeground both rebuild the screen name from helpScreenNum, so they show the page that was
 * chosen last.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.UiManager;

/**
 * The state which handles the help menu and help pages
 * 
 */
public class HelpState extends HornbillState {

    private static final String HELP_MENU_SCREEN_NAME = "HelpMenu";

    private static final String HELP_SCREEN_NAME_PREFIX = "Help";

	private static final int SCR_HELP_MENU = 0;

	private static final int SCR_HELP = 1;

	/**
	 * The number of the current help page, used to build names such as "Help1". It starts at 1.
	 */
	private int helpScreenNum = 1;

    public HelpState(HornbillApplication mid) {
        super(mid);
        titleText = UiManager.get(HELP_MENU_SCREEN_NAME + ".title");
		// Kick off our start screen.
		setScreen(getRootScreen());
    }

	public int getRootScreen() {
		return SCR_HELP_MENU;
	}

    public String getRootScreenName() {
    	return HELP_MENU_SCREEN_NAME;
    }

	@Override
	public ScreenEntry childSetScreen(int screen) {
        // The name is built for every screen ID, but it is used only when the screen is SCR_HELP.
        String helpScreenName = HELP_SCREEN_NAME_PREFIX + helpScreenNum;
        ScreenEntry se;

		switch (screen) {
			case SCR_HELP_MENU:
                setScreenTitle(HELP_MENU_SCREEN_NAME, "screen_title", HELP_MENU_SCREEN_NAME + ".title");
                se = new ScreenEntry(HELP_MENU_SCREEN_NAME, null);
				break;
			case SCR_HELP:
                setScreenTitle(helpScreenName, "screen_title", helpScreenName + ".title");
                se = new ScreenEntry(helpScreenName, null);
				break;
            default:
                se = null;
		}

        return se;
	}

    @Override
    public void setForeground(boolean fore) {
        super.setForeground(fore);

        if (fore) {
            final String helpScreenName = HELP_SCREEN_NAME_PREFIX + helpScreenNum;

            // When the state comes back to the foreground, the title of whichever screen is
            // current is set again.
            switch (getCurrentScreen().getScreenID()) {
                case SCR_HELP:
                    setScreenTitle(helpScreenName, "screen_title", helpScreenName + ".title");
                    break;
                case SCR_HELP_MENU:
                    setScreenTitle(HELP_MENU_SCREEN_NAME, "screen_title", HELP_MENU_SCREEN_NAME + ".title");
                    break;
            }
        }
    }

    public boolean handleEvent(Event event, Node node) {
		String type = event.getType();
		String nodeName = (node != null) ? node.name : null;
		if (nodeName == null)
			nodeName = "";

		if (type == null) {
			return false;
		} else if (type.startsWith("HelpScreen")) {
			// Derive the help screen number from the node name.
			try {
				// Takes the number from the node name after its first four characters, so "Help3"
				// gives 3. If parsing fails, the event is still consumed, and both the page and
				// helpScreenNum stay unchanged.
				helpScreenNum = Integer.parseInt(nodeName.substring(4));
				UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_LEFT);
				setScreen(SCR_HELP);
			} catch (Exception e) {
			}
			return true;
		} else if ("Back".equals(type)) {
			// set back transition
			if (currentScreen.getScreenID() == SCR_HELP) {
				UiManager.setTransition(UiManager.TRANS_SLIDE, UiManager.TRANS_RIGHT);
				setScreen(SCR_HELP_MENU);
				return true;
			} else {
				return super.handleEvent(event, node);
			}
		} else {
			return super.handleEvent(event, node);
		}
	}

    public int getStateID() {
        return HornbillApplication.STATE_HELP;
    }
}
