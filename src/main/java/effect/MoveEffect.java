package effect;

final class MoveEffect extends Modifier {
    private int amount;
    private int angle;
    private boolean absolute;

    public MoveEffect(final EffectManager effectManager, final int amount, final int angleOffset, final boolean absolute) {
        this.amount = amount;
        // The angle is captured once from the manager's current rotation, so later changes to that
        // rotation do not affect this modifier.
        this.angle = effectManager.rotation + angleOffset;
        this.absolute = absolute;
    }

    @Override
    public final void update(final Particle[] particles) {
        if (this.age < this.startFrame || this.age > this.endFrame) {
            ++this.age;
            return;
        }
        ++this.age;
        for (int i = 0; i < particles.length && particles[i] != null; ++i) {
            // Absolute mode sets speed (which Emitter multiplies into each step) and
            // direction. Relative mode shifts the position directly. y is subtracted, as Emitter
            // does when it moves particles.
            if (this.absolute) {
                particles[i].speed = this.amount;
                particles[i].vx = TrigTable.cos(this.angle);
                particles[i].vy = TrigTable.sin(this.angle);
            } else {
                particles[i].x += TrigTable.cos(this.angle) * this.amount;
                particles[i].y -= TrigTable.sin(this.angle) * this.amount;
            }
        }
    }
}
