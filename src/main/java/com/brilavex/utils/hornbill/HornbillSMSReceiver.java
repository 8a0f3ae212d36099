package com.brilavex.utils.hornbill;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.SmsMessage;

import com.brilavex.common.app.ClockworkApplication;
import com.brilavex.logger.hornbill.HLogger;

public class HornbillSMSReceiver extends BroadcastReceiver {
        public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
        public static final String TELL_A_FRIEND_PREFIX_1 = "//VZWbodpa4242:";
        public static final String TELL_A_FRIEND_PREFIX_2 = "vzw://";

        @Override
         public void onReceive(Context context, Intent intent) {
             Bundle extras;
             String action = intent.getAction();
             if (action.equals(SMS_RECEIVED)) {
                 HLogger.info("HornbillSMSReceiver", "Received message");
                 extras = intent.getExtras();
                 // Each element is one raw PDU byte array; a long SMS arrives as several, and they
                 // are appended in order to rebuild the full text.
                 Object[] pdus = (Object[])extras.get("pdus");

                 if (pdus == null) {
                     HLogger.info("HornbillSMSReceiver", "Zero pdus -- exiting.");
                     return;
                 }

                 SmsMessage[] message = new SmsMessage[pdus.length];
                 StringBuilder body = new StringBuilder();
                 for (int i = 0; i < pdus.length; i++) {
                     message[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                     body.append(message[i].getDisplayMessageBody());
                 }
                 if (pdus.length > 0) {
                     String msgStr = body.toString();
                     HLogger.info("HornbillSMSReceiver", "Message length: " + msgStr.length());

                     String prefixStr = TELL_A_FRIEND_PREFIX_1;
                     int indexOfPrefix = msgStr.indexOf(prefixStr);

                     if (indexOfPrefix == -1) {
                        prefixStr = TELL_A_FRIEND_PREFIX_2;
                        indexOfPrefix = msgStr.indexOf(prefixStr);
                     }

                     if (indexOfPrefix != -1) {
                         // abortBroadcast only stops delivery for an ordered broadcast, as
                         // SMS_RECEIVED is.
                         this.abortBroadcast(); // don't pass this SMS message on to other receivers
                         int indexOfSubstring = indexOfPrefix + prefixStr.length();
                         String payload = msgStr.substring(indexOfSubstring);
                         payload = payload.trim();
                         HLogger.info("HornbillSMSReceiver", "Payload: " + payload);
                         notifyODP(context, payload);
                     }
                 }
             } else {
                HLogger.info("HornbillSMSReceiver", "Action received: " + action);
                HLogger.info("HornbillSMSReceiver", "Not an SMS; ignoring.");
             }
        }

        private Vibrator getSystemService(String s) {
            return null;
        }

         private void notifyODP(Context context, String payload) {
             Intent intent = new Intent();
             // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
             // The reorder flag brings an existing instance forward instead of stacking a new one.
             int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
             intent.setComponent(new ComponentName("com.brilavex.app.hornbill", "com.brilavex.app.hornbill.HornbillActivity"));
             intent.addFlags(flags);
             intent.putExtra("request", "vzw://" + payload);
             ClockworkApplication.getApplicationDelegate();

             // Uses the Context's vibrator service for a 500 ms pulse before the activity starts.
             Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
             vib.vibrate(500);
             context.startActivity(intent);
         }
     }
