package effect;

import app.net2.CharacterSprite;

/**
 * Steers particles toward the target. Particles inside a 10-pixel box around it are hidden. The
 * rest gain speedStep of speed, capped at 20, and have their velocity pulled toward the unit
 * direction of the target.
 */
final class HomingModifier extends Modifier
{
    private int steerStep;
    private boolean notified;
    private int speedStep;
    private boolean snap;
    private CharacterSprite target;

    public HomingModifier(int steerFactor, int speedStep, boolean snap, CharacterSprite target)
    {
        // A unit direction below is 65536, so steerFactor 1 changes each velocity component by 500
        // per frame.
        this.steerStep = (steerFactor * 500);
        this.speedStep = speedStep;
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
                    particles[i].speed += this.speedStep;
                    if (particles[i].speed > 20)
                        particles[i].speed = 20;
                    // Only particles outside the box get here, so the offset is never zero on both
                    // axes and distance is not zero.
                    int dx = (this.target.getX() << 16) - particles[i].x;
                    int dy = particles[i].y - (this.target.getY() << 16);
                    long distance = TrigTable.sqrt(((long) dx * dx >> 16) + ((long) dy * dy >> 16));
                    // dirX and dirY are the offsets divided by their length, kept in 16.16.
                    int dirX = (int) (((long) dx << 16) / distance);
                    int dirY = (int) (((long) dy << 16) / distance);
                    // Snap sets the direction at once; otherwise each component moves by at most
                    // steerStep per frame.
                    if (this.snap)
                    {
                        particles[i].vx = dirX;
                        particles[i].vy = dirY;
                        homing = true;
                    } else
                    {
                        if (particles[i].vx > dirX)
                            particles[i].vx -= this.steerStep;
                        else if (particles[i].vx < dirX)
                            particles[i].vx += this.steerStep;
                        if (particles[i].vy > dirY)
                        {
                            particles[i].vy -= this.steerStep;
                            homing = true;
                        } else if (particles[i].vy < dirY)
                            particles[i].vy += this.steerStep;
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
