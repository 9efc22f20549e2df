/*
 * Builds mark and reset on a subclass's seekable position, so a mark never expires and readlimit
 * is ignored.
 */
package com.gardevio.servlet.utils;

import java.io.IOException;
import java.io.InputStream;

public abstract class SeekInputStream extends InputStream {

	/**
	 * -1 means no usable mark; reset then throws.
	 */
	private long mark = -1;

	public abstract void position(long newPosition) throws IOException;

	public abstract long position() throws IOException;

	public void mark(int readlimit) {
		try {
			mark = position();
		} catch (IOException ioe) {
			mark = -1;
		}
	}

	public void reset() throws IOException {
		if (mark < 0) {
			throw new IOException("No mark.");
		}

		position(mark);
	}

	public boolean markSupported() {
		return true;
	}
}
