/*
 * Turns each particle's velocity by a growing angle on every active frame. On the first active
 * frame it records each particle's velocity as a base. Each later frame rotates that stored base,
 * not the current velocity, by the slot's accumulated angle, so rounding does not build up and the
 * turn rate stays angleStep per frame.
 */
package effect;

final class RotateModifier extends Modifier
{
    private int[] baseVx;
    private int[] baseVy;
    private int[] angles;
    private int angleStep;

    public RotateModifier(EffectManager manager, int offset)
    {
        // The step is the manager's rotation plus this modifier's offset, read once at
        // construction.
        this.angleStep = (manager.rotation + offset);
    }

    @Override
    public final void update(Particle[] particles)
    {
        if ((this.age < this.startFrame) || (this.age > this.endFrame))
            this.age += 1;
        else
        {
            this.age += 1;
            if (this.baseVx == null)
            {
                // The arrays are sized once from the first array passed in, so later calls must
                // not pass a longer array.
                this.baseVx = new int[particles.length];
                this.baseVy = new int[particles.length];
                this.angles = new int[particles.length];
                for (int i = 0; i < particles.length; i++)
                    if (particles[i] == null)
                    {
                        // marks a slot whose particle is captured once it appears
                        this.baseVx[i] = Integer.MAX_VALUE;
                        this.baseVy[i] = Integer.MAX_VALUE;
                    } else
                    {
                        this.baseVx[i] = particles[i].vx;
                        this.baseVy[i] = particles[i].vy;
                        this.angles[i] = this.angleStep;
                    }
            }
            // The loop stops at the first null slot, so particles after a gap are not rotated.
            for (int i = 0; (i < particles.length) && (particles[i] != null); i++)
            {
                int cos = TrigTable.cos(this.angles[i]);
                int sin = TrigTable.sin(this.angles[i]);
                if (this.baseVx[i] == Integer.MAX_VALUE)
                {
                    this.baseVx[i] = particles[i].vx;
                    this.baseVy[i] = particles[i].vy;
                    this.angles[i] = this.angleStep;
                }
                // 2D rotation of the base vector, with products taken in long and shifted right 16
                // to drop the 16.16 scale of cos and sin.
                particles[i].vy = ((int) (((long) this.baseVy[i] * cos - (long) this.baseVx[i] * sin) >> 16));
                particles[i].vx = ((int) (((long) this.baseVx[i] * cos + (long) sin * this.baseVy[i]) >> 16));
                // The angle grows by angleStep each frame, so the second frame turns the base
                // twice as far as the first.
                this.angles[i] += this.angleStep;
            }
        }
    }
}
