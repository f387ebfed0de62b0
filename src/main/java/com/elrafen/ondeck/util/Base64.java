/*
 * Base64 conversion for sync data, built on java.util.Base64: whole byte arrays and strings, a
 * whole input stream held in memory, and a file written in chunks straight to a PrintWriter.
 */
package com.elrafen.ondeck.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Base64 of the sync format: the standard alphabet with padding and no line breaks. Decoding
 * skips line breaks and other characters outside the alphabet.
 */
public class Base64 {
	/**
	 * Bytes read per step when streaming; a multiple of 3, so that no padding falls inside.
	 */
	private static final int CHUNK = 3 * 1024;

	public static String encodeBytes(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		// The MIME decoder is what skips line breaks and other characters outside the alphabet.
		return java.util.Base64.getMimeDecoder().decode(text);
	}

	public static void decodeToStream(String text, OutputStream out) throws IOException {
		out.write(decode(text));
	}

	/**
	 * Everything the stream still holds, encoded.
	 */
	public static String encodeStream(InputStream in) throws IOException {
		// The whole stream is buffered before encoding.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[CHUNK];
		int n;
		while ((n = in.read(buffer)) > 0)
			bytes.write(buffer, 0, n);
		return encodeBytes(bytes.toByteArray());
	}

	/**
	 * Writes the file's content, encoded, without holding the whole file in memory.
	 */
	public static void encodeFromFileToPrintWriter(File file, PrintWriter out) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[CHUNK];
			int filled = 0;
			int n;
			// A read may return fewer bytes than asked, so reads accumulate until the buffer is
			// full.
			while ((n = in.read(buffer, filled, buffer.length - filled)) > 0) {
				filled += n;
				if (filled == buffer.length) {
					// A full chunk of 3072 bytes encodes to 4096 characters without padding, so
					// the printed pieces join into exactly the encoding of the whole file.
					out.print(java.util.Base64.getEncoder().encodeToString(buffer));
					filled = 0;
				}
			}
			if (filled > 0) {
				// The tail gets its own array so that only it is padded; e.g. 3074 bytes leave 2,
				// which end in "=".
				byte[] rest = new byte[filled];
				System.arraycopy(buffer, 0, rest, 0, filled);
				out.print(encodeBytes(rest));
			}
		} finally {
			in.close();
		}
	}
}
