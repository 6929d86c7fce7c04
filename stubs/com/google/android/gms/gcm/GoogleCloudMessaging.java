// Stand-in for Google's cloud messaging client (the push service is not rebuilt here): a
// registration gives a token made from the app's package and the sender ids, and is kept until
// unregistered; an empty sender id is refused as the service would.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

    /** The token that the service holds for this app, or null when none is registered. */
    public static volatile String registeredToken;

    private final String packageName;

    private GoogleCloudMessaging(Context context) {
        packageName = context.getPackageName();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        // The token is built locally, where the real client gets it from the service.
        registeredToken = packageName + ":" + String.join(",", senderIds);
        return registeredToken;
    }

    public void unregister() throws IOException {
        registeredToken = null;
    }

    public String getMessageType(Intent intent) {
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            return "gcm";
        }
        return null;
    }
}
