package oracle.ord.media.io;

import java.io.IOException;

/**
 * An input stream with a file pointer that can be moved with seek.
 */
public interface SeekableInputStream
{
  int read() throws IOException;
  int read(byte[] b) throws IOException;
  int read(byte[] b, int off, int len) throws IOException;
  long skip(long n) throws IOException;
  /**
   * pos is an absolute offset from the stream start, the same measure getFilePointer returns.
   */
  void seek(long pos) throws IOException;
  long getFilePointer() throws IOException;
  void close() throws IOException;
}
