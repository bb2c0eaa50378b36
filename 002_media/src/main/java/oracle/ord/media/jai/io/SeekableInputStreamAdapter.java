/*
 * Wraps a SeekableStream in an anonymous SeekableInputStream that passes every call straight
 * through. Positions, skips and close therefore act on the wrapped stream, and the wrapper keeps
 * no state or buffer of its own.
 */
package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import oracle.ord.media.io.SeekableInputStream;

/**
 * Gives a SeekableStream the SeekableInputStream interface, with the same positions.
 */
public class SeekableInputStreamAdapter
{
  /**
   * Each call gives a new wrapper, and closing the wrapper closes s.
   */
  public static SeekableInputStream getSeekableInputStream(final SeekableStream s)
  {
    return new SeekableInputStream()
    {
      public int read() throws IOException { return s.read(); }
      public int read(byte[] b) throws IOException { return s.read(b); }
      public int read(byte[] b, int off, int len) throws IOException { return s.read(b, off, len); }
      public long skip(long n) throws IOException { return s.skip(n); }
      public void seek(long pos) throws IOException { s.seek(pos); }
      public long getFilePointer() throws IOException { return s.getFilePointer(); }
      public void close() throws IOException { s.close(); }
    };
  }
}
