/*
 * Adapts a SeekableInputStream into a java.io.InputStream, so code that expects a plain stream can
 * read it while still being able to seek. Each read, skip, seek, close and position query is
 * passed to the wrapped source, and any exception it throws is rethrown as DicomIOException. mark
 * records the source's current position and reset seeks back to it, so the two are meant to be
 * called in that order.
 */
package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.InputStream;

import oracle.ord.media.io.SeekableInputStream;

public class InputStreamSeekable extends InputStream
    implements SeekableInputStream
{
   private SeekableInputStream m_src;
   /**
    * Position saved by mark. It starts at 0, so a reset before any mark seeks to the start of the
    * source.
    */
   private long                m_markpos;

   public InputStreamSeekable(SeekableInputStream src)
   {
      m_src = src;
   }
 
   public int available() throws IOException
   { 
       // Always reports 0 bytes, so callers can't use it to size reads.
       return 0;
   }

   public void close() throws IOException
   {
      try
      {
          m_src.close();
      }
      catch (Exception e)
      {
          throw new DicomIOException(e);
      }
   }

   public void mark(int readLimit)
   {
      try
      {
         // readLimit is ignored, since reset seeks back no matter how much was read after the
         // mark. If the position query fails, the error is swallowed and the previous mark stays.
         m_markpos = m_src.getFilePointer();
      }
      catch (Exception e) { }
   }
 
   public void mark()
   { 
       mark(0);
   }

   public long getFilePointer()  throws IOException
   {
      try
      {
          return m_src.getFilePointer();
      }
      catch (Exception e)
      {
          throw new DicomIOException(e);
      }
   }
 
   public int read() throws IOException
   { 
      try
      {
          return m_src.read();
      }
      catch (Exception e)
      {
          throw new DicomIOException(e);
      }
   }

   public int read(byte[] buffer, int off, int len) throws IOException
   {
      try
      {
          return m_src.read(buffer, off, len);
      }
      catch (Exception e)
      {
          throw new DicomIOException(e);
      }
   }
 
   public int read(byte[] buffer) throws IOException
   {
      try
      {
          return m_src.read(buffer);
      }
      catch (Exception e)
      {
          throw new DicomIOException(e);
      }
   }

   public void reset() throws IOException
   {
      try
      {
          // Returns to the position saved by the last mark.
          m_src.seek(m_markpos);
      }
      catch (Exception e)
      {
          throw new DicomIOException(e);
      }
   }
 
   public long skip(long count) throws IOException
   {
      try
      {
         return m_src.skip(count);
      }
      catch (Exception e)
      {
         throw new DicomIOException(e);
      }
   }

   public void seek(long pos) throws IOException
   {
      try
      {
          m_src.seek(pos);
      }
      catch (Exception e)
      {
          throw new DicomIOException(e);
      }
   }
}
