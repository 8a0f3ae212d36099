/*
 * Opens a list, then turns the phone to landscape and back while a list or the menu is open. After
 * each turn, checks that the list is laid out for the new canvas size.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;

import com.brilavex.common.app.AppState;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class RotationTest extends PhoneTest {
	@Test
	public void afterTurningThePhoneTheListsAreLaidOutForTheNewSize() throws Exception {
		launchAndAcceptTerms();
		run("down", "fire");
		waitFor("Category");
		run("rotate landscape");
		waitFor("Category");
		assertLaidOut(true);
		run("back");
		waitFor("Category");
		assertLaidOut(true);
		// turned with the menu open
		run("menu");
		waitFor("DefaultMenuDebug");
		// Turning while the menu covers the list checks that the hidden list is still laid out for
		// portrait once the menu closes.
		run("rotate portrait");
		waitFor("DefaultMenuDebug");
		run("back");
		waitFor("Category");
		assertLaidOut(false);
	}

	/** The list fills the width, down to the promo strip above the tabs. */
	private static void assertLaidOut(boolean landscape) {
		int w = AppState.getCanvas().getUiWidth(), h = AppState.getCanvas().getUiHeight();
		Rect list = UiManager.findMenu("Category", "category_menu"), strip = UiManager.findRect("Category", "tCarousel");
		assertEquals(landscape, w > h);
		assertEquals(w, list.getRect().w);
		// The list's bottom edge, its absolute y plus its height, must meet the top of the
		// carousel strip exactly; for example, a list at y 60 and 300 high needs the strip at y
		// 360.
		assertEquals(strip.getLastAbsY(), list.getLastAbsY() + list.getRect().h);
	}
}
