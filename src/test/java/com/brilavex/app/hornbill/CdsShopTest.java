package com.brilavex.app.hornbill;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import catalog.CatalogStore;

import com.brilavex.common.ui.UiManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import start.Phone;

public class CdsShopTest extends CdsTest {
	@Test
	public void aFreeItemIsInstalledThenInHistoryRatedAndToldAFriendAndAPricedOneIsRefusedByBilling() throws Exception {
		launchOnCds();
		// a free item: its package comes in the purchase answer, goes to the installer, and the download is confirmed
		run("press 80 173", "release 80 173"); // Tools
		waitFor("Category", "Utilities");
		run("press 80 133", "release 80 133");
		waitFor("Category", "Flash Light");
		run("press 80 133", "release 80 133");
		waitFor("ContentSummary", "Flash Light");
		run("press 265 164", "release 265 164"); // Download
		waitFor("AdviceOfCharge");
		run("fire");
		for (int i = 0; i < 100 && server.getDeliveryNotifications().isEmpty(); i++) {
			phone.idle(100);
		}
		assertEquals("flash_light", server.getDeliveryNotifications().get(0).item);
		assertEquals(0, server.getDeliveryNotifications().get(0).code);
		assertArrayEquals(Files.readAllBytes(new File("stubs/catalog/data/packages/flash_light.apk").toPath()), Files.readAllBytes(
				new File(phone.opened.get(0).getData().getPath()).toPath()));
		// (the licence the app then asks for is refused: the stand-in refuses every licence)

		// the next start: History, the item's details, rate it, tell a friend
		restart();
		waitFor("Category");
		touch("Category", "History");
		waitFor("History", "Flash Light");
		run("press 80 110", "release 80 110");
		waitFor("ContentSummary", "Rate");
		touch("ContentSummary", "rate");
		waitFor("RatingsDialog");
		touch("RatingsDialog", "star_4");
		touch("RatingsDialog", "button2"); // OK
		waitFor("ContentSummary", "Tell a friend");
		assertEquals(4, (int) server.getRatings(Phone.MSISDN).get("flash_light"));
		touch("ContentSummary", "tell");
		waitFor("ChooseSingleFriend");
		run("wait 1000", "text 5555550199"); // a number: the list offers it
		for (int i = 0; i < 50 && UiManager.findRect("ChooseSingleFriend", "__FriendNumeric") == null; i++) {
			phone.idle(100);
		}
		touch("ChooseSingleFriend", "__FriendNumeric");
		waitFor("TellMessage");
		touch("TellMessage", "sendMessage");
		waitFor("ToldAFriend");
		CatalogStore.Event told = server.getTellAFriendLog().get(0);
		assertEquals("flash_light 5555550199 From " + Phone.MSISDN + ":Have a look at this app! ", told.item + " " + told.number + " " + told.message);

		// a priced item: the billing refusal
		run("fire");
		waitFor("ContentSummary");
		touch("ContentSummary", "Categories");
		waitFor("Category", "Games");
		run("press 80 133", "release 80 133");
		waitFor("Category", "Action");
		run("press 80 133", "release 80 133");
		waitFor("Category", "Laser Pong");
		run("press 80 193", "release 80 193");
		waitFor("ContentSummary", "Laser Pong");
		run("press 265 164", "release 265 164"); // Buy
		waitFor("AdviceOfCharge", "$1.99");
		run("fire");
		waitFor("InsufficientFunds");
		assertEquals(1, server.getPurchaseHistory(Phone.MSISDN).size());
	}
}
