// Stands in for com.sun.media.jai.codec.SeekableStream (JAI codec API, not served by any registry):
// an InputStream with a file pointer, seek and the big/little-endian reads that are called.
package com.sun.media.jai.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class SeekableStream extends InputStream
{
  protected long markPos = -1L;

  public abstract int read() throws IOException;
  public abstract int read(byte[] b, int off, int len) throws IOException;
  public abstract long getFilePointer() throws IOException;
  public abstract void seek(long pos) throws IOException;

  public boolean canSeekBackwards() { return false; }

  public boolean markSupported() { return canSeekBackwards(); }

  public synchronized void mark(int readLimit)
  {
    try
    {
      markPos = getFilePointer();
    }
    catch (IOException e)
    {
      markPos = -1L;
    }
  }

  public synchronized void reset() throws IOException
  {
    if (markPos != -1L)
      seek(markPos);
  }

  public final void readFully(byte[] b) throws IOException
  {
    for (int n = 0; n < b.length; )
    {
      int count = read(b, n, b.length - n);
      if (count < 0)
        throw new EOFException();
      n += count;
    }
  }

  public final byte readByte() throws IOException
  {
    return (byte)readUnsignedByte();
  }

  public final int readUnsignedByte() throws IOException
  {
    int b = read();
    if (b < 0)
      throw new EOFException();
    return b;
  }

  public final int readUnsignedShort() throws IOException
  {
    int b1 = readUnsignedByte();
    return (b1 << 8) | readUnsignedByte();
  }

  public final long readUnsignedIntLE() throws IOException
  {
    long v = 0;
    for (int i = 0; i < 4; i++)
      v |= (long)readUnsignedByte() << (8 * i);
    return v;
  }
}
