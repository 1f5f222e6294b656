/*
 * Builds in-app URLs for opening a chat room from a notification and decides whether the loaded
 * web chat page can route there in place. localUrl builds the destination. canOpenInPlace checks
 * that it targets https on localhost while the page is ready and no mini app was open.
 * inPlaceScript returns JavaScript that pushes the URL and fires the routing events.
 */
package com.mivinor.webchat;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class MivinorNotificationDestination {
  private static final String LOCAL_CHATS_URL = "https://localhost/chats";

  private MivinorNotificationDestination() {}

  static String localChatsUrl() {
    return LOCAL_CHATS_URL;
  }

  static String localUrl(String roomId, String eventId) {
    String cleanRoomId = clean(roomId);
    if (cleanRoomId == null) return null;

    // Ids are percent-encoded with spaces as %20. For example, room "!a b:x.org" becomes
    // "#/room/%21a%20b%3Ax.org".
    StringBuilder url = new StringBuilder(LOCAL_CHATS_URL)
      .append("#/room/")
      .append(encode(cleanRoomId));
    String cleanEventId = clean(eventId);
    if (cleanEventId != null) {
      url.append("?event=").append(encode(cleanEventId));
    }
    return url.toString();
  }

  static boolean canOpenInPlace(
    String url,
    boolean webchatPageReady,
    boolean hadMiniApp
  ) {
    if (!webchatPageReady || hadMiniApp || url == null) {
      return false;
    }
    try {
      URI parsed = URI.create(url);
      return "https".equalsIgnoreCase(parsed.getScheme()) &&
        "localhost".equalsIgnoreCase(parsed.getHost());
    } catch (IllegalArgumentException ignored) {
      return false;
    }
  }

  static String inPlaceScript(String destination, long nativeElapsedMs) {
    return "(function(){" +
      "var next=" + JSONObject.quote(destination) + ";" +
      "window.__mivinorNotificationTiming={" +
      "routedAtEpochMs:Date.now()," +
      "nativeElapsedMs:" + Math.max(0, nativeElapsedMs) +
      "};" +
      "window.history.pushState(null,'',next);" +
      "window.dispatchEvent(new HashChangeEvent('hashchange'));" +
      "window.dispatchEvent(new CustomEvent('mivinor-notification-route'));" +
      "})();";
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
  }

  private static String clean(String value) {
    if (value == null) return null;
    String cleaned = value.trim();
    return cleaned.isEmpty() ? null : cleaned;
  }
}
