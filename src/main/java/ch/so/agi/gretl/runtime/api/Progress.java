/*
 * Progress report of a task; JobRunner prints phase, count and unit.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.OptionalLong;

public record Progress(String phase, long count, OptionalLong total, String unit) {}
