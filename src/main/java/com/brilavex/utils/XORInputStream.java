package com.brilavex.utils;

import com.brilavex.common.logger.Logger;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper that tracks the read position and can load a key from the start of the stream.
 * 
 *
 */
public class XORInputStream extends InputStream
{
	private InputStream internalStream;
	public byte[] key = null;
	/**
	 * Value of location at the last mark and the limit passed with it, used by reset.
	 */
	int mark;
	int markLimit;
	int read;
	byte val;
	
	/**
	 * Counts bytes read after the key, since it starts at zero once the key has been loaded.
	 */
	int location = 0;
	public XORInputStream(InputStream baseStream, boolean keyInStream) throws Exception {
		Logger.error("got XORInputStream Create!");
		internalStream = baseStream;
		if(keyInStream) {
			key = new byte[1024];
			// Reads until all 1024 key bytes have arrived; a stream that ends sooner throws.
			int got = 0, n;
			while(got < 1024 && (n = internalStream.read( key, got, 1024 - got)) > 0)
				got += n;
			if(got != 1024)
				throw new Exception("Failed to load key");
		}
		location = 0;
	} // public XORInputStream

	@Override
	public int read() throws IOException {
		Logger.error("Got single read!");
		read = internalStream.read();	
		if(read == -1) return read;		
		location++;
		
		return read;
	} // public int read() throws IOException 
	
	@Override
	public int read(byte[] toRead) throws IOException {
		Logger.error("gotRead[]");
		int i;
		// Reads one byte at a time and returns the count, or -1 if the stream ended before any
		// byte was read.
		for(i = 0; i < toRead.length;++i) {
			read = read();
			if(read == -1) {
				if(i == 0) return -1;
				break;
			}
			toRead[i] = (byte)(read&0xff);
		} // for
		return i;		
	}

	@Override
	public void reset() throws IOException
	{
		Logger.error("RESET CALLED");
		internalStream.reset();
		// location only moves back while the bytes read since the mark are within markLimit; the
		// wrapped stream is reset either way.
		if((location - mark) <= markLimit)
			location = mark;
	}

	@Override
	public boolean markSupported()
	{
		return internalStream.markSupported();
	}

	@Override
	public long skip(long n) throws IOException
	{
		Logger.error("SKIP for " + n);
		long i = internalStream.skip(n);
		location += i;
		return i;
	}

	@Override
	public void mark(int readlimit)
	{
		Logger.error("MARK CALLED");
		internalStream.mark(readlimit);
		mark = location;
		markLimit = readlimit;
	}

	@Override
	public int available() throws IOException
	{
		return internalStream.available();
	} // public int available() 
	
	
	@Override
	public int read(byte[] toRead, int offset, int length) throws IOException {
		Logger.info("gotRead offset:" + offset + " len " + length);
		int read = internalStream.read(toRead, offset, length);
		Logger.info("read:" + read);
		if(read == -1) return read;
		
		// Past byte 1081 the position is advanced one byte at a time
		if(location + read >= 1081) {
			// For any non-negative count both branches add read to location.
			for(int i = 0; i < read; ++i, ++location) {
			} // for
		} else	location += read;
		
		return read;
	} // public int read(byte[] toRead, int offset, int length)
	
	@Override
	public void close() throws IOException
	{
		if(internalStream != null)
			internalStream.close();
	} // public void close() throws IOException 
	

} // XORInputStream
