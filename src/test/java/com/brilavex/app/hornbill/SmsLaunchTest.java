package com.brilavex.app.hornbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SmsLaunchTest extends PhoneTest {
	/** An SMS as the platform delivers it: an ordered SMS_RECEIVED broadcast with a GSM deliver PDU. */
	private static void receiveSms(String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// no SMSC; SMS-DELIVER; sender 5555550199; protocol 0; UCS-2; time stamp
		pdu.write(new byte[] { 0, 4, 10, (byte) 0x81, 0x55, 0x55, 0x55, 0x05, (byte) 0x91, 0, 8, 0x21, 0x10, 0x10, 0x21, 0x43, 0x65, 0 });
		byte[] body = text.getBytes("UTF-16BE");
		pdu.write(body.length);
		pdu.write(body);
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { pdu.toByteArray() });
		sms.putExtra("format", "3gpp");
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sms, "android.permission.RECEIVE_SMS");
	}

	@Test
	public void smsWithTheTellAFriendPrefixOpensItsRequestAndOtherSmsPassOn() throws Exception {
		launchAndAcceptTerms();

		// the phone's messaging app, after the store's receiver
		final List<String> passedOn = new ArrayList<String>();
		IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		filter.setPriority(-1);
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				passedOn.add(SmsMessage.createFromPdu((byte[]) ((Object[]) intent.getExtras().get("pdus"))[0]).getDisplayMessageBody());
			}
		}, filter);

		receiveSms("See you at 8");
		run("wait 100");
		assertEquals("[See you at 8]", passedOn.toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		receiveSms("Try Laser Pong //VZWbodpa4242:id/1002");
		run("wait 100");
		assertEquals(1, passedOn.size());
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(HornbillActivity.class.getName(), launch.getComponent().getClassName());
		phone.controller.newIntent(launch);
		waitFor("ContentSummary");
		assertTrue(texts("ContentSummary").contains("Laser Pong"));
	}
}
