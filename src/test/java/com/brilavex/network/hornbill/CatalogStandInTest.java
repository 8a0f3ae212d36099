/*
 * Drives the app's ALUODPClient against the catalog server directly, without the UI. A login fills
 * a root category, and a category request with a price sort returns one page. Each listener
 * completes a CompletableFuture, so the test blocks on the asynchronous answer with a 20-second
 * limit, and any error passed to a listener resurfaces from get().
 */
package com.brilavex.network.hornbill;

import static org.junit.Assert.assertEquals;

import com.brilavex.app.hornbill.Bookmarks;
import com.brilavex.app.hornbill.PhoneTest;
import com.brilavex.app.hornbill.model.Category;
import com.brilavex.app.hornbill.model.History;
import com.brilavex.common.network.TransactionPool;
import com.brilavex.platform.android.AndroidPlatformAdapter;
import com.brilavex.utils.hornbill.HornbillPlatformAdapter;
import com.brilavex.utils.hornbill.IDPair;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CatalogStandInTest extends PhoneTest {
	@Test
	public void logsInThenPagesACategorySortedByPriceThroughTheAppsClient() throws Exception {
		launch(null);
		// launch starts the app first; the client built here is then given a pool of two
		// transactions and the server URL.
		ALUODPClient client = new ALUODPClient(new TransactionPool(2), aluUrl(), AndroidPlatformAdapter.getInstance(),
				HornbillPlatformAdapter.getInstance());

		CompletableFuture<Object> login = new CompletableFuture<>();
		Category root = new Category();
		root.setId(new IDPair((byte) 2, "0"));
		client.logIn(new ODPLoginListener() {
			public void loginComplete() {
				login.complete(null);
			}

			public void error(Throwable t) {
				login.completeExceptionally(t);
			}
		}, root, new Bookmarks(), new History());
		// get throws an ExecutionException wrapping the listener's error, or a TimeoutException
		// after 20 seconds.
		login.get(20, TimeUnit.SECONDS);
		// The login fills the passed root in place, here with four children.
		assertEquals(4, root.getChildCount());

		CompletableFuture<Category> page = new CompletableFuture<>();
		client.requestCategory(new IDPair((byte) 2, "games_action"), new ODPCategoryListener() {
			public void categoryReceived(Category c) {
				page.complete(c);
			}

			public void error(Throwable t) {
				page.completeExceptionally(t);
			}
		}, new Category(), "Suggested Price_ desc", 0, 2);
		Category c = page.get(20, TimeUnit.SECONDS);
		// The category holds 3 children in all, but only the 2 on the page are delivered, so the
		// two counts differ.
		assertEquals(3, c.getTotalChildren());
		assertEquals(2, c.getChildCount());
		assertEquals("Night Raid", c.getChild(0).getName());
		assertEquals("Laser Pong", c.getChild(1).getName());
	}
}
