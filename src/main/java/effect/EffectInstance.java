/*
 * Records what is needed to restart or remove one tracked effect: the manager handle, a caller
 * token for lookup, the definition, both sprites, a fixed origin used when not attached, and the
 * direction and delay passed at creation.
 */
package effect;

import app.net2.CharacterSprite;

public final class EffectInstance
{
    int handle;
    long token;
    EffectDef def;
    CharacterSprite source;
    CharacterSprite target;
    int originX;
    int originY;
    boolean attached;
    int direction;
    int delay;

    public EffectInstance(int handle, long token, EffectDef def, CharacterSprite source, CharacterSprite target, int originX, int originY, boolean attached, int direction, int delay)
    {
        this.handle = handle;
        this.token = token;
        this.def = def;
        this.source = source;
        this.target = target;
        this.originX = originX;
        this.originY = originY;
        this.attached = attached;
        this.direction = direction;
        this.delay = delay;
    }
}
