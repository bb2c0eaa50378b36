package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream with a file pointer that can be moved back to patch earlier bytes.
 */
public abstract class SeekableOutputStream extends OutputStream
{
  public abstract long length() throws IOException;

  public abstract long getFilePointer() throws IOException;

  /**
   * A later write goes at pos, so seeking back and writing replaces bytes already written.
   */
  public abstract void seek(long pos) throws IOException;

  public abstract void truncate(long len) throws IOException;
}
