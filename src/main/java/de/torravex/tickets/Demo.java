/*
 * Simulates the server's ticket actions locally for demo mode, keeping tickets, photos and request
 * IDs in the vault. The first call seeds two sample tickets; session, list and single-ticket reads
 * answer from that data, while create, reply, note and status change it and write it back under
 * "demo". Responses mirror the server's JSON fields, so the screens can use them unchanged, and
 * photos are stored so that Api.photo can serve them. Both entry points are synchronized on the
 * class.
 */
package de.torravex.tickets;

import android.util.Base64;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Demo {
    private static String now() { return Instant.now().toString(); }
    private static JSONObject message(int id, String type, String author, String text) throws Exception { return new JSONObject().put("id", id).put("type", type).put("author", author).put("text", text).put("date", now()).put("attachments", new JSONArray()); }
    /**
     * Each new ticket starts with a reporter message of type "M" and a reply of type "R" whose ids
     * are 1 and 2.
     */
    private static JSONObject ticket(int id, String subject, String status, String first) throws Exception { return new JSONObject().put("id", id).put("number", "D-" + id).put("subject", subject).put("status", status).put("house", "Haus Sonnenhügel").put("department", "Hausmeister").put("reporter", "Lena Beispiel").put("updated", now()).put("messages", new JSONArray().put(message(1, "M", "Lena Beispiel", first)).put(message(2, "R", "Hausmeister", "Danke für die Meldung. Ich kümmere mich darum."))); }

    /**
     * Convenience overload for actions without a photo.
     */
    public static synchronized JSONObject call(Vault vault, boolean staff, String action, JSONObject request) throws Exception { return call(vault, staff, action, request, null); }
    public static synchronized JSONObject call(Vault vault, boolean staff, String action, JSONObject request, byte[] photo) throws Exception {
        JSONObject demo = vault.object("demo");
        JSONArray tickets = demo.optJSONArray("tickets");
        if (tickets == null) {
            tickets = new JSONArray().put(ticket(101, "Tür im Gruppenraum klemmt", "open", "Die Tür schließt seit heute nicht richtig.")).put(ticket(102, "Lampe im Flur", "done", "Die Lampe wurde ausgewechselt. Vielen Dank!"));
            demo.put("tickets", tickets);
        }
        // Returns a fixed user, house list and topic list; only the mode and name depend on the
        // staff flag.
        if (action.equals("session")) return new JSONObject().put("user", new JSONObject().put("mode", staff ? "staff" : "guest").put("name", staff ? "Test-Bearbeiter" : "")).put("houses", new JSONArray(Arrays.asList("Haus Sonnenhügel", "Kita Regenbogen", "Kita Wiesenzwerge"))).put("topics", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Reparatur und Gebäude").put("department", "Hausmeister")).put(new JSONObject().put("id", 2).put("name", "Computer und Technik").put("department", "Technik")).put(new JSONObject().put("id", 3).put("name", "Sonstiges").put("department", "Verwaltung")));
        // The permission flags are written into the stored tickets before the whole list is
        // returned.
        if (action.equals("list")) { for (int i = 0; i < tickets.length(); i++) rights(tickets.getJSONObject(i), staff); return new JSONObject().put("tickets", tickets); }
        if (action.startsWith("ticket&id=")) {
            // "ticket&id=" is 10 characters long, so "ticket&id=101" yields 101.
            int id = Integer.parseInt(action.substring(10));
            // The ticket is copied by re-parsing its JSON, so removing internal notes (type "N")
            // for non-staff callers leaves the stored ticket complete.
            for (int i = 0; i < tickets.length(); i++) if (tickets.getJSONObject(i).getInt("id") == id) { JSONObject t = new JSONObject(tickets.getJSONObject(i).toString()); rights(t, staff); if (!staff) { JSONArray vis = new JSONArray(); for (int j = 0; j < t.getJSONArray("messages").length(); j++) { JSONObject m = t.getJSONArray("messages").getJSONObject(j); if (!m.getString("type").equals("N")) vis.put(m); } t.put("messages", vis); } return t; }
        }
        if (action.equals("create")) {
            // A repeated request_id returns the first result again instead of creating a duplicate
            // ticket.
            String requestId = request.getString("request_id"); JSONObject known = demo.optJSONObject("requests"); if (known == null) known = new JSONObject(); if (known.has(requestId)) return known.getJSONObject(requestId);
            // The id is the ticket count plus 103, so with the two seeded tickets the first new
            // one gets 105. The seeded message pair is replaced by a single reporter message, and
            // any photo is attached to it.
            int id = tickets.length() + 103; JSONObject t = ticket(id, request.getString("subject"), "open", request.getString("message")); t.put("reporter", request.optString("name", "Test-Bearbeiter")).put("house", request.getString("house")).put("messages", new JSONArray().put(message(1, "M", request.optString("name", "Test-Bearbeiter"), request.getString("message")))); if (photo != null) attach(vault, t.getJSONArray("messages").getJSONObject(0), photo); tickets.put(t); JSONObject result = new JSONObject().put("ok", true).put("id", id); known.put(requestId, result); demo.put("requests", known); vault.put("demo", demo); return result;
        }
        if (Arrays.asList("reply", "note", "status").contains(action)) {
            int id = Integer.parseInt(request.getString("ticket"));
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject t = tickets.getJSONObject(i);
                if (t.getInt("id") != id) continue;
                // Only the state "closed" maps to "done"; any other state reopens the ticket.
                if (action.equals("status")) t.put("status", request.getString("state").equals("closed") ? "done" : "open");
                else t.getJSONArray("messages").put(message(t.getJSONArray("messages").length() + 1, action.equals("note") ? "N" : (staff ? "R" : "M"), staff ? "Test-Bearbeiter" : "Lena Beispiel", request.getString("message")));
                // The photo goes on the message just appended.
                if (photo != null && !action.equals("status")) attach(vault, t.getJSONArray("messages").getJSONObject(t.getJSONArray("messages").length() - 1), photo);
                t.put("updated", now()); vault.put("demo", demo); return new JSONObject().put("ok", true).put("id", id);
            }
        }
        // Unknown actions and ticket ids that match no ticket both end here.
        throw new Exception("Diese Beispielmeldung wurde nicht gefunden.");
    }
    /**
     * Stores the photo base64-encoded under "demo:" plus a random UUID, the form Api.photo
     * accepts, and links that key from the message.
     */
    private static void attach(Vault vault, JSONObject message, byte[] photo) throws Exception { String key = "demo:" + UUID.randomUUID(); JSONObject store = vault.object("demoPhotos"); store.put(key, Base64.encodeToString(photo, Base64.NO_WRAP)); vault.put("demoPhotos", store); message.getJSONArray("attachments").put(new JSONObject().put("name", "Foto.jpg").put("image", true).put("url", key)); }
    /**
     * Everyone may reply; only staff may add notes or change status.
     */
    private static void rights(JSONObject t, boolean staff) throws Exception { t.put("canReply", true).put("canNote", staff).put("canStatus", staff); }
}
