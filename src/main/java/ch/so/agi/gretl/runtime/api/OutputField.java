package ch.so.agi.gretl.runtime.api;

import java.util.function.Function;

/** A value that an operation's result hands back to the job script. */
public record OutputField<R, T>(String name, String type, String description, boolean nullable, Function<R, T> getter) {}
