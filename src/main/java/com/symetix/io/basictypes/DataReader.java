/*
 * Reads big-endian values from a stream and throws EOFException when it ends mid-value. Strings
 * are an unsigned 16-bit byte count followed by that many UTF-8 bytes.
 */
package com.symetix.io.basictypes;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class DataReader {

	public static byte readByte(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException();
		return (byte) b;
	}

	public static short readShort(InputStream in) throws IOException {
		int b1 = readByte(in) & 0xff;
		int b2 = readByte(in) & 0xff;
		return (short) ((b1 << 8) | b2);
	}

	public static int readInt(InputStream in) throws IOException {
		int b1 = readByte(in) & 0xff;
		int b2 = readByte(in) & 0xff;
		int b3 = readByte(in) & 0xff;
		int b4 = readByte(in) & 0xff;
		return (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
	}

	public static String readString(InputStream in) throws IOException {
		// Masking makes the length unsigned, so 0xFFFF gives 65535 instead of -1.
		int n = readShort(in) & 0xffff;
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = readByte(in);
		return new String(b, "UTF-8");
	}

	// r,g,b,a in the file -> ARGB
	public static int readColorRGBA(InputStream in) throws IOException {
		int rgba = readInt(in);
		// Rotates right by 8 bits: 0xRRGGBBAA becomes 0xAARRGGBB.
		return (rgba >>> 8) | (rgba << 24);
	}

}
