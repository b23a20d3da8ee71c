/*
 * Keeps one shared list of live particle emitters and builds them from EffectDef records. create
 * rotates the definition's area into place around the given point for one of four directions and
 * records the matching rotation. It then builds an Emitter and adds one modifier per known
 * command, in command order. update is called each frame with a graphics context; it advances and
 * draws every emitter, then drops the ones that report finished and notifies EffectRegistry. Each
 * emitter gets an id from a static counter; create returns that id and remove takes it.
 */
package effect;

import app.canvas.Graphics;
import app.game.GameScreen;
import app.net2.CharacterSprite;

import java.util.Random;
import java.util.Vector;

/**
 * Singleton that builds emitters from EffectDef and updates, draws and drops them.
 */
public final class EffectManager {
    /**
     * Counts up from 0, one per create, so ids are not reused while the class stays loaded; clear
     * does not reset it.
     */
    private static int nextId;
    private static EffectManager instance;
    /**
     * Set by each create() before its command loop. MoveEffect and SpreadEffect read it while they
     * are being built there.
     */
    int rotation;
    /**
     * Seeded from GameScreen.getTime(); Emitter draws random spawn positions from it.
     */
    Random random;
    private Vector emitters;

    static {
        EffectManager.instance = new EffectManager();
    }

    private EffectManager() {
        this.random = new Random(GameScreen.getTime());
        this.emitters = new Vector();
    }

    public static EffectManager getInstance() {
        return EffectManager.instance;
    }

    /**
     * The area offsets in spriteData are relative to (x, y). They must hold at least 2 bytes for
     * shape 0, 4 for shape 1 and 3 for shape 2. A shape outside 0-2 leaves area null.
     */
    public final int create(final int x, final int y, final EffectDef spriteData, final CharacterSprite source,
            final CharacterSprite target, int direction, final int delay) {
        // direction is only honoured when flag bit 2 is set
        if ((spriteData.flags >> 2 & 0x1) == 0x0) {
            direction = 0;
        }
        int[] area = null;
        // A negative direction gives a negative remainder and falls to default, which builds no
        // area.
        switch (direction % 4) {
            case 0: {
                this.rotation = 0;
                if (spriteData.shape == 0) {
                    area = new int[] { spriteData.area[0] + x, spriteData.area[1] + y };
                    break;
                }
                if (spriteData.shape == 1) {
                    area = new int[] { spriteData.area[0] + x, spriteData.area[1] + y, spriteData.area[2],
                            spriteData.area[3] };
                    break;
                }
                if (spriteData.shape == 2) {
                    area = new int[] { spriteData.area[0] + x, spriteData.area[1] + y, spriteData.area[2] };
                    break;
                }
                break;
            }
            case 1: {
                // The y offset is mirrored: offsets (5, 10) at (100, 100) give (105, 90).
                this.rotation = 180;
                if (spriteData.shape == 0) {
                    area = new int[] { spriteData.area[0] + x, y - spriteData.area[1] };
                    break;
                }
                if (spriteData.shape == 1) {
                    area = new int[] { spriteData.area[0] + x, y - spriteData.area[1], spriteData.area[2],
                            spriteData.area[3] };
                    break;
                }
                if (spriteData.shape == 2) {
                    area = new int[] { spriteData.area[0] + x, y - spriteData.area[1], spriteData.area[2] };
                    break;
                }
                break;
            }
            case 2: {
                // The offsets swap axes, and a rectangle also swaps width and height: offsets (5,
                // 10) at (100, 100) give (110, 105).
                this.rotation = 270;
                if (spriteData.shape == 0) {
                    area = new int[] { spriteData.area[1] + x, spriteData.area[0] + y };
                    break;
                }
                if (spriteData.shape == 1) {
                    area = new int[] { spriteData.area[1] + x, spriteData.area[0] + y, spriteData.area[3],
                            spriteData.area[2] };
                    break;
                }
                if (spriteData.shape == 2) {
                    area = new int[] { spriteData.area[1] + x, spriteData.area[0] + y, spriteData.area[2] };
                    break;
                }
                break;
            }
            case 3: {
                // The axes swap and the new x offset is negated: offsets (5, 10) at (100, 100)
                // give (90, 105).
                this.rotation = 90;
                if (spriteData.shape == 0) {
                    area = new int[] { x - spriteData.area[1], spriteData.area[0] + y };
                    break;
                }
                if (spriteData.shape == 1) {
                    area = new int[] { x - spriteData.area[1], spriteData.area[0] + y, spriteData.area[3],
                            spriteData.area[2] };
                    break;
                }
                if (spriteData.shape == 2) {
                    area = new int[] { x - spriteData.area[1], spriteData.area[0] + y, spriteData.area[2] };
                    break;
                }
                break;
            }
            default: {
                this.rotation = 0;
                break;
            }
        }
        final int emitterId = EffectManager.nextId;
        EffectManager.nextId = emitterId + 1;
        // Flag bits 0, 1 and 3 become random position, wrap and fixed. The direction passed on is
        // the possibly zeroed value, not its remainder. With a spawn interval of 0, the
        // constructor has already spawned every particle before any modifier is added.
        final Emitter emitter = new Emitter(this, x, y, spriteData.particleCount, spriteData.duration, spriteData.batchSize,
                spriteData.spawnInterval, area, spriteData.shape, (spriteData.flags & 0x1) == 0x1,
                (spriteData.flags >> 1 & 0x1) == 0x1, source, emitterId, spriteData.spriteIndex, direction,
                (spriteData.flags >> 3 & 0x1) == 0x1, delay);
        // Arguments are read by position, so each command must hold as many bytes as its case
        // reads. Every case passes its last two arguments to setRange. Types outside 0-6 are
        // skipped.
        for (int i = 0; i < spriteData.commands.length; ++i) {
            final byte[] command = spriteData.commands[i];
            switch (command[0]) {
                case 0: {
                    final MoveEffect moveEffect = new MoveEffect(this, command[1], command[2], command[3] != 0);
                    moveEffect.setRange(command[4], command[5]);
                    emitter.addEffect(moveEffect);
                    break;
                }
                case 1: {
                    final RandomDirectionEffect randomSpinEffect = new RandomDirectionEffect(this, command[1] != 0);
                    randomSpinEffect.setRange(command[2], command[3]);
                    emitter.addEffect(randomSpinEffect);
                    break;
                }
                case 2: {
                    final SpreadEffect spinEffect = new SpreadEffect(command[1], command[2] != 0, this.rotation);
                    spinEffect.setRange(command[3], command[4]);
                    emitter.addEffect(spinEffect);
                    break;
                }
                case 3: {
                    final RotateModifier rotateModifier = new RotateModifier(this, command[1]);
                    rotateModifier.setRange(command[2], command[3]);
                    emitter.addEffect(rotateModifier);
                    break;
                }
                case 4: {
                    final SpeedRampModifier fadeModifier = new SpeedRampModifier(command[1], command[2]);
                    fadeModifier.setRange(command[3], command[4]);
                    emitter.addEffect(fadeModifier);
                    break;
                }
                case 5: {
                    // Only this command uses the target passed to create.
                    final HomingModifier homingModifier = new HomingModifier(command[1], command[2], command[3] != 0,
                            target);
                    homingModifier.setRange(command[4], command[5]);
                    emitter.addEffect(homingModifier);
                    break;
                }
                case 6: {
                    final VelocityModifier velocityModifier = new VelocityModifier(command[1], command[2]);
                    velocityModifier.setRange(command[3], command[4]);
                    emitter.addEffect(velocityModifier);
                    break;
                }
            }
        }
        this.emitters.addElement(emitter);
        return emitterId;
    }

    /**
     * Removes only the first emitter with that id; an unknown id changes nothing. Unlike update,
     * it does not call EffectRegistry.refreshEffect.
     */
    public final void remove(final int id) {
        for (int i = 0; i < this.emitters.size(); ++i) {
            if (((Emitter) this.emitters.elementAt(i)).emitterId == id) {
                this.emitters.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Emitter.update both advances the emitter and draws its particles into graphics. After a
     * removal the index steps back, so the emitter that shifted into slot i is not skipped.
     */
    public final void update(final Graphics graphics) {
        for (int i = 0; i < this.emitters.size(); ++i) {
            final Emitter emitter = (Emitter) this.emitters.elementAt(i);
            emitter.update(graphics);
            if (emitter.finished) {
                this.emitters.removeElementAt(i);
                EffectRegistry.refreshEffect(emitter.emitterId);
                --i;
            }
        }
    }

    /**
     * Drops every emitter without calling EffectRegistry.refreshEffect for any of them.
     */
    public final void clear() {
        this.emitters.removeAllElements();
    }
}
