/*
 * Tests how a push data map becomes a displayable notification. The tests cover when an event
 * counts as displayable, how the title, room name and ids fall back or are cleaned, which preview
 * wins, and how the preview is flattened and cut. data builds the map from alternating key and
 * value arguments, and show passes it to presentation.
 */
package com.mivinor.webchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MivinorPushPayloadTest {
    private static Map<String, String> data(String... pairs) {
        Map<String, String> data = new HashMap<>();
        // The arguments are read in key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the missing last value.
        for (int index = 0; index < pairs.length; index += 2) data.put(pairs[index], pairs[index + 1]);
        return data;
    }

    private static MivinorPushPayload.Presentation show(String... pairs) {
        return MivinorPushPayload.presentation(data(pairs));
    }

    @Test
    public void displayableOnlyWithEventSenderOrBody() {
        // A null map is not displayable, and neither are count keys or a whitespace-only event id.
        // Any one of the four keys with a non-blank value is enough.
        assertFalse(MivinorPushPayload.hasDisplayableEvent(null));
        assertFalse(MivinorPushPayload.hasDisplayableEvent(data("unread", "3", "event_id", " \n ")));
        for (String key : new String[] {"event_id", "sender", "sender_display_name", "content_body"}) {
            assertTrue(key, MivinorPushPayload.hasDisplayableEvent(data(key, "x")));
        }
    }

    @Test
    public void titleFallsBackToLocalpartThenAppName() {
        // Whitespace in the display name collapses to single spaces. Without a display name, the
        // localpart between @ and the colon is used, or everything after @ when there is no colon.
        // ":x" has an empty localpart and is kept whole, and a blank sender falls back to the app
        // name.
        assertEquals("Alice A", show("sender_display_name", " Alice \n A ", "sender", "@alice:x").title);
        assertEquals("alice", show("sender", "@alice:example.org").title);
        assertEquals("bob", show("sender", "@bob").title);
        assertEquals(":x", show("sender", ":x").title);
        assertEquals("Chat App", show("sender", " ").title);
    }

    @Test
    public void roomNameFallsBackToAliasAndIdsAreCleaned() {
        // An alias stands in for a missing room name, a room_name beats the alias, the room id is
        // trimmed, and a blank event id becomes null.
        MivinorPushPayload.Presentation shown = show("room_alias", "#team:x", "room_id", " !r:x ", "event_id", " ");
        assertEquals("#team:x", shown.roomName);
        assertEquals("!r:x", shown.roomId);
        assertNull(shown.eventId);
        assertEquals("Team", show("room_name", "Team", "room_alias", "#team:x").roomName);
    }

    @Test
    public void previewFollowsItsOrder() {
        // An encrypted type outranks msgtype, and a media msgtype outranks the body text. A call
        // invite shows its body when present and "Incoming call" otherwise.
        assertEquals("New encrypted message", show("type", "m.room.encrypted", "content_msgtype", "m.image").body);
        assertEquals("Sent an image", show("content_msgtype", "m.image", "content_body", "a.png").body);
        assertEquals("Sent a video", show("content_msgtype", "m.video").body);
        assertEquals("Sent an audio message", show("content_msgtype", "m.audio").body);
        assertEquals("Sent a file", show("content_msgtype", "m.file").body);
        assertEquals("Shared a location", show("content_msgtype", "m.location").body);
        assertEquals("Pick up", show("type", "m.call.invite", "content_body", "Pick up").body);
        assertEquals("Incoming call", show("type", "m.call.invite").body);
        assertEquals("Room invitation", show("type", "m.room.member").body);
        assertEquals("New message", show("type", "m.room.message").body);
    }

    @Test
    public void previewIsOneLineAndTruncatedTo180WithEllipsis() {
        // Runs of whitespace, including CR and LF, collapse to one space and the ends are trimmed.
        // Exactly 180 characters pass unchanged. For the longer body, the result is 178 y's plus
        // the ellipsis: the space and z near the limit are dropped, and the output stays within
        // 180 characters.
        assertEquals("one two three", show("content_body", " one\r\ntwo   three ").body);
        String exact = "x".repeat(180);
        assertEquals(exact, show("content_body", exact).body);
        String cut = show("content_body", "y".repeat(178) + " z" + "w".repeat(20)).body;
        assertEquals("y".repeat(178) + "\u2026", cut);
    }
}
