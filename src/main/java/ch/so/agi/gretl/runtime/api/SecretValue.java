package ch.so.agi.gretl.runtime.api;

import java.util.Objects;

/** A secret from the job's environment; only {@link #reveal()} gives its value. */
public final class SecretValue {
    private final String value;

    public SecretValue(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    public String reveal() {
        return value;
    }

    @Override
    public String toString() {
        return "[REDACTED]";
    }
}
