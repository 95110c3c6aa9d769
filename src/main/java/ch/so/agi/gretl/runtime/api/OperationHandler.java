package ch.so.agi.gretl.runtime.api;

/** Runs one validated request of an operation. */
public interface OperationHandler<Q, R> {
    R execute(Q request, OperationContext context) throws Exception;
}
