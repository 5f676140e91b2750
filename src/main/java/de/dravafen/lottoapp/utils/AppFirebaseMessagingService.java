/*
 * Handles Firebase Cloud Messaging events. When a new token arrives it stores the id, and if a
 * different earlier id existed it asks GCMManager to update the backend. When a data message
 * arrives it URL-decodes the title and text and posts a system notification. The managers are
 * fetched in onCreate and used by the later callbacks. Each notification opens MainActivity with
 * the message's pagekey as an extra and gets its own time-based ids, so several notifications can
 * be shown side by side.
 */
package de.dravafen.lottoapp.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.dravafen.lottoapp.MainActivity;
import de.dravafen.lottoapp.stlg.R;

import java.net.URLDecoder;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    public static final String FCM_TOKEN_KEY = "fcmTokenKey";
    private static final String TAG = "AppFirebaseMessagingService";
    /**
     * Set in onCreate; the callbacks depend on onCreate having run before them.
     */
    private GCMManager iGCMManager;
    private PropertyManager iPropManager;

    /**
     * Notification ID for manager
     */
    public static final int cNOTIFICATION_ID = 1;
    private static final String cMESSAGE_TITLE = "title";
    private static final String cMESSAGE_CONTENT = "message";
    private static final String cMESSAGE_PAGEKEY = "pagekey";
    NotificationCompat.Builder iBuilder;

    private NotificationManager iNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        iPropManager = PropertyManager.getInstance(null);
        iGCMManager = GCMManager.getInstance(getApplicationContext());
    }

    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);

        try {
            // The earlier id is read before the new one is stored, and both are passed to
            // updateTokenToServer to be compared.
            String oldToken = iGCMManager.getRegistrationId();
            Log.e("Firebase", "Old token is: " + oldToken);
            Log.e("Firebase", "received token: " + registrationId);
            iPropManager.setProperty("internal/appdata", "gcm.registrationid",
                    registrationId);
            this.updateTokenToServer(registrationId, oldToken);

        } catch (Exception e) {
            // Any failure, such as a manager that was never set, is only printed, and the callback
            // still returns normally.
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // Only the data payload is read; title, message and pagekey may each be absent, in which
        // case they are null.
        String title = remoteMessage.getData().get(cMESSAGE_TITLE);
        String message = remoteMessage.getData().get(cMESSAGE_CONTENT);
        String pagekey = remoteMessage.getData().get(cMESSAGE_PAGEKEY);
        String cTitleMessage = title;
        if (title != null) {
            try {
                // Decoding turns "Neue%20Ziehung" or "Neue+Ziehung" into "Neue Ziehung"; a
                // malformed title becomes empty and does not fall back to the default title.
                cTitleMessage = URLDecoder.decode(title, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
                cTitleMessage = "";
            }
        }
        String cBodyMessage = "";

        try {
            if (message != null) {
                // A missing or undecodable message leaves the body empty.
                cBodyMessage = URLDecoder.decode(message, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cTitle = "Benachrichtigung";
        // The default title is used only when the payload had no title at all.
        sendNotification((cTitleMessage == null ? cTitle : cTitleMessage), cBodyMessage, pagekey);
    }

    private void sendNotification(String messageTitle, String messageBody, String pagekey) {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and drops the activities above
        // it, so no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(cMESSAGE_PAGEKEY, pagekey);

        // A time-based request code makes each PendingIntent distinct; with a fixed code,
        // FLAG_UPDATE_CURRENT would replace the pagekey extra of earlier notifications that are
        // still shown.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.firebase_default_channel);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.push_icon)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Registering a channel id that already exists still leaves a single channel, so
                // this step can run for every message.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Lotto HESSEN Benachrichtigungen",
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The millisecond clock cast to int gives each notification its own id, so a new one
            // appears next to older ones and does not replace them.
            notificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());
        }
    }

    /**
     * Send registrationId to server
     */
    private void updateTokenToServer(final String aNewRegistrationId,
                                     final String aOldRegistrationId) {
        // Nothing is sent when there is no earlier id (null, cKEY_NOT_EXIST or
        // "NO_REGISTRATION_ID"), because there is no old entry to replace.
        if (aOldRegistrationId == null
                || aOldRegistrationId.equals(PropertyManager.cKEY_NOT_EXIST)
                || aOldRegistrationId.equals("NO_REGISTRATION_ID")) {
            return;
        } else if (aOldRegistrationId.equals(aNewRegistrationId)) {
            return;
        }

        Log.e(TAG, "Token from firebase changed! Update new Token to server: " + aNewRegistrationId);

        this.iGCMManager.updateRegistraionIdInBackend(aOldRegistrationId, aNewRegistrationId);

    }

}
