/*
 * Decides whether a WebView media request from a mini app page may be granted. It is granted only
 * for a known definition whose registry allows the https scheme and host, never on the wallet
 * host, and only when every requested resource is camera or microphone capture.
 */
package com.mivinor.webchat;

import java.util.Locale;

final class MivinorMiniAppMediaPolicy {
  private static final String WALLET_HOST = "wallet.example";
  private static final String VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE";
  private static final String AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE";

  private MivinorMiniAppMediaPolicy() {}

  static boolean canRequest(
    String scheme,
    String host,
    MivinorMiniAppRegistry.Definition definition,
    String[] resources
  ) {
    if (
      definition == null ||
      host == null ||
      WALLET_HOST.equals(host.toLowerCase(Locale.ROOT)) ||
      !MivinorMiniAppRegistry.isAllowed(scheme, host, definition) ||
      resources == null ||
      resources.length == 0
    ) {
      return false;
    }

    for (String resource : resources) {
      if (!VIDEO_CAPTURE.equals(resource) && !AUDIO_CAPTURE.equals(resource)) {
        return false;
      }
    }
    return true;
  }
}
