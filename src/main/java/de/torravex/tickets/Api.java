/*
 * Talks to the ticket server over HTTPS in one of two modes: device mode sends a random token in
 * an X-Kita-Device header to native.php, and staff mode sends a cookie session with a CSRF token
 * to api.php. When no server is stored in the vault, every public method answers from Demo
 * instead. connect must succeed before call or photo can reach a server, and login switches later
 * calls to staff mode until logout. All public methods are synchronized and share the staff flag,
 * the cookie store and the CSRF token; each request ends in transport or photo's direct
 * connection.
 */
package de.torravex.tickets;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Api {
    private final Vault vault;
    /**
     * Cookies are only read and written for staff-mode requests; logout and a login that needs
     * extra steps empty this store.
     */
    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Filled from any staff-mode response that carries a "csrf" field and sent as X-CSRFToken on
     * staff-mode POSTs.
     */
    private String csrf = "";
    public boolean staff;

    public Api(Vault vault) { this.vault = vault; }

    /**
     * Demo mode is chosen purely by having no stored server address.
     */
    public boolean demo() { return vault.get("server").isEmpty(); }

    /**
     * Builds the device token from 32 random bytes written as 64 lowercase hex characters.
     */
    public static String randomToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        StringBuilder out = new StringBuilder();
        // Masking with 0xff turns the signed byte into 0 to 255, so -1 becomes "ff" rather than a
        // negative number.
        for (int i = 0; i < bytes.length; i++) out.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
        return out.toString();
    }

    /**
     * The steps run in order (health check without a token, registration of a fresh token, session
     * read), and the connection is saved only after all three succeed, so a failure leaves any
     * earlier connection untouched.
     */
    public synchronized JSONObject connect(String server) throws Exception {
        server = ConnectionPolicy.normalize(server);
        JSONObject health = transport(server, "", false, "native.php?action=health", null, null);
        if (health.optInt("androidProtocol") != 1 || !health.optString("service").equals("kita-tickets"))
            throw new IOException("Unter dieser Adresse ist die Android-Verbindung noch nicht eingerichtet.");
        String token = randomToken();
        // A non-null empty object makes this a POST whose body holds only the closing boundary.
        transport(server, token, false, "native.php?action=register", new JSONObject(), null);
        JSONObject session = transport(server, token, false, "native.php?action=session", null, null);
        vault.setConnection(server, token);
        staff = false;
        return session;
    }

    public synchronized JSONObject call(String action, JSONObject data, byte[] photo) throws Exception {
        if (demo()) return Demo.call(vault, staff, action, data, photo);
        // Null data sends a GET; staff mode picks api.php with cookies, otherwise native.php with
        // the device token.
        return transport(vault.get("server"), vault.get("token"), staff, (staff ? "api.php" : "native.php") + "?action=" + action, data, photo);
    }

    public synchronized JSONObject login(String username, String password) throws Exception {
        // In demo mode any credentials are accepted.
        if (demo()) { staff = true; return Demo.call(vault, true, "session", null); }
        // This first session read collects the session cookie and the CSRF token that the login
        // POST needs.
        transport(vault.get("server"), "", true, "api.php?action=session", null, null);
        JSONObject login = transport(vault.get("server"), "", true, "api.php?action=login", new JSONObject().put("mode", "staff").put("username", username).put("password", password), null);
        // A "redirect" answer means the account needs further steps; the cookies are discarded and
        // staff keeps its earlier value.
        if (login.has("redirect")) {
            cookies.getCookieStore().removeAll();
            throw new IOException("Für diesen Zugang ist eine zusätzliche Bestätigung oder Kontoeinrichtung erforderlich. Diese Anmeldung wird in der Android-Testversion noch nicht unterstützt.");
        }
        JSONObject session = transport(vault.get("server"), "", true, "api.php?action=session", null, null);
        staff = true;
        return session;
    }

    /**
     * The finally block resets staff mode, CSRF token and cookies even when the logout request
     * throws; the exception still reaches the caller.
     */
    public synchronized void logout() throws Exception {
        try {
            if (staff && !demo()) transport(vault.get("server"), "", true, "api.php?action=logout", new JSONObject(), null);
        } finally {
            staff = false;
            csrf = "";
            cookies.getCookieStore().removeAll();
        }
    }

    public synchronized byte[] photo(String ref) throws Exception {
        // Demo photos live base64-encoded in the vault under "demoPhotos", keyed by their "demo:"
        // reference.
        if (demo() && ref.matches("demo:[a-f0-9-]{36}")) return Base64.decode(vault.object("demoPhotos").getString(ref), Base64.DEFAULT);
        // Any reference other than a numeric file link is refused before a URL is built from it.
        if (!ref.matches("api\\.php\\?action=file&ticket=\\d+&entry=\\d+&file=\\d+"))
            throw new IOException("Ungültiger Fotoverweis.");
        // Device mode fetches the same file through native.php.
        String actualRef = staff ? ref : ref.replace("api.php", "native.php");
        HttpURLConnection connection = open(vault.get("server"), vault.get("token"), staff, actualRef);
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Foto nicht verfügbar.");
            // Photos are capped at 9 MiB, i.e. 9,437,184 bytes.
            return read(connection.getInputStream(), 9 * 1024 * 1024);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Normalizing here only checks the server and throws for one that fails the policy; the URL is
     * built from server as passed. Redirects are not followed, so transport sees any 3xx itself.
     */
    private HttpURLConnection open(String server, String token, boolean useCookies, String path) throws Exception {
        ConnectionPolicy.normalize(server);
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        if (useCookies) {
            List<String> headers = new ArrayList<>();
            URI uri = new URI(server + path);
            for (HttpCookie cookie : cookies.getCookieStore().get(uri)) {
                if (cookie.hasExpired()) continue;
                // A cookie path such as "/kita/" is sent for "/kita/api.php" but not for another
                // directory.
                if (cookie.getPath() != null && !uri.getPath().startsWith(cookie.getPath())) continue;
                headers.add(cookie.getName() + "=" + cookie.getValue());
            }
            if (!headers.isEmpty()) connection.setRequestProperty("Cookie", String.join("; ", headers));
        } else if (!token.isEmpty()) {
            connection.setRequestProperty("X-Kita-Device", token);
        }
        return connection;
    }

    /**
     * Data turns the request into a multipart POST built fully in memory; without data it is a
     * GET. Any status of 300 or higher, a body that is not JSON, or an "error" field ends in an
     * exception.
     */
    private JSONObject transport(String server, String token, boolean useCookies, String path, JSONObject data, byte[] photo) throws Exception {
        HttpURLConnection connection = open(server, token, useCookies, path);
        try {
            if (data != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                if (useCookies) connection.setRequestProperty("X-CSRFToken", csrf);
                // The boundary is "Kita" plus the 32 hex digits of a random UUID.
                String boundary = "Kita" + UUID.randomUUID().toString().replace("-", "");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys are limited to lowercase letters and underscores, so no key can carry
                    // quotes or line breaks into the part header.
                    if (!key.matches("[a-z_]+")) throw new IOException("Ungültige Eingabe.");
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"\r\n\r\n" + data.optString(key) + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
                if (photo != null) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"Foto.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    body.write(photo); body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                byte[] bytes = body.toByteArray();
                // The exact byte count is known from the prebuilt body, so it is sent as a fixed
                // length.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) { out.write(bytes); }
            }
            int code = connection.getResponseCode();
            // Cookies are stored before the status checks, so Set-Cookie headers on redirects and
            // errors are kept as well.
            if (useCookies) cookies.put(new URI(server + path), connection.getHeaderFields());
            if (code >= 300 && code < 400)
                throw new IOException("Die Serveradresse wurde umgeleitet. Bitte die endgültige HTTPS-Adresse verwenden.");
            // For 400 or more the error stream may be null; the empty text then fails JSON parsing
            // and is reported with its HTTP code.
            InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream != null ? new String(read(stream, 6 * 1024 * 1024), StandardCharsets.UTF_8) : "";
            JSONObject response;
            try { response = new JSONObject(text); } catch (JSONException e) {
                throw new IOException("Die Ticketverwaltung antwortet nicht wie erwartet (HTTP " + code + ").");
            }
            // The CSRF token is refreshed even from an error response.
            if (useCookies && response.has("csrf")) csrf = response.getString("csrf");
            if (code >= 400 || response.has("error"))
                throw new HttpError(code, response.optString("error", "Verbindung fehlgeschlagen (HTTP " + code + ")."));
            return response;
        } finally { connection.disconnect(); }
    }

    /**
     * Closes the stream when done and throws once the total would pass the limit; a body of
     * exactly the limit is accepted.
     */
    static byte[] read(InputStream stream, int limit) throws IOException {
        try (stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                if (out.size() + read > limit) throw new IOException("Datei ist zu groß.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Keeps the HTTP status so callers can tell server-side failures apart from other
     * IOExceptions.
     */
    public static final class HttpError extends IOException {
        public final int status;
        public HttpError(int status, String message) { super(message); this.status = status; }
    }
}
