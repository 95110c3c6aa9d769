/*
 * Unchecked failure of the Curl operation that carries a code, a status, a byte count and a phase
 * alongside message and cause. JobRunner reports it as code, colon and message, e.g. CURL_STATUS:
 * ....
 */
package ch.so.agi.gretl.tasks.io.http;

public final class CurlTaskException extends RuntimeException {
    private final String code;
    private final int status;
    private final long bytes;
    private final String phase;

    public CurlTaskException(String code, String message, int status, long bytes, String phase, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.status = status;
        this.bytes = bytes;
        this.phase = phase;
    }

    public String code() {
        return code;
    }

    public int status() {
        return status;
    }

    public long bytes() {
        return bytes;
    }

    public String phase() {
        return phase;
    }
}
