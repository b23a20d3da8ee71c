package app.game;

import java.io.IOException;
import net.Connection;

/**
 * Handler of group 0: the packets whose major byte is 1 or 30, among them the 269 timing echo.
 */
public final class ProtocolHandler implements Connection {

	private static ProtocolHandler instance;
	public static byte mode = 0;

	private ProtocolHandler() {}

	public static ProtocolHandler getInstance() {
		if (instance == null) instance = new ProtocolHandler();
		return instance;
	}

	/** 解析数据包 */
	@Override
	public final void send(short packetType, byte[] data) throws IOException {
		// 269 echoes the time sent in the client's 284; net.PacketParser has already set the
		// link quality from it. The client reads no other packet of this group.
	}

	/** 构建数据包字节数据 */
	@Override
	public final byte[] receive(short packetType) throws IOException {
		// 788 (a form asked for by name) has no body of its own: GameScreen.send appends the
		// name after the body. No other packet is sent through this group.
		return new byte[0];
	}

	@Override
	public final byte getStatus() {
		return mode;
	}
}
