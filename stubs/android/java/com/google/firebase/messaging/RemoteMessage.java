// Stand-in for Firebase Cloud Messaging: a message as delivered, read from the delivery intent's extras.
// "gcm.notification.body" is the notification body; other "gcm." and "google." keys are the push
// service's own; every other string extra is a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String body = null;
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            if (value == null) { continue; }
            if (key.equals("gcm.notification.body")) {
                body = value;
            } else if (!key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, value);
            }
        }
        notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
