package de.dravafen.lottoapp.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM broadcasts and hands them to {@link GCMIntentService}, where the message is processed.
 * <p/>
 * Working as a broadcast-receiver is just needed to receive the gcm message, because
 * we need to have our own intent-service so we can process the gcm message.
 */
public class GCMBroadcastReceiver extends android.support.v4.content.WakefulBroadcastReceiver {
    /**
     * Sets the result code only when a service is started; skipped broadcasts leave it unchanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.info("GCMBroadcastReceiver", "received a broadcast.");
        // Ignore broadcasts without a sender and instance-id broadcasts.
        String sender = intent.getExtras().getString("from");
        // A broadcast with no "from" extra, or one from "google.com/iid", starts nothing and holds
        // no wake lock.
        if (sender != null && !"google.com/iid".equals(sender)) {
            // Explicitly specify that GCMIntentService will handle the intent.
            ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
            AppLog.info("GCMBroadcastReceiver", "starting service: " + comp.toString());
            // Start the service, keeping the device awake while it is launching.
            startWakefulService(context, intent.setComponent(comp));
            setResultCode(Activity.RESULT_OK);
        }
    }
}
