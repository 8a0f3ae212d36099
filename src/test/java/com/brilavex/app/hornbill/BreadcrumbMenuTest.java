/*
 * Goes two lists deep, opens the breadcrumb menu, checks it lists Games, then an optional middle
 * line, then V CAST Apps, and checks that moving down once and firing opens the V CAST Apps list.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertTrue;

import com.brilavex.common.ui.UiManager;

import org.junit.Test;

public class BreadcrumbMenuTest extends PhoneTest {
	@Test
	public void thePathButtonListsTheListsAboveAndGoesBackToTheOneChosen() throws Exception {
		launchAndAcceptTerms();
		run("down", "fire");
		waitFor("Category");
		run("down", "fire");
		waitFor("Category");
		touch("Category", "breadcrumb");
		waitFor("BreadcrumbMenu");
		assertTrue(texts(UiManager.findMenu("BreadcrumbMenu", "menu")).matches("Games\n(.*\n)?V CAST Apps\n"));
		run("down", "fire");
		waitFor("Category");
		assertTrue(texts("Category").startsWith("V CAST Apps\n"));
	}
}
