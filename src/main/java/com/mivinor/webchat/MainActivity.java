/*
 * Hosts the app's WebView shell and wraps it with native behaviour: a toolbar and loading cover
 * for mini apps, routing of special and external URLs, notification deep links, and resume timing
 * logs. Navigation decisions flow through the inner WebView client. It intercepts a native command
 * path, resolves the mini app asynchronously, asks for identity consent when needed, then loads
 * the app with the toolbar shown. Page-finished events later clear or keep that mini-app state.
 * The fields activeMiniApp, webchatPageReady and pendingNotificationDestination tie these paths
 * together, so a notification that arrives before the local shell is ready is queued and
 * dispatched from onPageFinished. onCreate must build the overlay views first, because the show
 * and hide helpers do nothing without them.
 */
package com.mivinor.webchat;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    /**
     * Web chat host whose /login and /callback pages are reloaded on the local host instead.
     */
    private static final String WEBCHAT_HOST = "webchat.nimbus.example";
    /**
     * https pages on this host load directly, get a return button injected, and a back press on
     * them goes to the Apps page.
     */
    private static final String WALLET_HOST = "wallet.nimbus.example";
    /**
     * Host of the locally served shell; a finished page on this host marks the shell as ready.
     */
    private static final String APP_HOST = "localhost";
    /**
     * Target for leaving the wallet, and the fallback when closing a mini app finds no earlier
     * shell page in history.
     */
    private static final String LOCAL_APPS_URL = "https://localhost/apps";
    // This native route is intercepted and never loaded in the WebView.
    private static final String MINI_APP_COMMAND_PATH = "/__mivinor_mini_app/open";
    /**
     * Delay after which the loading cover hides itself even if no page finishes.
     */
    private static final long MINI_APP_LOADING_TIMEOUT_MS = 12_000L;

    /**
     * Mini app currently shown; while non-null, the toolbar is up and main-frame navigations are
     * checked against this app's allowed origins.
     */
    private MivinorMiniAppRegistry.Definition activeMiniApp;
    private LinearLayout miniAppLoadingCover;
    private LinearLayout miniAppToolbar;
    private TextView miniAppLoadingLabel;
    private TextView miniAppTitle;
    /**
     * Kept so the pending cover timeout can be cancelled when the cover is hidden or shown again,
     * or when the activity is destroyed.
     */
    private Runnable miniAppLoadingTimeout;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Top margin the WebView had before the toolbar existed; the toolbar height is added to it and
     * later removed again.
     */
    private int originalWebViewTopMargin;
    /**
     * Set in onPause so that onResume only restores rendering after a real pause, not on the first
     * resume after creation.
     */
    private boolean activityWasPaused;
    /**
     * Local URL of a notification waiting for the shell to become ready, or null when nothing is
     * queued.
     */
    private String pendingNotificationDestination;
    private long pendingNotificationStartedAtMs;
    /**
     * True when the last finished page was on the local host; decides whether a notification can
     * go straight to the web client.
     */
    private boolean webchatPageReady;
    /**
     * Elapsed-realtime start of the current cold launch or hot resume, used as the base for every
     * logged and dispatched elapsed time.
     */
    private long activeResumeStartedAtMs;
    private long coldLaunchId;
    /**
     * True until the first local-shell page finishes, so the cold lifecycle event fires only once.
     */
    private boolean coldLaunchPending;
    /**
     * Counter shared by cold and hot resumes, so IDs keep increasing across both kinds.
     */
    private long resumeSequence;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Timing starts before super.onCreate, so bridge and WebView setup count toward the
        // elapsed times.
        activeResumeStartedAtMs = SystemClock.elapsedRealtime();
        // The first launch in an instance takes ID 1; each later hot resume continues from it.
        coldLaunchId = resumeSequence += 1L;
        coldLaunchPending = true;
        super.onCreate(savedInstanceState);
        logResumePhase("native_activity_created", coldLaunchId);
        // Everything below needs the bridge; when it is null, no overlays, custom clients or
        // notification routing are set up.
        if (bridge != null) {
            // Overlays must exist before any mini app or notification path calls the visibility
            // helpers.
            configureMiniAppToolbar(bridge.getWebView());
            bridge.getWebView().setBackgroundColor(Color.rgb(13, 15, 18));
            logResumePhase("webview_visible", coldLaunchId);
            // Logs when the next frame is drawn, giving the cold-launch first-frame timing.
            Choreographer.getInstance().postFrameCallback(
                frameTimeNanos -> logResumePhase("first_native_frame", coldLaunchId));
            // Replacing the clients routes URL loading, page-finished bookkeeping and permission
            // checks through the inner classes.
            bridge.setWebViewClient(new MivinorWebViewClient(bridge));
            bridge.getWebView().setWebChromeClient(new MivinorWebChromeClient(bridge));
            // Handles a notification that launched the activity.
            openNotificationDestination(getIntent());
        }
    }

    @Override
    public void onPause() {
        activityWasPaused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // Checked before super.onResume; the first resume after onCreate has not been paused, so
        // it skips restoration.
        boolean shouldRestoreWebView = activityWasPaused
            && bridge != null
            && bridge.getWebView() != null;
        super.onResume();
        if (shouldRestoreWebView) {
            activityWasPaused = false;
            restoreWebViewRendering(bridge.getWebView());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent before it is routed.
        setIntent(intent);
        openNotificationDestination(intent);
    }

    @Override
    public void onDestroy() {
        // Removes a pending cover timeout so it cannot run after the activity is gone.
        if (miniAppLoadingTimeout != null) {
            mainHandler.removeCallbacks(miniAppLoadingTimeout);
            miniAppLoadingTimeout = null;
        }
        super.onDestroy();
    }

    /**
     * Each hot resume takes the next ID (after cold launch 1, the first hot resume is 2) and
     * restarts the timer. onResume and resumeTimers restart page work, then visibility, layout and
     * invalidate force a redraw.
     */
    private void restoreWebViewRendering(WebView webView) {
        long resumeId = resumeSequence + 1L;
        resumeSequence = resumeId;
        activeResumeStartedAtMs = SystemClock.elapsedRealtime();
        logResumePhase("native_activity_foreground", resumeId);
        webView.onResume();
        webView.resumeTimers();
        webView.setVisibility(View.VISIBLE);
        webView.requestLayout();
        webView.invalidate();
        logResumePhase("webview_visible", resumeId);
        Choreographer.getInstance().postFrameCallback(
            frameTimeNanos -> logResumePhase("first_native_frame", resumeId));
        // Tells the page about the hot resume with its ID and elapsed time.
        dispatchJavaScriptLifecycle(webView, resumeId, "hot");
    }

    // Notifies the web client that the native activity came to the foreground.
    private void dispatchJavaScriptLifecycle(WebView webView, long resumeId, String kind) {
        // Builds the event detail from numbers and a quoted kind; resumeId 2 with kind hot gives
        // {resumeId:2,kind:'hot',nativeElapsedMs:N}. The null callback discards the script result.
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('mivinor-native-resume',{detail:{resumeId:" + resumeId
            + ",kind:'" + kind + "',nativeElapsedMs:" + resumeElapsedMs() + "}}));", null);
    }

    private long resumeElapsedMs() {
        // Clamped at zero so the elapsed time is never negative.
        return Math.max(0L, SystemClock.elapsedRealtime() - activeResumeStartedAtMs);
    }

    private void logResumePhase(String phase, long resumeId) {
        // Produces lines like phase=webview_visible resume=2 elapsedMs=15 under one tag, so the
        // phases of a single resume can be grouped by ID.
        Log.i("MIVINORResume", "phase=" + phase + " resume=" + resumeId + " elapsedMs=" + resumeElapsedMs());
    }

    @Override
    public void onBackPressed() {
        // Back press priority: inside a mini app, step back or close it; on a wallet page, go to
        // Apps; otherwise use the default behaviour.
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (activeMiniApp != null && webView != null) {
            navigateMiniAppBack(webView); return;
        }
        if (webView != null && isWalletUrl(webView.getUrl())) {
            webView.loadUrl(LOCAL_APPS_URL);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Builds two overlays in code as siblings of the WebView: a full-screen loading cover with a
     * spinner and label, and a 52dp toolbar with back, title, open-externally and close controls.
     * Both start hidden.
     */
    private void configureMiniAppToolbar(WebView webView) {
        // The cast fails if the WebView's parent is not a ViewGroup.
        ViewGroup root = (ViewGroup) webView.getParent();
        miniAppLoadingCover = new LinearLayout(this);
        miniAppLoadingCover.setOrientation(LinearLayout.VERTICAL);
        miniAppLoadingCover.setGravity(Gravity.CENTER);
        miniAppLoadingCover.setPadding(dp(28), dp(80), dp(28), dp(28));
        miniAppLoadingCover.setBackgroundColor(Color.rgb(250, 250, 252));
        // Elevation draws the cover above the WebView; the toolbar's higher elevation keeps it
        // above the cover.
        miniAppLoadingCover.setElevation(dp(2));
        miniAppLoadingCover.setVisibility(View.GONE);
        miniAppLoadingCover.setContentDescription("Opening Nimbus app");

        ProgressBar spinner = new ProgressBar(this);
        LinearLayout.LayoutParams spinnerParams =
            new LinearLayout.LayoutParams(dp(42), dp(42));
        spinnerParams.bottomMargin = dp(18);
        miniAppLoadingCover.addView(spinner, spinnerParams);

        miniAppLoadingLabel = new TextView(this);
        miniAppLoadingLabel.setTextColor(Color.rgb(45, 45, 52));
        miniAppLoadingLabel.setTextSize(17);
        miniAppLoadingLabel.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        miniAppLoadingLabel.setGravity(Gravity.CENTER);
        miniAppLoadingCover.addView(miniAppLoadingLabel,
            new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // Matching the parent in both directions lets the cover hide the whole page while a mini
        // app loads.
        root.addView(miniAppLoadingCover, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        miniAppToolbar = new LinearLayout(this);
        miniAppToolbar.setOrientation(LinearLayout.HORIZONTAL);
        miniAppToolbar.setGravity(Gravity.CENTER_VERTICAL);
        miniAppToolbar.setPadding(dp(6), dp(4), dp(6), dp(4));
        miniAppToolbar.setBackgroundColor(Color.rgb(245, 245, 247));
        miniAppToolbar.setElevation(dp(4));
        miniAppToolbar.setVisibility(View.GONE);
        miniAppToolbar.setContentDescription("Nimbus mini app toolbar");

        Button back = toolbarButton("‹", "Back");
        // The listener captures this WebView, so back always acts on the view that existed at
        // setup.
        back.setOnClickListener(view -> navigateMiniAppBack(webView));
        miniAppTitle = new TextView(this);
        miniAppTitle.setTextColor(Color.rgb(25, 25, 28));
        miniAppTitle.setTextSize(16);
        miniAppTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        miniAppTitle.setGravity(Gravity.CENTER);
        miniAppTitle.setSingleLine(true);
        // Zero width with weight 1 makes the title fill the space left between the buttons.
        miniAppTitle.setLayoutParams(new LinearLayout.LayoutParams(0, dp(44), 1));
        Button external = toolbarButton("↗", "Open in Chrome");
        external.setOnClickListener(view -> openCurrentPageExternally());
        Button close = toolbarButton("×", "Close to Apps");
        close.setOnClickListener(view -> closeMiniApp());

        miniAppToolbar.addView(back);
        miniAppToolbar.addView(miniAppTitle);
        miniAppToolbar.addView(external);
        miniAppToolbar.addView(close);
        // The 52dp height matches the extra top margin added to the WebView in
        // setMiniAppToolbarVisible.
        root.addView(miniAppToolbar, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(52)));

        // The starting margin is saved once here; if the params carry no margins, the toolbar
        // later overlaps the page instead of pushing it down.
        ViewGroup.LayoutParams webLayout = webView.getLayoutParams();
        if (webLayout instanceof ViewGroup.MarginLayoutParams) {
            originalWebViewTopMargin = ((ViewGroup.MarginLayoutParams) webLayout).topMargin;
        }
    }

    /**
     * Square 44dp buttons with minimum widths cleared, so the single glyph sets the size and the
     * label keeps its case.
     */
    private Button toolbarButton(String text, String description) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextSize(24);
        button.setContentDescription(description);
        button.setAllCaps(false);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(8), 0, dp(8), 0);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(44), dp(44)));
        return button;
    }

    /**
     * Marks the app active before loading, so the client treats the coming navigation as part of
     * the mini app. The cover hides when a page finishes or after the timeout.
     */
    private void openMiniApp(
        MivinorMiniAppRegistry.Definition app,
        Uri target
    ) {
        activeMiniApp = app;
        miniAppTitle.setText(app.title);
        setMiniAppLoadingVisible(true, app.title);
        setMiniAppToolbarVisible(true);
        bridge.getWebView().loadUrl(target.toString());
    }

    private void closeMiniApp() {
        // State is cleared before the WebView check, so the overlays go away even without a
        // WebView.
        activeMiniApp = null;
        setMiniAppLoadingVisible(false, null);
        setMiniAppToolbarVisible(false);
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        // Prefers returning to the most recent local shell page in history, and loads Apps fresh
        // only when none exists.
        if (restorePreviousWebchatPage(webView)) return;
        webView.loadUrl(LOCAL_APPS_URL);
    }

    /**
     * Walks back from the entry before the current one to the nearest local-host entry that is not
     * the command path. For example, current index 5 with a match at 2 calls goBackOrForward(-3).
     * Returns false when no entry qualifies.
     */
    private boolean restorePreviousWebchatPage(WebView webView) {
        WebBackForwardList history = webView.copyBackForwardList();
        int currentIndex = history.getCurrentIndex();
        for (int index = currentIndex - 1; index >= 0; index--) {
            Uri entryUri = Uri.parse(history.getItemAtIndex(index).getUrl());
            if (!APP_HOST.equals(entryUri.getHost())) continue;
            if (MINI_APP_COMMAND_PATH.equals(entryUri.getPath())) continue;
            webView.goBackOrForward(index - currentIndex);
            return true;
        }
        return false;
    }

    private void openNotificationDestination(Intent intent) {
        if (
            intent == null ||
            bridge == null ||
            bridge.getWebView() == null
        ) return;
        long startedAtMs = SystemClock.elapsedRealtime();
        // The room and event extras become a local URL; when the result is null, the intent is
        // ignored and no state changes.
        String localUrl = MivinorNotificationDestination.localUrl(
            intent.getStringExtra("mivinor_room_id"),
            intent.getStringExtra("mivinor_event_id")
        );
        if (localUrl == null) return;

        // Recorded before clearing, because a just-closed mini app affects both the fast-path
        // decision and whether the shell is reloaded.
        boolean hadMiniApp = activeMiniApp != null;
        // Extras are removed so the same intent cannot route the destination a second time.
        intent.removeExtra("mivinor_room_id");
        intent.removeExtra("mivinor_event_id");
        activeMiniApp = null;
        setMiniAppLoadingVisible(false, null);
        setMiniAppToolbarVisible(false);
        WebView webView = bridge.getWebView();

        // The fast path depends on the current URL, shell readiness and whether a mini app was
        // just closed.
        if (MivinorNotificationDestination.canOpenInPlace(
            webView.getUrl(),
            webchatPageReady,
            hadMiniApp
        )) {
            Log.i("MIVINORNotification", "Opening notification with warm WebView fast path");
            openNotificationDestinationInPlace(webView, localUrl, startedAtMs);
            return;
        }

        // Otherwise the destination is queued for onPageFinished; a newer notification replaces an
        // older queued one.
        pendingNotificationDestination = localUrl;
        pendingNotificationStartedAtMs = startedAtMs;
        Log.i(
            "MIVINORNotification",
            "Queueing notification until local app shell is ready"
        );

        Uri currentUri = webView.getUrl() == null
            ? null
            : Uri.parse(webView.getUrl());
        // The chats page is reloaded only when leaving a mini app or when the page is on another
        // host. On the local host, or with no URL, the queue waits for the next page finish.
        if (hadMiniApp || currentUri != null &&
            !APP_HOST.equals(currentUri.getHost())
        ) {
            // Cleared so a notification arriving before this load finishes is also queued.
            webchatPageReady = false;
            webView.loadUrl(
                MivinorNotificationDestination.localChatsUrl()
            );
        }
    }

    private void openNotificationDestinationInPlace(
        WebView webView,
        String localUrl,
        long startedAtMs
    ) {
        // Time from the notification's arrival to dispatch, clamped at zero.
        long elapsedMs = Math.max(0L, SystemClock.elapsedRealtime() - startedAtMs);
        // Clearing the queue stops the next onPageFinished from dispatching it again.
        pendingNotificationDestination = null;
        pendingNotificationStartedAtMs = 0L;
        Log.i(
            "MIVINORNotification",
            "Dispatched notification route to web client after " + elapsedMs + "ms"
        );
        webView.evaluateJavascript(
            MivinorNotificationDestination.inPlaceScript(localUrl, elapsedMs),
            null
        );
    }

    private void setMiniAppLoadingVisible(
        boolean visible,
        String appTitle
    ) {
        // Does nothing when the overlays were never built.
        if (miniAppLoadingCover == null) return;
        // Any earlier timeout is cancelled first, so only the latest show owns the timer.
        if (miniAppLoadingTimeout != null) {
            mainHandler.removeCallbacks(miniAppLoadingTimeout);
            miniAppLoadingTimeout = null;
        }
        if (!visible) {
            miniAppLoadingCover.setVisibility(View.GONE);
            return;
        }

        // Null or blank titles fall back to a generic name; a title of "  Chess " shows "Opening
        // Chess…".
        String safeTitle = appTitle == null || appTitle.trim().isEmpty()
            ? "Nimbus app"
            : appTitle.trim();
        miniAppLoadingLabel.setText("Opening " + safeTitle + "…");
        miniAppLoadingCover.setContentDescription("Opening " + safeTitle);
        miniAppLoadingCover.setVisibility(View.VISIBLE);
        // bringToFront reorders the siblings; raising the toolbar afterwards keeps it clickable
        // above the cover.
        miniAppLoadingCover.bringToFront();
        if (miniAppToolbar != null) miniAppToolbar.bringToFront();
        // Hide the cover after a while even if the page never reports finishing.
        miniAppLoadingTimeout = () -> {
            // Clears its own reference, then hides the cover only if a mini app is still active.
            miniAppLoadingTimeout = null;
            if (activeMiniApp != null) {
                miniAppLoadingCover.setVisibility(View.GONE);
            }
        };
        mainHandler.postDelayed(
            miniAppLoadingTimeout,
            MINI_APP_LOADING_TIMEOUT_MS
        );
    }

    /**
     * Shows or hides the toolbar and shifts the WebView down by its height; an original margin of
     * 0 at density 2 becomes 104 px, and returns to 0 when hidden.
     */
    private void setMiniAppToolbarVisible(boolean visible) {
        if (miniAppToolbar == null || bridge == null || bridge.getWebView() == null) return;
        miniAppToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        ViewGroup.LayoutParams params = bridge.getWebView().getLayoutParams();
        if (!(params instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams margins =
            (ViewGroup.MarginLayoutParams) params;
        margins.topMargin = originalWebViewTopMargin + (visible ? dp(52) : 0);
        // Setting the params again makes the layout pick up the changed margin.
        bridge.getWebView().setLayoutParams(margins);
    }

    private void openCurrentPageExternally() {
        if (bridge == null || bridge.getWebView() == null) return;
        Uri uri = Uri.parse(bridge.getWebView().getUrl());
        // Only https pages are handed to an external viewer; other schemes stay in the WebView.
        if ("https".equals(uri.getScheme())) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Steps back only when the previous entry's path, on any host, is neither the command path nor
     * /apps. Otherwise the mini app closes, so back never lands on the launcher route.
     */
    private void navigateMiniAppBack(WebView webView) {
        WebBackForwardList history = webView.copyBackForwardList();
        int previousIndex = history.getCurrentIndex() - 1;
        if (previousIndex >= 0) {
            Uri previous = Uri.parse(history.getItemAtIndex(previousIndex).getUrl());
            if (!MINI_APP_COMMAND_PATH.equals(previous.getPath()) && !"/apps".equals(previous.getPath())) {
                webView.goBack();
                return;
            }
        }
        closeMiniApp();
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; for example, 52 at density 2.75 gives 143.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
    private static boolean isAllowed(Uri uri, MivinorMiniAppRegistry.Definition app) {
        // Only scheme and host reach the registry, so path and query never affect the decision.
        return MivinorMiniAppRegistry.isAllowed(uri.getScheme(), uri.getHost(), app);
    }

    /**
     * Apps that do not share identity open at once. Others need a stored yes for their id, asked
     * for once through a dialog. Cancel stores nothing, so the dialog appears again on the next
     * open.
     */
    private void requestMiniAppConsentAndOpen(MivinorMiniAppRegistry.Definition app, Uri target) {
        if (!app.sharesMivinorIdentity) { openMiniApp(app, target); return; }
        String key = "identity_consent_v1_" + app.id;
        SharedPreferences preferences = getSharedPreferences("mivinor_mini_apps", MODE_PRIVATE);
        if (preferences.getBoolean(key, false)) { openMiniApp(app, target); return; }
        new AlertDialog.Builder(this)
            .setTitle("Continue to " + app.title + "?")
            .setMessage("Nimbus Chat will use your Nimbus account to sign you in to this service. The service will receive the account information needed for sign-in.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Continue", (dialog, which) -> {
                // The flag is written with apply, and the app opens without waiting for the write.
                preferences.edit().putBoolean(key, true).apply();
                openMiniApp(app, target);
            }).show();
    }

    private static boolean isWalletUrl(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        // Only https on the wallet host counts; null or other schemes return false.
        return "https".equals(uri.getScheme()) && WALLET_HOST.equals(uri.getHost());
    }

    // Injects a floating button into wallet pages that leads back to the local Apps page.
    private static String legacyWalletEscapeScript() {
        // Returns early when the button already exists, so repeated page finishes add it only
        // once.
        return "(function(){if(document.getElementById('mivinor-chat-return-button'))return;"
            + "var btn=document.createElement('button');btn.id='mivinor-chat-return-button';"
            + "btn.type='button';btn.textContent='Back to Chat';"
            + "btn.setAttribute('aria-label','Back to Nimbus Chat');"
            + "btn.style.cssText='position:fixed;z-index:2147483647;"
            + "top:max(14px,calc(env(safe-area-inset-top,0px) + 10px));left:12px;"
            + "height:42px;padding:0 14px;border:1px solid rgba(255,255,255,.22);"
            + "border-radius:999px;background:rgba(12,15,18,.92);color:#fff;"
            + "font:600 14px sans-serif;box-shadow:0 8px 24px rgba(0,0,0,.35);';"
            + "btn.onclick=function(){window.location.href='" + LOCAL_APPS_URL + "';};"
            + "document.documentElement.appendChild(btn);})();";
    }

    /** Routes navigation between the local shell, mini apps and the wallet. */
    private class MivinorWebViewClient extends BridgeWebViewClient {
        MivinorWebViewClient(Bridge bridge) { super(bridge); }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // The command URL carries appId and url query parameters. It is always consumed here,
            // and true is returned before the asynchronous resolution opens anything.
            if (APP_HOST.equals(host) && MINI_APP_COMMAND_PATH.equals(uri.getPath())) {
                String appId = uri.getQueryParameter("appId");
                String urlString = uri.getQueryParameter("url");
                // A missing url parameter passes a null target to the registry.
                Uri target = urlString == null ? null : Uri.parse(urlString);
                MivinorMiniAppRegistry.resolveAsync(MainActivity.this, appId, target, app -> {
                    // A resolved app goes through the consent check; a null result shows an error
                    // dialog and opens nothing.
                    if (app != null) requestMiniAppConsentAndOpen(app, target);
                    else new AlertDialog.Builder(MainActivity.this)
                        .setTitle("App could not open")
                        .setMessage("Nimbus Chat could not verify this app in the current catalog. Check your connection, refresh Apps, and try again.")
                        .setPositiveButton("OK", null).show();
                });
                return true;
            }
            if ("https".equals(scheme)
                    && WEBCHAT_HOST.equals(host)
                    && isLocalWebchatPath(uri.getPath())) {
                view.loadUrl(uri.buildUpon()
                    .scheme("https")
                    .authority(APP_HOST)
                    .build()
                    .toString());
                return true;
            }
            // While a mini app is active, main-frame navigations outside its allowed origins leave
            // the WebView: http and https go to an external activity, and other schemes are
            // dropped. Subframes skip this check.
            if (activeMiniApp != null && request.isForMainFrame()) {
                if (isAllowed(uri, activeMiniApp)) return false;
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
                // Unknown/custom schemes are blocked without another confirmation prompt.
                return true;
            }
            // Wallet pages load directly, bypassing the bridge's default handling.
            if ("https".equals(scheme) && WALLET_HOST.equals(host)) return false;
            return super.shouldOverrideUrlLoading(view, request);
        }

        private boolean isLocalWebchatPath(String path) {
            return "/callback".equals(path) || "/login".equals(path);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Uri uri = Uri.parse(url);
            // Readiness follows the last finished page, so finishing a page on any other host sets
            // it back to false.
            webchatPageReady = APP_HOST.equals(uri.getHost());
            // The cold event fires only on the first local-shell finish after onCreate.
            if (webchatPageReady && coldLaunchPending) {
                coldLaunchPending = false;
                logResumePhase("local_shell_ready", coldLaunchId);
                dispatchJavaScriptLifecycle(view, coldLaunchId, "cold");
            }
            if (
                webchatPageReady &&
                pendingNotificationDestination != null
            ) {
                // Falls back to now when no start time was recorded, giving an elapsed time near
                // zero.
                long startedAtMs = pendingNotificationStartedAtMs > 0L
                    ? pendingNotificationStartedAtMs
                    : SystemClock.elapsedRealtime();
                openNotificationDestinationInPlace(
                    view,
                    pendingNotificationDestination,
                    startedAtMs
                );
            }
            // Landing on /apps ends any mini app, even one left through the page's own navigation.
            if (APP_HOST.equals(uri.getHost()) && "/apps".equals(uri.getPath())) {
                activeMiniApp = null;
                setMiniAppLoadingVisible(false, null);
                setMiniAppToolbarVisible(false);
                return;
            }

            // Any other page finishing inside a mini app drops the cover early and cancels its
            // timeout.
            if (activeMiniApp != null) {
                setMiniAppLoadingVisible(false, null);
                return;
            }

            // Outside mini apps, every finished wallet page gets the return button script.
            if (activeMiniApp == null && isWalletUrl(url)) {
                view.evaluateJavascript(legacyWalletEscapeScript(), null);
            }
        }
    }

    /** Denies media permission requests that the mini-app policy does not allow. */
    private class MivinorWebChromeClient extends BridgeWebChromeClient {
        MivinorWebChromeClient(Bridge bridge) { super(bridge); }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            Uri origin = request.getOrigin();
            // The policy receives the origin's scheme and host (null when there is no origin), the
            // active mini app, and the requested resources.
            boolean granted =
                MivinorMiniAppMediaPolicy.canRequest(
                    origin == null ? null : origin.getScheme(),
                    origin == null ? null : origin.getHost(),
                    activeMiniApp,
                    request.getResources()
                );
            // Refused requests are denied here; allowed ones fall through to the bridge's default
            // handling.
            if (!granted) {
                request.deny();
                return;
            }
            super.onPermissionRequest(request);
        }
    }
}
