/*
 * Class whose constructor computes an absolute value and discards the result.
 */
package app.canvas;

final class Placeholder {
    public Placeholder() {
        Math.abs(0xC18);
    }
}
