/*
 * Tests the Curl operation through whole job scripts: a POST with a body, plain and secret headers
 * and an output file, and a multipart upload with basic auth. Further cases are failures that must
 * leave an existing output file as it was, replacement with overwrite, and configurations refused
 * before any request. Codes and messages are matched as substrings of stderr.
 */
package ch.so.agi.gretl.tasks.io.http;

import ch.so.agi.gretl.runtime.JobTestSupport;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CurlOperationTest extends JobTestSupport {
    /**
     * The answer is 16 bytes, the token.bytes value expected below and more than maxBytes = 4 in
     * the limit case.
     */
    private static final String ANSWER = "{\"success\":true}";

    @Test
    void postsDataAndWritesTheResponse() throws Exception {
        responses.put("/token", ANSWER.getBytes(UTF_8));
        // The out folder does not exist beforehand, yet the test expects the file to be written
        // there.
        assertEquals(0, run("""
                task('token', Curl) {
                    serverUrl = 'http://server/token'
                    method = 'POST'
                    expectedStatusCode = 200
                    expectedBody = '"success":true'
                    data = 'grant_type=client_credentials'
                    headers = ['X-Plain': 'text', 'X-Key': secret('API_KEY')]
                    outputFile = workPath('out/token.json')
                }
                """, ENV), err);
        Received request = received.get(0);
        assertEquals("POST", request.method());
        assertEquals("grant_type=client_credentials", new String(request.body(), UTF_8));
        assertEquals("text", request.headers().getFirst("X-Plain"));
        // The real secret value goes out on the wire; masking applies only to printed lines.
        assertEquals("key-value", request.headers().getFirst("X-Key"));
        Path output = dir.resolve("out/token.json");
        assertEquals(ANSWER, Files.readString(output));
        // The three output lines must appear one after another in this order.
        assertTrue(out.contains("token.status = 200\ntoken.bytes = 16\ntoken.outputFile = " + output), out);
    }

    @Test
    void uploadsFormDataWithBasicAuth() throws Exception {
        responses.put("/upload", ANSWER.getBytes(UTF_8));
        Files.writeString(dir.resolve("data.xtf"), "<TRANSFER/>");
        // file('data.xtf') resolves against the script's folder, which is dir, where the line
        // above wrote the file.
        assertEquals(0, run("""
                task('upload', Curl) {
                    serverUrl = 'http://server/upload'
                    expectedStatusCode = 200
                    formData = [topic: 'npl', file: file('data.xtf')]
                    user = 'api-user'
                    password = secret('API_PASSWORD')
                }
                """, ENV), err);
        Received request = received.get(0);
        // The expected header is Basic plus the Base64 of the user and the API_PASSWORD value
        // joined by a colon.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("api-user:pw".getBytes(UTF_8)),
                request.headers().getFirst("Authorization"));
        assertTrue(request.headers().getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = new String(request.body(), UTF_8);
        // Each form entry becomes one part, and the file part carries the file name and
        // application/octet-stream.
        assertTrue(body.contains("name=\"topic\"\r\n\r\nnpl\r\n"), body);
        assertTrue(body.contains("name=\"file\"; filename=\"data.xtf\"\r\nContent-Type: application/octet-stream"
                + "\r\n\r\n<TRANSFER/>\r\n"), body);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
            expectedBody = 'absent'; overwrite = true     | CURL_BODY
            maxBytes = 4; overwrite = true                | CURL_LIMIT
            overwrite = false                             | CURL_TARGET_EXISTS
            """)
    void failedRequestLeavesTheOutputFile(String line, String code) throws Exception {
        // The first two cases set overwrite, so the failure comes from the body check or from the
        // 16-byte answer exceeding maxBytes = 4; the third fails because the target already
        // exists.
        responses.put("/token", ANSWER.getBytes(UTF_8));
        Path output = Files.writeString(dir.resolve("token.json"), "old");
        assertFailed("task('t', Curl) { serverUrl = 'http://server/token'; expectedStatusCode = 200; "
                + "outputFile = workPath('token.json'); " + line + " }", code);
        assertTargetUntouched(output);
    }

    @Test
    void overwriteReplacesTheOutputFile() throws Exception {
        responses.put("/token", ANSWER.getBytes(UTF_8));
        Path output = Files.writeString(dir.resolve("token.json"), "old");
        // This is the same request as above, now succeeding: overwrite = true lets the answer
        // replace 'old'.
        assertEquals(0, run("task('t', Curl) { serverUrl = 'http://server/token'; expectedStatusCode = 200; "
                + "outputFile = workPath('token.json'); overwrite = true }", ENV), err);
        assertEquals(ANSWER, Files.readString(output));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
            method = 'GET'; data = 'x'                                    | GET must not have a request body
            data = 'x'; dataBinary = file('job.groovy')                   | Use only one of formData, data or dataBinary
            user = 'u'                                                    | user and password must be configured together
            user = 'u'; password = secret('API_PASSWORD'); headers = [Authorization: 'Bearer x'] | Use either basic auth
            headers = ['Bad Name': 'x']                                   | Invalid HTTP header name
            headers = ['X-A': 'a\\tb']                                    | contains control characters
            serverUrl = 'http://u:p@server/token'                         | serverUrl must not contain userinfo
            serverUrl = 'ftp://server/token'                              | serverUrl must be an absolute HTTP/HTTPS address
            """)
    void refusesInvalidConfiguration(String line, String message) throws Exception {
        // Each line is added to an otherwise valid configuration, so that line alone causes the
        // refusal. In the text block, 'a\\tb' reaches Groovy as 'a\tb', which Groovy reads as a
        // tab; dataBinary points at the job script itself, an existing file.
        assertRefusedBeforeRequest("task('t', Curl) { serverUrl = 'http://server/token'; expectedStatusCode = 200; "
                + line + " }", message);
    }
}
