/*
 * Runs one particle effect. An Emitter is itself a Particle at the effect origin, and it owns a
 * fixed array of child particles filled from index 0 upward. They are filled either all at once in
 * the constructor or one batch per spawn interval. Each particle is built with the emitter as its
 * third argument, and update reads the sprite, followed source, fixed flag and direction through
 * particle.anchor. After the start delay, each update spawns, ages the emitter, runs the modifiers
 * on a throttle, then moves, draws and animates every visible particle; once age passes duration
 * it sets finished.
 */
package effect;

import app.canvas.Graphics;
import app.net2.CharacterSprite;
import app.ui.GameCanvas;

import java.util.Vector;

final class Emitter extends Particle {
    private int spawnTimer;
    private long nextModifierTick;
    /**
     * Total frame time since creation, used only to hold everything back until delay has passed.
     */
    private int elapsed;
    private EffectManager factory;
    private Vector effects;
    boolean finished;
    /**
     * Starts true so the first update after the delay spawns a batch at once.
     */
    private boolean spawning;
    private int direction;
    private int spriteIndex;
    public int emitterId;

    private int[] area;
    private int shape;
    /**
     * The unrounded particle count. Spawning stops here, and spawn ignores indices past the
     * rounded array.
     */
    private int count;
    private boolean wrap;
    private boolean fixed;
    CharacterSprite source;
    private int delay;
    private int batchSize;
    private int interval;
    private boolean randomPos;

    /**
     * Filled without gaps from index 0, so loops over it stop at the first null.
     */
    private Particle[] particles;
    private int spawned;
    private int duration;
    private int age;

    public Emitter(final EffectManager factory, final int x, final int y, int particleCount, final int durationSteps,
            final int batchSize, final int spawnInterval, final int[] area, final int shape, final boolean randomPos,
            final boolean wrap, final CharacterSprite source, final int emitterId, final int spriteIndex,
            final int direction, final boolean fixed, final int delay) {
        super(x, y, null);
        this.effects = new Vector();
        this.finished = false;
        this.spawning = true;
        this.factory = factory;
        this.direction = direction;
        this.spriteIndex = spriteIndex;
        this.emitterId = emitterId;
        this.area = area;
        this.shape = shape;
        this.count = particleCount;
        this.wrap = wrap;
        this.fixed = fixed;
        this.source = source;
        this.delay = delay;
        // round the particle pool down to a whole number of batches
        if (particleCount % batchSize != 0) {
            particleCount = particleCount / batchSize * batchSize;
        }
        this.batchSize = batchSize;
        // Both values are scaled into frame-time units: interval by 100 here and duration by 60
        // below.
        this.interval = spawnInterval * 100;
        this.randomPos = randomPos;
        this.particles = new Particle[particleCount];
        // Interval 0 spawns everything now; update's batch loop then never runs because interval
        // stays 0.
        if (spawnInterval == 0) {
            for (int i = 0; i < particleCount; ++i) {
                this.spawn(i);
            }
            this.spawned = particleCount;
        }
        this.duration = durationSteps * 60;
        this.age = 0;
    }

    /**
     * Indices past the array are ignored. A shape outside 0-2 leaves the slot null, which ends the
     * update loops at that index.
     */
    private void spawn(final int index) {
        if (index >= this.particles.length) {
            return;
        }
        switch (this.shape) {
            // single point
            case 0: {
                this.particles[index] = new Particle(this.area[0], this.area[1], this);
                break;
            }
            // rectangle: random inside, or spread along its edges
            case 1: {
                int px;
                int py;
                if (this.randomPos) {
                    // Shifting left and then unsigned right clears the sign bit, so the remainder
                    // is never negative; area[2] and area[3] must be positive.
                    px = (this.factory.random.nextInt() << 1 >>> 1) % this.area[2] + this.area[0];
                    py = (this.factory.random.nextInt() << 1 >>> 1) % this.area[3] + this.area[1];
                } else {
                    // Directions 1, 2 and 3 become starting sides 2, 3 and 1; other values are
                    // kept.
                    int turn = this.direction;
                    switch (this.direction) {
                        case 1: {
                            turn = 2;
                            break;
                        }
                        case 2: {
                            turn = 3;
                            break;
                        }
                        case 3: {
                            turn = 1;
                            break;
                        }
                    }
                    // Uses the unrounded count; fewer than 4 particles make perSide 0, and the
                    // divisions below then throw.
                    final int perSide = this.count >> 2;
                    // Side 0 runs along y=area[1] with rising x, side 1 along the right edge with
                    // rising y, side 2 along the far y edge with falling x, and side 3 along
                    // x=area[0] with falling y. The remapped turn picks the starting side.
                    final int edge = (turn + index / perSide) % 4;
                    // Example: count 8 gives perSide 2; with turn 0 and area (0, 0, 20, 10), index
                    // 5 lands on side 2 at (20 - 10, 10) = (10, 10).
                    if (edge == 0) {
                        px = index % perSide * (this.area[2] / perSide) + this.area[0];
                        py = this.area[1];
                    } else if (edge == 1) {
                        px = this.area[0] + this.area[2];
                        py = index % perSide * (this.area[3] / perSide) + this.area[1];
                    } else if (edge == 2) {
                        px = this.area[2] - index % perSide * (this.area[2] / perSide) + this.area[0];
                        py = this.area[3] + this.area[1];
                    } else if (edge == 3) {
                        px = this.area[0];
                        py = this.area[3] - index % perSide * (this.area[3] / perSide) + this.area[1];
                    }
                    else {
                        py = 0;
                        px = 0;
                    }
                }
                this.particles[index] = new Particle(px, py, this);
                break;
            }
            // circle: placed on the radius, moving along the tangent
            case 2: {
                int turn = this.direction;
                switch (this.direction) {
                    case 1: {
                        turn = 2;
                        break;
                    }
                    case 2: {
                        turn = 3;
                        break;
                    }
                    case 3: {
                        turn = 1;
                        break;
                    }
                }
                int angle;
                int radius;
                if (this.randomPos) {
                    angle = (this.factory.random.nextInt() << 1 >>> 1) % 360;
                    radius = (this.factory.random.nextInt() << 1 >>> 1) % this.area[2];
                } else {
                    // Even spacing: 8 particles with turn 0 give index 3 an angle of 135. The turn
                    // term is multiplied by index too, so with turn 1 the step becomes 135 and
                    // index 3 lands at 405 % 360 = 45.
                    angle = (360 / this.count + turn * 90) * index % 360;
                    radius = this.area[2];
                }
                // TrigTable works in fixed point; y is negated because update also subtracts vy
                // when it moves a particle.
                final int px = TrigTable.fromFixed(TrigTable.fixedMul(TrigTable.cos(angle), TrigTable.toFixed(radius)))
                        + this.area[0];
                final int py = -TrigTable.fromFixed(TrigTable.fixedMul(TrigTable.sin(angle), TrigTable.toFixed(radius)))
                        + this.area[1];
                (this.particles[index] = new Particle(px, py, this)).vy = TrigTable.sin(angle + 90);
                // Together with vy above, velocity points along angle + 90, the tangent, so
                // particles leave the circle sideways.
                this.particles[index].vx = TrigTable.cos(angle + 90);
                break;
            }
        }
    }

    final void update(final Graphics graphics) {
        this.elapsed += GameCanvas.frameDelta;
        if (this.elapsed < this.delay) {
            return;
        }
        int i = 0;
        // Spawns one batch each time the interval has passed, and only when spawning is not
        // all-at-once.
        while (i < this.batchSize) {
            if (this.interval == 0 || !this.spawning) {
                break;
            }
            if (this.spawned >= this.count) {
                break;
            }
            this.spawn(this.spawned);
            ++this.spawned;
            ++i;
        }
        // Example with interval 200 and frameDelta 50: a batch spawns on update 1. The timer
        // reaches 200 only when checked on update 5, which re-arms spawning, so the next batch
        // comes on update 6, every fifth update.
        this.spawning = false;
        if (this.spawnTimer >= this.interval) {
            this.spawning = true;
            this.spawnTimer = 0;
        }
        this.spawnTimer += GameCanvas.frameDelta;
        this.age += GameCanvas.frameDelta;
        // Once over, the emitter draws nothing more, not even on this frame.
        if (this.age > this.duration) {
            this.finished = true;
            return;
        }
        // Modifiers run at most once per tick. The next tick is due 60 time units after
        // lastFrameTime, and the first call always runs because nextModifierTick starts at 0.
        if (GameCanvas.lastFrameTime - this.nextModifierTick >= 0L) {
            for (int j = 0; j < this.effects.size(); ++j) {
                ((Modifier) this.effects.elementAt(j)).update(this.particles);
            }
            this.nextModifierTick = GameCanvas.lastFrameTime + 80L - 20L;
        }
        for (int k = 0; k < this.particles.length && this.particles[k] != null; ++k) {
            final Particle particle = this.particles[k];
            if (!particle.visible) {
                continue;
            }
            if (particle.vx == Integer.MAX_VALUE) {
                particle.vx = 0;
            }
            // Position is fixed point and moves vx*speed per 100 units of frame time.
            particle.x += TrigTable.fixedMul(particle.vx, TrigTable.toFixed(particle.speed)) * GameCanvas.frameDelta
                    / 100;
            particle.y -= TrigTable.fixedMul(particle.vy, TrigTable.toFixed(particle.speed)) * GameCanvas.frameDelta
                    / 100;
            // A null sprite entry skips drawing, but the frame counter below still advances.
            final SpriteFrames spriteFrames = EffectRegistry.particleFrames[particle.anchor.spriteIndex];
            int worldX = TrigTable.fromFixed(particle.x);
            int worldY = TrigTable.fromFixed(particle.y);
            // With a source the particles follow that sprite's position.
            if (particle.anchor.source != null) {
                worldX += particle.anchor.source.getX();
                worldY += particle.anchor.source.getY();
            }
            final int screenX = CharacterSprite.toScreenX(worldX);
            final int screenY = CharacterSprite.toScreenY(worldY);
            if (spriteFrames != null) {
                // Fixed emitters always draw unrotated.
                spriteFrames.drawFrame(graphics, screenX, screenY, particle.frame, this.wrap,
                        particle.anchor.fixed ? 0 : particle.anchor.direction);
            }
            // Throttled like the modifiers. Past the last frame, only wrap keeps the particle
            // visible, since drawFrame otherwise draws nothing.
            if (GameCanvas.lastFrameTime - particle.nextFrameTick >= 0L) {
                ++particle.frame;
                particle.nextFrameTick = GameCanvas.lastFrameTime + 80L - 20L;
            }
        }
    }

    /**
     * Modifiers run in the order added, which is command order from EffectManager.create.
     */
    public final void addEffect(final Modifier modifier) {
        this.effects.addElement(modifier);
    }
}
