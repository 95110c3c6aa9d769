package ch.so.agi.gretl.tasks.io.internal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Moves a completed temporary file, which lies in the target's folder, onto its target. */
public final class CompletedFilePublisher {
    private CompletedFilePublisher() {}

    /**
     * @throws java.nio.file.FileAlreadyExistsException if the target exists and overwrite is off
     */
    public static void publish(Path temporary, Path target, boolean overwrite) throws IOException {
        if (overwrite) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } else {
            Files.move(temporary, target);
        }
    }
}
