package com.braririx.iviewercore.nativecode;

import com.braririx.iviewercore.DebugUtils;
import com.braririx.iviewercore.util.Strings;

import java.security.MessageDigest;

/**
 * Hash and checksum functions
 */
public final class Hash
{
	/**
	 * Calculate the digest of the given string.
	 * 
	 * @param algorithm
	 *            the name of the digest algorithm to use (MD5, SHA1, SHA256,
	 *            SHA384, SHA512)
	 * @param text
	 *            the string for which the digest should be calculated.
	 * @return The digest of the string in a byte array, or null if there was an
	 *         error.
	 */
	public static byte[] digest(String algorithm, String text)
	{
		/*
		 * Assume the given string is made up from 8bit chars, in which case
		 * each char can be copied as a byte. Fall back to 'getBytes' if any
		 * char does not fit.
		 */
		byte[] textBuf;
		// text must not be null. Chars up to 255 are copied as one byte each, so "é" hashes as the
		// single byte 0xE9. Any higher char switches the whole string to Strings.CHARSET. An empty
		// string gives the digest of empty input.
		boolean fast = true;
		final int n = text.length();
		byte[] temp = new byte[n];
		for (int i = 0; i < n; ++i)
		{
			char c = text.charAt(i);
			if (c > 255)
			{
				fast = false;
				break;
			}
			temp[i] = (byte) c;
		}
		textBuf = fast ? temp : text.getBytes(Strings.CHARSET);

		MessageDigest digest;
		try
		{
			// Only these exact names are accepted. Any other name returns null, the same as an
			// error.
			if (algorithm.equals("MD5"))
				digest = MessageDigest.getInstance("MD5");
			else if (algorithm.equals("SHA1"))
				digest = MessageDigest.getInstance("SHA-1");
			else if (algorithm.equals("SHA256"))
				digest = MessageDigest.getInstance("SHA-256");
			else if (algorithm.equals("SHA384"))
				digest = MessageDigest.getInstance("SHA-384");
			else if (algorithm.equals("SHA512"))
				digest = MessageDigest.getInstance("SHA-512");
			else
				return null; // unrecognised algorithm

			// Each call uses its own MessageDigest instance, so calls share no state.
			return digest.digest(textBuf);
		}
		catch (Exception e)
		{
			if (DebugUtils.DEBUG)
				DebugUtils.logger.logException(e);
			return null;
		}
	}

	/**
	 * Calculate the digest of the given string.
	 * 
	 * @param algorithm
	 *            the name of the digest algorithm to use (MD5, SHA1, SHA256,
	 *            SHA384, SHA512)
	 * @param text
	 *            the string for which the digest should be calculated.
	 * @return The digest of the string as a hex string, or null if there was an
	 *         error.
	 */
	public static String digestHex(String algorithm, String text)
	{
		byte[] digest = Hash.digest(algorithm, text);
		if (digest == null)
			return null;
		final int length = digest.length;
		StringBuilder buf = new StringBuilder(length);
		final char[] hex = Strings.HEX_DIGITS;
		// Two hex chars per byte, high nibble first. For example, MD5's 16 bytes give 32 chars.
		for (byte b : digest)
		{
			final int bb = b & 0xff;
			buf.append(hex[bb >> 4 & 0xf]);
			buf.append(hex[bb & 0xf]);
		}
		return buf.toString();
	}

	/**
	 * Calculate the CRC of the given string.
	 * 
	 * @param seed
	 *            the initial seed
	 * @param stream
	 *            the string for which to figure the CRC.
	 * @return The CRC of the string in an int.
	 */
	public static native int crc(int seed, String stream);

	static
	{
		// Runs once at class initialisation. If the library cannot be loaded, loading fails with
		// UnsatisfiedLinkError, so digest cannot be used either.
		System.loadLibrary("cfnative");
	}
}
