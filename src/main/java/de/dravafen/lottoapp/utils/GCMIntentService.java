/*
 * Turns a GCM intent handed over by GCMBroadcastReceiver into a status-bar notification that opens
 * MainActivity with a page key. onHandleIntent URL-decodes the title, message and pagekey extras,
 * substitutes a default title, and calls showNotification only for plain messages with non-empty
 * extras. It then releases the receiver's wake lock in every case that returns normally.
 */
package de.dravafen.lottoapp.utils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.dravafen.lottoapp.MainActivity;
import de.dravafen.lottoapp.stlg.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * This service handles the intents from GCM.<br/>
 * The aim of this service is to create and display a notification on the notificationbar of the device.
 */
public class GCMIntentService extends IntentService {

    /**
     * Fetched anew on each showNotification call and used only there.
     */
    private NotificationManager notificationManager;

    public GCMIntentService() {
        // IntentService uses this name for its worker thread, so onHandleIntent runs off the main
        // thread, one intent at a time.
        super("GcmIntentService");
    }

    private void showNotification(String title, String content, String pagekey) {
        AppLog.info("GCMIntentService", "creating notification with title: '" + title + "', content: '" + content +
                "' and pagekey: '" + pagekey + "'.");
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentTitle(title);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentText(content);
        mBuilder.setAutoCancel(true);
        // The pattern alternates off and on durations in milliseconds: start at once, vibrate 100,
        // pause 100, vibrate 100.
        mBuilder.setVibrate(new long[]{0, 100, 100, 100});
        Intent contentIntent = new Intent(this, MainActivity.class);
        // With both flags, an existing MainActivity on the stack is reused and receives the intent
        // instead of a new instance being stacked.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra("pagekey", pagekey);
        int requestCode;
        try {
            // A numeric key such as "17" gives request code 17; null or non-numeric keys throw
            // NumberFormatException and fall back to 0.
            requestCode = Integer.valueOf(pagekey);
        } catch (NumberFormatException nfe) {
            requestCode = 0;
        }
        // FLAG_UPDATE_CURRENT makes a later notification with the same request code replace the
        // extras of the earlier PendingIntent.
        PendingIntent contentPendingIntent = PendingIntent.getActivity(this, requestCode, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentPendingIntent);
        AppLog.info("GCMIntentService", "added intent to notification. With request-code: " + requestCode);
        AppLog.info("GCMIntentService", "sending notification to notificationbar.");
        // The request code doubles as notification id, so a second message with key "17" replaces
        // the first notification rather than adding one.
        notificationManager.notify(requestCode, mBuilder.build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AppLog.info("GCMIntentService", "handling intent from GCM");
        Bundle extras = intent.getExtras();
        String message = "";
        String title = "";
        String pagekey = "";
        try {
            // Extras may be missing, e.g. for GCM messages other than plain messages.
            String rawTitle = extras.getString("title");
            // decode turns "+" into spaces and %XX sequences into UTF-8 characters; a missing
            // extra stays null.
            title = rawTitle == null ? null : URLDecoder.decode(rawTitle, "UTF-8");
            String rawMessage = extras.getString("message");
            message = rawMessage == null ? null : URLDecoder.decode(rawMessage, "UTF-8");
            String rawPagekey = extras.getString("pagekey");
            pagekey = rawPagekey == null ? null : URLDecoder.decode(rawPagekey, "UTF-8");
        } catch (UnsupportedEncodingException uee) {
            AppLog.error("GCMIntentService", "Encoding not supported. Exception is "+uee,uee);
        }
        if (title == null) {
            title = "Benachrichtigung";
        }
        // Determine the type of the GCM message.
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this.getApplicationContext());
        String messageType = gcm.getMessageType(intent);

        // Empty extras or non-message types show nothing, but still reach the wake-lock release
        // below.
        if (!extras.isEmpty()) {
            // Only plain messages are shown as notification.
            if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                showNotification(title, message, pagekey);
                AppLog.info("GCMIntentService", "Received: " + extras.toString());
            }
        }
        // Release the wake lock held by GCMBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
}
