/*
 * Translates one packet group between bytes and shared game state. handlePacket decodes an
 * incoming body according to its type and writes the values directly into the entity registry, the
 * player, the game screen or the chat log. buildBody serializes outgoing values read from those
 * same objects. Types not listed are ignored: no fields are read from them, and buildBody returns
 * an empty body for them.
 */
package app.game;

import app.net2.Actor;
import app.net2.EntityManager;
import app.net2.Player;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import net.PacketGroupHandler;

/**
 * 数据包编解码器
 * 负责网络数据包与具体业务数据之间的序列化/反序列化
 */
public final class PacketCodec implements PacketGroupHandler {

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static PacketCodec instance;
	/**
	 * Returned by getGroup; it is public, static and mutable.
	 */
	public static byte group = 3;

	private PacketCodec() {}

	public static PacketCodec getInstance() {
		if (instance == null) instance = new PacketCodec();
		return instance;
	}

	/** 解析数据包并分发处理 */
	@Override
	public final void handlePacket(short packetType, byte[] data) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		// A leading short comes before the fields for each type; its value is discarded.
		dis.readShort();

		switch (packetType) {

			case 1541: {
				// The entity id is read first; if no entity matches, the remaining fields stay
				// unread.
				Actor entity = (Actor) EntityManager.findById(dis.readLong());
				if (entity != null) {
					byte viewState = dis.readByte();
					// Fields are read in wire order, byte then UTF, and the view state is applied
					// after the appearance string is decoded.
					entity.appearance = GameData.decodeTriplets(dis.readUTF());
					entity.view.state = viewState;
					if (entity.kind == 5) Player.instance.cancelPending();
				}
				break;
			}

			case 1542: {
				byte cooldownType = dis.readByte();
				Player.instance.setTimedCooldown(cooldownType, dis.readBoolean());
				break;
			}

			case 1544:
				Player.showBadge = dis.readBoolean();
				break;

			case 3328:
				GameScreen.instance.chatMode = dis.readByte();
				break;

			case 4608:
				// Java evaluates arguments left to right, so the wire order is byte, long, then
				// three UTF strings, with the fixed false passed fifth.
				ChatLog.addMessage(dis.readByte(), dis.readLong(), dis.readUTF(),
					dis.readUTF(), false, dis.readUTF());
				break;
		}

		dis.close();
		bais.close();
	}

	/** 构建数据包字节数据 */
	@Override
	public final byte[] buildBody(short packetType) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		switch (packetType) {
			case 1560:
				dos.writeLong(Player.targetId);
				break;
			case 1561:
				dos.writeByte(Player.potionType);
				break;
			case 4608:
				// writeUTF adds a two-byte length before the text, so the body is one byte, then
				// the length, then the text bytes.
				dos.writeByte(GameScreen.instance.chatChannel);
				dos.writeUTF(GameScreen.instance.chatText);
				break;
			case 4609:
				dos.writeLong(GameScreen.instance.chatTarget);
				dos.writeUTF(GameScreen.instance.chatText);
				break;
			case 4610:
				// Sends six bytes, settings[4] through settings[9].
				for (int i = 4; i < 10; i++) {
					dos.writeByte(GameScreen.instance.settings[i]);
				}
				break;
		}

		// The bytes are copied out before closing; closing a ByteArrayOutputStream has no effect
		// on its contents.
		byte[] result = baos.toByteArray();
		dos.close();
		baos.close();
		return result;
	}

	@Override
	public final byte getGroup() {
		return group;
	}
}
