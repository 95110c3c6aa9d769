/*
 * Factory for OutputField records; output passes its five arguments through unchanged, in record
 * order.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

public final class Fields {
    private Fields() {}

    public static <R, T> OutputField<R, T> output(
            String name, String type, String description, boolean nullable, Function<R, T> getter) {
        return new OutputField<>(name, type, description, nullable, getter);
    }
}
