/*
 * Unchecked failure of HttpDownload that also keeps the method, URL, status, byte count and phase.
 * JobRunner prints its code first, and the tests match codes such as HTTP_STATUS, HTTP_LIMIT and
 * HTTP_TARGET_EXISTS in that output.
 */
package ch.so.agi.gretl.tasks.io.http;

import java.net.URI;

/** Fehler eines HTTP-Downloads; der Code sagt, welche Prüfung fehlschlug. */
public final class HttpTaskException extends RuntimeException {
    private final String code;
    private final String method;
    private final URI url;
    private final int status;
    private final long bytes;
    private final String phase;

    public HttpTaskException(
            String code, String message, String method, URI url, int status, long bytes, String phase,
            Throwable cause) {
        super(message, cause);
        this.code = code;
        this.method = method;
        this.url = url;
        this.status = status;
        this.bytes = bytes;
        this.phase = phase;
    }

    public String code() { return code; }
    public String method() { return method; }
    public URI url() { return url; }
    public int status() { return status; }
    public long bytes() { return bytes; }
    public String phase() { return phase; }

    /** Schema, Host, Port und Pfad, ohne Query. */
    public static String origin(URI uri) {
        // Delegates to the Curl handler, so both operations render an address by one rule.
        return CurlOperation.CurlHandler.origin(uri);
    }
}
