/*
 * Defines the built-in HTTP download operation, from raw configuration values to a published file.
 * The converters in this class check the raw values, and each input field passes its converted
 * value to a setter on HttpDownloadBuilder. build() then checks the combination and produces an
 * immutable HttpDownloadRequest. HttpDownloadHandler sends one GET or POST request without
 * following redirects. It streams a 2xx body into a hidden .part file beside the target, counting
 * bytes against the limit and hashing with SHA-256, then hands the file to CompletedFilePublisher
 * and returns target, URI, status, byte count and hash.
 */
package ch.so.agi.gretl.tasks.io.http;

import ch.so.agi.gretl.i18n.Messages;
import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.Fields;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.LogLevel;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationHandler;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.SecretValue;
import ch.so.agi.gretl.tasks.io.internal.CompletedFilePublisher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;

/** Built-in operation {@code gretl.http-download}. */
public final class HttpDownloadOperation {
    /**
     * ID and SYMBOL are the first two arguments of the OperationType built in type().
     */
    public static final String ID = "gretl.http-download";
    public static final String SYMBOL = "HttpDownload";
    /**
     * Exactly 1 GiB (1024 × 1024 × 1024 bytes). It is both the builder's starting value and the
     * default given to the maxBytes input field.
     */
    public static final long DEFAULT_MAX_BYTES = 1_073_741_824L;

    /**
     * Only static members and nested types live here, so the class is never instantiated.
     */
    private HttpDownloadOperation() {}

    /** Ein HTTP-Header-Wert, entweder als Text oder als Geheimnis. */
    public record HeaderValue(String name, String text, SecretValue secret) {
        /** Gibt an, ob der Header-Wert ein Geheimnis ist. */
        public boolean isSecret() { return secret != null; }

        /**
         * Liefert den Header-Wert; Geheimnisse werden dabei dem Kontext als sensitiv gemeldet.
         *
         * @param context des Operationslaufs
         * @return Gibt einen String-Wert zurück
         */
        public String reveal(OperationContext context) {
            // The handler calls this only while building the outgoing request. A secret is
            // revealed and passed through context.sensitive, and that return value goes on the
            // wire; a text header returns its text unchanged.
            return secret != null ? context.sensitive(secret.reveal()) : text;
        }

        /**
         * Liefert die String-Repräsentation zurück.
         *
         * @return Gibt einen String-Wert zurück
         */
        @Override
        public String toString() { return name + ": " + (secret == null ? text : "[REDACTED]"); }
    }

    /** Konkrete, validierte Konfiguration für den HTTP-Download. */
    public record HttpDownloadRequest(
            URI url,
            Path output,
            boolean overwrite,
            String method,
            Map<String, HeaderValue> headers,
            String bodyText,
            long maxBytes
    ) {
        /** Erzeugt eine konkrete Anforderung. */
        public HttpDownloadRequest {
            // bodyText is the only component allowed to be null here; the handler later sends a
            // null POST body as an empty string.
            Objects.requireNonNull(url, "url");
            Objects.requireNonNull(output, "output");
            Objects.requireNonNull(method, "method");
            // Map.copyOf stores an unmodifiable copy, so later changes to the builder's map cannot
            // reach the request, and a null map, key or value throws NullPointerException.
            headers = Map.copyOf(headers);
            // This repeats the positiveLong rule for requests built directly, without going
            // through the input fields.
            if (maxBytes <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        }
    }

    /** Builder zum Erstellen von {@link HttpDownloadRequest}. */
    public static final class HttpDownloadBuilder implements ConfigBuilder<HttpDownloadRequest> {
        /**
         * Mutable state that the input-field setters fill one value at a time; nothing is checked
         * until build() runs.
         */
        private URI url;
        private Path output;
        /**
         * Stays false unless setOverwrite receives Boolean.TRUE; a null argument also leaves it
         * false.
         */
        private boolean overwrite;
        /**
         * Upper case matters because build() and the handler compare against the exact strings
         * "GET" and "POST".
         */
        private String method = "GET";
        private Map<String, HeaderValue> headers = Map.of();
        private String bodyText;
        private long maxBytes = DEFAULT_MAX_BYTES;

        /**
         * Setzt die URL des Downloads.
         *
         * @param value die URL
         */
        public void setUrl(URI value) { url = value; }
        /**
         * Setzt die Zieldatei für den Download.
         *
         * @param value der Zieldateipfad
         */
        public void setOutput(Path value) { output = value; }
        /**
         * Setzt, ob eine bestehende Zieldatei überschrieben werden darf.
         *
         * @param value true, um das Überschreiben zu erlauben
         */
        public void setOverwrite(Boolean value) { overwrite = Boolean.TRUE.equals(value); }
        /**
         * Setzt die HTTP-Methode, GET oder POST.
         *
         * @param value die HTTP-Methode
         */
        public void setMethod(String value) { method = value; }
        /**
         * Setzt die HTTP-Header-Werte.
         *
         * @param value die HTTP-Header-Werte
         */
        public void setHeaders(Map<String, HeaderValue> value) { headers = value; }
        /**
         * Setzt den optionalen UTF-8 Request-Body für POST-Anfragen;
         * GET bleibt strikt ohne bodyText konfiguriert.
         *
         * @param value der Request-Body-Text
         */
        public void setBodyText(String value) { bodyText = value; }
        /**
         * Setzt die maximale Anzahl gelesener Bytes.
         *
         * @param value die Byte-Grenze
         */
        public void setMaxBytes(Long value) { maxBytes = value; }

        /**
         * Erzeugt eine validierte HTTP-Anforderung.
         *
         * @return Gibt den HTTP-Download-Request zurück
         */
        @Override
        public HttpDownloadRequest build() {
            // url and output have no defaults, so build() fails unless both setters were called.
            if (url == null) throw new IllegalArgumentException("url is missing");
            // The URL is checked again even if it already passed the field converter. The builder
            // field is replaced by the checked value.
            url = uri(url);
            if (output == null) throw new IllegalArgumentException("output is missing");
            // Upper-cases the method, so "post" set directly on the builder still becomes POST and
            // passes the checks below.
            method = method(method);
            // A body is allowed only with POST. POST without a body is allowed and is sent with an
            // empty body.
            if (method.equals("GET") && bodyText != null) throw new IllegalArgumentException("bodyText ist nur fuer POST zulaessig");
            return new HttpDownloadRequest(url, output, overwrite, method, headers, bodyText, maxBytes);
        }
    }

    /**
     * Erzeugt den Operationstyp für den rohen HTTP-Download.
     *
     * @return Gibt den Operationstyp zurück
     */
    public static OperationType<HttpDownloadRequest, HttpDownloadResult> type() {
        // Each input field pairs one converter of this class with a setter lambda. The lambda
        // casts the generic builder to HttpDownloadBuilder, which is the builder that
        // HttpDownloadBuilder::new supplies to the type.
        var url = new InputField<HttpDownloadRequest, URI>("url", "uri", "Absolute HTTP/HTTPS URL", true, Optional.empty(), List.of("http", "https"), "url = 'https://example.invalid/data.zip'", HttpDownloadOperation::uri, (builder, value) -> ((HttpDownloadBuilder) builder).setUrl(value));
        var output = new InputField<HttpDownloadRequest, Path>("output", "path", "Target file for the completed download", true, Optional.empty(), List.of(), "output = workPath('data.zip')", HttpDownloadOperation::path, (builder, value) -> ((HttpDownloadBuilder) builder).setOutput(value));
        var overwrite = new InputField<HttpDownloadRequest, Boolean>("overwrite", "boolean", "Replace an existing target file after a successful download", false, Optional.of(false), List.of(), "overwrite = true", HttpDownloadOperation::bool, (builder, value) -> ((HttpDownloadBuilder) builder).setOverwrite(value));
        var method = new InputField<HttpDownloadRequest, String>("method", "text", "GET oder POST", false, Optional.of("GET"), List.of("GET", "POST"), "method = 'GET'", HttpDownloadOperation::method, (builder, value) -> ((HttpDownloadBuilder) builder).setMethod(value));
        var headers = new InputField<HttpDownloadRequest, Map<String, HeaderValue>>("headers", "map", "HTTP headers; values as text or SecretValue", false, Optional.of(Map.of()), List.of(), "headers = ['Accept': 'application/zip']", HttpDownloadOperation::headers, (builder, value) -> ((HttpDownloadBuilder) builder).setHeaders(value));
        var bodyText = new InputField<HttpDownloadRequest, String>("bodyText", "text", "Optionaler UTF-8-Body nur fuer POST", false, Optional.empty(), List.of(), "bodyText = 'grant_type=client_credentials'", HttpDownloadOperation::text, (builder, value) -> ((HttpDownloadBuilder) builder).setBodyText(value));
        var maxBytes = new InputField<HttpDownloadRequest, Long>("maxBytes", "integer", "Maximum number of bytes read", false, Optional.of(DEFAULT_MAX_BYTES), List.of(), "maxBytes = 1048576L", HttpDownloadOperation::positiveLong, (builder, value) -> ((HttpDownloadBuilder) builder).setMaxBytes(value));
        // The output fields read their values straight from the accessors of the returned
        // HttpDownloadResult.
        OutputField<HttpDownloadResult, Path> file = Fields.output("file", "path", "Completed file", false, HttpDownloadResult::file);
        OutputField<HttpDownloadResult, URI> finalUri = Fields.output("finalUri", "uri", "URI actually requested", false, HttpDownloadResult::finalUri);
        OutputField<HttpDownloadResult, Integer> status = Fields.output("status", "integer", "HTTP status", false, HttpDownloadResult::status);
        OutputField<HttpDownloadResult, Long> bytes = Fields.output("bytes", "integer", "Bytes actually read", false, HttpDownloadResult::bytes);
        OutputField<HttpDownloadResult, String> sha256 = Fields.output("sha256", "text", "SHA-256 of the file", false, HttpDownloadResult::sha256);
        // Joins the builder factory, the handler factory, the seven input fields and the five
        // output fields into one type, together with a usage example script.
        return new OperationType<>(ID, SYMBOL, "Download a file over HTTP", HttpDownloadRequest.class, HttpDownloadResult.class, HttpDownloadBuilder::new, HttpDownloadHandler::new,
                List.of(url, output, overwrite, method, headers, bodyText, maxBytes),
                List.of(file, finalUri, status, bytes, sha256),
                """
                task('download', HttpDownload) {
                    url = 'https://example.invalid/data.zip'
                    output = workPath('data.zip')
                }
                """);
    }

    /**
     * Only a real Boolean is accepted; a text such as "true" is rejected.
     */
    private static Boolean bool(Object value) {
        if (value instanceof Boolean boolValue) return boolValue;
        throw new IllegalArgumentException("overwrite must be true or false");
    }

    /**
     * Any RuntimeException inside the try is rethrown as "url is not a valid URI". This includes
     * URI.create syntax errors and also the type error thrown in the else branch, which keeps its
     * own message only as the cause.
     */
    private static URI uri(Object value) {
        URI uri;
        try {
            if (value instanceof URI direct) {
                uri = direct;
            } else if (value instanceof CharSequence text) {
                uri = URI.create(text.toString());
            } else {
                throw new IllegalArgumentException("url must be a URI or text");
            }
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("url is not a valid URI", exception);
        }
        String scheme = uri.getScheme();
        if (!uri.isAbsolute() || uri.getHost() == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
            throw new IllegalArgumentException("url must be an absolute HTTP/HTTPS address");
        }
        // URLs dürfen keine Zugangsdaten enthalten.
        if (uri.getUserInfo() != null) throw new IllegalArgumentException("url darf keine Userinfo enthalten");
        return uri;
    }

    /**
     * A Path is taken as is and text goes through Path.of. The empty string gives an empty path,
     * which the blank check rejects. Normalizing turns "out/./tmp/../data.zip" into
     * "out/data.zip".
     */
    private static Path path(Object value) {
        Path path;
        if (value instanceof Path direct) {
            path = direct;
        } else if (value instanceof CharSequence text) {
            path = Path.of(text.toString());
        } else {
            throw new IllegalArgumentException("Path must be a Path or text");
        }
        if (path.toString().isBlank()) throw new IllegalArgumentException("Path must not be blank");
        return path.normalize();
    }

    /**
     * Matching ignores case: "post" returns "POST", while "PUT" or "" throws.
     */
    private static String method(Object value) {
        if (!(value instanceof CharSequence text)) throw new IllegalArgumentException("method must be text");
        String method = text.toString().toUpperCase(Locale.ROOT);
        if (!method.equals("GET") && !method.equals("POST")) throw new IllegalArgumentException("method must be GET or POST");
        return method;
    }

    /**
     * Used only for bodyText; the GET-or-POST rule is checked later in build(), not here.
     */
    private static String text(Object value) {
        if (value instanceof CharSequence text) return text.toString();
        throw new IllegalArgumentException("Textwert erwartet");
    }

    /**
     * Takes integral boxed numbers, or text made only of ASCII digits. "-5" and "1.5" fail the
     * pattern; "0" and the Integer -1 pass the conversion but fail the positivity check.
     * "99999999999999999999" matches the pattern but overflows parseLong, so it gets the range
     * message.
     */
    private static Long positiveLong(Object value) {
        long result;
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) result = ((Number) value).longValue();
        else if (value instanceof CharSequence text && text.toString().matches("[0-9]+")) {
            try { result = Long.parseLong(text.toString()); } catch (NumberFormatException exception) { throw new IllegalArgumentException("maxBytes liegt ausserhalb des Long-Bereichs"); }
        } else throw new IllegalArgumentException("maxBytes must be a positive integer");
        if (result <= 0) throw new IllegalArgumentException("maxBytes must be positive");
        return result;
    }

    /**
     * Names must consist of HTTP token characters, so spaces and colons are refused. Duplicates
     * are found through the lower-cased name, so "Accept" followed by "accept" throws. seen maps
     * that key to the first spelling, but only its presence is used.
     */
    private static Map<String, HeaderValue> headers(Object value) {
        if (!(value instanceof Map<?, ?> map)) throw new IllegalArgumentException("headers must be a map");
        var result = new LinkedHashMap<String, HeaderValue>();
        var seen = new LinkedHashMap<String, String>();
        for (var entry : map.entrySet()) {
            if (!(entry.getKey() instanceof CharSequence nameText)) throw new IllegalArgumentException("Header name must be text");
            String name = nameText.toString();
            if (!name.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+")) throw new IllegalArgumentException("Ungueltiger HTTP-Headername: " + name);
            String key = name.toLowerCase(Locale.ROOT);
            if (seen.putIfAbsent(key, name) != null) throw new IllegalArgumentException("Header " + name + " is duplicated (case-insensitive)");
            Object raw = entry.getValue();
            HeaderValue header;
            // Secrets stay wrapped here. Their content is not checked for control characters and
            // is revealed only in the handler.
            if (raw instanceof SecretValue secret) {
                header = new HeaderValue(name, null, secret);
            } else if (raw instanceof CharSequence text) {
                String valueText = text.toString();
                // Every character below 0x20 (including tab, CR and LF) and DEL is refused, so a
                // text value cannot carry a line break into the request.
                if (valueText.chars().anyMatch(c -> c < 0x20 || c == 0x7F)) throw new IllegalArgumentException("Header value for " + name + " contains control characters");
                header = new HeaderValue(name, valueText, null);
            } else {
                throw new IllegalArgumentException("Header value for " + name + " must be text or SecretValue");
            }
            result.put(name, header);
        }
        // Map.copyOf gives an unmodifiable map with unspecified iteration order, so the insertion
        // order kept by the LinkedHashMap is not kept in the result.
        return Map.copyOf(result);
    }

    /**
     * Holds no fields. All state of one download lives in local variables of execute.
     */
    static final class HttpDownloadHandler implements OperationHandler<HttpDownloadRequest, HttpDownloadResult> {
        /**
         * Lädt die Datei herunter und veröffentlicht sie am Zielort.
         *
         * @param request die Operations-Anfrage
         * @param context des Operationslaufs
         * @return Gibt den HTTP-Download-Result zurück
         */
        @Override
        public HttpDownloadResult execute(HttpDownloadRequest request, OperationContext context) throws Exception {
            CancellationToken cancellation = context.cancellation();
            // Cancellation is checked once before any file-system work and then again before each
            // block read in the copy loop.
            cancellation.throwIfCancellationRequested();
            // Making the path absolute gives a relative name such as "data.zip" a parent
            // directory. The parent is null only for a file-system root.
            Path target = request.output().toAbsolutePath().normalize();
            // NOFOLLOW_LINKS makes a symbolic link count as existing but never as a regular file.
            // With overwrite=true, a link or directory at the target fails as HTTP_TARGET_UNSAFE.
            // These early errors report status 0 and bytes 0.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                if (!request.overwrite()) throw new HttpTaskException("HTTP_TARGET_EXISTS", msg(context, "task.http.targetExists"), request.method(), request.url(), 0, 0, "prepare", null);
                if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) throw new HttpTaskException("HTTP_TARGET_UNSAFE", msg(context, "task.http.targetUnsafe"), request.method(), request.url(), 0, 0, "prepare", null);
            }
            Path parent = target.getParent();
            if (parent == null) throw new HttpTaskException("HTTP_TARGET_INVALID", msg(context, "task.http.targetInvalid"), request.method(), request.url(), 0, 0, "prepare", null);
            // The parent directory must exist before the temporary file is created inside it
            // below.
            Files.createDirectories(parent);

            // Redirects are never followed, so a 3xx answer fails the 2xx check below as
            // HTTP_STATUS.
            var clientBuilder = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER);
            // When the context gives a remaining budget, that same duration is used as both the
            // connect timeout and the request timeout. A budget already used up fails with phase
            // "connect" before any client exists.
            Duration remaining = context.budget().remaining().orElse(null);
            if (remaining != null) {
                if (remaining.isZero() || remaining.isNegative()) throw new HttpTaskException("HTTP_TIMEOUT", msg(context, "task.http.timeout"), request.method(), request.url(), 0, 0, "connect", null);
                clientBuilder.connectTimeout(remaining);
            }
            HttpClient client = clientBuilder.build();
            var builder = HttpRequest.newBuilder(request.url());
            if (remaining != null) builder.timeout(remaining);
            if (request.method().equals("POST")) {
                builder.POST(HttpRequest.BodyPublishers.ofString(request.bodyText() == null ? "" : request.bodyText(), StandardCharsets.UTF_8));
            } else {
                builder.GET();
            }
            HttpRequest httpRequest;
            try {
                // Headers are revealed only here. HttpRequest.Builder throws
                // IllegalArgumentException for names or values it refuses, including restricted
                // ones such as Host. That error becomes HTTP_HEADER_INVALID before any temporary
                // file exists, and it is not logged by the failure branch below.
                request.headers().forEach((name, header) -> builder.header(name, header.reveal(context)));
                httpRequest = builder.build();
            } catch (IllegalArgumentException exception) {
                throw new HttpTaskException("HTTP_HEADER_INVALID", msg(context, "task.http.requestInvalid"), request.method(), request.url(), 0, 0, "configuration", exception);
            }

            // createTempFile adds a random part between prefix and suffix, giving names like
            // ".data.zip.<random>.part" next to the target. It runs outside the try, so its own
            // IOException is neither wrapped nor logged.
            Path temporary = Files.createTempFile(parent, "." + target.getFileName() + ".", ".part");
            // Declared outside the try so that every error path can report how many bytes had been
            // read.
            long bytes = 0;
            try {
                HttpResponse<InputStream> response;
                try {
                    // send returns once the status and headers arrive; the body is read later from
                    // the returned stream.
                    response = client.send(httpRequest, HttpResponse.BodyHandlers.ofInputStream());
                } catch (IOException | InterruptedException exception) {
                    // Restores the interrupt flag that catching InterruptedException cleared, so
                    // callers can still see the interrupt.
                    if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
                    throw new HttpTaskException("HTTP_TRANSPORT", msg(context, "task.http.transport"), request.method(), request.url(), 0, bytes, "connect", exception);
                }
                int status = response.statusCode();
                // For example, a 404 closes the unread body and throws HTTP_STATUS with status 404
                // and bytes 0.
                if (status < 200 || status > 299) {
                    response.body().close();
                    throw new HttpTaskException("HTTP_STATUS", msg(context, "task.http.status"), request.method(), request.url(), status, bytes, "execute", null);
                }

                MessageDigest digest = sha256();
                // The input and output streams are closed before publishing, so the temporary file
                // is complete when it is moved.
                try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(temporary)) {
                    var buffer = new byte[8192];
                    while (true) {
                        // A read that blocks cannot be cancelled here; the token is checked again
                        // only after that read returns.
                        cancellation.throwIfCancellationRequested();
                        int read = input.read(buffer);
                        if (read < 0) break;
                        bytes += read;
                        // The limit is checked before writing. With maxBytes 10000 and two
                        // 8192-byte reads, the second read makes bytes 16384, so the task fails
                        // with that count and never writes the second block. A body of exactly
                        // maxBytes bytes succeeds.
                        if (bytes > request.maxBytes()) throw new HttpTaskException("HTTP_LIMIT", msg(context, "task.http.limit"), request.method(), request.url(), status, bytes, "execute", null);
                        output.write(buffer, 0, read);
                        // Progress is reported on the first block and on any block that crosses a
                        // MiB boundary. With full 8192-byte reads, the 128th block makes bytes
                        // 1048576; 1048576 % 1048576 = 0 < 8192, so it reports, and the 129th
                        // block (remainder 8192) does not.
                        digest.update(buffer, 0, read);
                        // Fortschritt beim ersten Block und danach etwa pro MiB melden.
                        if (bytes == read || bytes % (1024 * 1024) < read) context.progress(new Progress("download", bytes, OptionalLong.empty(), "bytes"));
                    }
                }
                try {
                    // FileAlreadyExistsException is a subclass of IOException, so it must be
                    // caught first to be reported as HTTP_TARGET_EXISTS rather than HTTP_IO. Both
                    // cases carry the real status and byte count.
                    CompletedFilePublisher.publish(temporary, target, request.overwrite());
                } catch (FileAlreadyExistsException exception) {
                    throw new HttpTaskException("HTTP_TARGET_EXISTS", msg(context, "task.http.targetCreated"), request.method(), request.url(), status, bytes, "publish", exception);
                } catch (IOException exception) {
                    throw new HttpTaskException("HTTP_IO", msg(context, "task.http.io"), request.method(), request.url(), status, bytes, "publish", exception);
                }
                // HexFormat.of() writes lower-case hex, giving 64 characters for the 32-byte
                // SHA-256 digest.
                String sha = HexFormat.of().formatHex(digest.digest());
                // Das Protokoll enthält keine Header.
                context.log().log(LogLevel.INFO, "gretl.http.download", msg(context, "task.http.finished"), Map.of(
                        "http.method", request.method(), "http.origin", HttpTaskException.origin(request.url()),
                        "http.status", Integer.toString(status), "http.bytes", Long.toString(bytes),
                        "http.overwrite", Boolean.toString(request.overwrite())), null);
                // The returned file is the absolute, normalized target. Because redirects are
                // disabled, response.uri() is the URI that was requested.
                return new HttpDownloadResult(target, response.uri(), status, bytes, sha);
            } catch (HttpTaskException exception) {
                // Also reached after a failed publish, where the temporary file may already be
                // gone; deleteIfExists then does nothing. A deletion failure is added to the
                // primary exception as suppressed.
                deleteQuietly(temporary, exception);
                context.log().log(LogLevel.WARN, "gretl.http.failed", msg(context, "task.http.failed"), Map.of(
                        "http.method", request.method(), "http.origin", HttpTaskException.origin(request.url()),
                        "http.status", Integer.toString(exception.status()), "http.bytes", Long.toString(exception.bytes()),
                        "http.phase", exception.phase()), exception);
                throw exception;
            } catch (IOException exception) {
                // Read and write failures are reported with status 0 even after a 2xx response.
                // This branch does not write a WARN log, unlike the HttpTaskException branch
                // above.
                var wrapped = new HttpTaskException("HTTP_IO", msg(context, "task.http.io"), request.method(), request.url(), 0, bytes, "execute", exception);
                deleteQuietly(temporary, wrapped);
                throw wrapped;
            } catch (RuntimeException exception) {
                // Any other unchecked exception still removes the temporary file and is then
                // rethrown unchanged, without logging.
                deleteQuietly(temporary, exception);
                throw exception;
            }
        }

        private static MessageDigest sha256() {
            // Every Java platform must support SHA-256, so this catch is not expected to run; if
            // it does, it becomes an unchecked error.
            try { return MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException exception) { throw new IllegalStateException("SHA-256 unavailable", exception); }
        }

        private static void deleteQuietly(Path path, Throwable primary) {
            // A failed deletion must not replace the error that caused the cleanup, so it is
            // attached to that error as suppressed.
            try { Files.deleteIfExists(path); } catch (IOException exception) { primary.addSuppressed(exception); }
        }
    }

    private static String msg(OperationContext context, String key, Object... args) {
        // Looks the key up for the context's locale. Every call in this class passes no format
        // arguments.
        return Messages.format(context.locale(), key, args);
    }
}
