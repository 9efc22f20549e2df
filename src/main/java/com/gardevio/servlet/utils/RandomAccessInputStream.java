package com.gardevio.servlet.utils;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile 을 임의 위치에서 읽을 수 있는 InputStream 으로 감싼다.
 */
public class RandomAccessInputStream extends SeekInputStream {

	/** 읽어들일 파일. */
	private RandomAccessFile file;

	/**
	 * @param file 읽어들일 RandomAccessFile 객체.
	 */
	public RandomAccessInputStream(RandomAccessFile file) {
		// The stream and the RandomAccessFile share one file pointer. Reads and position(long)
		// move it for both, and close() closes the file.
		this.file = file;
	}

	/**
	 * Seeking past the end is allowed, and reads there return -1.
	 */
	public void position(long newPosition) throws IOException {
		file.seek(newPosition);
	}

	public long position() throws IOException {
		return file.getFilePointer();
	}

	public int read() throws IOException {
		return file.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	public void close() throws IOException {
		file.close();
	}
}
