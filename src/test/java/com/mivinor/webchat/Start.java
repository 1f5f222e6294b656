package com.mivinor.webchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, host code and not the app's: starts the app under Robolectric as Android does, by
 * the manifest's launcher intent, and prints what it shows. Arguments: mivinor_room_id=... and
 * mivinor_event_id=... go on the launch intent, open=URL is a navigation of the page (such as the
 * mini-app command route), token=... goes to onNewToken, any other key=value pairs are one FCM
 * message's data for onMessageReceived. The tests launch through it.
 */
public final class Start {
    private Start() { }

    public static void main(String[] args) {
        System.setProperty("mivinor.start", String.join("\n", args));
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void start() {
            Map<String, String> launch = new LinkedHashMap<>();
            Map<String, String> push = new LinkedHashMap<>();
            String token = null;
            String open = null;
            for (String arg : System.getProperty("mivinor.start", "").split("\n")) {
                int equals = arg.indexOf('=');
                if (equals < 0) continue;
                String key = arg.substring(0, equals);
                String value = arg.substring(equals + 1);
                if (key.equals("token")) token = value;
                else if (key.equals("open")) open = value;
                else (key.startsWith("mivinor_") ? launch : push).put(key, value);
            }
            Intent intent = launchIntent();
            launch.forEach(intent::putExtra);
            MainActivity activity = launch(intent).get();
            WebView webView = activity.getBridge().getWebView();
            // What a device's WebView does once the local shell page has loaded.
            finishPage(webView, shadowOf(webView).getLastLoadedUrl());
            if (open != null) {
                navigate(webView, open);
                // The catalog is resolved off the main thread: wait for what it opens or shows.
                await(() -> dialogTitle() != null
                    || !shadowOf(webView).getLastLoadedUrl().equals("https://localhost"));
            }
            if (!push.isEmpty() || token != null) {
                listen(webView, "pushNotificationReceived");
                listen(webView, "registration");
            }
            if (!push.isEmpty()) messagingService().onMessageReceived(remoteMessage(push));
            if (token != null) messagingService().onNewToken(token);
            settle();
            print(activity);
        }
    }

    static Intent launchIntent() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** Starts the activity that the launcher intent names, with a WebView package installed. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        try {
            Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<MainActivity> controller =
                (ActivityController<MainActivity>) Robolectric.buildActivity(type, intent);
            controller.setup();
            settle();
            return controller;
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** The service that the manifest declares for FCM's MESSAGING_EVENT, created as Android does. */
    static FirebaseMessagingService messagingService() {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        String name = context.getPackageManager().resolveService(event, 0).serviceInfo.name;
        try {
            return (FirebaseMessagingService) Robolectric
                .buildService(Class.forName(name).asSubclass(Service.class), event).create().get();
        } catch (ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A message as FCM hands it to the service. */
    static RemoteMessage remoteMessage(Map<String, String> data) {
        return new RemoteMessage.Builder("mivinor@fcm.googleapis.com")
            .setMessageId("start-" + System.nanoTime())
            .setData(data)
            .build();
    }

    /** The page's part: registers a push listener through the bridge, as the web client does. */
    static void listen(WebView webView, String eventName) {
        Object bridge = shadowOf(webView).getJavascriptInterface("androidBridge");
        ((com.getcapacitor.MessageHandler) bridge).postMessage(
            "{\"callbackId\":\"" + eventName + "\",\"pluginId\":\"PushNotifications\","
                + "\"methodName\":\"addListener\",\"options\":{\"eventName\":\"" + eventName + "\"}}");
        settle();
    }

    /** The WebView's part: asks the installed client about a main-frame navigation. */
    static boolean navigate(WebView webView, String url) {
        Uri uri = Uri.parse(url);
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        settle();
        return handled;
    }

    /** Settles until the condition holds, for 10 s at most; tells whether it holds. */
    static boolean await(BooleanSupplier condition) {
        for (int tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
            settle();
        }
        return condition.getAsBoolean();
    }

    /** The WebView's part: tells the installed client that a page finished loading. */
    static void finishPage(WebView webView, String url) {
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        settle();
    }

    /** Runs what the main looper and the bridge's plugin thread have queued. */
    static void settle() {
        for (int round = 0; round < 3; round++) {
            for (Looper looper : new ArrayList<>(ShadowLooper.getAllLoopers())) {
                if (looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
    }

    static HostShadows.RecordingWebView recorder(WebView webView) {
        return Shadow.extract(webView);
    }

    /** The view whose content description contains the given text, or null. */
    static View viewDescribed(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView()
            .findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    static boolean shows(Activity activity, String description) {
        View view = viewDescribed(activity, description);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /** The title of the dialog on screen, or null. */
    static String dialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    static void print(MainActivity activity) {
        WebView webView = activity.getBridge().getWebView();
        System.out.println("WebView URL: " + webView.getUrl());
        System.out.println("Mini-app toolbar shown: " + shows(activity, "Nimbus mini app toolbar"));
        System.out.println("Loading cover shown: " + shows(activity, "Opening"));
        System.out.println("Dialog: " + dialogTitle());
        for (String script : recorder(webView).scripts) System.out.println("JavaScript sent: " + script);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            System.out.println("Notification: title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " subtext=" + notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                + " group=" + notification.getGroup()
                + " tap=" + tap.getComponent().getClassName() + " " + tap.getExtras());
        }
        String diagnostics = activity.getSharedPreferences("mivinor_push_diagnostics", Context.MODE_PRIVATE)
            .getString("last_android_display_diagnostics", null);
        if (diagnostics != null) System.out.println("Push diagnostics: " + diagnostics);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("MIVINOR")) System.out.println("Log " + item.tag + ": " + item.msg);
        }
    }
}
