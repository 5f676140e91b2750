// Stand-in for Google Cloud Messaging (play-services-gcm), which no registry serves: a Google
// service that cannot be had here. register() hands out one registration id per app install and
// sender, kept in the app's preferences; getMessageType() reads the type a message carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // A new instance on each call, unlike the library's single shared one.
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        SharedPreferences prefs = context.getSharedPreferences("gcm.standin", Context.MODE_PRIVATE);
        String key = "registration." + senderIds[0];
        String id = prefs.getString(key, null);
        if (id == null) {
            // Made locally with no network call, unlike the library, which asks Google's servers.
            id = "gcm-" + UUID.randomUUID();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /**
     * The type named in the message's "message_type" extra; a message without one is a plain
     * message.
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
