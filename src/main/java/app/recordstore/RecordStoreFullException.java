/*
 * Record store error type for a full store, with no extra state.
 */
package app.recordstore;

public final class RecordStoreFullException extends RecordStoreException {
}
