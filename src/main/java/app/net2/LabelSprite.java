/*
 * Entity of kind 0 read from a network record. loadFromStream reads position, flags, label, motion
 * bytes and an encoded appearance string. It sizes the view from appearance frame 0, then
 * registers, places and faces the entity.
 */
package app.net2;

import app.game.GameData;

import java.io.DataInputStream;
import java.io.IOException;

public final class LabelSprite extends Actor {

    public LabelSprite() { this.kind = 0; }

    @Override
    public final void loadFromStream(final DataInputStream in) {
        try {
            this.view = new CharacterSprite(this);
            this.key = in.readLong();
            short x = in.readShort();
            short y = in.readShort();
            this.flipped = in.readByte() == 1;
            this.colorIndex = in.readByte();
            this.frameIndex = in.readByte();
            this.spriteId = in.readShort();
            this.label = in.readUTF();
            this.facingDir = in.readByte();
            this.animFrame = in.readByte();
            this.spriteRow = in.readByte();
            this.applyStatusFlag(in.readInt());
            // Speed byte times 10 in 16.16 fixed point, so 3 gives 30 << 16 = 1966080; unlike
            // EffectSprite there is no upper cap.
            this.moveSpeed = in.readByte() * 10 << 16;
            this.view.tier = in.readByte();
            String encoded = in.readUTF();
            // Decoded twice from the same string, once for appearance and once for payload.
            this.appearance = GameData.decodeTriplets(encoded);
            this.payload = GameData.decodeTriplets(encoded);
            // Bounds come from layered frame 0 of the decoded appearance rather than from typeId,
            // and setPosition below uses that size.
            this.view.boundW = (short) CharacterSprite.layeredFrameHeight(0, this.appearance);
            this.view.boundH = (short) CharacterSprite.layeredFrameWidth(0, this.appearance);
            EntityManager.add(this);
            this.view.setPosition(x, y, this.view.boundH, this.view.boundW);
            this.destPixelX = (short) this.view.getX();
            this.destPixelY = (short) this.view.getY();
            this.lastTileColumn = this.tileColumn = (short) (this.view.getX() >> 4);
            this.lastTileRow = this.tileRow = (short) (this.view.getY() >> 4);
            this.view.setState((byte) 0, this.kind);
            this.setDirection((byte) 1);
            // Checked only at load time. Later changes to sceneMode do not re-hide the label.
            if (GameObject.sceneMode == 2) { this.visible = false; }

        } catch (IOException e) {
            // Only IOException is caught, so a short stream stops the load where it fails, which
            // can be before the entity is registered.
            e.printStackTrace();
        }
    }
}
