package oracle.ord.dicom.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.io.SeekableInputStream;

/**
 * Inflates raw deflate data (no zlib header, hence Inflater(true)) and tracks the position in the
 * inflated output, so it can be addressed like a seekable stream.
 */
public class SeekableInflaterInputStream extends FilterInputStream 
   implements SeekableInputStream
{
   private Inflater inflater = new Inflater(true);
   private InputStreamSeekable source;   // Source stream
   /**
    * Offset in the source where compressed data begins; rewind() seeks back here.
    */
   private long headerLength = 0;        // Length of header
   /**
    * Counts inflated bytes delivered, not compressed bytes consumed from the source.
    */
   private long filePos;                 // Current file position in 
                                         // inflater stream

   /** Constructor - Optionally re-parses the header before inflating. */
   public SeekableInflaterInputStream(DicomInputStream din, boolean bNative) 
       throws DicomException, IOException
   {
      // The wrapped stream is created in initInputStream, which replaces the null given here.
      super(null);
      if (bNative)
      {
         DicomObj dobj = din.getDicomObj();
         if (dobj==null) dobj = new DicomObj(din);
         // Clearing the attributes forces parseHeader() to read the header again, leaving the
         // source positioned just past it.
         dobj.removeAllAttr();  // So header will be re-parsed
         dobj.parseHeader();
      }
      // Recorded after header parsing, so this is where deflated content starts.
      headerLength = din.getFilePointer();
      initInputStream(din);
   }

   /** Constructor */
   public SeekableInflaterInputStream(InputStreamSeekable seekable)
      throws IOException
   {
      super(null);
      initInputStream(seekable);
   }

   /** 
    * Gets  current file position of the inflater stream.
    */
   public long getFilePointer()
   {
      return filePos;
   }

   /**
    * Rewinds the inflater stream.
    */
   public void rewind() throws IOException
   {
      // The inflater keeps no history, so going back means restarting decompression from the start
      // of the compressed data.
      source.seek(headerLength);
      filePos = 0;
      initInputStream(source);
   }

   /**
    * Reads a byte of data from this input stream.
    */
   public int read() throws IOException
   {
      int b = super.read();
      // Only bytes actually returned advance the position; -1 at end leaves it unchanged.
      if (b!=-1) filePos++;
      return b;
   }

   /**
    * Reads data into an array of bytes.
    */
   public int read(byte[] buffer, int off, int len) throws IOException
   {
      int count = super.read(buffer, off, len), n;
      // the inflater stops at the end of each input chunk; the pixel readers expect full reads
      while (count > 0 && count < len && (n = super.read(buffer, off + count, len - count)) > 0)
         count += n;
      if (count > 0) filePos += count;
      return count;
   }

   /**
    * Skips n bytes of input from this input stream.
    */
   public long skip(long count) throws IOException
   {
      long skipped = super.skip(count);
      if (skipped >= 0) filePos += skipped;
      return skipped;
   }
  
   /**
    * Seeks the inflater stream to a specific position.
    */
   public void seek(long pos) throws IOException
   {
       // Forward seeks decompress and discard; backward seeks rewind and decompress from 0 up to
       // pos, so their cost grows with pos.
       long diff = pos - getFilePointer();
       if (diff >= 0) safeSkip(diff);
       else
       {
           rewind();
           safeSkip(pos);
       }
   }

   // PRIVATE

   private void safeSkip(long n) throws IOException
   {
      long wasSkipped = 0;
      // skip() may return fewer bytes than asked, so it loops; a zero result means end of data and
      // ends the loop with an exception instead of spinning.
      while (n > 0)
      {
        wasSkipped = skip(n);
        if (wasSkipped > 0) n -= wasSkipped;
        else throw new IOException("Unable to skip any more bytes!");
      }
   }

   private void initInputStream(InputStreamSeekable src) throws IOException
   {
      source = src;
      // Reset is required so the reused Inflater drops state from the previous pass.
      inflater.reset();
      in = new InflaterInputStream(source, inflater);
   }
}
