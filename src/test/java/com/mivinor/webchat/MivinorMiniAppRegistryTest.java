/*
 * Unit tests on the registry's static functions and on the media policy; none of them needs an
 * Android runtime. parse wraps app objects in the expected feed envelope and parses them for the
 * android platform. The tests pin which entries survive, how allowed hosts are gathered, which
 * duplicate wins, when the cached catalog is used, and which scheme, host and resource
 * combinations pass. APP is a fixed definition with two hosts, shared by the cache, host and media
 * checks.
 */
package com.mivinor.webchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** The catalog rules and the media policy that mini-app jobs rest on. */
public class MivinorMiniAppRegistryTest {
    /**
     * Status, open mode and a platform list that includes android. Any entry built with it passes
     * those three rules.
     */
    private static final String READY = "\"status\":\"ready\",\"openMode\":\"inAppBrowser\",\"platforms\":[\"ios\",\"android\"]";
    /**
     * Allowed hosts are app.example and wallet.example, so both the host checks and the
     * wallet-host media denial can be exercised.
     */
    private static final MivinorMiniAppRegistry.Definition APP =
        new MivinorMiniAppRegistry.Definition("a", "A", true, Set.of("app.example", "wallet.example"));

    private static Map<String, MivinorMiniAppRegistry.Definition> parse(String... apps) throws Exception {
        return MivinorMiniAppRegistry.parseCatalog(
            "{\"feed\":\"mivinor-apps-catalog\",\"apps\":[" + String.join(",", apps) + "]}", "android");
    }

    @Test
    public void wrongFeedOrMissingAppsThrows() {
        // A feed name other than the expected one, or a missing apps array, makes parsing throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
            () -> MivinorMiniAppRegistry.parseCatalog("{\"feed\":\"other\",\"apps\":[]}", "android"));
        assertThrows(IllegalArgumentException.class,
            () -> MivinorMiniAppRegistry.parseCatalog("{\"feed\":\"mivinor-apps-catalog\"}", "android"));
    }

    @Test
    public void keepsOnlyReadyInAppAndroidAppsWithIdNameAndHttpsHost() throws Exception {
        String url = ",\"launchUrl\":\"https://x.example/\"";
        // Every entry after the first fails exactly one rule: draft status, external open mode,
        // ios only, no platform list, blank id, blank name, or an http launch URL.
        Map<String, MivinorMiniAppRegistry.Definition> apps = parse(
            "{\"id\":\"ok\",\"name\":\"Ok\"," + READY + url + "}",
            "{\"id\":\"draft\",\"name\":\"D\",\"status\":\"draft\",\"openMode\":\"inAppBrowser\",\"platforms\":[\"android\"]" + url + "}",
            "{\"id\":\"ext\",\"name\":\"E\",\"status\":\"ready\",\"openMode\":\"external\",\"platforms\":[\"android\"]" + url + "}",
            "{\"id\":\"ios\",\"name\":\"I\",\"status\":\"ready\",\"openMode\":\"inAppBrowser\",\"platforms\":[\"ios\"]" + url + "}",
            "{\"id\":\"none\",\"name\":\"N\",\"status\":\"ready\",\"openMode\":\"inAppBrowser\"" + url + "}",
            "{\"id\":\" \",\"name\":\"B\"," + READY + url + "}",
            "{\"id\":\"noname\",\"name\":\" \"," + READY + url + "}",
            "{\"id\":\"http\",\"name\":\"H\"," + READY + ",\"launchUrl\":\"http://x.example/\"}");
        assertEquals(Set.of("ok"), apps.keySet());
    }

    @Test
    public void hostsComeFromEveryUrlFieldAndWalletSsoSharesIdentity() throws Exception {
        // Ids and names are trimmed, so " t " is stored under "t" with title "T". Hosts are
        // lowercased, so A.example becomes a.example. The http action and the action with an
        // invalid host add nothing. The wallet sso provider adds wallet.example and sets
        // sharesMivinorIdentity.
        MivinorMiniAppRegistry.Definition app = parse("{\"id\":\" t \",\"name\":\" T \"," + READY
            + ",\"launchUrl\":\"https://A.example/x\",\"iosSafeLaunchUrl\":\"https://b.example\""
            + ",\"loginUrl\":\"https://c.example\",\"callbackUrl\":\"https://d.example\""
            + ",\"ssoLaunchUrl\":\"https://e.example\",\"sso\":{\"provider\":\"mivinor-wallet\""
            + ",\"launchUrl\":\"https://f.example\",\"fallbackUrl\":\"https://g.example\"}"
            + ",\"actions\":[{\"launchUrl\":\"https://h.example\"},{\"url\":\"https://i.example\"},"
            + "{\"url\":\"http://plain.example\"},{\"url\":\"https://bad host/\"}]}").get("t");
        assertEquals("T", app.title);
        assertTrue(app.sharesMivinorIdentity);
        assertEquals(Set.of("a.example", "b.example", "c.example", "d.example", "e.example", "f.example",
            "g.example", "h.example", "i.example", "wallet.example"), app.allowedHosts);

        // This entry has no top-level launchUrl but is still kept, with its only host taken from
        // the sso launch URL. A non-wallet provider adds no wallet host and does not share
        // identity.
        MivinorMiniAppRegistry.Definition other = parse("{\"id\":\"o\",\"name\":\"O\"," + READY
            + ",\"sso\":{\"provider\":\"other\",\"launchUrl\":\"https://o.example\"}}").get("o");
        assertFalse(other.sharesMivinorIdentity);
        assertEquals(Set.of("o.example"), other.allowedHosts);
    }

    @Test
    public void laterDuplicateIdWins() throws Exception {
        // The later entry replaces the earlier one entirely; the hosts are not merged.
        Map<String, MivinorMiniAppRegistry.Definition> apps = parse(
            "{\"id\":\"d\",\"name\":\"First\"," + READY + ",\"launchUrl\":\"https://one.example\"}",
            "{\"id\":\"d\",\"name\":\"Second\"," + READY + ",\"launchUrl\":\"https://two.example\"}");
        assertEquals("Second", apps.get("d").title);
        assertEquals(Set.of("two.example"), apps.get("d").allowedHosts);
    }

    @Test
    public void cachedCatalogIsUsedOnlyWhenFreshAndHoldingTheApp() {
        // The middle argument is an age in milliseconds. Ages 0 and 899_999 are fresh, 900_000 (15
        // minutes) is stale, and a negative age is refused. A missing app id or a null map also
        // sends the caller to fetch the catalog again.
        Map<String, MivinorMiniAppRegistry.Definition> apps = Map.of("a", APP);
        assertTrue(MivinorMiniAppRegistry.shouldUseCachedCatalog(apps, 0, "a"));
        assertTrue(MivinorMiniAppRegistry.shouldUseCachedCatalog(apps, 899_999, "a"));
        assertFalse(MivinorMiniAppRegistry.shouldUseCachedCatalog(apps, 900_000, "a"));
        assertFalse(MivinorMiniAppRegistry.shouldUseCachedCatalog(apps, -1, "a"));
        assertFalse(MivinorMiniAppRegistry.shouldUseCachedCatalog(apps, 0, "b"));
        assertFalse(MivinorMiniAppRegistry.shouldUseCachedCatalog(null, 0, "a"));
    }

    @Test
    public void onlyHttpsOnAnAllowedHostIsAllowed() {
        // The host is matched without regard to case but exactly, so subdomains fail. The scheme
        // must be https, and a null host or null definition fails.
        assertTrue(MivinorMiniAppRegistry.isAllowed("https", "APP.example", APP));
        assertFalse(MivinorMiniAppRegistry.isAllowed("http", "app.example", APP));
        assertFalse(MivinorMiniAppRegistry.isAllowed("https", "sub.app.example", APP));
        assertFalse(MivinorMiniAppRegistry.isAllowed("https", null, APP));
        assertFalse(MivinorMiniAppRegistry.isAllowed("https", "app.example", null));
    }

    @Test
    public void mediaIsGrantedOnlyForCaptureOnAnAllowedNonWalletHost() {
        // These strings equal PermissionRequest's capture resource constants.
        String video = "android.webkit.resource.VIDEO_CAPTURE";
        String audio = "android.webkit.resource.AUDIO_CAPTURE";
        // Video and audio capture together on an allowed host pass. A non-capture resource
        // anywhere in the array fails the whole request, as do an empty array, a null definition,
        // and the wallet host even though it is in APP's hosts.
        assertTrue(MivinorMiniAppMediaPolicy.canRequest("https", "app.example", APP, new String[] {video, audio}));
        assertFalse(MivinorMiniAppMediaPolicy.canRequest("https", "WALLET.example", APP, new String[] {video}));
        assertFalse(MivinorMiniAppMediaPolicy.canRequest("https", "other.example", APP, new String[] {video}));
        assertFalse(MivinorMiniAppMediaPolicy.canRequest("https", "app.example", APP,
            new String[] {video, "android.webkit.resource.PROTECTED_MEDIA_ID"}));
        assertFalse(MivinorMiniAppMediaPolicy.canRequest("https", "app.example", APP, new String[0]));
        assertFalse(MivinorMiniAppMediaPolicy.canRequest("https", "app.example", null, new String[] {audio}));
    }
}
