package effect;

/**
 * Moves each particle by a constant step scaled by its frame count on every active frame. The loop
 * stops at the first null slot.
 */
final class VelocityModifier extends Modifier
{
    private int xAccel;
    private int yAccel;

    public VelocityModifier(int xAccel, int yAccel)
    {
        this.xAccel = xAccel;
        this.yAccel = yAccel;
    }

    @Override
    public final void update(Particle[] particles)
    {
        if ((this.age < this.startFrame) || (this.age > this.endFrame))
            this.age += 1;
        else
        {
            this.age += 1;
            for (int i = 0; (i < particles.length) && (particles[i] != null); i++)
            {
                // The product is shifted into 16.16 fixed point: xAccel 2 with frame 3 adds 6 <<
                // 16, six whole units.
                particles[i].x += this.xAccel * particles[i].frame << 16;
                particles[i].y += this.yAccel * particles[i].frame << 16;
            }
        }
    }
}
