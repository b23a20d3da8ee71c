package effect;

final class SpinEffect extends Modifier {
    private int period;
    private boolean randomize;
    private int offset;

    public SpinEffect(final int period, final boolean randomize, final int offset) {
        this.period = period;
        this.randomize = randomize;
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
            if (particles[i].vx == Integer.MAX_VALUE || this.randomize) {
                // spread particles evenly around the circle
                final int angle = (360 / this.period * i + this.offset) % 360;
                particles[i].vy = TrigTable.sin(angle);
                particles[i].vx = TrigTable.cos(angle);
            }
        }
    }
}
