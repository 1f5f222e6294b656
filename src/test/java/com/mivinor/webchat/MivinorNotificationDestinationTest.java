/*
 * Tests the pure functions that turn a notification's room and event into a local shell URL,
 * decide whether it can be routed in the current page, and build the script that does the routing.
 */
package com.mivinor.webchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MivinorNotificationDestinationTest {
    @Test
    public void localUrlEncodesRoomAndOptionalEvent() {
        // The room id is trimmed, and ! space : are encoded as %21 %20 %3A. A blank event adds no
        // query, while "$e+1" becomes event=%24e%2B1. A blank or null room yields null.
        assertEquals("https://localhost/chats#/room/%21a%20b%3Ax",
            MivinorNotificationDestination.localUrl(" !a b:x ", "  "));
        assertEquals("https://localhost/chats#/room/%21r%3Ax?event=%24e%2B1",
            MivinorNotificationDestination.localUrl("!r:x", "$e+1"));
        assertNull(MivinorNotificationDestination.localUrl(" ", "$e"));
        assertNull(MivinorNotificationDestination.localUrl(null, null));
    }

    @Test
    public void opensInPlaceOnlyOnReadyLocalShellNotAlreadyRouted() {
        // Routing in place needs an https localhost page that is ready and not already routed.
        // http, other hosts, an unparsable URL and null all fail.
        assertTrue(MivinorNotificationDestination.canOpenInPlace("https://localhost/chats", true, false));
        assertFalse(MivinorNotificationDestination.canOpenInPlace("https://localhost/chats", false, false));
        assertFalse(MivinorNotificationDestination.canOpenInPlace("https://localhost/chats", true, true));
        assertFalse(MivinorNotificationDestination.canOpenInPlace("http://localhost/chats", true, false));
        assertFalse(MivinorNotificationDestination.canOpenInPlace("https://app.example/", true, false));
        assertFalse(MivinorNotificationDestination.canOpenInPlace("https://bad host/", true, false));
        assertFalse(MivinorNotificationDestination.canOpenInPlace(null, true, false));
    }

    @Test
    public void inPlaceScriptQuotesDestinationAndClampsElapsedTime() {
        // The destination is embedded as a JSON string, so the quote is escaped and "</" becomes
        // "<\/", which keeps it from closing a script tag. A negative elapsed time is clamped to
        // 0.
        String script = MivinorNotificationDestination.inPlaceScript("x\"</script>'", -5);
        assertTrue(script.contains("var next=\"x\\\"<\\/script>'\";"));
        assertTrue(script.contains("nativeElapsedMs:0}"));
        assertTrue(MivinorNotificationDestination.inPlaceScript("x", 42).contains("nativeElapsedMs:42}"));
    }
}
