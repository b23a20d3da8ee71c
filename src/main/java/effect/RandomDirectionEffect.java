/*
 * Turns a whole-degree angle from the manager's shared random source into a 16.16 unit heading: vx
 * is its cosine and vy its sine from TrigTable. This only happens while the modifier's age lies in
 * startFrame..endFrame, and either to particles still unset or to all of them.
 */
package effect;

final class RandomDirectionEffect extends Modifier {
    private EffectManager manager;
    private boolean randomize;

    public RandomDirectionEffect(final EffectManager manager, final boolean randomize) {
        this.manager = manager;
        this.randomize = randomize;
    }

    @Override
    public final void update(final Particle[] particles) {
        // The age counter advances on every call, even outside the active range, so startFrame and
        // endFrame count modifier ticks from construction.
        if (this.age < this.startFrame || this.age > this.endFrame) {
            ++this.age;
            return;
        }
        ++this.age;
        // The particle array is null-terminated: the loop stops at the first null slot, so
        // particles after a gap are never visited.
        for (int i = 0; i < particles.length && particles[i] != null; ++i) {
            // A vx of Integer.MAX_VALUE marks a particle with no direction yet. Without randomize,
            // only those particles get a random heading.
            if (particles[i].vx == Integer.MAX_VALUE || this.randomize) {
                // non-negative random angle in degrees
                final int angle = (this.manager.random.nextInt() << 1 >>> 1) % 360;
                particles[i].vy = TrigTable.sin(angle);
                particles[i].vx = TrigTable.cos(angle);
            }
        }
    }
}
