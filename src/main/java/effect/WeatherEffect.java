/*
 * Draws screen-wide weather over the game each frame: falling rain streaks that turn into widening
 * rings, random white flashes, and drifting snow flakes, plus a colour tint helper. setup chooses
 * the layers from flag bits and sizes the per-drop and per-flake parallel arrays from screen area
 * and level. draw advances and paints each enabled layer in the order rain, flash, snow, and clear
 * drops the arrays and turns everything off. setTint stores per-channel amounts that applyTint
 * subtracts from the colours it is given.
 */
package effect;

import app.canvas.Graphics;
import app.game.GameData;
import app.ui.Element;
import app.ui.GameCanvas;

public final class WeatherEffect {
    private static WeatherEffect instance;
    private int flags;
    private int tintRed;
    private int tintGreen;
    private int tintBlue;
    private int color;
    private boolean tinted;
    private short[] flakeX;
    private short[] flakeY;
    private int dropCount;
    private int flakeCount;
    private boolean[] flakeActive;
    private boolean[] flakeBig;
    /**
     * Each frame a rain streak moves rainStep left and three times that down, and the streak spans
     * the same distance.
     */
    private byte rainStep;
    private short[] dropState;
    private short[] dropX;
    private short[] dropEndX;
    private short[] dropY;
    private short[] dropEndY;
    private short[] dropLandY;
    private short[] ringWidth;
    private short[] ringHeight;
    private short[] dropGrey;
    private boolean[] dropActive;
    /**
     * Denominator of the flash chance; it stays 100 until setup sets a flash level.
     */
    private int flashRarity;

    static {
        WeatherEffect.instance = new WeatherEffect();
    }

    private WeatherEffect() {
        this.tinted = false;
        this.rainStep = 8;
        this.flashRarity = 100;
    }

    public static WeatherEffect getInstance() {
        return WeatherEffect.instance;
    }

    /**
     * Keeps each channel in place, red as a multiple of 0x10000 and green of 0x100, so applyTint
     * can subtract without shifting. A colour of 0 turns the tint off.
     */
    public final void setTint(final int color) {
        if (color != this.color) {
            this.color = color;
        }
        if (color != 0) {
            this.tintRed = (0xFF0000 & color);
            this.tintGreen = (0xFF00 & color);
            this.tintBlue = (0xFF & color);
            this.tinted = true;
            return;
        }
        this.tinted = false;
    }

    public final void setup(final int flags, final int rainLevel, final int snowLevel, final int flashLevel) {
        // Clears first, so any earlier arrays are dropped and a flags value of 0 leaves all layers
        // off.
        this.clear();
        if (flags == 0) {
            return;
        }
        this.flags = flags;
        // Flag bits: 0x1 is rain (drop* and ring* arrays), 0x2 is snow (flake* arrays), 0x4 is
        // flash.
        if ((flags & 0x1) != 0x0) {
            switch (rainLevel) {
                case 0: {
                    this.rainStep = 6;
                    // A 240 by 320 screen has 76800 pixels, giving 49, 66 or 100 drops at levels
                    // 0, 1 and 2.
                    this.dropCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 1538;
                    break;
                }
                case 1: {
                    this.rainStep = 7;
                    this.dropCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 1152;
                    break;
                }
                case 2: {
                    this.rainStep = 8;
                    this.dropCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 768;
                    break;
                }
            }
            this.dropState = new short[this.dropCount];
            this.dropX = new short[this.dropCount];
            this.dropEndX = new short[this.dropCount];
            this.dropY = new short[this.dropCount];
            this.dropEndY = new short[this.dropCount];
            this.dropLandY = new short[this.dropCount];
            this.ringWidth = new short[this.dropCount];
            this.ringHeight = new short[this.dropCount];
            this.dropGrey = new short[this.dropCount];
            this.dropActive = new boolean[this.dropCount];
        }
        if ((flags & 0x4) != 0x0) {
            switch (flashLevel) {
                case 0: {
                    // A flash fires with chance 12/flashRarity per draw, e.g. 0.3% at level 0 and
                    // 1.2% at level 2.
                    this.flashRarity = 4000;
                    break;
                }
                case 1: {
                    this.flashRarity = 2000;
                    break;
                }
                case 2: {
                    this.flashRarity = 1000;
                    break;
                }
            }
        }
        // Snow runs after rain and overwrites rainStep, so with both on the rain streak length
        // follows the snow level.
        if ((flags & 0x2) != 0x0) {
            switch (snowLevel) {
                case 0: {
                    this.rainStep = 6;
                    // The same 240 by 320 screen gives 100, 150 or 300 flakes.
                    this.flakeCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 768;
                    break;
                }
                case 1: {
                    this.rainStep = 7;
                    this.flakeCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 512;
                    break;
                }
                case 2: {
                    this.rainStep = 8;
                    this.flakeCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 256;
                    break;
                }
            }
            this.flakeBig = new boolean[this.flakeCount];
            this.flakeActive = new boolean[this.flakeCount];
            this.flakeX = new short[this.flakeCount];
            this.flakeY = new short[this.flakeCount];
            // Flakes start inactive at y 0 with a random x; big ones are drawn 3 by 3 and small
            // ones 2 by 2.
            for (int i = 0; i < this.flakeCount; ++i) {
                this.flakeX[i] = (short) GameData.randomBelow(GameCanvas.screenWidth);
                this.flakeBig[i] = (GameData.randomBelow(10) > 5);
            }
        }
    }

    /**
     * Does nothing after clear or after a setup with flags 0. Layers paint in the order rain,
     * flash, snow, so snow lands on top of a flash.
     */
    public final void draw(Graphics graphics) {
        if (this.flags == 0) {
            return;
        }
        if ((this.flags & 0x1) != 0x0) {
            for (int i = 0; i < this.dropCount; ++i) {
                // A drop not in flight restarts above the screen. dropLandY is the row where it
                // will land. The start is shifted right by screenHeight/3 because each frame moves
                // it rainStep left for 3*rainStep down.
                if (!this.dropActive[i]) {
                    this.dropX[i] = (short) (GameData.randomBelow(GameCanvas.screenWidth) + GameCanvas.screenHeight / 3);
                    this.dropEndX[i] = (short) (this.dropX[i] - this.rainStep);
                    this.dropY[i] = (short) (-GameData.randomBelow(GameCanvas.screenHeight));
                    this.dropEndY[i] = (short) (this.dropY[i] + this.rainStep * 3);
                    this.dropLandY[i] = (short) GameData.randomBelow(GameCanvas.screenHeight);
                    this.ringWidth[i] = 3;
                    this.ringHeight[i] = 1;
                    this.dropGrey[i] = 220;
                }
                // When the streak's end passes its landing row, the drop switches to the ring
                // state. dropActive stays true, so the drop is not respawned while its ring grows.
                if (this.dropEndY[i] > this.dropLandY[i]) {
                    this.dropActive[i] = true;
                    this.dropState[i] = 1;
                }
                switch (this.dropState[i]) {
                    // falling streak
                    case 0: {
                        graphics.setColorComponents(this.dropGrey[i], this.dropGrey[i], this.dropGrey[i]);
                        // The streak runs from (dropX, dropY) to (dropEndX, dropEndY).
                        graphics.drawLine(this.dropX[i], this.dropY[i], this.dropEndX[i], this.dropEndY[i]);
                        this.dropX[i] -= this.rainStep;
                        this.dropY[i] += (short) (this.rainStep * 3);
                        this.dropEndX[i] -= this.rainStep;
                        this.dropEndY[i] += (short) (this.rainStep * 3);
                        this.dropActive[i] = true;
                        break;
                    }
                    // widening, fading ring where it landed
                    case 1: {
                        graphics.setColorComponents(this.dropGrey[i], this.dropGrey[i], this.dropGrey[i]);
                        // The ring is 2*ringWidth by 2*ringHeight. It draws at widths 3, 6, 9 and
                        // 12 with grey 220, 200, 180 and 160; the width then becomes 15, passes
                        // the limit of 12 below, and the drop resets.
                        graphics.drawOval(this.dropEndX[i] - this.ringWidth[i] - 3, this.dropEndY[i] - this.ringHeight[i] - 3,
                                this.ringWidth[i] << 1, this.ringHeight[i] << 1);
                        this.dropGrey[i] -= 20;
                        this.ringWidth[i] += 3;
                        ++this.ringHeight[i];
                        break;
                    }
                }
                // Back to the streak state and inactive, so the next draw respawns the drop with a
                // fresh position and ring size.
                if (this.ringWidth[i] > 12) {
                    this.dropState[i] = 0;
                    this.dropActive[i] = false;
                }
            }
        }
        // The overlay is white, with the random alpha in the top byte.
        if ((this.flags & 0x4) != 0x0 && GameData.randomBelow(this.flashRarity) < 12) {
            final int alpha = GameData.randomBelow(64) + 64;
            Element.fillColorRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, alpha << 24 | 0xFFFFFF);
        }
        if ((this.flags & 0x2) != 0x0) {
            for (int j = 0; j < this.flakeCount; ++j) {
                // Only active flakes move. One that leaves the bottom or either side is parked at
                // y 0 with a new x and waits to be activated again.
                if (this.flakeActive[j]) {
                    if (this.flakeBig[j]) {
                        this.flakeX[j] += (short) GameData.nextRandom(3);
                        this.flakeY[j] += (short) (1 + GameData.randomBelow(4));
                    } else {
                        this.flakeX[j] += (short) GameData.nextRandom(5);
                        this.flakeY[j] += (short) (1 + GameData.randomBelow(4));
                    }
                    if (this.flakeY[j] >= GameCanvas.screenHeight || this.flakeX[j] <= 0 || this.flakeX[j] >= GameCanvas.screenWidth) {
                        this.flakeActive[j] = false;
                        this.flakeX[j] = (short) GameData.nextRandom(GameCanvas.screenWidth);
                        this.flakeY[j] = 0;
                    }
                }
            }
            // One randomly chosen flake is activated per draw, so snow builds up gradually after
            // setup.
            this.flakeActive[GameData.randomBelow(this.flakeCount)] = true;
            graphics.setColorRgb(16777215);
            for (int k = 0; k < this.flakeCount; ++k) {
                if (this.flakeActive[k]) {
                    if (this.flakeBig[k]) {
                        graphics.fillRect(this.flakeX[k], this.flakeY[k], 3, 3);
                    }
                    else {
                        graphics.fillRect(this.flakeX[k], this.flakeY[k], 2, 2);
                    }
                }
            }
        }
    }

    /**
     * Subtracts the tint from each channel in place, clamps at 0 and forces full alpha. Pure white
     * (0xFFFFFF) and calls made while untinted return the colour unchanged.
     */
    public final int applyTint(int color) {
        if (this.tinted && color != 16777215) {
            int blue = 0xFF & color;
            int red = (0xFF0000 & color) - this.tintRed;
            // The red difference is a multiple of 0x10000, so 65280 or less means zero or
            // negative; green below works the same way with 256.
            if (red <= 65280) {
                red = 0;
            }
            int green = (0xFF00 & color) - this.tintGreen;
            if (green <= 255) {
                green = 0;
            }
            blue -= this.tintBlue;
            if (blue < 0) {
                blue = 0;
            }
            // Example: colour 0x804020 with tint 0x102030 gives red 0x700000, green 0x2000 and
            // blue clamped to 0, so the result is 0xFF702000.
            color = (red | 0xFF000000 | green | blue);
        }
        return color;
    }

    /**
     * Counts and tint are left as they are; flags 0 makes draw return at once.
     */
    public final void clear() {
        this.flags = 0;
        this.dropState = null;
        this.dropX = null;
        this.dropEndX = null;
        this.dropY = null;
        this.dropEndY = null;
        this.dropLandY = null;
        this.ringWidth = null;
        this.ringHeight = null;
        this.dropGrey = null;
        this.dropActive = null;
        this.flakeX = null;
        this.flakeY = null;
        this.flakeBig = null;
        this.flakeActive = null;
    }
}
