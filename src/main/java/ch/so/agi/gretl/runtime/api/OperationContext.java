package ch.so.agi.gretl.runtime.api;

import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** What the runtime offers a running operation. */
public interface OperationContext {
    CancellationToken cancellation();

    Budget budget();

    /** Returns the value unchanged and remembers it, so that it is redacted wherever the runtime prints it. */
    String sensitive(String value);

    Log log();

    void progress(Progress progress);

    Locale locale();

    /** The time a task has left. */
    interface Budget {
        /** Empty without a time limit, otherwise the time left until the task's deadline. */
        Optional<Duration> remaining();
    }

    interface Log {
        void log(LogLevel level, String event, String message, Map<String, String> fields, Throwable error);
    }
}
