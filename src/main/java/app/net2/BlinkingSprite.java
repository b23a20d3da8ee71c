/*
 * Game object of kind 1 that paints its frame with two overlay frames, 279 and 280, each shifted
 * by new random offsets on every paint. It also draws its label above itself. The label shows
 * whenever the player stands on the same tile; otherwise it shows only while a byte counter
 * advanced by tick sits in a low window. startBlink restarts that counter at its lowest value.
 */
package app.net2;

import app.canvas.Graphics;
import app.game.GameData;
import app.game.GameScreen;
import app.ui.Widget;

public final class BlinkingSprite extends GameObject {

    int textColor = -1;

    /**
     * Cycles from -108 up to 127 and back to -108 through tick; only startBlink puts it below
     * -108.
     */
    private byte blinkTimer = -108;

    public BlinkingSprite() { this.kind = 1; }

    public final boolean isBlinking() { return this.blinkTimer > -108; }

    public final void startBlink() { this.blinkTimer = -128; }

    @Override
    public final void paintBackground(final Graphics g) {
        GameScreen.gameData.drawFrame(g, this.typeId, this.view.screenX() - 8, this.view.screenY() - 8, 0, 0);
        GameData frames = GameScreen.gameData;
        int x = this.view.screenX();
        int jitterX = GameData.randomBelow(10);
        int y = this.view.screenY();
        final int jitterY = GameData.randomBelow(5);
        frames.drawFrame(g, 279, jitterX + (x - 8), jitterY + (y - 10), 0, 0);
        frames = GameScreen.gameData;
        x = this.view.screenX();
        jitterX = GameData.randomBelow(10);
        y = this.view.screenY();
        final int jitterY2 = GameData.randomBelow(5);
        frames.drawFrame(g, 280, jitterX + (x - 8), jitterY2 + (y - 12), 0, 0);
    }

    @Override
    public final void paintForeground(final Graphics g) {
        final Player player = Player.getInstance();
        // Always shown on the player's tile, otherwise only during the blink phase
        if (this.tileColumn != player.tileColumn || this.tileRow != player.tileRow) {
            // The window is timer at most -98: 31 ticks after startBlink (-128 to -98), then 11
            // ticks (-108 to -98) in every later cycle.
            if (this.blinkTimer - -128 <= 30) { Widget.drawAlignedText(g, this.label, this.view.screenX() + 8, this.view.screenY() - 40, 2, this.textColor, -16777216, 17); }
        } else { Widget.drawAlignedText(g, this.label, this.view.screenX() + 8, this.view.screenY() - 40, 2, this.textColor, -16777216, 17); }
    }

    @Override
    public final void tick() {
        ++this.blinkTimer;
        if (this.blinkTimer == 127) { this.blinkTimer = -108; }
    }
}
