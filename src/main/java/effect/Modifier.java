/*
 * Base for per-frame particle modifiers: age counts update calls, and setRange bounds,
 * inclusively, the ages at which subclasses act, by default every frame.
 */
package effect;

abstract class Modifier
{
    int startFrame = -1;
    int endFrame = Integer.MAX_VALUE;
    int age;

    public final void setRange(int startFrame, int endFrame)
    {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    abstract void update(Particle[] particles);
}
