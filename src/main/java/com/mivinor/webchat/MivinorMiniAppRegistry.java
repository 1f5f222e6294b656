/*
 * Resolves a mini app id and target URL to a Definition holding the app's allowed https hosts.
 * resolveAsync answers from memory when the catalog is under fifteen minutes old and contains the
 * id. Otherwise one background thread fetches the remote catalog and stores it in memory and in
 * SharedPreferences. If fetching or parsing fails, it falls back to the stored copy and then to
 * two bundled definitions. Every answer passes through allowedDefinition, so the callback gets
 * null unless the target's scheme and host are on that definition's list.
 */
package com.mivinor.webchat;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class MivinorMiniAppRegistry {
    private static final String CATALOG_URL = "https://chat.example/api/apps/catalog";
    private static final String WALLET_HOST = "wallet.example";
    /**
     * 15 * 60 * 1000 = 900000 ms, which fits in int arithmetic before widening.
     */
    private static final long CACHE_TTL_MS = 15 * 60 * 1000;
    /**
     * A single thread runs fetches one after another, so concurrent cache misses queue up, and
     * each still runs its own fetch.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Used only when neither the network nor the stored catalog gives any entry.
     */
    private static final Map<String, Definition> BUNDLED_FALLBACKS = fallbacks();

    /**
     * Written on the executor thread and read on callers' threads, hence volatile. cachedApps is
     * null until the first successful fetch, and cachedAt starts at 0.
     */
    private static volatile Map<String, Definition> cachedApps;
    private static volatile long cachedAt;

    static final class Definition {
        final String id;
        final String title;
        final boolean sharesMivinorIdentity;
        final Set<String> allowedHosts;

        Definition(String id, String title, boolean sharesMivinorIdentity, Set<String> allowedHosts) {
            this.id = id;
            this.title = title;
            this.sharesMivinorIdentity = sharesMivinorIdentity;
            // Hosts are copied into an unmodifiable set, so the allow list cannot change after
            // construction.
            this.allowedHosts = Collections.unmodifiableSet(new HashSet<>(allowedHosts));
        }
    }

    interface Callback {
        void onResolved(Definition definition);
    }

    private MivinorMiniAppRegistry() {}

    /**
     * A cache hit calls back at once on the caller's thread, while a miss calls back later on the
     * main thread, so callers must handle both.
     */
    static void resolveAsync(Context context, String appId, Uri target, Callback callback) {
        Map<String, Definition> cached = cachedApps;
        // An id missing from a fresh cache still triggers a fetch, so a newly listed app is found
        // before the TTL runs out.
        if (shouldUseCachedCatalog(cached, System.currentTimeMillis() - cachedAt, appId)) {
            callback.onResolved(allowedDefinition(cached.get(appId), target));
            return;
        }
        // Only the application context is captured, so the background task does not keep an
        // activity.
        Context appContext = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            Map<String, Definition> resolved;
            try {
                resolved = fetchCatalog();
                // Memory and stored caches are updated only after a successful parse. A failure
                // leaves the earlier cachedApps and cachedAt unchanged.
                cachedApps = resolved;
                cachedAt = System.currentTimeMillis();
                appContext.getSharedPreferences("mivinor_mini_apps", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_catalog", serializeForCache(resolved))
                    .apply();
            } catch (Exception ignored) {
                // Any exception from the connection, status check or parsing lands here. Fallback
                // results are not put into cachedApps, so the next call tries the network again.
                resolved = readCachedCatalog(appContext);
                if (resolved.isEmpty()) resolved = BUNDLED_FALLBACKS;
            }
            Definition definition = allowedDefinition(resolved.get(appId), target);
            // The result is posted to the main looper, so UI code can use it directly.
            new Handler(Looper.getMainLooper()).post(() -> callback.onResolved(definition));
        });
    }

    static boolean shouldUseCachedCatalog(Map<String, Definition> apps, long ageMs, String appId) {
        // A negative age counts as stale. For example, an age of 899999 uses the cache and 900000
        // does not.
        return apps != null && ageMs >= 0 && ageMs < CACHE_TTL_MS && apps.containsKey(appId);
    }

    /**
     * Only https passes. The host is lowercased to match the lowercased entries and is matched
     * exactly, so a subdomain of an allowed host is rejected.
     */
    static boolean isAllowed(String scheme, String host, Definition definition) {
        return definition != null &&
            "https".equals(scheme) &&
            host != null &&
            definition.allowedHosts.contains(host.toLowerCase(Locale.ROOT));
    }

    static Map<String, Definition> parseCatalog(String json, String platform) throws Exception {
        JSONObject payload = new JSONObject(json);
        // The feed marker stops an unrelated JSON document from being read as a catalog.
        if (!"mivinor-apps-catalog".equals(payload.optString("feed"))) {
            throw new IllegalArgumentException("Unexpected catalog feed");
        }
        JSONArray apps = payload.optJSONArray("apps");
        if (apps == null) throw new IllegalArgumentException("Catalog apps missing");

        Map<String, Definition> result = new HashMap<>();
        for (int index = 0; index < apps.length(); index++) {
            JSONObject app = apps.optJSONObject(index);
            // An entry is used only if it is ready, opens in the in-app browser and lists the
            // requested platform. Other entries are skipped rather than failing the whole catalog.
            if (
                app == null ||
                !"ready".equals(app.optString("status")) ||
                !"inAppBrowser".equals(app.optString("openMode")) ||
                !supportsPlatform(app.optJSONArray("platforms"), platform)
            ) {
                continue;
            }

            String id = app.optString("id", "").trim();
            String title = app.optString("name", "").trim();
            if (id.isEmpty() || title.isEmpty()) continue;

            // The allow list is the union of hosts from every URL the app may move through:
            // launch, login, callback, SSO and each action's URLs.
            Set<String> hosts = new HashSet<>();
            addUrlHost(hosts, app.optString("launchUrl"));
            addUrlHost(hosts, app.optString("iosSafeLaunchUrl"));
            addUrlHost(hosts, app.optString("loginUrl"));
            addUrlHost(hosts, app.optString("callbackUrl"));
            addUrlHost(hosts, app.optString("ssoLaunchUrl"));

            JSONObject sso = app.optJSONObject("sso");
            boolean sharesIdentity = false;
            if (sso != null) {
                addUrlHost(hosts, sso.optString("launchUrl"));
                addUrlHost(hosts, sso.optString("fallbackUrl"));
                // Only the mivinor-wallet provider marks shared identity, and it also adds the
                // wallet host.
                sharesIdentity = "mivinor-wallet".equals(sso.optString("provider"));
                if (sharesIdentity) hosts.add(WALLET_HOST);
            }

            JSONArray actions = app.optJSONArray("actions");
            if (actions != null) {
                for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                    JSONObject action = actions.optJSONObject(actionIndex);
                    if (action == null) continue;
                    addUrlHost(hosts, action.optString("launchUrl"));
                    addUrlHost(hosts, action.optString("url"));
                }
            }
            // An app with no usable https URL gets no definition, and when ids repeat the last
            // entry wins.
            if (!hosts.isEmpty()) {
                register(result, new Definition(id, title, sharesIdentity, hosts));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static Map<String, Definition> fetchCatalog() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CATALOG_URL).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(7000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 throws, which sends resolveAsync to its fallbacks.
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("Catalog returned " + status);
            }
            // Reads the body into memory in 8 KB chunks, decodes it as UTF-8 and parses it for the
            // android platform.
            try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    output.write(buffer, 0, read);
                }
                return parseCatalog(output.toString(StandardCharsets.UTF_8.name()), "android");
            }
        } finally {
            // Runs in finally so the connection is released after success and after errors alike.
            connection.disconnect();
        }
    }

    private static Map<String, Definition> readCachedCatalog(Context context) {
        String serialized = context.getSharedPreferences("mivinor_mini_apps", Context.MODE_PRIVATE)
            .getString("last_catalog", null);
        if (serialized == null) return Collections.emptyMap();
        try {
            return parseSerializedCache(serialized);
        } catch (Exception ignored) {
            return Collections.emptyMap();
        }
    }

    /**
     * Stores the parsed definitions rather than the raw feed, so reading it back skips the feed,
     * status and platform filters.
     */
    private static String serializeForCache(Map<String, Definition> apps) throws Exception {
        JSONArray entries = new JSONArray();
        for (Definition app : apps.values()) {
            JSONObject entry = new JSONObject();
            entry.put("id", app.id);
            entry.put("title", app.title);
            entry.put("sharesMivinorIdentity", app.sharesMivinorIdentity);
            entry.put("allowedHosts", new JSONArray(app.allowedHosts));
            entries.put(entry);
        }
        return entries.toString();
    }

    /**
     * Reverses serializeForCache. It lowercases hosts again and drops entries with a blank id or
     * title or no hosts.
     */
    private static Map<String, Definition> parseSerializedCache(String serialized) throws Exception {
        JSONArray entries = new JSONArray(serialized);
        Map<String, Definition> result = new HashMap<>();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (entry == null) continue;
            String id = entry.optString("id", "").trim();
            String title = entry.optString("title", "").trim();
            JSONArray hostsArray = entry.optJSONArray("allowedHosts");
            if (id.isEmpty() || title.isEmpty() || hostsArray == null) continue;
            Set<String> hosts = new HashSet<>();
            for (int hostIndex = 0; hostIndex < hostsArray.length(); hostIndex++) {
                String host = hostsArray.optString(hostIndex, "").toLowerCase(Locale.ROOT);
                if (!host.isEmpty()) hosts.add(host);
            }
            if (!hosts.isEmpty()) {
                register(result, new Definition(id, title, entry.optBoolean("sharesMivinorIdentity"), hosts));
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static Definition allowedDefinition(Definition app, Uri target) {
        // Returns null for a null target, a null definition (an unknown id) or a host outside the
        // list.
        return target != null && isAllowed(target.getScheme(), target.getHost(), app) ? app : null;
    }

    private static boolean supportsPlatform(JSONArray platforms, String platform) {
        if (platforms == null) return false;
        for (int index = 0; index < platforms.length(); index++) {
            if (platform.equals(platforms.optString(index))) return true;
        }
        return false;
    }

    private static void addUrlHost(Set<String> hosts, String value) {
        // optString returns "" for absent keys, so missing URLs stop here.
        if (value == null || value.trim().isEmpty()) return;
        URI uri;
        try {
            uri = URI.create(value);
        } catch (IllegalArgumentException ignored) {
            return;
        }
        String host = uri.getHost();
        if ("https".equals(uri.getScheme()) && host != null) {
            hosts.add(host.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Both bundled apps share identity and allow the wallet host alongside their own.
     */
    private static Map<String, Definition> fallbacks() {
        Map<String, Definition> apps = new HashMap<>();
        register(apps, definition("expat-teaching", "Tutor Portal", true, "tutorportal.example", WALLET_HOST));
        register(apps, definition("innovemind", "Idea Lab", true, "app.idealab.example", WALLET_HOST));
        return Collections.unmodifiableMap(apps);
    }

    private static Definition definition(String id, String title, boolean sharesIdentity, String... hosts) {
        Set<String> allowedHosts = new HashSet<>();
        for (String host : hosts) allowedHosts.add(host.toLowerCase(Locale.ROOT));
        return new Definition(id, title, sharesIdentity, allowedHosts);
    }

    private static void register(Map<String, Definition> registry, Definition definition) {
        registry.put(definition.id, definition);
    }
}
