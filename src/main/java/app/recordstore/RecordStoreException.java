/*
 * Base checked exception for record store errors.
 */
package app.recordstore;

public class RecordStoreException extends Exception {
}
