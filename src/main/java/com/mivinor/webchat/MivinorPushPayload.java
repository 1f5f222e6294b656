/*
 * Turns a push data map into notification text. hasDisplayableEvent filters out count-only
 * payloads. presentation picks a sender title, a room subtitle and a preview body, collapsing
 * whitespace and limiting the body to 180 characters.
 */
package com.mivinor.webchat;

import java.util.Map;

final class MivinorPushPayload {
    private static final int MAX_PREVIEW_LENGTH = 180;

    private MivinorPushPayload() {}

    static final class Presentation {
        final String title;
        final String body;
        final String roomName;
        final String roomId;
        final String eventId;

        Presentation(String title, String body, String roomName, String roomId, String eventId) {
            this.title = title;
            this.body = body;
            this.roomName = roomName;
            this.roomId = roomId;
            this.eventId = eventId;
        }
    }

    /**
     * True when the payload identifies an event (id, sender or body); a payload carrying
     * only unread counts is not shown.
     */
    static boolean hasDisplayableEvent(Map<String, String> data) {
        if (data == null || data.isEmpty()) return false;
        return clean(data.get("event_id")) != null ||
            clean(data.get("sender")) != null ||
            clean(data.get("sender_display_name")) != null ||
            clean(data.get("content_body")) != null;
    }

    static Presentation presentation(Map<String, String> data) {
        // A display name wins over the sender id, which is cut to its local part, for example
        // "@alice:example.org" gives "alice".
        String sender = firstNonBlank(data.get("sender_display_name"), friendlyMatrixId(data.get("sender")));
        String roomName = firstNonBlank(data.get("room_name"), data.get("room_alias"));
        String type = clean(data.get("type"));
        String msgtype = clean(data.get("content_msgtype"));
        String body = clean(data.get("content_body"));
        // With no sender at all, the title is the fixed "Chat App".
        String title = sender != null ? sender : "Chat App";
        return new Presentation(
            title,
            truncate(previewBody(type, msgtype, body), MAX_PREVIEW_LENGTH),
            roomName,
            clean(data.get("room_id")),
            clean(data.get("event_id"))
        );
    }

    /**
     * Encrypted events and media message types get a fixed phrase even when a body is present. The
     * body comes next, and call invites and membership events get a phrase only when there is no
     * body.
     */
    private static String previewBody(String type, String msgtype, String body) {
        if ("m.room.encrypted".equals(type)) return "New encrypted message";
        if ("m.image".equals(msgtype)) return "Sent an image";
        if ("m.video".equals(msgtype)) return "Sent a video";
        if ("m.audio".equals(msgtype)) return "Sent an audio message";
        if ("m.file".equals(msgtype)) return "Sent a file";
        if ("m.location".equals(msgtype)) return "Shared a location";
        if (body != null) return body;
        if ("m.call.invite".equals(type)) return "Incoming call";
        if ("m.room.member".equals(type)) return "Room invitation";
        return "New message";
    }

    private static String friendlyMatrixId(String value) {
        String id = clean(value);
        if (id == null) return null;
        if (id.startsWith("@")) id = id.substring(1);
        int colon = id.indexOf(':');
        // colon > 0 keeps an id that begins with a colon whole.
        return colon > 0 ? id.substring(0, colon) : id;
    }

    private static String firstNonBlank(String first, String second) {
        String clean = clean(first);
        return clean != null ? clean : clean(second);
    }

    private static String clean(String value) {
        if (value == null) return null;
        // Line breaks become spaces and runs of whitespace collapse to one, so "a\n\n b" becomes
        // "a b". A value that is empty after trimming counts as missing.
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim().replaceAll("\\s{2,}", " ");
        return clean.isEmpty() ? null : clean;
    }

    private static String truncate(String value, int maxLength) {
        if (value == null || value.length() <= maxLength) return value;
        // Cuts to 179 characters, trims and adds an ellipsis, so a 200-character body ends up at
        // most 180 characters long.
        return value.substring(0, maxLength - 1).trim() + "\u2026";
    }
}
