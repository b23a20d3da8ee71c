/*
 * Thrown when a store's preferences are unset, meaning it is not open.
 */
package app.recordstore;

public final class RecordStoreNotOpenException extends RecordStoreException {
}
