/*
 * Turns a typed server address into a canonical HTTPS base URL; any rule it breaks, or any parse
 * error, becomes one IllegalArgumentException carrying a German example address.
 */
package de.torravex.tickets;

import java.net.URI;
import java.util.Locale;

public final class ConnectionPolicy {
    public static String normalize(String value) {
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null
                    || (uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)))
                throw new Exception();
            String path = uri.getPath();
            if (path.contains("..") || path.contains("\\") || uri.getRawPath().contains("%")) throw new Exception();
            if (path.isEmpty() || "/".equals(path)) path = "/kita/";
            else if (!path.endsWith("/")) path += "/";
            return new URI("https", null, uri.getHost().toLowerCase(Locale.ROOT),
                    uri.getPort() == 443 ? -1 : uri.getPort(), path, null, null).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Bitte eine gültige HTTPS-Adresse der Ticket-App eingeben, zum Beispiel https://tickets.beispiel.de/kita/.");
        }
    }
}
