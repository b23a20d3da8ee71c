package effect;

/**
 * Positions are 16.16 fixed point. With an anchor that has a source, x and y are stored relative to
 * the anchor's position.
 */
class Particle
{
    int speed;
    int frame;
    long nextFrameTick;
    int vx = Integer.MAX_VALUE;
    int vy = 65536;
    boolean visible = true;
    Emitter anchor;
    int x;
    int y;

    public Particle(int startX, int startY, Emitter anchor)
    {
        this.anchor = anchor;
        if ((anchor == null) || (anchor.source == null))
        {
            this.x = (startX << 16);
            this.y = (startY << 16);
        } else
        {
            this.x = ((startX << 16) - anchor.x);
            this.y = ((startY << 16) - anchor.y);
        }
    }
}
