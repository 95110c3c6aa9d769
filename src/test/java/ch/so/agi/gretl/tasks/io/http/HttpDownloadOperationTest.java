/*
 * Tests the HttpDownload operation through job scripts: GET and POST downloads with exact bytes
 * and printed status, size and SHA-256. It also covers failures that must leave an existing target
 * untouched, and refusal of bodyText without method = 'POST' before anything is sent.
 */
package ch.so.agi.gretl.tasks.io.http;

import ch.so.agi.gretl.runtime.JobTestSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HttpDownloadOperationTest extends JobTestSupport {
    /**
     * Twelve bytes including NUL and control bytes, so any change to the raw bytes in the written
     * file shows up.
     */
    private static final byte[] DATA = "zip bytes\0\1\2".getBytes(UTF_8);

    @Test
    void downloadsWithGetAndPost() throws Exception {
        responses.put("/data.zip", DATA);
        assertEquals(0, run("""
                task('get', HttpDownload) {
                    url = 'http://server/data.zip'
                    output = workPath('data.zip')
                }
                task('post', HttpDownload) {
                    url = 'http://server/data.zip'
                    method = 'POST'
                    bodyText = 'query=1'
                    output = workPath('post.zip')
                }
                """, ENV), err);
        assertArrayEquals(DATA, Files.readAllBytes(dir.resolve("data.zip")));
        // The expected hash is computed here from the raw bytes as lowercase hex, the same form
        // the output must show.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(DATA));
        assertTrue(out.contains("get.status = 200\nget.bytes = " + DATA.length + "\nget.sha256 = " + sha256), out);
        // Requests are logged in arrival order, and the two tasks run one after the other, so
        // index 0 is the GET.
        assertEquals("GET", received.get(0).method());
        assertEquals("POST", received.get(1).method());
        assertEquals("query=1", new String(received.get(1).body(), UTF_8));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
            url = 'http://server/missing'; overwrite = true   | HTTP_STATUS
            maxBytes = 4; overwrite = true                    | HTTP_LIMIT
            overwrite = false                                 | HTTP_TARGET_EXISTS
            """)
    void failedDownloadLeavesTheTarget(String line, String code) throws Exception {
        // The cases are a 404 from /missing, the 12-byte answer exceeding maxBytes = 4, and an
        // existing target without overwrite.
        responses.put("/data.zip", DATA);
        Path target = Files.writeString(dir.resolve("data.zip"), "old");
        assertFailed("task('t', HttpDownload) { url = 'http://server/data.zip'; output = workPath('data.zip'); "
                + line + " }", code);
        assertTargetUntouched(target);
    }

    @Test
    void refusesGetWithBodyText() throws Exception {
        // Only bodyText is set, with no method = 'POST', and it must be refused before any request
        // is sent.
        assertRefusedBeforeRequest("task('t', HttpDownload) { url = 'http://server/data.zip'; "
                + "output = workPath('data.zip'); bodyText = 'x' }", "bodyText ist nur fuer POST zulaessig");
    }
}
