/*
 * Record store error thrown when the store holds no records.
 */
package app.recordstore;

public final class InvalidRecordIdException extends RecordStoreException {
}
