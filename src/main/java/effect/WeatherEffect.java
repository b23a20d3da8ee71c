package effect;

import app.canvas.Graphics;
import app.game.GameData;
import app.ui.Element;
import app.ui.GameCanvas;

public final class WeatherEffect {
    private static WeatherEffect instance;
    private int flags;
    private int redMask;
    private int greenMask;
    private int blueMask;
    private int color;
    private boolean tinted;
    private short[] dropX;
    private short[] dropY;
    private int dropCount;
    private int flakeCount;
    private boolean[] flakeActive;
    private boolean[] flakeBig;
    private byte flakeSize;
    private short[] flakeState;
    private short[] flakeX;
    private short[] flakeStartY;
    private short[] flakeY;
    private short[] flakeEndY;
    private short[] flakeDrift;
    private short[] flakeWidth;
    private short[] flakeHeight;
    private short[] flakeSpeed;
    private boolean[] flakeDone;
    private int spawnRate;

    static {
        WeatherEffect.instance = new WeatherEffect();
    }

    private WeatherEffect() {
        this.tinted = false;
        this.flakeSize = 8;
        this.spawnRate = 100;
    }

    public static WeatherEffect getInstance() {
        return WeatherEffect.instance;
    }

    /**
     * A colour of 0 switches tinting off.
     */
    public final void setTint(final int color) {
        if (color != this.color) {
            this.color = color;
        }
        if (color != 0) {
            this.redMask = (0xFF0000 & color);
            this.greenMask = (0xFF00 & color);
            this.blueMask = (0xFF & color);
            this.tinted = true;
            return;
        }
        this.tinted = false;
    }

    /**
     * Clearing first drops the arrays of any effect not requested now. Flags 0 leaves every effect
     * off.
     */
    public final void setup(final int flags, final int rainLevel, final int snowLevel, final int flashLevel) {
        this.clear();
        if (flags == 0) {
            return;
        }
        this.flags = flags;
        // Flag bits: 0x1 is rain (flake* arrays), 0x2 is snow (dropX, dropY, flakeBig,
        // flakeActive), 0x4 is flash.
        if ((flags & 0x1) != 0x0) {
            switch (rainLevel) {
                case 0: {
                    this.flakeSize = 6;
                    // Drop count scales with screen area, e.g. 240x320 gives 49, 66 or 100 for
                    // levels 0-2. A level outside 0-2 keeps the previous count and size.
                    this.dropCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 1538;
                    break;
                }
                case 1: {
                    this.flakeSize = 7;
                    this.dropCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 1152;
                    break;
                }
                case 2: {
                    this.flakeSize = 8;
                    this.dropCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 768;
                    break;
                }
            }
            this.flakeState = new short[this.dropCount];
            this.flakeX = new short[this.dropCount];
            this.flakeStartY = new short[this.dropCount];
            this.flakeY = new short[this.dropCount];
            this.flakeEndY = new short[this.dropCount];
            this.flakeDrift = new short[this.dropCount];
            this.flakeWidth = new short[this.dropCount];
            this.flakeHeight = new short[this.dropCount];
            this.flakeSpeed = new short[this.dropCount];
            this.flakeDone = new boolean[this.dropCount];
        }
        if ((flags & 0x4) != 0x0) {
            switch (flashLevel) {
                case 0: {
                    // A flash fires with chance 12/spawnRate per draw, e.g. 0.3% at level 0 and
                    // 1.2% at level 2.
                    this.spawnRate = 4000;
                    break;
                }
                case 1: {
                    this.spawnRate = 2000;
                    break;
                }
                case 2: {
                    this.spawnRate = 1000;
                    break;
                }
            }
        }
        // Snow runs after rain and overwrites flakeSize, so with both on the rain streak length
        // follows the snow level.
        if ((flags & 0x2) != 0x0) {
            switch (snowLevel) {
                case 0: {
                    this.flakeSize = 6;
                    // e.g. 240x320 gives 300 flakes at level 2.
                    this.flakeCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 768;
                    break;
                }
                case 1: {
                    this.flakeSize = 7;
                    this.flakeCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 512;
                    break;
                }
                case 2: {
                    this.flakeSize = 8;
                    this.flakeCount = GameCanvas.screenHeight * GameCanvas.screenWidth / 256;
                    break;
                }
            }
            this.flakeBig = new boolean[this.flakeCount];
            this.flakeActive = new boolean[this.flakeCount];
            this.dropX = new short[this.flakeCount];
            this.dropY = new short[this.flakeCount];
            for (int i = 0; i < this.flakeCount; ++i) {
                this.dropX[i] = (short) GameData.randomBelow(GameCanvas.screenWidth);
                this.flakeBig[i] = (GameData.randomBelow(10) > 5);
            }
        }
    }

    public final void draw(Graphics graphics) {
        if (this.flags == 0) {
            return;
        }
        if ((this.flags & 0x1) != 0x0) {
            for (int i = 0; i < this.dropCount; ++i) {
                // A drop not in flight restarts above the screen. flakeDrift is the row where it
                // will land. The start is shifted right by screenHeight/3 because each frame moves
                // it flakeSize left for 3*flakeSize down.
                if (!this.flakeDone[i]) {
                    this.flakeX[i] = (short) (GameData.randomBelow(GameCanvas.screenWidth) + GameCanvas.screenHeight / 3);
                    this.flakeStartY[i] = (short) (this.flakeX[i] - this.flakeSize);
                    this.flakeY[i] = (short) (-GameData.randomBelow(GameCanvas.screenHeight));
                    this.flakeEndY[i] = (short) (this.flakeY[i] + this.flakeSize * 3);
                    this.flakeDrift[i] = (short) GameData.randomBelow(GameCanvas.screenHeight);
                    this.flakeWidth[i] = 3;
                    this.flakeHeight[i] = 1;
                    this.flakeSpeed[i] = 220;
                }
                // Once the streak's lower end passes the landing row, the drop switches to its
                // ring state.
                if (this.flakeEndY[i] > this.flakeDrift[i]) {
                    this.flakeDone[i] = true;
                    this.flakeState[i] = 1;
                }
                switch (this.flakeState[i]) {
                    // falling streak
                    case 0: {
                        graphics.setColorComponents(this.flakeSpeed[i], this.flakeSpeed[i], this.flakeSpeed[i]);
                        // The streak runs from (flakeX, flakeY) to (flakeStartY, flakeEndY), so
                        // flakeStartY holds an x.
                        graphics.drawLine(this.flakeX[i], this.flakeY[i], this.flakeStartY[i], this.flakeEndY[i]);
                        this.flakeX[i] -= this.flakeSize;
                        this.flakeY[i] += (short) (this.flakeSize * 3);
                        this.flakeStartY[i] -= this.flakeSize;
                        this.flakeEndY[i] += (short) (this.flakeSize * 3);
                        // Keeps the drop from being respawned on the next call.
                        this.flakeDone[i] = true;
                        break;
                    }
                    // widening, fading ring where it landed
                    case 1: {
                        graphics.setColorComponents(this.flakeSpeed[i], this.flakeSpeed[i], this.flakeSpeed[i]);
                        graphics.drawOval(this.flakeStartY[i] - this.flakeWidth[i] - 3, this.flakeEndY[i] - this.flakeHeight[i] - 3,
                                this.flakeWidth[i] << 1, this.flakeHeight[i] << 1);
                        // The ring darkens by 20 and widens by 3 per frame. It is drawn at widths
                        // 3, 6, 9 and 12 (grey 220 down to 160).
                        this.flakeSpeed[i] -= 20;
                        this.flakeWidth[i] += 3;
                        ++this.flakeHeight[i];
                        break;
                    }
                }
                // A width past 12 ends the ring and frees the drop to respawn on the next call.
                if (this.flakeWidth[i] > 12) {
                    this.flakeState[i] = 0;
                    this.flakeDone[i] = false;
                }
            }
        }
        if ((this.flags & 0x4) != 0x0 && GameData.randomBelow(this.spawnRate) < 12) {
            // White overlay whose alpha, 64 plus randomBelow(64), goes in the top byte.
            final int alpha = GameData.randomBelow(64) + 64;
            Element.fillColorRect(graphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, alpha << 24 | 0xFFFFFF);
        }
        if ((this.flags & 0x2) != 0x0) {
            for (int j = 0; j < this.flakeCount; ++j) {
                if (this.flakeActive[j]) {
                    if (this.flakeBig[j]) {
                        this.dropX[j] += (short) GameData.nextRandom(3);
                        this.dropY[j] += (short) (1 + GameData.randomBelow(4));
                    } else {
                        this.dropX[j] += (short) GameData.nextRandom(5);
                        this.dropY[j] += (short) (1 + GameData.randomBelow(4));
                    }
                    // A flake leaving the screen goes inactive and waits at the top row for
                    // reactivation.
                    if (this.dropY[j] >= GameCanvas.screenHeight || this.dropX[j] <= 0 || this.dropX[j] >= GameCanvas.screenWidth) {
                        this.flakeActive[j] = false;
                        this.dropX[j] = (short) GameData.nextRandom(GameCanvas.screenWidth);
                        this.dropY[j] = 0;
                    }
                }
            }
            // Activates one random flake per frame, possibly one already active, so snowfall
            // builds up gradually.
            this.flakeActive[GameData.randomBelow(this.flakeCount)] = true;
            graphics.setColorRgb(16777215);
            for (int k = 0; k < this.flakeCount; ++k) {
                if (this.flakeActive[k]) {
                    if (this.flakeBig[k]) {
                        graphics.fillRect(this.dropX[k], this.dropY[k], 3, 3);
                    }
                    else {
                        graphics.fillRect(this.dropX[k], this.dropY[k], 2, 2);
                    }
                }
            }
        }
    }

    public final int applyTint(int color) {
        // White passes untouched. Other colours have the tint subtracted per channel and come back
        // fully opaque.
        if (this.tinted && color != 16777215) {
            int blue = 0xFF & color;
            int red = (0xFF0000 & color) - this.redMask;
            // Channel values are multiples of 0x10000 (red) or 0x100 (green), so these tests only
            // zero negative results. For example, red 0x80 minus tint 0x90 gives 0.
            if (red <= 65280) {
                red = 0;
            }
            int green = (0xFF00 & color) - this.greenMask;
            if (green <= 255) {
                green = 0;
            }
            blue -= this.blueMask;
            if (blue < 0) {
                blue = 0;
            }
            color = (red | 0xFF000000 | green | blue);
        }
        return color;
    }

    public final void clear() {
        // With flags 0, draw() returns before touching the nulled arrays.
        this.flags = 0;
        this.flakeState = null;
        this.flakeX = null;
        this.flakeStartY = null;
        this.flakeY = null;
        this.flakeEndY = null;
        this.flakeDrift = null;
        this.flakeWidth = null;
        this.flakeHeight = null;
        this.flakeSpeed = null;
        this.flakeDone = null;
        this.dropX = null;
        this.dropY = null;
        this.flakeBig = null;
        this.flakeActive = null;
    }
}
