/*
 * Shows a single named screen whose name is passed in at construction. It has no logic of its own:
 * screen 0 maps to that screen name and sets its title, and every event goes to the parent state.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.common.app.AppState;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;

/**
 * A state which can be used to handle clockwork screens. 
 * 
 */
public class DummyState extends HornbillState {
    private String clockworkScreenName;
    
	/**
	 * The screen name is stored before setScreen, because childSetScreen reads it.
	 */
	public DummyState(HornbillApplication mid, String clockworkScreenName) {
		super(mid);
        
        this.clockworkScreenName = clockworkScreenName;
		// Kick off our start screen.
		setScreen(getRootScreen());
	}

	public int getRootScreen() {
		return 0;
	}
 
    public String getRootScreenName() {
        return clockworkScreenName;
    }
    
    public AppState.ScreenEntry childSetScreen(int screen) {
        AppState.ScreenEntry entry;
                
		switch (screen) {
			case 0:
                // The title is set from the key formed by the screen name plus ".title".
                setScreenTitle(clockworkScreenName, "screen_title", clockworkScreenName + ".title");
                entry = new AppState.ScreenEntry(clockworkScreenName, null);
				break;
            // Only screen 0 exists, so any other ID gives null.
            default:
                entry = null;
		}
        
        return entry;
	}

    public int getStateID() {
        return HornbillApplication.STATE_DUMMY;
    }
    
    public boolean handleEvent(Event event, Node node) {
        return super.handleEvent(event, node); 
    }
}
