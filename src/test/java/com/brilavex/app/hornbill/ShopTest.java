package com.brilavex.app.hornbill;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;

/** A job that starts at an item's details. */
public abstract class ShopTest extends PhoneTest {
	/**
	 * Starts the app through the tutorial and terms, then picks the entries at the given places
	 * (counted from 1, below the ad) of the root list, the sub-category list and the item list.
	 */
	protected void details(int... places) throws Exception {
		launch(null);
		waitFor("Tutorial");
		run("fire");
		waitFor("Terms");
		run("fire");
		for (int place : places) {
			waitFor("Category");
			AppState list = ClockworkApplication.getInstance().getCurrentState();
			for (int i = 0; i < place; i++) {
				run("down");
			}
			run("fire");
			for (int i = 0; i < 100 && ClockworkApplication.getInstance().getCurrentState() == list; i++) {
				phone.idle(100);
			}
		}
		waitFor("ContentSummary");
	}
}
