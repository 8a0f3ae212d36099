package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TellAFriendTest extends PhoneTest {
	/** The phone's contacts: id, name, mobile number (one has none). */
	public static class Contacts extends ContentProvider {
		static final String[][] PEOPLE = { { "1", "Ann Lee", "555-555-0101" }, { "2", "Bob Lee", "5555550102" },
				{ "3", "Cy Young", null }, { "4", "Dan Ross", "5555550104" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			boolean phones = uri.equals(Phone.CONTENT_URI);
			MatrixCursor c = new MatrixCursor(phones ? new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE }
					: new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			for (String[] p : PEOPLE) {
				if (!phones) {
					c.addRow(new Object[] { p[0], p[2] == null ? "0" : "1" });
				} else if (selection.endsWith(" " + p[0])) {
					c.addRow(new Object[] { p[1], p[2], Phone.TYPE_MOBILE });
				}
			}
			return c;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void tellsFriendsPickedFromThePhonesContactsAboutAnItemThatAllowsIt() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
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
		run("press 160 60", "release 160 60", "text lee");
		assertTrue(texts("ChooseSingleFriend").contains("lee\n"));
		assertTrue(texts("ChooseSingleFriend").contains("( )\nAnn Lee (mobile)\n555-555-0101\n( )\nBob Lee (mobile)\n5555550102\n"));
		assertFalse(texts("ChooseSingleFriend").contains("Dan Ross"));
		run("press 160 95", "release 160 95", "press 160 135", "release 160 135", "press 126 450", "release 126 450");
		waitFor("TellMessage", "To 2 contacts\nHave a look at this app!\n116");
		run("text Go");
		waitFor("TellMessage", "Have a look at this app!Go\n114");
		run("press 127 450", "release 127 450");
		waitFor("ToldAFriend", "Your message was sent.");
		assertEquals(2, server.getTellAFriendLog().size());
		for (int i = 0; i < 2; i++) {
			assertEquals("astro_miner", server.getTellAFriendLog().get(i).item);
			assertEquals("555555010" + (i + 1), server.getTellAFriendLog().get(i).number);
			assertEquals("From " + start.Phone.MSISDN + ":Have a look at this app!Go ", server.getTellAFriendLog().get(i).message);
		}
	}
}
