/*
 * Checked exception type for media errors, carrying no extra state.
 */
package app.media;

public final class MediaException extends Exception {
}
