/*
 * Runs one Groovy job script whose base class is JobScript and whose binding holds each built-in
 * operation type, so the script's task calls come back into task here. A task runs its
 * configuration closure to collect the assigned fields and rejects unknown ones. It then parses
 * the fields into a builder, runs the handler with a per-task context and prints each output as
 * name.field = value. A failure inside a task becomes TaskFailedException, which leaves the script
 * and, uncaught, gives exit code 1. All printing goes through print, which masks every value
 * remembered through secret or the context's sensitive call.
 */
package ch.so.agi.gretl.runtime;

import ch.so.agi.gretl.runtime.api.CancellationToken;
import ch.so.agi.gretl.runtime.api.ConfigBuilder;
import ch.so.agi.gretl.runtime.api.InputField;
import ch.so.agi.gretl.runtime.api.OperationContext;
import ch.so.agi.gretl.runtime.api.OperationType;
import ch.so.agi.gretl.runtime.api.OutputField;
import ch.so.agi.gretl.runtime.api.Progress;
import ch.so.agi.gretl.runtime.api.SecretValue;
import ch.so.agi.gretl.tasks.io.http.CurlOperation;
import ch.so.agi.gretl.tasks.io.http.CurlTaskException;
import ch.so.agi.gretl.tasks.io.http.HttpDownloadOperation;
import ch.so.agi.gretl.tasks.io.http.HttpTaskException;
import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.GroovyShell;
import org.codehaus.groovy.control.CompilerConfiguration;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Runs a job script: {@code java -jar gretl.jar JOB.groovy [--timeout SECONDS]}. */
public final class JobRunner {
    /** The built-in operations; a script sees each under its symbol. */
    static final List<OperationType<?, ?>> TYPES = List.of(CurlOperation.type(), HttpDownloadOperation.type());
    private static final String USAGE = "usage: java -jar gretl.jar JOB.groovy [--timeout SECONDS]";

    /**
     * Every task's context shares this token, and main's shutdown hook cancels it, so an operation
     * that polls it can stop when the JVM shuts down.
     */
    final CancellationToken cancellation = new CancellationToken();
    /**
     * Base of workPath in scripts; main passes the absolute current directory.
     */
    final Path workDir;
    /**
     * Folder of the running script and base of file(); it stays null until run has checked the
     * arguments.
     */
    Path scriptDir;
    private final Map<String, String> environment;
    private final PrintStream out;
    private final PrintStream err;
    /**
     * Holds every non-empty value passed through remember. Entries are never removed, so a secret
     * stays masked for the rest of the run.
     */
    private final Set<String> sensitive = ConcurrentHashMap.newKeySet();
    /**
     * Null means no limit; otherwise each task gets the full duration, counted from when its own
     * context is built.
     */
    private Duration timeout;

    public JobRunner(Map<String, String> environment, Path workDir, PrintStream out, PrintStream err) {
        this.environment = environment;
        this.workDir = workDir;
        this.out = out;
        this.err = err;
    }

    public static void main(String[] args) {
        JobRunner runner = new JobRunner(System.getenv(), Path.of("").toAbsolutePath(), System.out, System.err);
        // The hook only sets the shared flag; System.exit below also runs it, after run has
        // already returned.
        Runtime.getRuntime().addShutdownHook(new Thread(runner.cancellation::cancel));
        System.exit(runner.run(args));
    }

    /** Runs the script and returns the exit code: 0 all tasks passed, 1 a task or the script failed, 2 usage. */
    public int run(String... args) {
        // Accepts exactly JOB, or JOB --timeout N with N of 1 to 9 digits. For example, '--timeout
        // 30' gives 30 seconds, while '-5' or a ten-digit number falls through to the usage error.
        boolean withTimeout = args.length == 3 && args[1].equals("--timeout") && args[2].matches("[0-9]{1,9}");
        // The script must also be an existing, readable regular file; any other argument shape
        // returns 2 before anything is parsed.
        if (!(args.length == 1 || withTimeout) || !Files.isRegularFile(Path.of(args[0]))
                || !Files.isReadable(Path.of(args[0]))) {
            err.println(USAGE);
            return 2;
        }
        if (withTimeout) timeout = Duration.ofSeconds(Long.parseLong(args[2]));
        // The path is made absolute so that getParent is not null for a bare name such as
        // job.groovy.
        Path script = Path.of(args[0]).toAbsolutePath();
        scriptDir = script.getParent();
        CompilerConfiguration config = new CompilerConfiguration();
        // Makes the compiled script extend JobScript, so task, workPath, file and secret are
        // callable from its top level.
        config.setScriptBaseClass(JobScript.class.getName());
        Binding binding = new Binding();
        // With each type bound under its symbol, a script can write task('t', Curl) and pass the
        // type object itself.
        TYPES.forEach(type -> binding.setVariable(type.symbol(), type));
        try {
            JobScript job = (JobScript) new GroovyShell(JobRunner.class.getClassLoader(), binding, config)
                    .parse(script.toFile());
            // This must be set before run, because each JobScript method goes through runner.
            job.runner = this;
            job.run();
            return 0;
        } catch (TaskFailedException failure) {
            print(err, failure.getMessage());
            return 1;
        } catch (Exception exception) {
            print(err, "job failed: " + exception);
            return 1;
        }
    }

    /**
     * Wraps every exception from collecting, parsing, building, running or reading outputs. For
     * example, an unset secret inside the closure yields "task 't' failed: invalid configuration:
     * secret 'UNSET' is not set in the environment".
     */
    Map<String, Object> task(String name, OperationType<?, ?> type, Closure<?> config) {
        try {
            return execute(name, type, fields(config));
        } catch (Exception exception) {
            throw new TaskFailedException("task '" + name + "' failed: " + describe(exception), exception);
        }
    }

    /**
     * The value is remembered before it is wrapped, so it is masked in all later output, including
     * a failure message that quotes it.
     */
    SecretValue secret(String alias) {
        String value = environment.get(alias);
        if (value == null) throw new IllegalArgumentException("secret '" + alias + "' is not set in the environment");
        return new SecretValue(remember(value));
    }

    /** Runs the closure and collects the fields that it assigns, in their order. */
    private static Map<String, Object> fields(Closure<?> config) {
        Map<String, Object> values = new LinkedHashMap<>();
        // The delegate records every property assignment; a name assigned twice keeps its first
        // position but its last value.
        config.setDelegate(new GroovyObjectSupport() {
            @Override
            public void setProperty(String name, Object value) {
                values.put(name, value);
            }
        });
        // Delegate first means an assignment like serverUrl = ... reaches the delegate rather than
        // the script. Calls the delegate lacks, such as secret or workPath, still fall through to
        // the owning script.
        config.setResolveStrategy(Closure.DELEGATE_FIRST);
        // The closure runs once, and anything it throws, for example from secret, leaves here and
        // is wrapped by task.
        config.call();
        return values;
    }

    private <Q, R> Map<String, Object> execute(String name, OperationType<Q, R> type, Map<String, Object> values)
            throws Exception {
        // All assignments are checked before anything is built, so a misspelled field such as
        // expectedStatus fails before any request is sent.
        for (String field : values.keySet()) {
            if (type.inputs().stream().noneMatch(input -> input.name().equals(field))) {
                throw new IllegalArgumentException("unknown field '" + field + "' for " + type.symbol());
            }
        }
        ConfigBuilder<Q> builder = type.builderFactory().get();
        // The loop walks the declared inputs rather than the assignments, so defaults reach unset
        // fields; the required flag is not read here.
        for (InputField<Q, ?> field : type.inputs()) set(builder, field, values);
        // The handler runs synchronously on the script's thread, and because the context is built
        // just now, a --timeout deadline counts from this task's start.
        R result = type.handlerFactory().get().execute(builder.build(), context(name));
        Map<String, Object> outputs = new LinkedHashMap<>();
        // Outputs are printed in declared order through print and also returned, so the script can
        // read them, e.g. def r = task(...); r.status.
        for (OutputField<R, ?> field : type.outputs()) {
            Object value = field.getter().apply(result);
            outputs.put(field.name(), value);
            print(out, name + "." + field.name() + " = " + value);
        }
        return outputs;
    }

    /**
     * Binds T so the parser's result fits the setter. A set field is parsed from its raw script
     * value; an unset field gets its default if it has one, and otherwise the setter is not
     * called.
     */
    private static <Q, T> void set(ConfigBuilder<Q> builder, InputField<Q, T> field, Map<String, Object> values) {
        if (values.containsKey(field.name())) {
            field.setter().accept(builder, field.parser().apply(values.get(field.name())));
        } else {
            field.defaultValue().ifPresent(value -> field.setter().accept(builder, value));
        }
    }

    private OperationContext context(String task) {
        Instant deadline = timeout == null ? null : Instant.now().plus(timeout);
        return new OperationContext() {
            @Override
            public CancellationToken cancellation() {
                return cancellation;
            }

            @Override
            public Budget budget() {
                // The remaining time is recomputed on each call, and after the deadline the
                // duration turns negative rather than empty.
                return () -> Optional.ofNullable(deadline).map(end -> Duration.between(Instant.now(), end));
            }

            @Override
            public String sensitive(String value) {
                return remember(value);
            }

            @Override
            public Log log() {
                // Writes one line to err with the level, event, message and fields map, plus only
                // the message of any error.
                return (level, event, message, fields, error) -> print(err, level + " " + event + " " + message
                        + " " + fields + (error == null ? "" : ": " + error.getMessage()));
            }

            @Override
            public void progress(Progress progress) {
                // The total is not printed; for example phase 'download', count 2048 and unit
                // 'bytes' give "t download 2048 bytes".
                print(err, task + " " + progress.phase() + " " + progress.count() + " " + progress.unit());
            }

            @Override
            public Locale locale() {
                return Locale.getDefault();
            }
        };
    }

    private String remember(String value) {
        // Empty strings are skipped, since replacing one would put [REDACTED] between every
        // character.
        if (value != null && !value.isEmpty()) sensitive.add(value);
        return value;
    }

    /** Prints a line with every remembered secret, the longest first, shown as [REDACTED]. */
    private void print(PrintStream stream, String line) {
        // Longest first, because with 'ab' and 'abc' remembered, replacing 'ab' first would turn
        // 'abc' into '[REDACTED]c' and leave the 'c' visible.
        for (String value : sensitive.stream().sorted(Comparator.comparingInt(String::length).reversed()).toList()) {
            line = line.replace(value, "[REDACTED]");
        }
        stream.println(line);
    }

    private static String describe(Exception exception) {
        // Operation exceptions put their code before the message, e.g. CURL_STATUS: ..., which is
        // what the tests match; argument errors read as invalid configuration, and anything else
        // uses toString.
        String text = exception instanceof CurlTaskException curl ? curl.code() + ": " + curl.getMessage()
                : exception instanceof HttpTaskException http ? http.code() + ": " + http.getMessage()
                : exception instanceof IllegalArgumentException ? "invalid configuration: " + exception.getMessage()
                : exception.toString();
        // A cause is appended in parentheses, one level deep.
        return exception.getCause() == null ? text : text + " (" + exception.getCause() + ")";
    }

    /**
     * Marks a failure that task has already described, so run prints its message unchanged.
     */
    private static final class TaskFailedException extends RuntimeException {
        TaskFailedException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
