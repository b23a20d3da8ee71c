package effect;

import app.net2.CharacterSprite;

/**
 * Steers particles toward the target. Particles inside a 10-pixel box around it are hidden. The
 * rest gain lifeStep of life, capped at 20, and have their velocity pulled toward the unit
 * direction of the target.
 */
final class HomingModifier extends Modifier
{
    private int speed;
    private boolean notified;
    private int lifeStep;
    private boolean snap;
    private CharacterSprite target;

    public HomingModifier(int speedFactor, int lifeStep, boolean snap, CharacterSprite target)
    {
        // A unit direction below is 65536, so speedFactor 1 changes each velocity component by 500
        // per frame.
        this.speed = (speedFactor * 500);
        this.lifeStep = lifeStep;
        this.snap = snap;
        this.target = target;
    }

    @Override
    public final void update(Particle[] particles)
    {
        if ((this.age < this.startFrame) || (this.age > this.endFrame))
            this.age += 1;
        else
        {
            this.age += 1;
            boolean homing = false;
            // Positions are 16.16, so x >> 16 is the whole-pixel part. The box bounds are
            // exclusive.
            for (int i = 0; (i < particles.length) && (particles[i] != null); i++)
                if ((particles[i].x >> 16 > this.target.getX() - 10) && (particles[i].x >> 16 < this.target.getX() + 10) && (particles[i].y >> 16 > this.target.getY() - 10) && (particles[i].y >> 16 < this.target.getY() + 10))
                    particles[i].visible = false;
                else
                {
                    particles[i].life += this.lifeStep;
                    if (particles[i].life > 20)
                        particles[i].life = 20;
                    // Only particles outside the box get here, so the offset is never zero on both
                    // axes and l is not zero.
                    int j = (this.target.getX() << 16) - particles[i].x;
                    int k = particles[i].y - (this.target.getY() << 16);
                    long l = TrigTable.sqrt(((long) j * j >> 16) + ((long) k * k >> 16));
                    // m and n are the offsets divided by their length, kept in 16.16.
                    int m = (int) (((long) j << 16) / l);
                    int n = (int) (((long) k << 16) / l);
                    // Snap sets the direction at once; otherwise each component moves by at most
                    // speed per frame.
                    if (this.snap)
                    {
                        particles[i].vx = m;
                        particles[i].vy = n;
                        homing = true;
                    } else
                    {
                        if (particles[i].vx > m)
                            particles[i].vx -= this.speed;
                        else if (particles[i].vx < m)
                            particles[i].vx += this.speed;
                        if (particles[i].vy > n)
                        {
                            particles[i].vy -= this.speed;
                            homing = true;
                        } else if (particles[i].vy < n)
                            particles[i].vy += this.speed;
                        {
                            homing = true;
                        }
                    }
                }
            // once every particle has reached the target, notify it a single time
            if ((!homing) && (!this.notified) && (this.target != null))
            {
                this.notified = true;
                this.target.tick();
            }
        }
    }
}
