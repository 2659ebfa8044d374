/*
 * Keeps one partly read byte and a bit cursor. Every read goes through read1Bit, and the multi-bit
 * and Exp-Golomb readers are built on top of it.
 */
package com.googlecode.mp4parser.h264.read;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an H.264 bitstream bit by bit, most significant bit first, with Exp-Golomb codes.
 * {@link #reset()} rewinds the stream to its mark (the start of a ByteArrayInputStream), so one
 * reader can parse a reused buffer again and again.
 */
public class CAVLCReader {

	private final InputStream is;

	private int curByte;

	/** bits of curByte already read; 8 when the next bit needs a new byte */
	private int nBit = 8;

	public CAVLCReader(InputStream is) {
		this.is = is;
	}

	/**
	 * Rewinds the stream and drops what was buffered of the current byte.
	 */
	public void reset() throws IOException {
		is.reset();
		nBit = 8;
	}

	public int read1Bit() throws IOException {
		if (nBit == 8) {
			curByte = is.read();
			if (curByte == -1) {
				throw new IOException("end of stream");
			}
			nBit = 0;
		}
		// Bits come out from high to low. For example, for 0xA0 the first three calls return 1, 0
		// and 1.
		return (curByte >> (7 - nBit++)) & 1;
	}

	public boolean readBool() throws IOException {
		return read1Bit() == 1;
	}

	/**
	 * @param n number of bits, at most 64
	 */
	public long readNBit(int n) throws IOException {
		long val = 0;
		for (int i = 0; i < n; i++) {
			val = (val << 1) | read1Bit();
		}
		return val;
	}

	public int readByte() throws IOException {
		return (int) readNBit(8);
	}

	/**
	 * @return the unsigned Exp-Golomb value ue(v)
	 */
	public int readUE() throws IOException {
		int leadingZeros = 0;
		while (read1Bit() == 0) {
			leadingZeros++;
		}
		// The loop also consumes the terminating 1. For example, for the bits 00111, leadingZeros
		// is 2, the suffix 11 is 3, and the result is 4 - 1 + 3 = 6.
		return (int) ((1L << leadingZeros) - 1 + readNBit(leadingZeros));
	}

	/**
	 * @return the signed Exp-Golomb value se(v)
	 */
	public int readSE() throws IOException {
		int val = readUE();
		// Odd codes map to positive values and even codes to negative ones: 1 gives 1, 2 gives -1,
		// 3 gives 2, and 4 gives -2.
		return (val & 1) == 1 ? (val + 1) / 2 : -(val / 2);
	}

}
