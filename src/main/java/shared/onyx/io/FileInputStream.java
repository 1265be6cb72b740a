/*
 * Wraps an InputStream that must also implement DataInput and caps every read at a byte limit,
 * counting consumed bytes so available() reports what remains. A source is attached through init,
 * either directly or through open(FileConnection) or open(byte[]), both of which mark the stream
 * open and closeable. open(boolean) instead claims a Sem shared between instances under that Sem's
 * monitor, waiting while another holder has it, and close() releases it and wakes one waiter.
 * readInt and readUTF read through the DataInput view, so they add their byte sizes to the count
 * themselves.
 */
package shared.onyx.io;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import javax.microedition.io.file.FileConnection;

/**
 * Input stream limited to a part of a file or a byte array,
 * use open() and close() for working on different parts.
 */
public class FileInputStream extends InputStream {

	public boolean mNet;
	/**
	 * Before init there is effectively no cap; isEmpty treats a limit of -1 as an empty stream.
	 */
	public int mLimit = Integer.MAX_VALUE;

	public IHeaderMetaInfo mHeader;

	protected FileConnection mFc;
	protected  InputStream mIs;
	protected DataInput mDi;
	/**
	 * Bytes consumed since init or reset; every read path returns -1 once this reaches mLimit.
	 */
	protected int mByteCount;

	protected boolean mCloseable, mOpen;

	protected byte[] mByteArray;

	public Sem mSem; // synchronizes access to the shared stream

	/**
	 * Does nothing if already open. While the Sem is held it waits up to five times for 4000 ms
	 * each, roughly 20 s at most, then fails with an IOException; wait needs the monitor taken
	 * just below.
	 */
	public final void open(boolean closeable) throws Exception  {
		if(!mOpen) {
			synchronized(mSem) {
				int i;
				// wait up to five times for the stream to be released
				for(i=5;mSem.isOpen() && i>0;i--){
					mSem.wait(4000);
				}
				if(mSem.isOpen()) throw new IOException("#Stream timeout!");
				mSem.setOpen(true);
			}
			mOpen = true;
			// Clearing the array sends a later close() down the semaphore-release path.
			mByteArray = null;
			mCloseable = closeable;
		}
	}

	public final void close() throws IOException {
		if(mOpen) {
			mOpen = false;
			// File and byte-array sources own their streams, so those are closed and the method
			// returns without touching the semaphore.
			if(mByteArray != null || mFc != null) {
				try { if(mIs != null) mIs.close(); } catch(Exception e) {}
				try { if(mFc != null) mFc.close(); } catch(Exception e) {}
				return;
			}
			synchronized(mSem) {
				// Only an instance opened as closeable closes the Sem itself before releasing it.
				if(mCloseable) mSem.close();
				if(mSem.isOpen()) { mSem.setOpen(false); mSem.notify(); }
			}
		}
	}

	public final void open(FileConnection fc) throws Exception  {
		if(fc.exists()) {
			mOpen = true; mCloseable = true;
			// A missing file leaves all state unchanged; the file size is cast to int to become
			// the read limit.
			mFc = fc; mByteArray = null; init(fc.openDataInputStream(), (int) fc.fileSize());
		}
	}

	public final void open(byte[] ba) throws Exception {
		mOpen = true; mCloseable = true;
		mFc = null; mByteArray = ba; init(new DataInputStream(new ByteArrayInputStream(ba)), ba.length);
	}

	public void init(InputStream is, int limit) {
		// The cast fails with ClassCastException unless the stream also implements DataInput.
		mIs = is; mDi = (DataInput) is; mLimit = limit; mByteCount = 0;
	}
	OutputStream mCacheOutputStream = null;
	public void setCacheStream(OutputStream os) {
		mCacheOutputStream = os;
	}
	public boolean isEmpty() {
		return mIs == null || mLimit == -1;
	}

	public boolean hasByteArray() {
		return mByteArray != null;
	}

	public int read() throws IOException {
		if (mByteCount >= mLimit) return -1;
		final int ret = mIs.read();
		if (ret == -1) return ret;
		mByteCount++;
		return ret;
	}

	public int read(byte[] b, int off, int len)
		throws IOException {
		if (mByteCount >= mLimit) return -1;
		// Clamps the request to what remains: with limit 100, count 90 and len 32, only 10 bytes
		// are requested.
		final int l = mLimit - mByteCount;
		final int n = mIs.read(b, off, len > l ? l : len);
		// A result of 0 or -1 is passed on without changing the count.
		if (n <= 0) return n;
		mByteCount += n;
		return n;
	}

	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	public byte[] readFully() throws IOException {
		// Returns the whole backing array, ignoring how much was already read.
		if (mByteArray != null) return mByteArray;
		// Sized to the remaining bytes; if the source ends early the loop stops and the tail stays
		// zero.
		byte[] data = new byte[available()];
		int n = 0;
		final int len = data.length;
		while (n < len) {
			final int count = read(data, n, len - n);
			if (count < 0)
				break;
			n += count;
		}
		return data;
	}

	public final void mark(int n) {
		mIs.mark(n);
	}

	public final void reset() throws IOException {
		// Zeroing the count treats the reset position as the start of the limited region.
		mByteCount = 0;
		mIs.reset();
	}

	public final int available() throws IOException {
		return mLimit - mByteCount;
	}

	public final int size() throws IOException {
		return mLimit;
	}

	public final long skip(long n) throws IOException {
		n = mIs.skip(Math.min(n, available()));
		mByteCount += n;
		return n;
	}

	public final boolean markSupported() { return false; }

	public final int readInt() throws IOException {
		// The count is advanced before the read, so it also grows when readInt throws.
		mByteCount+=4;
		return mDi.readInt();
	}

	/**
	 * Decodes modified UTF-8: a two-byte length, then one- to three-byte sequences; the count
	 * grows by that length plus 2.
	 */
	public final String readUTF() throws IOException {
		final int utflen = mDi.readUnsignedShort();
		mByteCount+= utflen +2;
		byte[] bytearr = new byte[utflen];
		char[] chararr = new char[utflen];

		int c, char2, char3;
		int count = 0;
		int chararr_count = 0;

		mDi.readFully(bytearr, 0, utflen);

		// Pure-ASCII prefix is copied without the switch.
		while (count < utflen) {
			c = bytearr[count] & 0xff;
			if (c > 127) break;
			count++;
			chararr[chararr_count++] = (char) c;
		}

		while (count < utflen) {
			c = bytearr[count] & 0xff;
			// The high nibble picks the sequence length. For bytes C3 A9: nibble 12,
			// (0x03<<6)|0x29 gives 0xE9.
			switch (c >> 4) {
			case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
				/* 0xxxxxxx*/
				count++;
				chararr[chararr_count++]=(char)c;
				break;
			case 12: case 13:
				/* 110x xxxx   10xx xxxx*/
				count += 2;
				if (count > utflen)
					throw new UTFDataFormatException("malformed input: partial character at end");
				// char2 is a signed byte, but only its low bits are tested and masked, so the sign
				// does not matter.
				char2 = bytearr[count-1];
				if ((char2 & 0xC0) != 0x80)
					throw new UTFDataFormatException("malformed input around byte " + count);
				chararr[chararr_count++]=(char)(((c & 0x1F) << 6) | (char2 & 0x3F));
				break;
			case 14:
				/* 1110 xxxx  10xx xxxx  10xx xxxx */
				count += 3;
				if (count > utflen)
					throw new UTFDataFormatException("malformed input: partial character at end");
				char2 = bytearr[count-2];
				char3 = bytearr[count-1];
				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
					throw new UTFDataFormatException("malformed input around byte " + (count-1));
				chararr[chararr_count++]=(char)(((c     & 0x0F) << 12) | ((char2 & 0x3F) << 6)  | ((char3 & 0x3F) << 0));
				break;
			// Nibbles 8 to 11 (a continuation byte in lead position) and 15 are rejected.
			default:
				throw new UTFDataFormatException("malformed input around byte " + count);
			}
		}
		// The number of chars produced may be less than utflen
		return new String(chararr, 0, chararr_count);
	}

	public String toString() {
		return "# net = "+mNet+" #size = "+mLimit+" Sem = "+mSem;
	}

	/**
	 * Its object monitor is used for wait/notify, so instances sharing one Sem serialise access.
	 */
	public static interface Sem {
		boolean isOpen();
		void setOpen(boolean b);
		void close();
	}
}
