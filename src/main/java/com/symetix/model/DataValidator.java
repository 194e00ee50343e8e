/*
 * Each method reads one value at the stream's current position and throws IOException when it
 * differs from a fixed marker: an int for the file header, or a short that closes a block.
 */
package com.symetix.model;

import com.symetix.io.basictypes.DataReader;

import java.io.IOException;
import java.io.InputStream;

public class DataValidator {

	private static final int SHARED_PLATFORM = 0x4E4D4631;
	private static final short BLOCK_END = (short) 0x7EEF;

	public static void validateSharedPlatform(InputStream in) throws IOException {
		if (DataReader.readInt(in) != SHARED_PLATFORM) throw new IOException("bad file header");
	}

	public static void validateBlockEnd(InputStream in) throws IOException {
		if (DataReader.readShort(in) != BLOCK_END) throw new IOException("bad block end");
	}

}
