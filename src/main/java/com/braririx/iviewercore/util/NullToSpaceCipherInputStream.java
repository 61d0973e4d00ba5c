/*
 * Decrypts the wrapped stream through the cipher and turns zero bytes into spaces: for bulk reads
 * only the trailing run of zeros, for single-byte reads any zero.
 */
package com.braririx.iviewercore.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Cipher stream that replaces trailing zero bytes of each read with spaces.
 */
public class NullToSpaceCipherInputStream extends CipherInputStream {
	
	public NullToSpaceCipherInputStream(InputStream inputStream, Cipher cipher) {
		super(inputStream, cipher);
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int count = super.read(b, off, len);
		// Scans back from the last byte read; a -1 count at end of stream skips the loop.
		for (int i = count; --i >= 0; ) {
			if (b[off + i] == 0) {
				b[off + i] = ' ';
			} else {
				break;
			}
		}
		return count;
	}
	
	@Override
	public int read() throws IOException {
		int i = super.read();
		return (i == 0) ? ' ' : i;
	}
	
}
