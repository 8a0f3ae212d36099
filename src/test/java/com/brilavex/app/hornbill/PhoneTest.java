package com.brilavex.app.hornbill;

import static org.junit.Assert.fail;

import android.content.Intent;
import android.view.View;

import catalog.CatalogServer;

import com.brilavex.common.app.AppState;
import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.common.nodes.Node;
import com.brilavex.common.ui.Rect;
import com.brilavex.common.ui.Text;
import com.brilavex.common.ui.UiManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import start.Phone;
import start.PhoneRunner;

/**
 * A job run from the program's start, as the README's start runs it: the catalog stand-in on this
 * machine and the app on Robolectric's phone, driven with the start's commands.
 */
@RunWith(PhoneRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PhoneTest {
	protected CatalogServer server;
	protected Phone phone;
	/** What the phone printed. */
	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void startServer() throws Exception {
		server = newServer();
		server.start();
	}

	/** The catalog stand-in this test runs against. */
	protected CatalogServer newServer() throws Exception {
		return new CatalogServer(0, new File("stubs/catalog/data"), null);
	}

	@After
	public void stop() {
		if (phone != null) {
			phone.close();
		}
		server.stop();
	}

	protected String aluUrl() {
		return server.getBaseUrl() + CatalogServer.PROXY_PATH;
	}

	/**
	 * Starts the app as the start does, with the launch request given (or null): the first time
	 * with a new phone, afterwards with the phone's launch.
	 */
	protected void launch(String request) throws Exception {
		if (phone == null) {
			phone = new Phone(aluUrl(), request);
			phone.out = new PrintStream(printed, true);
		} else {
			run("launch" + (request == null ? "" : " " + request));
		}
	}

	/** Starts the app without a request as on the first start: accepts the tutorial and terms, up to the root list. */
	protected void launchAndAcceptTerms() throws Exception {
		launchAndAcceptTerms(null);
		waitFor("Category");
	}

	/** Starts the app as on the first start, with the launch request given (or null), and accepts the tutorial and terms. */
	protected void launchAndAcceptTerms(String request) throws Exception {
		launch(request);
		waitFor("Tutorial");
		run("fire");
		waitFor("Terms");
		run("fire");
	}

	/** Ends the app and starts it again as a person does, keeping what it stored. */
	protected void restart() throws Exception {
		phone.close();
		launch(null);
	}

	/** Hands the app the start's commands, one a line. */
	protected void run(String... commands) throws Exception {
		for (String c : commands) {
			if (!phone.command(c)) {
				fail("unknown command " + c);
			}
		}
	}

	/** Touches the middle of the node on the screen, as a finger does. */
	protected void touch(String screen, String node) throws Exception {
		Rect r = UiManager.findRect(screen, node);
		int x = r.getLastAbsX() + r.getRect().w / 2, y = r.getLastAbsY() + r.getRect().h / 2;
		run("press " + x + " " + y, "release " + x + " " + y);
	}

	/** Touches the middle of the view of the activity in front, as a finger does. */
	protected void touch(View view) throws Exception {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		int x = at[0] + view.getWidth() / 2, y = at[1] + view.getHeight() / 2;
		run("press " + x + " " + y, "release " + x + " " + y);
	}

	/** What the phone opened outside the app last. */
	protected Intent last() {
		return phone.opened.get(phone.opened.size() - 1);
	}

	/** Opens the Testing screen with the menu of a list and touches the item. */
	protected void testing(String item) throws Exception {
		run("menu");
		waitFor("DefaultMenuDebug");
		touch("DefaultMenuDebug", "test");
		waitFor("Testing");
		touch("Testing", item);
	}

	/** The screen the app shows now. */
	protected static String screen() {
		ClockworkApplication app = ClockworkApplication.getInstance();
		AppState state = app == null ? null : app.getCurrentState();
		return state == null ? null : state.getCurScreenName();
	}

	/** Lets the app work until it shows the screen and has loaded it, for at most 30 seconds. */
	protected void waitFor(String screen) throws Exception {
		waitFor(screen, "");
	}

	/** Lets the app work until it shows the screen, has loaded it and shows the text, for at most 30 seconds. */
	protected void waitFor(String screen, String text) throws Exception {
		// It idles at least once, so the screen is drawn (and takes keys) before this returns.
		for (int i = 0; i == 0 || i < 300 && !shows(screen, text); i++) {
			phone.idle(100);
		}
		if (!shows(screen, text)) {
			fail("expected screen " + screen + " showing " + text + " but the app shows " + screen() + (loading() ? ", loading" : "")
					+ (screen.equals(screen()) ? ":\n" + texts(screen) : ""));
		}
	}

	/** Whether the app's current state is at the screen, has loaded it, the display has activated it, and it shows the text. */
	private static boolean shows(String screen, String text) {
		return screen.equals(screen()) && !loading() && UiManager.getScreen(screen).getFlag(13) && texts(screen).contains(text);
	}

	private static boolean loading() {
		AppState state = ClockworkApplication.getInstance().getCurrentState();
		return state != null && state.getIsLoading();
	}

	/** The texts that the node and the shown nodes below it show, in order, one a line. */
	protected static String texts(Node node) {
		StringBuilder b = new StringBuilder();
		if (node instanceof Text && ((Text) node).getDisplayText() != null) {
			b.append(((Text) node).getDisplayText()).append('\n');
		}
		for (int i = 0; i < node.getNumChildren(); i++) {
			Node child = node.getChild(i);
			if (child.activity >= 0 && (!(child instanceof Rect) || ((Rect) child).getVisible())) {
				b.append(texts(child));
			}
		}
		return b.toString();
	}

	/** The texts that the screen shows. */
	protected static String texts(String screen) {
		return texts(UiManager.getScreen(screen));
	}
}
