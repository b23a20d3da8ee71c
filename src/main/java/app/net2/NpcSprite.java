/*
 * Entity of kind 4 with an owner, created either as a fixed entity under key 12000 or from a
 * network record. Both constructors stop when the key equals the player's key. Otherwise they
 * first remove any entity already registered under that key, so one entity holds each key. The
 * label is drawn above the sprite in one of two colors chosen by flipped. In sceneMode 0 it is
 * drawn for every such entity, otherwise only for those owned by the player.
 */
package app.net2;

import app.canvas.Graphics;
import app.game.GameData;
import app.game.GameScreen;
import app.ui.Widget;
import app.ui.GameCanvas;
import app.ui.TextMetrics;

import java.io.DataInputStream;
import java.io.IOException;

public final class NpcSprite extends Actor {

    public long ownerId;

    Actor owner;

    public NpcSprite() {
        this.labelColor = -16755202;
        this.view = new CharacterSprite(this);
        this.key = 12000L;
        // With the player's key only the view is set; no label, type or registration follows.
        if (this.key != Player.getInstance().key) {
            if (EntityManager.findById(this.key) != null) { EntityManager.remove(EntityManager.findById(this.key)); }

            this.label = GameData.getWord(207);
            GameData.getWord(206);
            this.typeId = 1620;
            this.setDirection((byte) 1);
            this.kind = 4;
            EntityManager.add(this);
            // measureBounds also sets boundW, so it must run before setPosition.
            this.view.boundH = this.measureBounds();
            this.view.setPosition(210, 200, this.view.boundH, this.view.boundW);
            this.destPixelX = (short) this.view.getX();
            this.destPixelY = (short) this.view.getY();
            // A shift by 4 gives 16 px tiles, e.g. 210 becomes 13. tileColumn is taken from the X
            // coordinate and tileRow from the Y coordinate.
            this.lastTileColumn = this.tileColumn = (short) (this.view.getX() >> 4);
            this.lastTileRow = this.tileRow = (short) (this.view.getY() >> 4);
        }
    }

    /**
     * Reads key, x, y, facingDir, flipped, speed, ownerId, spriteId, label, typeId and color in
     * that order. A record with the player's key stops after the key and leaves the rest unread.
     */
    public NpcSprite(final DataInputStream in) {
        try {
            GameData.getWord(206);
            this.labelColor = -16755202;
            this.view = new CharacterSprite(this);
            this.key = in.readLong();
            if (this.key != Player.getInstance().key) {
                if (EntityManager.findById(this.key) != null) { EntityManager.remove(EntityManager.findById(this.key)); }

                int x = in.readShort();
                int y = in.readShort();
                this.facingDir = in.readByte();
                this.flipped = in.readByte() == 1;
                // Speed byte times 10 in 16.16 fixed point, with no cap.
                this.moveSpeed = in.readByte() * 10 << 16;
                this.ownerId = in.readLong();
                // The owner is resolved only here, at construction; an owner registered later is
                // not picked up by this constructor.
                this.owner = (Actor) EntityManager.findById(this.ownerId);
                this.spriteId = in.readShort();
                this.label = in.readUTF();
                this.typeId = in.readShort();
                // The OR sets the top eight bits of the color, whatever the stream sent.
                this.labelColor = in.readInt() | -16777216;
                this.setDirection((byte) 1);
                this.kind = 4;
                EntityManager.add(this);
                // typeId is already set here, and measureBounds branches on it.
                this.view.boundH = this.measureBounds();
                this.view.setPosition(x, y, this.view.boundH, this.view.boundW);
                this.destPixelX = (short) this.view.getX();
                this.destPixelY = (short) this.view.getY();
                this.lastTileColumn = this.tileColumn = (short) (this.view.getX() >> 4);
                this.lastTileRow = this.tileRow = (short) (this.view.getY() >> 4);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Index ranges: below 500 uses game frames, 500–999 uses motion row 1, 1000–1499 uses row 13,
     * 1500–5499 uses appearance and 5500–5999 is a 30×30 box. For example, 1203 reads
     * motionIndex[15*203+13] = motionIndex[3058]. Any other index returns height 0.
     */
    private short measureBounds() {
        int frameId = this.typeId;
        short height;
        if (this.typeId < 500) {
            this.view.boundW = (short) GameScreen.gameData.getFrameWidth(this.typeId);
            height = (short) GameScreen.gameData.getFrameHeight(this.typeId);
        } else if (this.typeId >= 500 && this.typeId < 1500) {
            byte row;
            if (this.typeId >= 1000) {
                row = 13;
                frameId -= 1000;
            } else {
                row = 1;
                frameId -= 500;
            }

            this.view.boundW = (short) CharacterSprite.simpleFrameHeight(CharacterSprite.motionTable[CharacterSprite.motionIndex[15 * frameId + row]][0]);
            height = (short) CharacterSprite.simpleFrameWidth(CharacterSprite.motionTable[CharacterSprite.motionIndex[row + frameId * 15]][0]);
        } else if (this.typeId >= 1500 && this.typeId < 5500) {
            this.view.applyAppearance(this.typeId);
            this.view.boundW = (short) CharacterSprite.layeredFrameHeight(CharacterSprite.frameIndex[CharacterSprite.sortTable[this.view.variant][0]][0], this.appearance);
            height = (short) CharacterSprite.layeredFrameWidth(CharacterSprite.frameIndex[CharacterSprite.sortTable[this.view.variant][0]][0], this.appearance);
        } else if (this.typeId >= 5500 && this.typeId < 6000) {
            this.view.boundW = 30;
            // This range also sets boundH directly; the caller then stores the same returned 30
            // there.
            this.view.boundH = 30;
            height = 30;
        } else {
            // Unmatched ranges leave boundW unchanged.
            height = 0;
        }

        return height;
    }

    @Override
    public final void paintBackground(final Graphics g) {
        // Used when flipped is set, in place of labelColor.
        int alertColor = -65536;
        super.paintBackground(g);
        int x = this.getX();
        // The label anchor sits above the sprite by its offsetY, one text line and 3 more pixels.
        int y = this.getY() - this.view.offsetY - TextMetrics.lineHeight - 3;
        // Skipped unless that anchor lies on screen, bounds inclusive, so a label whose anchor is
        // just past an edge is not drawn at all.
        if (x >= 0 && x <= GameCanvas.screenWidth && y >= 0 && y <= GameCanvas.screenHeight) {
            if (GameObject.sceneMode == 0) {
                int textX = this.getX();
                final int color = !this.flipped ? this.labelColor : alertColor;
                Widget.drawAlignedText(g, this.label, textX, y, 2, color, -16777216, 17);
            } else if (this.ownerId == Player.instance.key) {
                int textX = this.getX();
                final int color = !this.flipped ? this.labelColor : alertColor;
                Widget.drawAlignedText(g, this.label, textX, y, 2, color, -16777216, 17);
            }
        }
    }
}
