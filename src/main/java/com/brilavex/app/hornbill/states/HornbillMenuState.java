/*
 * Forwards every event except "Back" to the associated state, so this menu acts for that state;
 * "Back" gets the DummyState handling.
 */
package com.brilavex.app.hornbill.states;

import com.brilavex.app.hornbill.HornbillApplication;
import com.brilavex.app.hornbill.HornbillState;
import com.brilavex.common.nodes.Event;
import com.brilavex.common.nodes.Node;

public class HornbillMenuState extends DummyState {
	private HornbillState associatedState;

	public HornbillMenuState(HornbillApplication mid, String menuName, HornbillState associatedState) {
		super(mid, menuName);
		this.associatedState = associatedState;	
	}

	public boolean handleEvent(Event event, Node node) {
		if("Back".equals(event.getType()))
			return super.handleEvent(event, node);
		else
			return associatedState.handleEvent(event, node);
	}
}
