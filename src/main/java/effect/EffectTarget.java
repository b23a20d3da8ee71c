/*
 * Gives an effect the position of the sprite it starts on or homes in on, plus a callback it runs
 * when its particles arrive.
 */
package effect;

/**
 * What an effect reads from the sprite it starts on or homes in on.
 */
public interface EffectTarget {
    int getX();

    int getY();

    /**
     * Called once when the homing particles have all reached the target.
     */
    void tick();
}
