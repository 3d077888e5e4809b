/*
 * Sends the text in message to address as SMS, split by SmsManager into parts that each fit one
 * message; a caller fills context, message and address before running it and can clear them
 * afterwards.
 */
package com.alvomex.android.browser.exedoc;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import java.util.ArrayList;
import java.util.Iterator;

final class SmsSender implements Runnable
{
    protected Context context;
    protected String  message;
    protected String  address;
    
    protected final void clear() {
        this.context = null;
        this.message = null;
        this.address = null;
    }

    @Override
    public final void run()
    {
        SmsManager smsManager;

        try {
            smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(this.message);
            String smsMessage;
            Iterator<String> iter = parts.iterator();
            while (iter.hasNext()) {
                smsMessage = iter.next();
                // Each part gets a sent-status broadcast; the intent and request code are the
                // same, so every part shares one PendingIntent.
                Intent intent = new Intent("com.alvomex.android.browser.exedoc.action.sendSMS");
                // The sent report goes to this app only, and no other app may change it.
                intent.setPackage(this.context.getPackageName());
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        this.context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                smsManager.sendTextMessage(this.address, null, smsMessage, pendingIntent, null);
            }
        } catch (Exception e) {
            // An exception stops the loop, so later parts are not sent, and it is only printed.
            e.printStackTrace();
        }
        
        return;
    }
    
}
