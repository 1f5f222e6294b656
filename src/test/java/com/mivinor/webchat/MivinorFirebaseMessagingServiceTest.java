/*
 * Calls the messaging service directly with RemoteMessage data maps, then checks three outputs.
 * The first is the scripts the push plugin sends to page listeners registered through listen. The
 * second is the notifications posted to the shadow NotificationManager. The third is a JSON
 * diagnostics record in shared preferences. Every delivery outcome overwrites that record, so
 * diagnostics() always reads the newest one. The tap test closes the loop: the notification's
 * content intent is fed back into the launched activity and must route the page to the room.
 */
package com.mivinor.webchat;

import static com.mivinor.webchat.Start.finishPage;
import static com.mivinor.webchat.Start.launch;
import static com.mivinor.webchat.Start.launchIntent;
import static com.mivinor.webchat.Start.listen;
import static com.mivinor.webchat.Start.messagingService;
import static com.mivinor.webchat.Start.remoteMessage;
import static com.mivinor.webchat.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MivinorFirebaseMessagingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);

    @Test
    public void chatMessageReachesPluginAndShowsOneNotificationThatRoutesToRoom() throws Exception {
        ActivityController<MainActivity> controller = launch(launchIntent());
        WebView webView = controller.get().getBridge().getWebView();
        // The shell page is finished first, so the intent replayed from the tap can route in
        // place.
        finishPage(webView, "https://localhost/");
        listen(webView, "pushNotificationReceived");
        Map<String, String> data = Map.of("sender", "@alice:chat.example", "room_id", "!r:chat.example",
            "event_id", "$e1", "content_body", "Hello there", "room_alias", "#team:chat.example");
        // The same message is delivered twice, and exactly one notification must be posted.
        messagingService().onMessageReceived(remoteMessage(data));
        messagingService().onMessageReceived(remoteMessage(data));
        settle();

        assertTrue(scripts(webView).stream().anyMatch(s -> s.contains("\"callbackId\":\"pushNotificationReceived\"")
            && s.contains("\"content_body\":\"Hello there\"")));
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        // The title is the sender's localpart, the sub-text is the room alias, and the group key
        // is built from the room id's hashCode.
        assertEquals("alice", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("#team:chat.example", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("mivinor_room_" + "!r:chat.example".hashCode(), notification.getGroup());
        // The record for a shown notification has status "displayed" and notificationCreated set
        // to true.
        assertEquals("displayed", diagnostics().getString("status"));
        assertTrue(diagnostics().getBoolean("notificationCreated"));

        // Sending the content intent starts MainActivity with the event id in its extras. Passing
        // that intent to newIntent makes the newest page script the encoded route to the room and
        // event.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("$e1", tap.getStringExtra("mivinor_event_id"));
        controller.newIntent(tap);
        assertTrue(scripts(webView).get(scripts(webView).size() - 1)
            .contains("\"https:\\/\\/localhost\\/chats#\\/room\\/%21r%3Achat.example?event=%24e1\""));
    }

    @Test
    public void newTokenReachesPageThroughPlugin() {
        WebView webView = launch(launchIntent()).get().getBridge().getWebView();
        listen(webView, "registration");
        // A new token reaches the page as a "registration" callback that carries the token value.
        messagingService().onNewToken("token-123");
        settle();
        assertTrue(scripts(webView).stream().anyMatch(s -> s.contains("\"callbackId\":\"registration\"")
            && s.contains("\"value\":\"token-123\"")));
    }

    @Test
    public void eachOutcomeStoresOneEscapedDiagnosticsRecord() throws Exception {
        // A message with no data at all is recorded as received-empty with the error empty-data.
        messagingService().onMessageReceived(remoteMessage(Map.of()));
        assertEquals("received-empty", diagnostics().getString("status"));
        assertEquals("empty-data", diagnostics().getString("error"));

        // A message with only a count key and no event field is counts-only. Its keys are listed
        // comma-separated, and the quote and backslash in the odd key come back intact after the
        // JSON round trip.
        messagingService().onMessageReceived(remoteMessage(Map.of("unread", "2", "we\"ird\\key", "1")));
        assertEquals("received-counts-only", diagnostics().getString("status"));
        assertEquals("unread,we\"ird\\key", diagnostics().getString("payloadKeys"));
        assertFalse(diagnostics().has("error"));

        // With notifications turned off, an event is recorded as permission-disabled. They are
        // turned back on so the failure case below is reached.
        shadowOf(notifications).setNotificationsEnabled(false);
        messagingService().onMessageReceived(remoteMessage(Map.of("event_id", "$e")));
        assertEquals("received-permission-disabled", diagnostics().getString("status"));
        shadowOf(notifications).setNotificationsEnabled(true);

        // A build failure is recorded as display-error. The token-like run in the message is
        // replaced by [redacted], notificationCreated is false, and nothing is posted.
        Robolectric.buildService(FailingService.class).create().get()
            .onMessageReceived(remoteMessage(Map.of("event_id", "$e")));
        assertEquals("display-error", diagnostics().getString("status"));
        assertEquals("no \"launcher\" for [redacted]", diagnostics().getString("error"));
        assertFalse(diagnostics().getBoolean("notificationCreated"));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    /** Fails while building the notification, with a token in the error. */
    public static class FailingService extends MivinorFirebaseMessagingService {
        /**
         * Any step that asks this service for its package manager throws, which makes notification
         * building fail partway.
         */
        @Override
        public PackageManager getPackageManager() {
            throw new IllegalStateException("no \"launcher\" for AbCdEfGhIjKlMnOpQrStUvWxYz0123456789");
        }
    }

    /**
     * Reads the single record stored under the diagnostics key.
     */
    private JSONObject diagnostics() throws Exception {
        return new JSONObject(context.getSharedPreferences("mivinor_push_diagnostics", Context.MODE_PRIVATE)
            .getString("last_android_display_diagnostics", null));
    }

    private static List<String> scripts(WebView webView) {
        return Start.recorder(webView).scripts;
    }
}
