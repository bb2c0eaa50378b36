package oracle.ord.dicom.io;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 *
 * <hr />
 * DicomOutputStream wraps a <code>SeekableOutputStream</code> for writing
 * a Dicom file.  It writes primitive data types in the configured byte order
 * and strings in the configured character sets.
 *
 */
public class DicomOutputStream extends SeekableOutputStream
{

  /**
   * All writes, seeks, length queries, flush and close are delegated to this stream.
   */
  private SeekableOutputStream   _os;
  private DicomObj            _dicomObj;
  private DicomDataSet        _scope;

  private int                 _byteOrder;       
  private int                 _vrType;
  /**
   * Shared default charset; the constructor also starts both the replacement and the extended
   * charsets at this value until setCharset is called.
   */
  private static String       _csDefault = "US-ASCII";
  private String              _csReplacement;
  private String              _csExtended;

    /**
     * -1 equals Deflater.DEFAULT_COMPRESSION, so an unset level uses the library default; any
     * other value must be 0 to 9 or the Deflater constructor rejects it.
     */
    private int m_deflate_level = -1;

    /**
   * Constructor for an <code>DicomOutputStream</code> object instance.
   * @param os the underlying output stream for the Dicom object
   */
  public DicomOutputStream(SeekableOutputStream os) 
  {
    // Defaults are byte order 0 (little endian), VR type 0 and US-ASCII for both charsets.
    this._os=os;
    this._dicomObj=null;
    this._byteOrder=DicomInputStream.BYTE_ORDER_LE;
      this._vrType = DicomInputStream.VR_IMPLICIT;
    this._csReplacement=_csDefault;
    this._csExtended=this._csReplacement;
  }
  /**
   *
   * @param obj DicomObj instance
   */
  public void setDicomObj(DicomObj obj)
  {
    this._dicomObj=obj;
  }

  /**
   *
   * @return DicomObj instance
   */
  public DicomObj getDicomObj()
  {
    return _dicomObj;
  }

  /**
   * set the current DicomDataSet
   * @param scope DicomDataSet instance
   */
  public void setCurScope(DicomDataSet scope)
  {
    _scope=scope;
  }

  /**
   * @return the current DicomDataSet
   */
  public DicomDataSet getCurScope()
  {
    return _scope;
  }

  /**
   * sets the byte order of the output
   * @param byteOrder 0 (little endian) or 1 (big endian)
   * @throws DicomIOException
   */
  public void setByteOrder(int byteOrder)
    throws DicomIOException
  {
    // Only 0 and 1 are accepted; any other value leaves the current byte order unchanged and
    // throws.
    if (byteOrder == DicomInputStream.BYTE_ORDER_LE ||
        byteOrder == DicomInputStream.BYTE_ORDER_BE    )
    {
      this._byteOrder = byteOrder;
    }
    else
    {
      s_log.logp(Level.FINE,"DicomInputStream","setByteOrder","invalid byteOrder",new Object[]{new Integer(byteOrder)});
      throw new DicomIOException("invalid byteOrder");
    }
  }


  /**
   *
   * @return the byte order of the output
   */
  public int getByteOrder()
  {
    return this._byteOrder;
  }

  /**
   * set the VR type of the output
   * @param vrType the VR type, 0 or 1
   * @throws DicomRuntimeException if the VR type is invalid
   */
  public void setVRType(int vrType)
  {
      // Same 0/1 rule as the byte order, but a bad value throws the unchecked
      // DicomRuntimeException with code 53990.
      if (vrType == DicomInputStream.VR_IMPLICIT ||
          vrType == DicomInputStream.VR_EXPLICIT)
      {
          this._vrType = vrType;
      }
      else
      {
          s_log.logp(Level.FINE,"DicomInputStream","setVRType","invalid vrType",new Object[]{new Integer(vrType)});
          throw new DicomRuntimeException("invalid vrType",DicomException.DICOM_EXCEPTION_INTERNAL);
      }
  }
  /**
   * @return the VR type of the output
   */
  public int getVRType()
  {
    return this._vrType;
  }

    /**
   * set the replacement character set and extended character set, see <code>DicomInputStream.mapCharsets(String[] cs)</code>
   *
   * @param cs character sets
   */
  public void setCharset(String[] cs)
  {

    // Index 0 of the mapped pair becomes the replacement charset and index 1 the extended charset.
    String[] s=DicomInputStream.mapCharsets(cs);
    this._csReplacement=s[0];
    this._csExtended=s[1];
  }

  /**
   * @return the current replacement character set
   */
  public String getReplacementCharset()
  {
    return _csReplacement;
  }

  public String getExtendedCharset()
  {
    return _csExtended;
  }

    ////////////////////////////////////////////////////////////////////
    // Overrided methods from the base class
    ////////////////////////////////////////////////////////////////////

    public void write(byte[] b) throws IOException
    {
      try
      {
        // Every failure, including an IOException, is rewrapped as DicomIOException. length,
        // getFilePointer, seek and truncate instead pass an IOException through unchanged.
        _os.write(b);
      }
      catch (Exception e)
      {
        throw new DicomIOException(e);
      }
    }

    /**
     * write the byte
     * @param b - the byte to write
     * @exception  DicomIOException  if an I/O error occurs.
     */
    public void write(int b) throws IOException
    {
      try
      {
        _os.write(b);
      }
      catch (Exception e)
      {
        throw new DicomIOException(e);
      }
    }

    ////////////////////////////////////////////////////////////////////
    // Write data in different primitive data types
    ////////////////////////////////////////////////////////////////////
    /**
     * write an unsigned short
     * @param dat - the unsigned short to write
     */
    public void writeUnsignedShort(int dat) throws IOException
    {
      // Only the low 16 bits are written and higher bits are dropped. Example: 0x1234 is written
      // as 34 12 in little endian and 12 34 in big endian.
      int ch1,ch2;
      ch1 = (dat & 0x00ff );
      ch2 = (dat & 0xff00) >> 8 ;

      // byte order 0 is little endian
      if (_byteOrder == DicomInputStream.BYTE_ORDER_LE)
      {
        write(ch1);
        write(ch2);
      }
      else
      {
        write(ch2);
        write(ch1);
      }
    }

    /**
     * write a short
     * @param dat -  the short to write
     */
    public void writeShort(short dat) throws IOException
    {
      // The short is sign-extended to int, but the masks keep only its two bytes. Example: -2
      // (0xFFFE) is written as FE FF in little endian.
      int ch1,ch2;
      ch1 = (dat & 0x00ff );
      ch2 = (dat & 0xff00) >> 8 ;

      if (_byteOrder == DicomInputStream.BYTE_ORDER_LE)
      {
        write(ch1);
        write(ch2);
      }
      else
      {
        write(ch2);
        write(ch1);
      }
    }

    /**
     * write an unsigned integer
     *  does not check the argument, assume caller does the validation
     * @param dat - the unsigned int to write
     */
   public void writeUnsignedInt(long dat) throws IOException
    {
      // Only the low 32 bits of the long are written. Example: 0xAABBCCDDL is written as DD CC BB
      // AA in little endian.
      int ch1,ch2,ch3,ch4;
      
      ch1 = (int)(dat & 0x000000ffL );
      ch2 = (int)((dat & 0x0000ff00L) >> 8);
      ch3 = (int)((dat & 0x00ff0000L) >> 16);
      ch4 = (int)((dat & 0xff000000L) >> 24);

      if (_byteOrder == DicomInputStream.BYTE_ORDER_LE)
      {
        write(ch1);
        write(ch2);
        write(ch3);
        write(ch4);
      }
      else
      {
        write(ch4);
        write(ch3);
        write(ch2);
        write(ch1);
      }
    }

    /**
     * write an integer
     * @param dat - the int to write
     */
    public void writeInt(int dat) throws IOException
    {
      // The unsigned shift makes the sign irrelevant, and exactly four bytes are always written.
      if (_byteOrder == DicomInputStream.BYTE_ORDER_LE)
      {
          write((dat )       & 0xFF);
          write((dat >>>  8) & 0xFF);
          write((dat >>> 16) & 0xFF);
          write((dat >>> 24) & 0xFF);
      }
      else
      {
          write((dat >>> 24) & 0xFF);
          write((dat >>> 16) & 0xFF);
          write((dat >>>  8) & 0xFF);
          write((dat       ) & 0xFF);
      }
    }

    /**
     * write a long
     * @param dat -  the long to write
     */
    public void writeLong(long dat) throws IOException
    {
      if (_byteOrder == DicomInputStream.BYTE_ORDER_LE)
      {
        write((int)(dat      )&0xFF);
        write((int)(dat >>>  8)&0xFF);
        write((int)(dat >>> 16)&0xFF);
        write((int)(dat >>> 24)&0xFF);
        write((int)(dat >>> 32)&0xFF);
        write((int)(dat >>> 40)&0xFF);
        write((int)(dat >>> 48)&0xFF);
        write((int)(dat >>> 56)&0xFF);
      }
      else
      {
        write((int)(dat >>> 56)&0xFF);
        write((int)(dat >>> 48)&0xFF);
        write((int)(dat >>> 40)&0xFF);
        write((int)(dat >>> 32)&0xFF);
        write((int)(dat >>> 24)&0xFF);
        write((int)(dat >>> 16)&0xFF);
        write((int)(dat >>>  8)&0xFF);
        write((int)(dat      )&0xFF);
      }
    }

    /**
     * write a float
     * @param dat -  the float to write
     */
    public void writeFloat(float dat) throws IOException
    {
      // Raw bits are used, so NaN payloads are written as they are and not collapsed to the
      // canonical NaN.
      writeInt(Float.floatToRawIntBits(dat));
    }

    /**
     * write a double
     * @param dat - the double to write
     */
    public void writeDouble(double dat) throws IOException
    {
      writeLong(Double.doubleToRawLongBits(dat));
    }


   /**
    * A null string writes nothing. No padding or terminator is added, only the encoded bytes. An
    * unknown charset is logged and rethrown as DicomIOException with the original cause.
    */
   private void p_writeString(String obj,String javaCS) throws IOException
   {
     if (obj==null)
       return;

     final String csName=javaCS;
     byte[] bytes=null;
     UnsupportedEncodingException cause=null;

     try
     {
       bytes = obj.getBytes(csName);
     }
     catch (UnsupportedEncodingException uee)
     {
       cause=uee;
     }
     catch (Exception e)
     {
       throw new DicomIOException(e);
     }


     if (cause!=null)
     {
       s_log.logp(Level.FINE,"DicomOutputStream","writeString",
           new Lazy<String>()
                 {
                   public String force() {return "could not encode to " + csName;}
                 },
           cause);
       throw new DicomIOException(csName +" not supported.",cause);
     }
     else if (bytes!=null)
     {
       write(bytes);
     }
     else
     {
       throw new DicomIOException("String " +obj
                                          +" cannot be encoded using character set "
                                          +javaCS);
     }
   }

    /**
     * Append String to the output using the default character set, "US-ASCII"
     * @param obj String to append to the output
     */
    public void writeString(String obj) throws IOException
    {
      // Behaves the same as writeStringDefault.
      p_writeString(obj,_csDefault);
    }

    /**
     * force an ASCII encoding and write the String
     *
     * @param obj String to append
     * @throws IOException
     */
    public void writeStringDefault(String obj) throws IOException
    {
      p_writeString(obj,_csDefault);
    }

    /**
     * force an Codepage-based replacement encoding, defaults to ASCII
     * @param obj Strig to append
     * @throws IOException
     */
    public void writeStringReplacement(String obj) throws IOException
    {
      // Uses the charset taken from index 0 of the mapped setCharset result.
      p_writeString(obj,_csReplacement);
    }

    /**
     * force an Extended character set encoding and write the String
     * @param obj
     * @throws IOException
     */
    public void writeStringExtended(String obj) throws IOException
    {
      p_writeString(obj,_csExtended);
    }
    
    /**
     * Zero pad the stream to the specified length
     * @param len int - the number of bytes to write
     */
    public void padWithZero(long len) throws IOException
    {
      // len is cast to int and allocated in one buffer, so it must lie between 0 and
      // Integer.MAX_VALUE. Exactly len zero bytes are written.
      byte ba[] = new byte[(int)len];

      for (int i = 0; i < len; i++)
      {
        ba[i] = 0x0;
      }

      write(ba);
    }

    /**
     * the current length of the output
     */
    public long length() throws IOException
    {
      // An IOException is rethrown as it is; any other exception is wrapped in DicomIOException.
      try
      {
        return _os.length();
      }
      catch (IOException io)
      {
        throw io;
      }
      catch (Exception e)
      {
        throw new DicomIOException(e);
      }
    }

    /**
     * returns the current file pointer in the output
     */
    public long getFilePointer() throws IOException
    {
      try
      {
        return _os.getFilePointer();

      }
      catch (IOException io)
      {
        throw io;
      }
      catch (Exception e)
      {
        throw new DicomIOException(e);
      }
    }

    /**
     * Moves the file pointer to the specified position
     * @param l long - the new file position
     */
    public void seek(long l) throws IOException
    {
      try
      {
        _os.seek(l);
      }
      catch (IOException io)
      {
        throw io;
      }
      catch (Exception e)
      {
        throw new DicomIOException(e);
      }
    }

    /**
     * truncates the output to the specified length
     * @param l long - the new length
     */
    public void truncate(long l) throws IOException
    {
      try
      {
        _os.truncate(l);
      }
      catch (IOException io)
      {
        throw io;
      }
      catch (Exception e)
      {
        throw new DicomIOException(e);
      }
    }

    public void flush() throws IOException
    {
      // flush and close do not wrap exceptions from the underlying stream.
      _os.flush();
    }

    public void close() throws IOException
    {
      _os.close();
    }

  ////////////////////////////////////////////////////////////////////
  // Some utils
  ////////////////////////////////////////////////////////////////////
  /**
   * log the exception and pad the output up to the expected position
   * @param pos long - the old file position
   * @param len long - the number of bytes originally to be written
   * @param cause Throwable - the error that occurred
   * @param code int - the new error code
   * @exception DicomException - if the stream cannot be reset
   */
  public void handleError(final long pos, final long len, final Throwable cause, final int code)
    throws DicomException
  {
    // Logs the failure first, then writes zeros from the current file pointer up to pos+len so
    // that later output lands where the failed write would have ended. Example: pos=100, len=20,
    // pointer 108 gives 12 zero bytes. A negative pos throws code 53906, and an I/O failure while
    // padding throws code 53480.
    DicomException.handleException("Error occurs at read",
                                   cause,
                                   code,
                                   s_log);

    try
    {
      if (pos < 0)
      {
        s_log.severe("Invalid offset");
        throw new DicomException("IO exception at read", DicomException.DICOM_EXCEPTION_IO_READ);
      }

      padWithZero(pos + len - getFilePointer());
      s_log.fine(new Lazy<String>()
                 {
                   public String force()
                   {
                     return (" Ignored exception <" + code
                                    + ">, stream reset to <"+(pos+len)+">");
                   }
                 });
    }
    catch (IOException e)
    {
      s_log.severe("unrecoverable error at seek()");
      throw new DicomException("IO exception at read", e, DicomException.DT_IO_READ);
    }
  }

  /**
   * This method reads from the data stream and write to this output stream
   * @param is   <code>DicomInputStream</code> to read from the DICOM file
   * @param len         length of data to read
   * @param fileOffset  file offset to begin reading
   * @param vrType      the data type, which determines the size of each value
   * @throws IOException
   * @return  number of bytes copied
   */
  public long copyBytes(DicomInputStream is, final long len, long fileOffset, int vrType) throws IOException
  {
    // The size of each value decides how bytes are swapped: vrType 9 gives 8, vrTypes 8, 14, 18
    // and 24 give 4, vrTypes 15 (OW), 20 and 26 give 2, and any other vrType gives 1, meaning no
    // swap.
    long totalRead=0;

    int dataSize = 1;
    
    // size of each value, used to swap bytes
    if (vrType == DicomDt.FD)
    {
      dataSize = 8;
    }
    if (vrType == DicomDt.FL  ||
        vrType == DicomDt.OF ||
        vrType == DicomDt.SL ||
        vrType == DicomDt.UL)
    {
      dataSize = 4;
    }
    if (vrType == DicomDt.OW ||
        vrType == DicomDt.SS ||
        vrType == DicomDt.US)
    {
      dataSize = 2;
    }
    
    // The input is seeked only once. The chunk calls then read sequentially, and their fileOffset
    // argument does not cause a new seek.
    is.seek(fileOffset);

    // Copies 8192-byte chunks while more than 8192 bytes remain, then copies the rest in one final
    // call. Example: len=20000 gives 8192, 8192, then 3616. A len of exactly 8192 goes straight to
    // the final call. A short chunk means the input has ended, and the bytes copied so far are
    // returned.
    while (totalRead + COPY_BUFFER_SIZE < len)
    {
      final int bufsz = copyBytes(is,COPY_BUFFER_SIZE,fileOffset,dataSize);

      totalRead+=bufsz;
      fileOffset+=bufsz;
      if (bufsz < COPY_BUFFER_SIZE)
        return totalRead;

      s_log.finer(new Lazy<String>(){
        public String force()
        {
          return "copied " + bufsz + "bytes from input to output stream";
        }
      });
    }

    // The remainder is at most 8192, so the int cast cannot overflow.
    return totalRead + copyBytes(is,(int)(len-totalRead),fileOffset,dataSize);
  }

  /**
   * This method reads from the data stream and write to this output stream
   * @param is   <code>DicomInputStream</code> to read from the DICOM file
   * @param len         length of data to read
   * @param fileOffset  file offset to begin reading
   * @param dataSize    the size of each value
   * @throws IOException
   * @return  number of bytes written
   */
  public int copyBytes(DicomInputStream is, final int len, long fileOffset, final int dataSize) throws IOException
  {
    // Reads len bytes into a single buffer. Only the bytes read are written and counted; if
    // nothing is read, nothing is written and 0 is returned.
    int bytesRead = 0;

    byte[] data = new byte[len];
    bytesRead=is.readFully(data);

    if (bytesRead < 1)
      return 0;
    
    byte[] modData = new byte[bytesRead];

    // Values are swapped only when they are wider than one byte and the input byte order differs
    // from this stream's byte order.
    if (dataSize != 1)
    {
      // change byte order if needed
      if ( is.getByteOrder() != this.getByteOrder())
      {
        modData = changeByteOrder(data, bytesRead, dataSize);
      }
      // no need for changing byte order
      else
      {
        for (int i=0; i<bytesRead; i++)
        {
          modData[i] = data[i];
        }
      }
    }
    
    // dataSize == 1
    // no need to change byte order
    else
    {
      for (int i=0; i<bytesRead; i++)
      {
        modData[i] = data[i];
      }
    }
    write(modData);

    return modData.length;
  }

  /**
   *
   * @param inData - input data to be swapped
   * @param len    - length
   * @param dataSize size of each value
   * @return - byte[]
  */
  private byte[] changeByteOrder(byte[] inData, int len, int dataSize)
  {
    // Reverses each group of dataSize bytes, so len must be a multiple of dataSize. Example:
    // dataSize 4 turns 01 02 03 04 into 04 03 02 01.

    byte[] outData = new byte [len];

    for (int j=0; j<len; j+=dataSize)
      for (int k=0; k<dataSize; k++)
        outData[j+k]=inData[j+dataSize-1-k];

    return outData;
  }
     /**
      * Not supported
      * @return -1
      */
     public int getSeekLength()
     {
         // -1 signals that a seek length is not supported.
         return -1;

     }

    public int getDeflateLevel() {
        return m_deflate_level;
    }

    public void setDeflateLevel(int level) {
        this.m_deflate_level = level;
    }

    public static DicomOutputStream createDeflaterOutputStream(final DicomOutputStream os) throws IOException
  {
    s_log.config(new Lazy<String>(){
      public String force()
      {
        return "Deflate level is " + os.getDeflateLevel();
      }
    });
    
    // nowrap=true produces raw deflate data with no zlib header or checksum.
    // A supplied Deflater is not ended by DeflaterOutputStream, so close ends it.
    Deflater def       = new Deflater(os.getDeflateLevel(), true);
    DeflaterOutputStream dStream = new DeflaterOutputStream(os, def)
    {
      public void close() throws IOException
      {
        super.close();
        def.end();
      }
    };
    
    // The returned stream writes its compressed output through os, so os must stay open until the
    // returned stream is finished.
    DicomSeekBufferOutputStream bStream = new DicomSeekBufferOutputStream(dStream);
 
    bStream.copySettings(os);
    
    return bStream;
  }

  ////////////////////////////////////////////////////////////////////
  // Members
  ////////////////////////////////////////////////////////////////////

  static LazyLogger s_log=new LazyLogger(Logger.getLogger("oracle.ord.dicom.io"));
  /**
   * A multiple of 2, 4 and 8, so chunk boundaries in copyBytes never split a value that is being
   * swapped.
   */
  private final int COPY_BUFFER_SIZE=8192;
    
}
