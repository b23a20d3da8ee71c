/*
 * A lazily created singleton that registers under group 0 with GameScreen; only packet types 270
 * and 271 do any work, and every other type is ignored. Each answer is saved as a record. A 271
 * answer is then loaded as a character model, and a 270 answer goes into ImageLibrary as the
 * fashion picture or a numbered picture. The bodies it builds are always empty.
 */
package app.game;

import app.net2.CharacterSprite;
import app.ui.ImageLibrary;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import net.PacketGroupHandler;

/**
 * Handler of group 0: the packets whose major byte is 1 or 30, among them the 269 timing echo.
 */
public final class ProtocolHandler implements PacketGroupHandler {

	private static ProtocolHandler instance;
	/**
	 * GameScreen reads it through getGroup as this handler's key in its table, and its send calls
	 * pass it as the group.
	 */
	public static byte group = 0;

	private ProtocolHandler() {}

	public static ProtocolHandler getInstance() {
		if (instance == null) instance = new ProtocolHandler();
		return instance;
	}

	/** 解析数据包 */
	@Override
	public final void handlePacket(short packetType, byte[] data) throws IOException {
		// 269 echoes the time sent in the client's 284; net.PacketParser has already set the
		// link quality from it. 270/271 answer GameScreen.requestResource: the name, then the
		// picture (sprite sheet) or model bytes, kept as record "cli"/"cld" + name and used.
		if (packetType == 270 || packetType == 271) {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// The leading short is read and discarded before the name.
			in.readShort();
			String name = in.readUTF();
			// available() on a ByteArrayInputStream is exactly the unread remainder, so bytes
			// receives the rest of the payload.
			byte[] bytes = new byte[in.available()];
			in.readFully(bytes);
			GameData.saveBytes(bytes, (packetType == 270 ? "cli" : "cld") + name);
			// EffectSprite reads a downloaded picture from its file in netPath.
			if (packetType == 270) SoundManager.writeFile(bytes, name + ".cli", SoundManager.netPath);
			if (packetType == 271) {
				// Here, and for a numbered picture, the name must parse as an int. Any other name
				// throws NumberFormatException after the record has already been saved.
				CharacterSprite.loadModel(Integer.parseInt(name), new DataInputStream(new ByteArrayInputStream(bytes)));
			} else if (name.equals("fashion")) {
				ImageLibrary.getInstance().setFashionPic(bytes);
			} else {
				ImageLibrary.getInstance().putPic(Integer.parseInt(name), bytes);
			}
		}
	}

	/** 构建数据包字节数据 */
	@Override
	public final byte[] buildBody(short packetType) throws IOException {
		// 788 (a form asked for by name) and 270/271 (a missing picture or model) have no body
		// of their own: GameScreen.send appends the name after the body.
		return new byte[0];
	}

	@Override
	public final byte getGroup() {
		return group;
	}
}
