/*
 * Entity of kind 2 built from a network record. loadFromStream reads the fields in a fixed order,
 * registers the entity with EntityManager, sizes it through measureBounds, places it and starts
 * its effects. measureBounds maps typeId ranges to game frames, motion-table rows, layered
 * appearances or downloadable models. For a model it may request missing files from GameScreen and
 * return a placeholder height of 2 until they arrive.
 */
package app.net2;

import app.canvas.Graphics;
import app.game.GameData;
import app.game.GameScreen;
import app.game.SoundManager;
import app.ui.ImageLibrary;
import effect.EffectRegistry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class EffectSprite extends Actor {

    public short spawnX = 0;

    public short spawnY = 0;

    public int[] colors;

    public boolean finished = false;

    public EffectSprite() {
        this.kind = 2;
    }

    @Override
    public final void paintBackground(final Graphics g) { super.paintBackground(g); }

    @Override
    public final void loadFromStream(final DataInputStream in) {
        try {
            this.view = new CharacterSprite(this);
            this.key = in.readLong();
            // A count byte is followed by that many ints; a negative count makes the array
            // creation throw, which the catch below reports.
            this.colors = new int[in.readByte()];

            for (int i = 0; i < this.colors.length; ++i) { this.colors[i] = in.readInt(); }

            // The next byte indexes the colors just read, so typeId is always one of them; an
            // index outside the array throws before the entity is registered.
            this.typeId = this.colors[in.readByte()];
            short effectId = in.readShort();
            in.readByte();
            this.spawnX = in.readShort();
            this.spawnY = in.readShort();
            this.flipped = in.readByte() == 1;
            this.spriteId = in.readShort();
            this.label = in.readUTF();
            this.facingDir = in.readByte();
            this.applyStatusFlag(in.readInt());
            // Speed byte times 10 in 16.16 fixed point, capped at 100 << 16; for example 12 gives
            // 120 << 16 = 7864320, which is cut to 6553600. The cap only limits from above.
            this.moveSpeed = in.readByte() * 10 << 16;
            if (this.moveSpeed > 6553600) { this.moveSpeed = 6553600; }

            this.view.variant = in.readByte();
            this.castSeconds = in.readByte();
            // Registered before bounds and position are set, so a failure after this point leaves
            // a registered entity with partial state.
            EntityManager.add(this);
            byte direction = in.readByte();
            this.setDirection(direction < 0 ? (byte) 1 : direction);
            this.selectable = in.readByte() == 1;
            // measureBounds writes boundW itself and returns the height, and setPosition needs
            // both.
            this.view.boundH = this.measureBounds();
            this.view.setPosition(this.spawnX, this.spawnY, this.view.boundH, this.view.boundW);
            this.destPixelX = (short) this.view.getX();
            this.destPixelY = (short) this.view.getY();
            this.lastTileColumn = this.tileColumn = (short) (this.view.getX() >> 4);
            this.lastTileRow = this.tileRow = (short) (this.view.getY() >> 4);
            this.view.setState(this.view.variant, this.kind);
            // The optional effect's handle is kept in attachedEffect. Effect 6 below always starts and
            // its result is dropped.
            if (effectId >= 0) { this.attachedEffect = EffectRegistry.startEffectAt(this.view, null, -1L, effectId, true, this.view.facing, 0); }

            EffectRegistry.startEffectAt(this.view, null, -1L, 6, false, this.view.facing, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets view.boundW and returns the height for typeId. Below 500 uses game frames. 500–999 and
     * 1000–1499 use motion rows 1 and 13 after subtracting 500 or 1000; for example 742 reads
     * motionIndex[15*242+1] = motionIndex[3631]. 1500–5999 and 150000–249999 use the layered
     * appearance, 270000 and up use a model, and any other value returns 2.
     */
    public final short measureBounds() {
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
        } else if (this.typeId >= 1500 && this.typeId < 6000 || this.typeId >= 150000 && this.typeId < 250000) {
            this.view.applyAppearance(this.typeId);
            this.view.boundW = (short) CharacterSprite.layeredFrameHeight(CharacterSprite.frameIndex[CharacterSprite.sortTable[this.view.variant][0]][0], this.appearance);
            height = (short) CharacterSprite.layeredFrameWidth(CharacterSprite.frameIndex[CharacterSprite.sortTable[this.view.variant][0]][0], this.appearance);
        } else {
            if (frameId >= 270000) {
                ModelData cached = (ModelData) CharacterSprite.modelCache.get(frameId);
                if (cached != null) {
                    this.view.boundW = (short) CharacterSprite.modelFrameHeight(cached.motions[cached.motionByState[1]][0], cached);
                    return (short) CharacterSprite.modelFrameWidth(cached.motions[cached.motionByState[1]][0], cached);
                }

                byte[] picture = SoundManager.readFile(SoundManager.netPath + frameId + ".cli");
                if (picture != null) {
                    // With netState 3 the entity is flagged finished and neither image nor model
                    // is loaded.
                    if (GameScreen.netState == 3) {
                        this.finished = true;
                        return 2;
                    }

                    // The picture is filed under frameId / 10, so 270345 goes under 27034.
                    ImageLibrary.getInstance().putPic(frameId / 10, picture);
                } else {
                    GameScreen.instance.requestResource((byte) 0, "" + frameId);
                }

                byte[] modelBytes = GameData.loadBytes("cld" + frameId);
                if (modelBytes != null) {
                    CharacterSprite.loadModel(frameId, new DataInputStream(new ByteArrayInputStream(modelBytes)));
                    ModelData loaded = (ModelData) CharacterSprite.modelCache.get(frameId);
                    if (loaded != null) {
                        this.view.boundW = (short) CharacterSprite.modelFrameHeight(loaded.motions[loaded.motionByState[1]][0], loaded);
                        return (short) CharacterSprite.modelFrameWidth(loaded.motions[loaded.motionByState[1]][0], loaded);
                    }
                    // Model bytes existed but loadModel left no cached entry; boundW keeps its
                    // previous value.
                    return 2;
                }

                // Without model bytes the model file is requested and the placeholder height 2 is
                // returned.
                GameScreen.instance.requestResource((byte) 1, "" + frameId);
            }
            height = 2;
        }

        return height;
    }
}
