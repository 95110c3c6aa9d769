/*
 * One-way cancel flag: after cancel from any thread, every throwIfCancellationRequested call
 * throws CancellationException.
 */
package ch.so.agi.gretl.runtime.api;

import java.util.concurrent.CancellationException;

public final class CancellationToken {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public void throwIfCancellationRequested() {
        if (cancelled) throw new CancellationException("cancelled");
    }
}
