/*
 * Exposes a read-only RandomAccessFile as an InputStream whose mark and reset work by recording
 * and seeking the file pointer, so a caller can rewind and reread the same file without reopening
 * it. Reads go straight to the file; mark stores the current position, and reset seeks back to it,
 * or to the start when nothing is marked.
 */
package com.lorvotor.reportplus.datalayer.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class ResettableFileInputStream extends InputStream {
	private RandomAccessFile randomAccess;
	private long markedPosition;

	public ResettableFileInputStream(String file) throws IOException {
		// -1 means no mark, in which case reset rewinds to byte 0.
		markedPosition = -1;
		this.randomAccess = new RandomAccessFile(file, "r");
	}

	public ResettableFileInputStream(File file) throws IOException{
		markedPosition = -1;
		this.randomAccess = new RandomAccessFile(file, "r");
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		return randomAccess.read();
	}

	@Override
	public int read(byte[] data) throws IOException{
		return randomAccess.read(data);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return randomAccess.read(b, off, len);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip(long n) throws IOException
	{
		long fileSize = randomAccess.length();
		long position = randomAccess.getFilePointer();
		long available = fileSize - position;

		// Clamp to the bytes left: with a 100-byte file at position 90, skip(20) seeks to 100 and
		// returns 10.
		if (n > available)
			n = available;

		randomAccess.seek(position + n);

		return n;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {

		long fileSize = randomAccess.length();
		long position = randomAccess.getFilePointer();
		return (int) (fileSize - position);
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public void mark(int readLimit) {
		// readLimit is not used, so the mark stays valid however much is read afterwards; if the
		// pointer cannot be read, the earlier mark is kept.
		try
		{
			markedPosition = randomAccess.getFilePointer();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		return true;
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public void reset() throws IOException{
		if (markedPosition < 0)
		{
			randomAccess.seek(0);
		}
		else
		{
			randomAccess.seek(markedPosition);
		}
	}
	
	public void reset(boolean fullReset) throws IOException {
		if(fullReset) {
			// Dropping the mark makes the reset below seek to byte 0.
			markedPosition = -1;
		}
		reset();
	}

	/* (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		randomAccess.close();
	}
}
