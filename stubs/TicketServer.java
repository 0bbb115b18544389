/*
 * Stand-in for the ticket server that Kita Tickets talks to, written from the app's calls: HTTPS on
 * this machine, base path /kita/, native.php for devices (X-Kita-Device token) and api.php for staff
 * (session cookie, X-CSRFToken on POSTs). Tickets live in memory for as long as it runs.
 * Runs with the JDK alone:
 *   java -Dport=8443 -Daccounts=anna:geheim:Anna Beispiel,neu:start:Neues Konto:redirect stubs/TicketServer.java
 * At start keytool makes a self-signed certificate for localhost in target/stub/kita.p12
 * (password kitastub), which the app's JVM trusts through javax.net.ssl.trustStore.
 * Paths outside /kita/ answer a redirect to /kita/, other files under /kita/ an HTML 404 page.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TicketServer {
    static final List<String> HOUSES = List.of("Haus Sonnenhügel", "Kita Regenbogen", "Kita Wiesenzwerge");
    static final String[][] TOPICS = {{"1", "Reparatur und Gebäude", "Hausmeister"}, {"2", "Computer und Technik", "Technik"}, {"3", "Sonstiges", "Verwaltung"}};
    static final Map<String, String[]> accounts = new HashMap<>();
    static final Set<String> devices = new HashSet<>();
    static final Map<String, Map<String, String>> sessions = new HashMap<>();
    static final Map<String, Object> requests = new HashMap<>();
    static final List<Map<String, Object>> tickets = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();

    static class Fail extends Exception { final int status; Fail(int status, String message) { super(message); this.status = status; } }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("port", 8443);
        for (String account : System.getProperty("accounts", "anna:geheim:Anna Beispiel,neu:start:Neues Konto:redirect").split(","))
            accounts.put(account.split(":")[0], account.split(":"));
        File store = new File("target/stub/kita.p12");
        store.getParentFile().mkdirs();
        store.delete();
        if (new ProcessBuilder("keytool", "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "365", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "kitastub").inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, "kitastub".toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "kitastub".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", TicketServer::handle);
        server.start();
        System.out.println("Ticket-Server läuft: https://localhost:" + port + "/kita/");
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        if (!path.startsWith("/kita/")) { ex.getResponseHeaders().set("Location", "/kita/"); ex.sendResponseHeaders(301, -1); ex.close(); return; }
        Map<String, String> query = new HashMap<>();
        for (String pair : Objects.toString(ex.getRequestURI().getRawQuery(), "").split("&")) if (pair.contains("=")) query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        int status = 200;
        Object answer;
        try {
            Map<String, Object> form = new HashMap<>();
            if (ex.getRequestMethod().equals("POST")) form = multipart(ex);
            String action = query.getOrDefault("action", "");
            if (path.equals("/kita/native.php")) answer = device(ex, action, query, form);
            else if (path.equals("/kita/api.php")) answer = staff(ex, action, query, form);
            else { send(ex, 404, "text/html", "<html><body>Seite nicht gefunden</body></html>".getBytes(StandardCharsets.UTF_8)); return; }
        } catch (Fail e) { status = e.status; answer = Map.of("error", e.getMessage()); }
        catch (Exception e) { status = 400; answer = Map.of("error", "Ungültige Anfrage."); }
        if (answer instanceof byte[]) send(ex, 200, "image/jpeg", (byte[]) answer);
        else send(ex, status, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** Fields as UTF-8 strings; the part named "photo" as its bytes. */
    static Map<String, Object> multipart(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new Fail(400, "Formular erwartet.");
        // ISO-8859-1 keeps every byte as one char, so photo bytes survive the split.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, Object> form = new HashMap<>();
        for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.contains("name=\"")) continue;
            String name = part.substring(part.indexOf("name=\"") + 6, part.indexOf('"', part.indexOf("name=\"") + 6));
            byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            form.put(name, name.equals("photo") ? value : new String(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    static Object device(HttpExchange ex, String action, Map<String, String> query, Map<String, Object> form) throws Exception {
        String token = Objects.toString(ex.getRequestHeaders().getFirst("X-Kita-Device"), "");
        if (action.equals("health")) return Map.of("androidProtocol", 1, "service", "kita-tickets");
        if (action.equals("register")) {
            if (!ex.getRequestMethod().equals("POST") || !token.matches("[0-9a-f]{64}")) throw new Fail(400, "Ungültiges Gerät.");
            devices.add(token);
            return Map.of("ok", true);
        }
        if (!devices.contains(token)) throw new Fail(403, "Dieses Gerät ist nicht registriert.");
        if (action.equals("updates")) {
            List<Object> updates = new ArrayList<>();
            for (Map<String, Object> t : tickets) if (token.equals(t.get("device"))) {
                int reply = 0;
                for (Map<String, Object> m : messages(t)) if (m.get("type").equals("R")) reply = Math.max(reply, (Integer) m.get("id"));
                if (reply > 0) updates.add(Map.of("id", t.get("id"), "reply", reply));
            }
            return Map.of("updates", updates);
        }
        return tickets(ex, action, query, form, token, null);
    }

    static Object staff(HttpExchange ex, String action, Map<String, String> query, Map<String, Object> form) throws Exception {
        String cookie = Objects.toString(ex.getRequestHeaders().getFirst("Cookie"), "");
        String id = cookie.matches(".*KITASESSION=[0-9a-f]+.*") ? cookie.replaceAll(".*KITASESSION=([0-9a-f]+).*", "$1") : "";
        Map<String, String> session = sessions.get(id);
        if (session == null) {
            id = hex(16);
            session = new HashMap<>(Map.of("csrf", hex(16)));
            sessions.put(id, session);
            ex.getResponseHeaders().add("Set-Cookie", "KITASESSION=" + id + "; Path=/kita/; Secure; HttpOnly");
        }
        if (ex.getRequestMethod().equals("POST") && !session.get("csrf").equals(ex.getRequestHeaders().getFirst("X-CSRFToken"))) throw new Fail(403, "Ungültiges Sicherheitstoken. Bitte erneut versuchen.");
        if (action.equals("login")) {
            String[] account = accounts.get(Objects.toString(form.get("username"), ""));
            if (account == null || !account[1].equals(form.get("password"))) throw new Fail(403, "Benutzername oder Passwort ist falsch.");
            if (account.length > 3 && account[3].equals("redirect")) return Map.of("redirect", "/kita/konto-einrichten");
            session.put("user", account[2]);
            return Map.of("ok", true);
        }
        if (action.equals("logout")) { session.remove("user"); return Map.of("ok", true); }
        if (!action.equals("session") && session.get("user") == null) throw new Fail(401, "Bitte zuerst anmelden.");
        return tickets(ex, action, query, form, null, session);
    }

    /** The actions both modes share: device mode sees its own tickets without notes, staff all. */
    static Object tickets(HttpExchange ex, String action, Map<String, String> query, Map<String, Object> form, String token, Map<String, String> session) throws Exception {
        boolean staff = session != null;
        String user = staff ? session.get("user") : null;
        if (action.equals("session")) {
            List<Object> topics = new ArrayList<>();
            for (String[] topic : TOPICS) topics.add(Map.of("id", Integer.parseInt(topic[0]), "name", topic[1], "department", topic[2]));
            Map<String, Object> answer = new HashMap<>(Map.of("houses", HOUSES, "topics", topics,
                    "user", Map.of("mode", staff ? (user != null ? "staff" : "guest") : "device", "name", Objects.toString(user, ""))));
            if (staff) answer.put("csrf", session.get("csrf"));
            return answer;
        }
        if (action.equals("list")) {
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> t : tickets) if (staff || token.equals(t.get("device"))) list.add(view(t, staff));
            return Map.of("tickets", list);
        }
        if (action.equals("create")) {
            String key = (staff ? "staff" : token) + "/" + form.get("request_id");
            if (requests.containsKey(key)) return requests.get(key);
            String[] topic = TOPICS[2];
            for (String[] each : TOPICS) if (each[0].equals(form.get("topic"))) topic = each;
            String subject = text(form, "subject"), message = text(form, "message"), house = text(form, "house");
            if (!HOUSES.contains(house)) throw new Fail(400, "Unbekanntes Haus.");
            int id = 1001 + tickets.size();
            String reporter = Objects.toString(form.get("name"), "").isBlank() ? Objects.toString(user, "Unbekannt") : (String) form.get("name");
            Map<String, Object> t = new HashMap<>(Map.of("id", id, "number", "K-" + id, "subject", subject, "status", "open", "house", house, "department", topic[2], "reporter", reporter, "messages", new ArrayList<>()));
            if (!staff) t.put("device", token);
            tickets.add(t);
            add(t, "M", reporter, message, form.get("photo"));
            Map<String, Object> answer = Map.of("ok", true, "id", id);
            requests.put(key, answer);
            return answer;
        }
        Map<String, Object> t = null;
        String wanted = action.equals("ticket") || action.equals("file") ? Objects.toString(query.get(action.equals("ticket") ? "id" : "ticket"), "") : Objects.toString(form.get("ticket"), "");
        for (Map<String, Object> each : tickets) if (String.valueOf(each.get("id")).equals(wanted) && (staff || token.equals(each.get("device")))) t = each;
        if (t == null) throw new Fail(404, "Diese Meldung wurde nicht gefunden.");
        switch (action) {
            case "ticket": return view(t, staff);
            case "file":
                for (Map<String, Object> m : messages(t)) if (String.valueOf(m.get("id")).equals(query.get("entry")) && (staff || !m.get("type").equals("N"))) {
                    List<?> files = (List<?>) m.get("files");
                    int file = Integer.parseInt(query.getOrDefault("file", "-1"));
                    if (file >= 0 && file < files.size()) return files.get(file);
                }
                throw new Fail(404, "Datei nicht gefunden.");
            case "reply": add(t, staff ? "R" : "M", staff ? user : (String) t.get("reporter"), text(form, "message"), form.get("photo")); return Map.of("ok", true, "id", t.get("id"));
            case "note": if (!staff) break; add(t, "N", user, text(form, "message"), form.get("photo")); return Map.of("ok", true, "id", t.get("id"));
            case "status": if (!staff) break; t.put("status", "closed".equals(form.get("state")) ? "done" : "open"); t.put("updated", Instant.now().toString()); return Map.of("ok", true, "id", t.get("id"));
        }
        throw new Fail(404, "Unbekannte Aktion.");
    }

    static String text(Map<String, Object> form, String key) throws Fail {
        if (!(form.get(key) instanceof String) || ((String) form.get(key)).isBlank()) throw new Fail(400, "Bitte alle Pflichtfelder ausfüllen.");
        return (String) form.get(key);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> messages(Map<String, Object> t) { return (List<Map<String, Object>>) t.get("messages"); }

    static void add(Map<String, Object> t, String type, String author, String text, Object photo) {
        List<Object> files = new ArrayList<>();
        if (photo instanceof byte[]) files.add(photo);
        String now = Instant.now().toString();
        messages(t).add(Map.of("id", messages(t).size() + 1, "type", type, "author", author, "text", text, "date", now, "files", files));
        t.put("updated", now);
    }

    /** The ticket as the app reads it: notes only for staff, rights by mode, file links for photos. */
    static Map<String, Object> view(Map<String, Object> t, boolean staff) {
        Map<String, Object> out = new HashMap<>(t);
        out.remove("device");
        List<Object> shown = new ArrayList<>();
        for (Map<String, Object> m : messages(t)) {
            if (!staff && m.get("type").equals("N")) continue;
            Map<String, Object> copy = new HashMap<>(m);
            List<Object> attachments = new ArrayList<>();
            for (int i = 0; i < ((List<?>) m.get("files")).size(); i++) attachments.add(Map.of("name", "Foto.jpg", "image", true, "url", "api.php?action=file&ticket=" + t.get("id") + "&entry=" + m.get("id") + "&file=" + i));
            copy.remove("files");
            copy.put("attachments", attachments);
            shown.add(copy);
        }
        out.put("messages", shown);
        out.put("canReply", true);
        out.put("canNote", staff);
        out.put("canStatus", staff);
        return out;
    }

    static String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }

    static String json(Object value) {
        if (value instanceof Map) { StringJoiner out = new StringJoiner(",", "{", "}"); ((Map<?, ?>) value).forEach((k, v) -> out.add(json(k) + ":" + json(v))); return out.toString(); }
        if (value instanceof List) { StringJoiner out = new StringJoiner(",", "[", "]"); for (Object v : (List<?>) value) out.add(json(v)); return out.toString(); }
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }
}
