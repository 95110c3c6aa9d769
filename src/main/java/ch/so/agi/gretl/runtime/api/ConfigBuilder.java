package ch.so.agi.gretl.runtime.api;

/** Collects the configured fields of a task and validates them into a request. */
public interface ConfigBuilder<Q> {
    Q build();
}
