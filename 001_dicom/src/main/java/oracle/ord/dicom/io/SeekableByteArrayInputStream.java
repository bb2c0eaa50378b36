/*
 * Gives a byte-array stream seek and position support by writing and reading
 * ByteArrayInputStream's protected pos field directly.
 */
package oracle.ord.dicom.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import oracle.ord.media.io.SeekableInputStream;

public class SeekableByteArrayInputStream extends ByteArrayInputStream
   implements SeekableInputStream
{
   public SeekableByteArrayInputStream(byte[] buffer)
   {
      super(buffer);
   }

   public SeekableByteArrayInputStream(byte[] buffer, int off, int len)
   {
      super(buffer, off, len);
   }

   public void seek(long pos) throws IOException
   {
      if (pos > Integer.MAX_VALUE)
         throw new IOException("outside of supported seek value");
      // Later reads start from here. A mark set earlier is left unchanged.
      this.pos = (int)pos;  // Overwrite
   }

   public long getFilePointer()
   {
      return pos;
   }
}
