/*
 * Checks that back at the root asks to exit, that the right choice stays on the list and that the
 * left choice offers a shortcut. Confirming the offer broadcasts an install-shortcut intent whose
 * inner intent resolves to HornbillActivity, and the activity then finishes.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ExitTest extends PhoneTest {
	@Test
	public void backAtTheRootAsksToExitThenOffersAShortcutSendsItAndEndsTheApp() throws Exception {
		launchAndAcceptTerms();
		run("back");
		waitFor("ExitConfirm");
		run("right", "fire");
		waitFor("Category");
		run("back");
		waitFor("ExitConfirm");
		run("left", "fire");
		waitFor("AddShortcut");
		// The app is still running while the shortcut offer shows; only the answer to it ends the
		// app.
		assertFalse(phone.controller.get().isFinishing());
		run("fire");
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(sent.size() - 1).getAction());
		// the shortcut opens the store, as the launcher resolves it
		Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		// Resolving through the package manager checks that the manifest really lets the
		// shortcut's intent open an activity.
		ResolveInfo opens = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(shortcut, 0);
		assertNotNull("the shortcut opens nothing: " + shortcut, opens);
		assertEquals(HornbillActivity.class.getName(), opens.activityInfo.name);
		assertTrue(phone.controller.get().isFinishing());
	}
}
