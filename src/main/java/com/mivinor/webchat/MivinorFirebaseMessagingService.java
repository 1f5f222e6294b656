/*
 * Receives Firebase push messages and new tokens, passes each to the Capacitor push plugin, and
 * then decides whether to post a native chat notification itself. onMessageReceived checks the
 * data payload, notification permission and whether the payload names an event, then gets the
 * title and body from MivinorPushPayload and posts them through showChatNotification. Every
 * outcome, including a thrown exception, writes one diagnostics record under a single
 * SharedPreferences key, so the latest result can be read back later.
 */
package com.mivinor.webchat;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class MivinorFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MIVINORPush";

    private static final String CHANNEL_ID = "mivinor_chat_messages";
    private static final String PREFS_NAME = "mivinor_push_diagnostics";
    private static final String LAST_ANDROID_DISPLAY_DIAGNOSTICS = "last_android_display_diagnostics";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The plugin gets the message before any early return below, so the JavaScript side also
        // sees empty and count-only messages.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        boolean hasPayload = data != null && !data.isEmpty();
        // The keys are summarized before the try block so the catch block can still record them.
        String payloadKeys = summarizeKeys(data);

        try {
            if (!hasPayload) {
                storeDiagnostics("received-empty", payloadKeys, false, "empty-data");
                return;
            }

            // Nothing is posted when the user has turned notifications off, and the record says
            // why nothing appeared.
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                storeDiagnostics("received-permission-disabled", payloadKeys, false, "notifications-disabled");
                return;
            }

            if (!MivinorPushPayload.hasDisplayableEvent(data)) {
                storeDiagnostics("received-counts-only", payloadKeys, false, null);
                return;
            }
            showChatNotification(MivinorPushPayload.presentation(data));
            storeDiagnostics("displayed", payloadKeys, true, null);
        } catch (Exception exception) {
            // Some exceptions carry no message, so the simple class name is used to keep the error
            // field meaningful.
            String error = exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage();
            Log.w(TAG, "Unable to display Android push notification: " + sanitize(error));
            storeDiagnostics("display-error", payloadKeys, false, sanitize(error));
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        PushNotificationsPlugin.onNewToken(token);
    }

    private void showChatNotification(MivinorPushPayload.Presentation presentation) {
        // The package's launch intent is preferred, and MainActivity is targeted directly only
        // when the package manager returns none.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent(this, MainActivity.class);
        }
        // CLEAR_TOP with SINGLE_TOP reuses an activity already on top instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (presentation.roomId != null) {
            intent.putExtra("mivinor_room_id", presentation.roomId);
        }
        if (presentation.eventId != null) {
            intent.putExtra("mivinor_event_id", presentation.eventId);
        }

        // Hashing the event id gives a repeatable id, so a second push for the same event replaces
        // the first notification. Without an event id, the current time modulo Integer.MAX_VALUE
        // gives a non-negative int.
        int notificationId = presentation.eventId == null
            ? (int) (System.currentTimeMillis() % Integer.MAX_VALUE)
            : presentation.eventId.hashCode();
        // The notification id is also the request code, so PendingIntents for different events
        // stay separate, and FLAG_UPDATE_CURRENT only refreshes the extras for the same event.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(presentation.title)
            .setContentText(presentation.body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(presentation.body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent);

        if (presentation.roomName != null) {
            builder.setSubText(presentation.roomName);
        }
        if (presentation.roomId != null) {
            builder.setGroup("mivinor_room_" + presentation.roomId.hashCode());
        }

        NotificationManagerCompat.from(this).notify(notificationId, builder.build());
    }

    /**
     * Returns the key names sorted and comma-joined, for example {sender, event_id} becomes
     * "event_id,sender", so diagnostics show which fields arrived but not their values.
     */
    private String summarizeKeys(Map<String, String> data) {
        if (data == null || data.isEmpty()) {
            return "";
        }
        ArrayList<String> keys = new ArrayList<>(data.keySet());
        Collections.sort(keys);
        return String.join(",", keys);
    }

    /**
     * Builds the JSON by hand, so every string but the fixed status and channel goes through
     * escape(), whose redaction would hide a status of 24 or more characters. The same key is
     * overwritten each time, so only the latest record is kept.
     */
    private void storeDiagnostics(String status, String payloadKeys, boolean created, String error) {
        // The timestamp is written as a quoted string while notificationCreated is a bare boolean,
        // and the error field is left out entirely when null.
        String value = "{\"status\":\"" + status + "\","
            + "\"at\":\"" + System.currentTimeMillis() + "\","
            + "\"payloadKeys\":\"" + escape(payloadKeys) + "\","
            + "\"notificationCreated\":" + created + ","
            + "\"channelId\":\"" + CHANNEL_ID + "\""
            + (error == null ? "" : ",\"error\":\"" + escape(error) + "\"")
            + "}";
        // apply() writes asynchronously, so recording diagnostics does not block this thread on
        // disk.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putString(LAST_ANDROID_DISPLAY_DIAGNOSTICS, value)
            .apply();
        Log.i(TAG, "Android push diagnostics: " + value);
    }

    private String sanitize(String value) {
        if (value == null) return "";
        // Any run of 24 or more letters, digits or + / = _ - becomes "[redacted]", for example a
        // long token inside an exception message. Shorter words are left as they are.
        return value.replaceAll("[A-Za-z0-9+/=_-]{24,}", "[redacted]");
    }

    /**
     * Redacts first and then escapes. The backslash is escaped before the quote, so the
     * backslashes added for quotes are not doubled.
     */
    private String escape(String value) {
        if (value == null) return "";
        return sanitize(value)
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }
}
