/*
 * Holds no state. decrypt ignores its argument and returns null for any bytes passed, so every
 * instance behaves the same.
 */
package app.game;

/**
 * Decoding of incoming packets whose flag byte is 1 (net.PacketParser, net.DatagramConnection).
 * The scheme is not known: it is in none of the sources, and nothing in the client encrypts.
 * decrypt therefore returns null, and the callers drop such a packet.
 */
public final class Cipher {

	public Cipher() {}

	/** 解密数据包; null 表示无法解密 */
	public final byte[] decrypt(byte[] data) {
		return null;
	}
}
