/*
 * Drives MainActivity under Robolectric: every test gets a freshly launched activity through the
 * instance fields, then feeds its WebView fake navigations, page finishes, lifecycle steps and new
 * intents. Each test checks what the activity loads, shows, starts or sends to the page. Scripts
 * sent to the page are read back from Start.recorder and filtered by the event name each helper
 * looks for. Mini apps are opened only through the localhost open-command URL that openCommand
 * builds. Results that come after that navigation returns are polled with await, while dialog and
 * toolbar clicks are followed by settle.
 */
package com.mivinor.webchat;

import static com.mivinor.webchat.Start.finishPage;
import static com.mivinor.webchat.Start.launch;
import static com.mivinor.webchat.Start.launchIntent;
import static com.mivinor.webchat.Start.settle;
import static com.mivinor.webchat.Start.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import catalog.CatalogServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String IDEA_LAB = "https://app.idealab.example/start";

    /**
     * JUnit builds a new test instance for each test method, so each test starts from its own
     * launch, activity and WebView, and no recorded script or history entry carries over between
     * tests.
     */
    private final ActivityController<MainActivity> controller = launch(launchIntent());
    private final MainActivity activity = controller.get();
    private final WebView webView = activity.getBridge().getWebView();
    private final ShadowWebView web = shadowOf(webView);

    @Test
    public void launcherStartsBridgeOnLocalShellWithMivinorClients() {
        // A launch loads the bare local shell origin, with no path.
        assertEquals("https://localhost", web.getLastLoadedUrl());
        assertEquals("MivinorWebViewClient", web.getWebViewClient().getClass().getSimpleName());
        assertEquals("MivinorWebChromeClient", web.getWebChromeClient().getClass().getSimpleName());
        assertTrue(activity.getBridge().getPlugin("PushNotifications") != null);
        // Nothing of the mini-app layer shows until an app opens: neither the toolbar nor the
        // opening cover.
        assertFalse(shows(activity, "Nimbus mini app toolbar"));
        assertFalse(shows(activity, "Opening"));
    }

    @Test
    public void coldEventIsSentOnceOnFirstLocalShellPage() {
        // A finished page on a non-localhost host sends no cold event. Only the first finished
        // localhost page sends one, so the later /chats finish must not add a second.
        finishPage(webView, "https://wallet.nimbus.example/");
        assertEquals(0, resumeEvents("cold").size());
        finishPage(webView, "https://localhost/");
        finishPage(webView, "https://localhost/chats");
        assertEquals(1, resumeEvents("cold").size());
        // The cold event carries resumeId 1, the first id handed out.
        assertTrue(resumeEvents("cold").get(0).contains("resumeId:1,kind:'cold'"));
    }

    @Test
    public void hotResumeSendsNextResumeIds() {
        // Each pause and resume pair sends one hot event. The ids go 2 then 3, not 1 then 2, even
        // though no cold event was sent in this test.
        controller.pause().resume();
        controller.pause().resume();
        List<String> hot = resumeEvents("hot");
        assertEquals(2, hot.size());
        assertTrue(hot.get(0).contains("resumeId:2,kind:'hot'"));
        assertTrue(hot.get(1).contains("resumeId:3,kind:'hot'"));
    }

    @Test
    public void miniAppFromServedCatalogThenFromPersistedCatalog() throws Exception {
        Path catalog = Files.createTempFile("catalog", ".json");
        // A catalog with a single app that passes the ready, in-app and android rules, so
        // "weather" can only be resolved from this served file.
        Files.writeString(catalog, "{\"feed\":\"mivinor-apps-catalog\",\"apps\":[{\"id\":\"weather\",\"name\":\"Weather\","
            + "\"status\":\"ready\",\"openMode\":\"inAppBrowser\",\"platforms\":[\"android\"],"
            + "\"launchUrl\":\"https://weather.example/\"}]}");
        // The server lives only for the try block: the first open can fetch from it, and the
        // second open runs after it has closed.
        try (CatalogServer server = new CatalogServer(catalog, Path.of("target/catalog-stub.p12"), 443)) {
            openCommand("weather", "https://weather.example/today");
            await(() -> "https://weather.example/today".equals(web.getLastLoadedUrl()));
        }
        assertTrue(shows(activity, "Nimbus mini app toolbar"));
        assertTrue(shows(activity, "Opening Weather"));
        assertEquals("Opening Weather…", label("Opening"));
        assertEquals("Weather", label("Nimbus mini app toolbar"));

        // Past the 15 minute cache, with the server gone, the persisted catalog still knows it.
        java.lang.reflect.Field cachedAt = MivinorMiniAppRegistry.class.getDeclaredField("cachedAt");
        cachedAt.setAccessible(true);
        cachedAt.setLong(null, System.currentTimeMillis() - Duration.ofMinutes(16).toMillis());
        // Returns the WebView to the shell's apps page, so the second open starts from the shell
        // and not from inside the open Weather app.
        webView.loadUrl("https://localhost/apps");
        openCommand("weather", "https://weather.example/again");
        await(() -> "https://weather.example/again".equals(web.getLastLoadedUrl()));
    }

    @Test
    public void identityAppFromFallbacksAsksConsentOnce() {
        // No consent is stored yet, so the open stops at the consent dialog. Declining leaves the
        // WebView on the shell launch URL.
        openCommand("innovemind", IDEA_LAB);
        await(() -> "Continue to Idea Lab?".equals(Start.dialogTitle()));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://localhost", web.getLastLoadedUrl());

        openCommand("innovemind", IDEA_LAB);
        await(() -> "Continue to Idea Lab?".equals(Start.dialogTitle()));
        // Accepting loads the requested URL and labels both the toolbar and the cover with the app
        // title.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(IDEA_LAB, web.getLastLoadedUrl());
        assertEquals("Idea Lab", label("Nimbus mini app toolbar"));
        assertEquals("Opening Idea Lab…", label("Opening"));

        // The third open goes through with no dialog at all, which shows that the earlier
        // acceptance was remembered.
        webView.loadUrl("https://localhost/apps");
        openCommand("innovemind", IDEA_LAB);
        await(() -> IDEA_LAB.equals(web.getLastLoadedUrl()));
        assertNull(Start.dialogTitle());
    }

    @Test
    public void unknownAppOrForeignUrlCannotOpen() {
        // An unknown app id and a URL off the app's hosts both end in the same error dialog. The
        // WebView never leaves the shell.
        openCommand("nope", IDEA_LAB);
        await(() -> "App could not open".equals(Start.dialogTitle()));
        click(DialogInterface.BUTTON_POSITIVE);
        openCommand("innovemind", "https://elsewhere.example/");
        await(() -> "App could not open".equals(Start.dialogTitle()));
        assertEquals("https://localhost", web.getLastLoadedUrl());
    }

    @Test
    public void miniAppKeepsItsHostsSendsOtherLinksOutAndGuardsMedia() {
        openIdeaLab();
        // navigate returns false when the URL stays in the mini app's WebView, here a page on the
        // app's own host. It returns true when the app takes the URL itself, as with the foreign
        // https link that is sent out as ACTION_VIEW.
        assertFalse(navigate("https://app.idealab.example/page"));
        assertTrue(navigate("https://news.example/story"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://news.example/story", out.getDataString());
        // A custom-scheme URL is also taken away from the WebView, but it starts no activity.
        assertTrue(navigate("idealab://open"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The camera is granted at app level, so any denial below comes from the app's own policy.
        // Video capture is granted only for an origin on the app's host. The wallet origin and the
        // protected-media resource are denied even then.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("granted", permission("https://app.idealab.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("denied", permission("https://wallet.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        assertEquals("denied", permission("https://app.idealab.example", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID));
    }

    @Test
    public void toolbarBackGoesBackInsideAppThenCloses() {
        // A shell page is pushed before the app opens so that closing the app has somewhere to
        // return to.
        web.pushEntryToHistory("https://localhost/apps");
        openIdeaLab();
        web.pushEntryToHistory(IDEA_LAB);
        web.pushEntryToHistory("https://app.idealab.example/next");
        // The toolbar's Back steps back one page inside the app and keeps the toolbar. The system
        // back on the app's first page then closes the app onto the shell page.
        toolbar("Back");
        assertEquals(IDEA_LAB, webView.getUrl());
        assertTrue(shows(activity, "Nimbus mini app toolbar"));
        activity.onBackPressed();
        assertFalse(shows(activity, "Nimbus mini app toolbar"));
        assertEquals("https://localhost/apps", webView.getUrl());
    }

    @Test
    public void closeReturnsToLastShellPageOrApps() {
        // The history holds a shell page, then the internal open-command URL. Close must skip the
        // command entry even though it is on localhost, and land on /chats.
        web.pushEntryToHistory("https://localhost/chats");
        web.pushEntryToHistory("https://localhost/__mivinor_mini_app/open?appId=innovemind");
        openIdeaLab();
        web.pushEntryToHistory(IDEA_LAB);
        toolbar("Close to Apps");
        assertEquals("https://localhost/chats", webView.getUrl());

        web.pushEntryToHistory("https://news.example/");
        openIdeaLab();
        web.pushEntryToHistory(IDEA_LAB);
        web.pushEntryToHistory("https://localhost/__mivinor_mini_app/open?appId=innovemind");
        web.pushEntryToHistory("https://app.idealab.example/next");
        // Back from the app's second page meets an open-command entry, which is not a page of the
        // app. The app then closes to the newest real shell page, /chats, passing over
        // news.example and both command entries.
        toolbar("Back");
        assertEquals("https://localhost/chats", webView.getUrl());
    }

    @Test
    public void closeWithoutShellHistoryLoadsApps() {
        // With no shell page anywhere in history, closing loads /apps instead. Closing also
        // removes the opening cover.
        openIdeaLab();
        web.pushEntryToHistory(IDEA_LAB);
        toolbar("Close to Apps");
        assertEquals("https://localhost/apps", web.getLastLoadedUrl());
        assertFalse(shows(activity, "Opening"));
    }

    @Test
    public void openInChromeSendsHttpsPageOut() {
        openIdeaLab();
        // The toolbar button that opens the page outside the app sends the current https app URL
        // as an ACTION_VIEW intent.
        toolbar("Open in Chrome");
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(IDEA_LAB, out.getDataString());
    }

    @Test
    public void coverHidesOnFinishedPageOrAfterTwelveSecondsAndAppsEndsMiniApp() {
        openIdeaLab();
        // A finished app page hides the cover but keeps the toolbar.
        finishPage(webView, IDEA_LAB);
        assertFalse(shows(activity, "Opening"));
        assertTrue(shows(activity, "Nimbus mini app toolbar"));

        openIdeaLab();
        // The cover's fallback timer runs for twelve seconds. At 11.9 s the cover still shows, and
        // 200 ms later, at 12.1 s, it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900));
        assertTrue(shows(activity, "Opening"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shows(activity, "Opening"));

        // A finished shell page ends the mini app and removes its toolbar.
        finishPage(webView, "https://localhost/apps");
        assertFalse(shows(activity, "Nimbus mini app toolbar"));
    }

    @Test
    public void webchatLoginLoadsOnLocalShell() {
        // The remote login URL is taken over and loaded on the local shell, keeping its path,
        // query and fragment.
        assertTrue(navigate("https://webchat.nimbus.example/login?x=1#y"));
        assertEquals("https://localhost/login?x=1#y", web.getLastLoadedUrl());
    }

    @Test
    public void walletPageStaysWithBackToChatAndBackGoesToApps() {
        // A wallet page stays in the WebView. Once it finishes, a script with the 'Back to Chat'
        // label is sent, and the system back then loads /apps.
        assertFalse(navigate("https://wallet.nimbus.example/pay"));
        webView.loadUrl("https://wallet.nimbus.example/pay");
        finishPage(webView, "https://wallet.nimbus.example/pay");
        assertTrue(Start.recorder(webView).scripts.stream().anyMatch(s -> s.contains("'Back to Chat'")));
        activity.onBackPressed();
        assertEquals("https://localhost/apps", web.getLastLoadedUrl());
    }

    @Test
    public void notificationRoomIsQueuedAtLaunchThenRoutedInPlace() {
        // The room id holds a space and a colon, so the route must be percent-encoded.
        Intent intent = launchIntent()
            .putExtra("mivinor_room_id", "!a b:x")
            .putExtra("mivinor_event_id", "$e");
        ActivityController<MainActivity> launched = launch(intent);
        WebView view = launched.get().getBridge().getWebView();
        // No shell page has finished yet, so the route is held back. The first finished localhost
        // page releases exactly one route.
        assertEquals(0, routes(view).size());
        finishPage(view, "https://localhost/");
        assertEquals(1, routes(view).size());
        // The URL arrives as a JSON string, so every slash is escaped as \/, and ! space : $
        // appear as %21 %20 %3A %24.
        assertTrue(routes(view).get(0).contains("\"https:\\/\\/localhost\\/chats#\\/room\\/%21a%20b%3Ax?event=%24e\""));
        // The room extra is removed from the intent once it is used, so the same launch intent
        // cannot route a second time.
        assertFalse(launched.get().getIntent().hasExtra("mivinor_room_id"));

        Intent later = new Intent(launched.get(), MainActivity.class).putExtra("mivinor_room_id", "!c:x");
        // On a ready shell page, a new intent routes at once, with no page finish needed.
        launched.newIntent(later);
        assertEquals(2, routes(view).size());
        assertTrue(routes(view).get(1).contains("room\\/%21c%3Ax\""));
        // Neither repeating the same room nor sending a blank room id adds a route.
        launched.newIntent(later);
        launched.newIntent(new Intent().putExtra("mivinor_room_id", "  "));
        assertEquals(2, routes(view).size());
    }

    @Test
    public void notificationDuringMiniAppReloadsChatsThenRoutes() {
        // The shell has finished, and then a mini app is opened over it.
        finishPage(webView, "https://localhost/");
        openIdeaLab();
        // A notification that arrives during the mini app closes it and loads /chats. The route
        // waits until that page finishes, so the count is 0 before the finish and 1 after it.
        controller.newIntent(new Intent().putExtra("mivinor_room_id", "!r:x"));
        assertFalse(shows(activity, "Nimbus mini app toolbar"));
        assertEquals("https://localhost/chats", web.getLastLoadedUrl());
        assertEquals(0, routes(webView).size());
        finishPage(webView, "https://localhost/chats");
        assertEquals(1, routes(webView).size());
    }

    /**
     * Keeps the recorded resume scripts of one kind, in the order they were sent.
     */
    private List<String> resumeEvents(String kind) {
        return Start.recorder(webView).scripts.stream()
            .filter(s -> s.contains("mivinor-native-resume") && s.contains("kind:'" + kind + "'"))
            .collect(Collectors.toList());
    }

    private static List<String> routes(WebView view) {
        return Start.recorder(view).scripts.stream()
            .filter(s -> s.contains("mivinor-notification-route"))
            .collect(Collectors.toList());
    }

    private void openIdeaLab() {
        // Storing consent ahead of time skips the dialog. commit writes the preference
        // synchronously, so it is in place before the open command runs.
        activity.getSharedPreferences("mivinor_mini_apps", Context.MODE_PRIVATE)
            .edit().putBoolean("identity_consent_v1_innovemind", true).commit();
        // Waits for the cover because the app opens after the navigation call has already
        // returned.
        openCommand("innovemind", IDEA_LAB);
        await(() -> shows(activity, "Opening"));
    }

    private void openCommand(String appId, String url) {
        // Uri.encode escapes the target URL's own ? & / and :, so they cannot split the command's
        // query into extra parameters.
        assertTrue(navigate("https://localhost/__mivinor_mini_app/open?appId=" + appId
            + "&url=" + Uri.encode(url)));
    }

    private boolean navigate(String url) {
        return Start.navigate(webView, url);
    }

    /** The WebView's part: hands the chrome client a page's camera or microphone request. */
    private String permission(String origin, String resource) {
        // A one-element array lets the anonymous request record its outcome. The value stays
        // "pending" if neither grant nor deny has run by the time settle returns.
        String[] outcome = {"pending"};
        web.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return new String[] {resource}; }
            @Override public void grant(String[] resources) { outcome[0] = "granted"; }
            @Override public void deny() { outcome[0] = "denied"; }
        });
        settle();
        return outcome[0];
    }

    private void toolbar(String button) {
        Start.viewDescribed(activity, button).performClick();
        settle();
    }

    /**
     * Returns the text of the container's first TextView child that is not a Button, or null if
     * there is none. The Button check is needed because Button extends TextView.
     */
    private String label(String container) {
        android.view.ViewGroup group = (android.view.ViewGroup) Start.viewDescribed(activity, container);
        for (int index = 0; index < group.getChildCount(); index++) {
            if (group.getChildAt(index) instanceof TextView && !(group.getChildAt(index) instanceof android.widget.Button)) {
                return ((TextView) group.getChildAt(index)).getText().toString();
            }
        }
        return null;
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    /**
     * Fails with "timed out" when Start.await reports that the condition never became true.
     */
    private static void await(BooleanSupplier condition) {
        assertTrue("timed out", Start.await(condition));
    }
}
