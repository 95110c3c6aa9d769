package ch.so.agi.gretl.tasks.io.http;

import java.net.URI;
import java.nio.file.Path;

/** Ergebnis eines abgeschlossenen HTTP-Downloads. */
public record HttpDownloadResult(Path file, URI finalUri, int status, long bytes, String sha256) {}
