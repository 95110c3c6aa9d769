/*
 * Test base that starts an HTTP server on a free local port before each test and writes each
 * script into the temp directory. It runs the script through JobRunner with captured stdout and
 * stderr, then offers checks on the exit code, messages, requests and leftover files. Paths are
 * answered from responses, and each request is logged in received.
 */
package ch.so.agi.gretl.runtime;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Runs job scripts through {@link JobRunner} against an HTTP server on 127.0.0.1. */
public abstract class JobTestSupport {
    /**
     * The tests read these through secret('API_KEY') and secret('API_PASSWORD'), and their
     * assertions compare against these values.
     */
    protected static final Map<String, String> ENV = Map.of("API_KEY", "key-value", "API_PASSWORD", "pw");

    @TempDir
    protected Path dir;
    /** Bodies answered with 200 by path; any other path gets 404. */
    protected final Map<String, byte[]> responses = new ConcurrentHashMap<>();
    /**
     * Holds every request in arrival order; the list is copy-on-write because the server thread
     * appends while the test thread reads.
     */
    protected final List<Received> received = new CopyOnWriteArrayList<>();
    protected String out;
    protected String err;
    private HttpServer server;

    protected record Received(String method, Headers headers, byte[] body) {}

    @BeforeEach
    void startServer() throws IOException {
        // Port 0 lets the system choose a free port, which run reads back to rewrite the script.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestHeaders(),
                    exchange.getRequestBody().readAllBytes()));
            byte[] answer = responses.get(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body, while a 200 announces the exact body
            // length.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            try (OutputStream body = exchange.getResponseBody()) {
                if (answer != null) body.write(answer);
            }
        });
        server.start();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** Writes the script as job.groovy, with http://server pointing at the test server, and runs it. */
    protected int run(String script, Map<String, String> env) throws IOException {
        Path file = dir.resolve("job.groovy");
        Files.writeString(file, script.replace("http://server", "http://127.0.0.1:" + server.getAddress().getPort()));
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        // The script lies in dir, which is also the work directory, so workPath and file both
        // resolve inside dir.
        int exit = new JobRunner(env, dir, new PrintStream(stdout, true, UTF_8), new PrintStream(stderr, true, UTF_8))
                .run(file.toString());
        out = stdout.toString(UTF_8);
        err = stderr.toString(UTF_8);
        return exit;
    }

    protected void assertFailed(String script, String message) throws IOException {
        assertEquals(1, run(script, ENV), err);
        assertTrue(err.contains(message), err);
    }

    protected void assertRefusedBeforeRequest(String script, String message) throws IOException {
        assertFailed(script, message);
        assertTrue(received.isEmpty());
    }

    /** The failed task left the target as it was and no temporary file. */
    protected void assertTargetUntouched(Path target) throws IOException {
        // Callers write 'old' into the target first, and only the top level of dir is searched for
        // '.part' files.
        assertEquals("old", Files.readString(target));
        try (Stream<Path> files = Files.list(dir)) {
            assertTrue(files.noneMatch(file -> file.toString().endsWith(".part")));
        }
    }
}
