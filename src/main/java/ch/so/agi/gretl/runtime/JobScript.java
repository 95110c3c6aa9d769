/*
 * Base class that JobRunner gives every compiled job script. Each method forwards to the runner
 * set before the script runs; workPath resolves against the work directory and file against the
 * script's own folder.
 */
package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.SecretValue;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.nio.file.Path;
import java.util.Map;

/** Base class of a job script: the functions that a script calls. */
public abstract class JobScript extends Script {
    JobRunner runner;

    public Map<String, Object> task(String name, OperationType<?, ?> type, Closure<?> config) {
        return runner.task(name, type, config);
    }

    public Path workPath(String name) {
        return runner.workDir.resolve(name);
    }

    public Path file(String name) {
        return runner.scriptDir.resolve(name);
    }

    public SecretValue secret(String alias) {
        return runner.secret(alias);
    }
}
