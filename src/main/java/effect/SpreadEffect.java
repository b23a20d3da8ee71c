/*
 * Sets particle headings to evenly spaced whole-degree angles by slot index, rotated by offset, as
 * 16.16 cos/sin pairs. This only happens inside the modifier's frame window. It fills only unset
 * particles unless overwrite is on.
 */
package effect;

final class SpreadEffect extends Modifier {
    private int period;
    private boolean overwrite;
    private int offset;

    public SpreadEffect(final int period, final boolean overwrite, final int offset) {
        this.period = period;
        this.overwrite = overwrite;
        this.offset = offset;
    }

    @Override
    public final void update(final Particle[] particles) {
        if (this.age < this.startFrame || this.age > this.endFrame) {
            ++this.age;
            return;
        }
        ++this.age;
        for (int i = 0; i < particles.length && particles[i] != null; ++i) {
            // With overwrite false, only particles whose vx still holds the Integer.MAX_VALUE "no
            // direction" mark get a heading.
            if (particles[i].vx == Integer.MAX_VALUE || this.overwrite) {
                // spread particles evenly around the circle
                final int angle = (360 / this.period * i + this.offset) % 360;
                particles[i].vy = TrigTable.sin(angle);
                particles[i].vx = TrigTable.cos(angle);
            }
        }
    }
}
