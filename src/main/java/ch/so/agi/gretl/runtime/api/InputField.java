package ch.so.agi.gretl.runtime.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** A field that a job script may set on an operation; the parser checks the raw value, the setter hands it on. */
public record InputField<Q, T>(
        String name,
        String type,
        String description,
        boolean required,
        Optional<T> defaultValue,
        List<String> allowedValues,
        String example,
        Function<Object, T> parser,
        BiConsumer<ConfigBuilder<Q>, T> setter) {}
