package app.net2;

import app.canvas.Graphics;
import app.game.GameData;
import app.game.GameScreen;
import app.game.SoundManager2;
import app.ui.ImageLibrary;
import effect.EffectManager2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class EffectSprite extends Cell {

    public short offsetX = (short) 0;

    public short offsetY = (short) 0;

    public int[] colors;

    public boolean finished = false;

    public EffectSprite() {
        int[] palette = new int[]{16776960, 16711935, 16711680, 65535, 65280};
        this.kind = 2;
    }

    @Override
    public final void paintBackground(final Graphics g) { super.paintBackground(g); }

    @Override
    public final void loadFromStream(final DataInputStream in) {
        try {
            this.view = new LayoutBox(this);
            this.key = in.readLong();
            // The length comes from a signed byte. A negative value throws, and the catch below
            // takes that too.
            this.colors = new int[in.readByte()];

            for (int i = 0; i < this.colors.length; ++i) { this.colors[i] = in.readInt(); }

            // A byte picks one of the values just read as this sprite's frame index.
            this.index = this.colors[in.readByte()];
            short effectId = in.readShort();
            // Skipped byte, keeping the stream aligned.
            in.readByte();
            this.offsetX = in.readShort();
            this.offsetY = in.readShort();
            this.flipped = in.readByte() == 1;
            this.spriteId = in.readShort();
            this.label = in.readUTF();
            this.facingDir = in.readByte();
            this.applyStatusFlag(in.readInt());
            this.moveSpeed = in.readByte() * 10 << 16;
            // Capped at 100 << 16, so stored bytes above 10 are clamped. Negative bytes are not.
            if (this.moveSpeed > 6553600) { this.moveSpeed = 6553600; }

            this.view.variant = in.readByte();
            this.queuedActions = in.readByte();
            EntityManager.add(this);
            byte direction = in.readByte();
            // A negative direction falls back to 1.
            this.setDirection(direction < 0 ? (byte) 1 : direction);
            this.enabled = in.readByte() == 1;
            this.view.frameHeight = this.moveOneStep();
            this.view.setPosition(this.offsetX, this.offsetY, this.view.frameHeight, this.view.frameWidth);
            this.destPixelX = (short) this.view.getX();
            this.destPixelY = (short) this.view.getY();
            this.lastTileY = this.gridY = (short) (this.view.getX() >> 4);
            this.lastTileX = this.gridX = (short) (this.view.getY() >> 4);
            this.view.setState(this.view.tableIndex, this.kind);
            // The optional effect's handle is kept in tileData. Effect 6 below always starts and
            // its result is dropped.
            if (effectId >= 0) { this.tileData = EffectManager2.startEffectAt(this.view, null, -1L, effectId, true, this.view.slot, 0); }

            EffectManager2.startEffectAt(this.view, null, -1L, 6, false, this.view.slot, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appearance covers 1500–5999 and 150000–249999. Only 270000 and above loads a model. Every
     * other index returns height 2.
     */
    public final short moveOneStep() {
        int frameId = this.index;
        short height;
        if (this.index < 500) {
            this.view.frameWidth = (short) GameScreen.gameData.getFrameWidth(this.index);
            height = (short) GameScreen.gameData.getFrameHeight(this.index);
        } else if (this.index >= 500 && this.index < 1500) {
            byte row;
            if (this.index >= 1000) {
                row = 13;
                frameId -= 1000;
            } else {
                row = 1;
                frameId -= 500;
            }

            this.view.frameWidth = (short) LayoutBox.frameExtent((int) LayoutBox.motionTable[LayoutBox.motionIndex[15 * frameId + row]][0]);
            height = (short) LayoutBox.heightOfFrame(LayoutBox.motionTable[LayoutBox.motionIndex[row + frameId * 15]][0]);
        } else if (this.index >= 1500 && this.index < 6000 || this.index >= 150000 && this.index < 250000) {
            this.view.applyAppearance(this.index);
            this.view.frameWidth = (short) LayoutBox.measureTop(LayoutBox.frameIndex[LayoutBox.sortTable[this.view.tableIndex][0]][0], this.data);
            height = (short) LayoutBox.measureSprite(LayoutBox.frameIndex[LayoutBox.sortTable[this.view.tableIndex][0]][0], this.data);
        } else {
            String idText;
            if (frameId >= 270000) {
                // On a cache hit, width and height come from the cached model with no file access.
                ModelData cached = (ModelData) LayoutBox.animationCache.get(frameId);
                if (cached != null) {
                    this.view.frameWidth = (short) LayoutBox.measureWidth(cached.faces[cached.colors[1]][0], cached);
                    return (short) LayoutBox.measureLeft(cached.faces[cached.colors[1]][0], cached);
                }

                // When netState is 3, the sprite is marked finished and no model is loaded.
                byte[] picture = SoundManager2.readFile(SoundManager2.netPath + frameId + ".cli");
                if (picture != null) {
                    if (GameScreen.netState == 3) {
                        this.finished = true;
                        return 2;
                    }

                    // Stored under frameId / 10, e.g. 270015 becomes 27001.
                    ImageLibrary.getInstance().putPic(frameId / 10, picture);
                } else {
                    idText = "" + frameId;
                    // A missing picture is logged with code 0, but the model load still goes
                    // ahead.
                    GameScreen.instance.logMessage((byte) 0, idText);
                }

                byte[] modelBytes = GameData.loadBytes("cld" + frameId);
                if (modelBytes != null) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(modelBytes);
                    LayoutBox.loadSprite(frameId, new DataInputStream(stream));
                    ModelData loaded = (ModelData) LayoutBox.animationCache.get(frameId);
                    if (loaded != null) {
                        this.view.frameWidth = (short) LayoutBox.measureWidth(loaded.faces[loaded.colors[1]][0], loaded);
                        return (short) LayoutBox.measureLeft(loaded.faces[loaded.colors[1]][0], loaded);
                    }
                    // The load ran but nothing was cached for this id.
                    return 2;
                }

                idText = "" + frameId;
                GameScreen.instance.logMessage((byte) 1, idText);
            }
            height = 2;
        }

        return height;
    }
}
