/*
 * Ramps each particle's speed linearly with its own frame counter while the modifier's age is
 * inside its frame window.
 */
package effect;

/**
 * On every active frame, sets each particle's speed to rate times frame plus baseValue. The
 * product goes through TrigTable's fixed-point helpers.
 */
final class SpeedRampModifier extends Modifier
{
    private int rate;
    private int baseValue;

    public SpeedRampModifier(int rate, int baseValue)
    {
        this.rate = rate;
        this.baseValue = baseValue;
    }

    @Override
    public final void update(Particle[] particles)
    {
        // Age counts every call, in or out of the window, so the window is measured in calls since
        // construction.
        if ((this.age < this.startFrame) || (this.age > this.endFrame))
            this.age += 1;
        else
        {
            this.age += 1;
            for (int i = 0; (i < particles.length) && (particles[i] != null); i++)
            {
                // The 16.16 round trip gives back the plain product: rate 3, frame 10, baseValue 5
                // gives 3 * 10 + 5 = 35. It holds only while rate and frame stay below 32768 in
                // magnitude, so that the value << 16 inside toFixed fits an int.
                particles[i].speed = (TrigTable.fromFixed(TrigTable.multiply(TrigTable.toFixed(this.rate), TrigTable.toFixed(particles[i].frame))) + this.baseValue);
            }
        }
    }
}
