/*
 * Thrown by openRecordStore when the store is absent and create is false.
 */
package app.recordstore;

public final class RecordStoreNotFoundException extends RecordStoreException {
}
