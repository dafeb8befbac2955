package com.rallelin.iirsi.loginandupdate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
*   Reads the OTP out of an incoming SMS and hands it to OtpActivity ("SmsBroadcast", extra "code")
* */

public class OtpSmsReceiver extends BroadcastReceiver {

    // The first run of exactly six digits in the message text
    private static final Pattern OTP_CODE = Pattern.compile("(?<!\\d)\\d{6}(?!\\d)");

    @Override
    public void onReceive(Context context, Intent intent) {
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            Matcher matcher = OTP_CODE.matcher(message.getMessageBody());
            if (matcher.find()) {
                // Kept inside the app; OtpActivity only takes it from senders holding RECEIVE_SMS, as the app does
                context.sendBroadcast(new Intent("SmsBroadcast").setPackage(context.getPackageName())
                        .putExtra("code", matcher.group()));
                return;
            }
        }
    }
}
