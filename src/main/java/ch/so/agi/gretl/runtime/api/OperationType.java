package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.function.Supplier;

/** A built-in operation: its fields, how to configure it and how to run it. */
public record OperationType<Q, R>(
        String id,
        String symbol,
        String description,
        Class<Q> requestType,
        Class<R> resultType,
        Supplier<? extends ConfigBuilder<Q>> builderFactory,
        Supplier<? extends OperationHandler<Q, R>> handlerFactory,
        List<InputField<Q, ?>> inputs,
        List<OutputField<R, ?>> outputs,
        String example) {}
