package effect;

/**
 * On every active frame, sets each particle's life to rate times weight plus baseValue. The
 * product goes through TrigTable's fixed-point helpers.
 */
final class FadeModifier extends Modifier
{
    private int rate;
    private int baseValue;

    public FadeModifier(int rate, int baseValue)
    {
        this.rate = rate;
        this.baseValue = baseValue;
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
                int j = TrigTable.fromFixed(TrigTable.multiply(TrigTable.toFixed(this.rate), TrigTable.toFixed(particles[i].weight)));
                particles[i].life = (j + this.baseValue);
            }
        }
    }
}
