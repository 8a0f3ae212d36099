/*
 * Walks the tell-a-friend flow by tapping screen coordinates. For the weather item, the server
 * refuses the recommendation and the NoTellIncompatible notice leads back to the summary. For a
 * game, two contacts found through the filter are told, and the server logs one event per number.
 * Last, a choice of two contacts is dropped by going back and typing a single number, and only
 * that number reaches the server.
 */
package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import catalog.CatalogStore;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import start.Phone;

public class TellAFriendTest extends PhoneTest {
	@Test
	public void tellsFriendsPickedFromThePhonesContactsUnlessTheItemRefuses() throws Exception {
		launchAndAcceptTerms();
		run("press 80 253", "release 80 253"); // News and Weather
		waitFor("Category", "Weather Now");
		run("press 80 133", "release 80 133");
		waitFor("ContentSummary", "Weather Now");
		run("press 160 227", "release 160 227"); // Tell a friend
		waitFor("ChooseSingleFriend", "Dan Ross");
		assertFalse(texts("ChooseSingleFriend").contains("Cy Young"));
		run("press 160 175", "release 160 175", "press 126 450", "release 126 450"); // Dan Ross, Done
		waitFor("TellMessage", "To 1 contact");
		run("press 127 450", "release 127 450"); // Send
		// Weather Now is refused for telling, so the notice appears instead of the sent screen,
		// and fire returns to the item's summary.
		waitFor("NoTellIncompatible", "This app cannot be recommended to that phone.");
		run("fire");
		waitFor("ContentSummary", "Weather Now");

		run("press 39 451", "release 39 451"); // Apps
		waitFor("Category", "Games");
		run("press 80 133", "release 80 133");
		waitFor("Category", "Action");
		run("press 80 133", "release 80 133");
		waitFor("Category", "Astro Miner");
		run("press 80 133", "release 80 133");
		waitFor("ContentSummary", "Astro Miner");
		run("press 160 227", "release 160 227");
		waitFor("ChooseSingleFriend", "Dan Ross");
		run("press 160 60", "release 160 60", "text lee"); // the filter
		// The filter "lee" keeps both Lee contacts, each with an empty check mark "( )". Ann Lee's
		// number shows here as 555-555-0101 but reaches the server below as 5555550101.
		assertTrue(texts("ChooseSingleFriend").contains("( )\nAnn Lee (mobile)\n555-555-0101\n( )\nBob Lee (mobile)\n5555550102\n"));
		assertFalse(texts("ChooseSingleFriend").contains("Dan Ross"));
		run("press 160 95", "release 160 95", "press 160 135", "release 160 135", "press 126 450", "release 126 450"); // both, Done
		// 116 is the count of characters left for the message; typing the two letters of "Go"
		// takes it to 114 on the next check.
		waitFor("TellMessage", "To 2 contacts\nHave a look at this app!\n116");
		run("text Go");
		waitFor("TellMessage", "Have a look at this app!Go\n114");
		run("press 127 450", "release 127 450"); // Send
		waitFor("ToldAFriend", "Your message was sent.");
		// Sending goes on after the ToldAFriend screen shows, so the loop idles the phone in 100
		// ms steps, at most 50 times (5 s), until both requests are logged.
		for (int i = 0; i < 50 && server.getTellAFriendLog().size() < 2; i++) {
			phone.idle(100); // one request for each friend
		}
		Set<String> numbers = new TreeSet<>();
		for (CatalogStore.Event e : server.getTellAFriendLog()) {
			assertEquals("astro_miner", e.item);
			// The server gets the text prefixed with "From ", the phone's MSISDN and a colon, and
			// followed by a trailing space.
			assertEquals("From " + Phone.MSISDN + ":Have a look at this app!Go ", e.message);
			numbers.add(e.number);
		}
		// The TreeSet sorts the numbers, so the order in which the two requests arrived does not
		// matter.
		assertEquals("[5555550101, 5555550102]", numbers.toString());

		// two friends and Done, back, then one typed number: only that number is told
		run("fire");
		waitFor("ContentSummary", "Astro Miner");
		run("press 160 227", "release 160 227");
		waitFor("ChooseSingleFriend", "Bob Lee");
		run("press 160 95", "release 160 95", "press 160 135", "release 160 135", "press 126 450", "release 126 450"); // both, Done
		waitFor("TellMessage", "To 2 contacts");
		run("back");
		waitFor("ChooseSingleFriend", "Bob Lee");
		// Three DEL keys clear the earlier filter "lee" before the number is typed into the same
		// field.
		run("press 160 60", "release 160 60", "key DEL", "key DEL", "key DEL", "text 5555550104");
		waitFor("ChooseSingleFriend", "5555550104");
		run("press 160 95", "release 160 95"); // the number
		waitFor("TellMessage");
		run("press 127 450", "release 127 450"); // Send
		waitFor("ToldAFriend", "Your message was sent.");
		for (int i = 0; i < 50 && server.getTellAFriendLog().size() < 3; i++) {
			phone.idle(100);
		}
		numbers.clear();
		// The first two log entries belong to the earlier send, so only entries from index 2 on
		// come from this one.
		for (CatalogStore.Event e : server.getTellAFriendLog().subList(2, server.getTellAFriendLog().size())) {
			numbers.add(e.number);
		}
		assertEquals("[5555550104]", numbers.toString());
	}
}
