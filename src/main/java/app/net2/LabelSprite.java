package app.net2;

import app.game.GameData;

import java.io.DataInputStream;
import java.io.IOException;

public final class LabelSprite extends Cell {

    public LabelSprite() { this.kind = 0; }

    @Override
    public final void loadFromStream(final DataInputStream in) {
        try {
            this.view = new LayoutBox(this);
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
            // Fixed point with 16 fraction bits. Byte 2 gives 20 << 16.
            this.moveSpeed = in.readByte() * 10 << 16;
            this.view.shade = in.readByte();
            String encoded = in.readUTF();
            // Decoded twice from the same string, once for data and once for payload.
            this.data = GameData.decodeTriplets(encoded);
            this.payload = GameData.decodeTriplets(encoded);
            // The byte casts wrap sizes above 127, e.g. 200 becomes -56.
            this.view.frameWidth = (byte) LayoutBox.measureTop(0, this.data);
            this.view.frameHeight = (byte) LayoutBox.measureSprite(0, this.data);
            EntityManager.add(this);
            this.view.setPosition(x, y, this.view.frameHeight, this.view.frameWidth);
            this.destPixelX = (short) this.view.getX();
            this.destPixelY = (short) this.view.getY();
            this.lastTileY = this.gridY = (short) (this.view.getX() >> 4);
            this.lastTileX = this.gridX = (short) (this.view.getY() >> 4);
            this.view.setState((byte) 0, this.kind);
            this.setDirection((byte) 1);
            // Checked only at load time. Later changes to displayMode do not re-hide the label.
            if (BaseEntity.displayMode == 2) { this.visible = false; }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
