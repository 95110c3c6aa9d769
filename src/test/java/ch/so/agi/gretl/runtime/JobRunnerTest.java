/*
 * Runs Curl tasks end to end against the local test server. A failing task must stop the run
 * before the next task, and misconfiguration must be refused before any request. A secret must
 * never appear in printed output, even when an error message quotes it.
 */
package ch.so.agi.gretl.runtime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JobRunnerTest extends JobTestSupport {
    @Test
    void failingTaskStopsTheRun() throws Exception {
        // Only /ok answers 200 and /missing gets a 404, so the first task fails its status check.
        responses.put("/ok", "ok".getBytes(UTF_8));
        assertFailed("""
                task('first', Curl) {
                    serverUrl = 'http://server/missing'
                    expectedStatusCode = 200
                }
                task('second', Curl) {
                    serverUrl = 'http://server/ok'
                    expectedStatusCode = 200
                }
                """, "task 'first' failed: CURL_STATUS");
        // Only one request arrived and no 'second.' output line was printed, so the second task
        // never ran.
        assertEquals(1, received.size());
        assertFalse(out.contains("second"), out);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', textBlock = """
            expectedStatus = 200                      | unknown field 'expectedStatus' for Curl
            user = 'u'; password = secret('UNSET')    | secret 'UNSET' is not set
            """)
    void refusesBeforeAnyRequest(String line, String message) throws Exception {
        // Each line joins one closure, and neither case reaches the server: the unknown field
        // fails in execute, and the unset secret fails while the closure runs.
        assertRefusedBeforeRequest("task('t', Curl) { serverUrl = 'http://server/ok'; expectedStatusCode = 200; "
                + line + " }", message);
    }

    @Test
    void neverPrintsASecret() throws Exception {
        // The JDK names an invalid header value in its error message.
        assertEquals(1, run("""
                task('t', Curl) {
                    serverUrl = 'http://server/ok'
                    expectedStatusCode = 200
                    headers = ['X-Key': secret('API_KEY')]
                }
                """, Map.of("API_KEY", "s3cr3t\nvalue")));
        // secret() remembered the value before the failure, so print masked it inside the quoted
        // message.
        assertTrue(err.contains("[REDACTED]"), err);
        assertFalse((out + err).contains("s3cr3t"), err);
    }
}
