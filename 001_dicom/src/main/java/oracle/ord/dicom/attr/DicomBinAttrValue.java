package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

//DicomBinAttrValue is binary attribute value
class DicomBinAttrValue extends DicomBaseAttrValue
{
	/**
	 * Both stay -2 until assigned; being negative, createElem leaves offset and length out of the
	 * XML.
	 */
	long 		m_byte_len_in = -2L;
	long 		m_offset_in = -2L;
	boolean		m_in_isLE = true; //little endian

  private static LazyLogger s_log = new LazyLogger(
                Logger.getLogger("oracle.ord.dicom.attr.DicomBinAttrValue"));

	DicomBinAttrValue(DicomAttrTag tag)
	{
    super(tag);
	  this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.BIN;
	}

  /**
   * size_out 0xFFFFFFFF is replaced by m_byte_len_in, or by 0 for image tags; any other value is
   * expected to equal m_byte_len_in. size_out only governs zero padding; the copy always moves
   * m_byte_len_in bytes from m_offset_in.
   */
  void copyFromInputStream(DicomOutputStream os, long size_out, int data_type)
  throws DicomException, IOException
  {    
    s_log.finest(new Lazy<String>(){
        public String force() {
            return "to write truncated attribute + <" + m_tag +
            ">'s size is <" + m_byte_len_in + ">";
        }});

    // 4294967295L (0xFFFFFFFF) is the undefined length
    if (size_out != DicomAttrValue.VAR_LEN_INDICATOR)
    {
      assert (size_out == m_byte_len_in);
    }
    else
    {
      size_out = m_byte_len_in;
      if (m_tag.isImgTag())
      {
        size_out = 0;
      }
    }
    DicomInputStream eis = os.getDicomObj().getBinaryDataInputStream();
    if (eis != null)
    {
      s_log.finest(new Lazy<String>(){
          public String force()
          {
            long filePointer;
            try
            {
              // Logging must not fail the copy, so an unreadable position is shown as -1.
              filePointer = os.getFilePointer();            
            }
            catch (Throwable t)
            {
              filePointer = -1;
            }
            
            return "to copy " + m_byte_len_in + 
             " bytes of long attribute" +
             "at " + m_offset_in + 
             " from input stream to os position " + filePointer;
          }});
      //copy the binary data from the original input stream
      os.copyBytes(eis, m_byte_len_in, m_offset_in, data_type);
    }
    else
    {
      //no binary input stream available, pad the output with zeros instead
      final long	outLen = size_out;
      s_log.warning(new Lazy<String>(){
          public String force()
          {
            return "missing binary inputstream, padding with raw data with " +
            outLen + " zeros";
          }});     
      os.padWithZero(outLen);
    }
  }
  
  void setAttrs(long offset, long len)
  {
    this.m_byte_len_in = len;
    this.m_offset_in = offset;
  }
  
	//override base val's bin data
	@Override
	long getByteLength()
	{
		return m_byte_len_in;
	}
	
	@Override
	long getByteLengthIn(int index)
	{
	  // A binary value has only item 1; any other index throws.
	  if (index != 1)
          throw new DicomAssertion("unimplemented",
	        DicomException.DICOM_EXCEPTION_TO_IMPLEMENT);
	  return m_byte_len_in;
	}

  @Override
  void setByteLengthIn(long b_len)
	{
		m_byte_len_in = b_len;
	}
	
	@Override
	long getByteOffset()
	{
		return m_offset_in;
	}

	@Override
	long getByteOffsetIn(int index)
	{
	  if (index != 1)
	    throw new DicomAssertion("unimplemented", 
	        DicomException.DICOM_EXCEPTION_TO_IMPLEMENT);
		return m_offset_in;
	}

	@Override
	void setByteOffsetIn(long b_offset)
	{
		m_offset_in = b_offset;
	}

	@Override
	boolean getByteOrder()
	{
		return m_in_isLE;
	}

	@Override
	boolean getByteOrderIn()
	{
		return m_in_isLE;
	}

	@Override
	void setByteOrderIn(boolean v)
	{
		m_in_isLE = v;
	}


	//binary attr read
	void readVarLen(DicomInputStream is)
	throws DicomException, IOException
	{
		// The offset is taken before the group reads, so the length is the bytes consumed; e.g.
		// offset 100 and pointer 164 afterwards give 64.
		readOffset(is);
		this.m_dt_grp.readVarLen(is);
		this.m_byte_len_in = is.getFilePointer() - this.m_offset_in;
	}

	void read(DicomInputStream is, long len)
      throws DicomException, IOException
	{
		//set offset
		readOffset(is);
		// Records the offset only; m_byte_len_in is left unchanged.
		this.m_dt_grp.read(is, len);
	}
	
	/**
	 * Moves the stream to the end of the declared value, e.g. declared 10 and read 6 skips 4. An
	 * undefined length takes the bytes read, an overrun is reported and then the bytes read become
	 * the length, and an odd length is recorded rounded up to even while the stream still ends at
	 * the declared length.
	 */
	void adjustLength(DicomInputStream is)
	throws DicomException
	{
	  try
	  {
	    long actual_read = is.getFilePointer() - m_offset_in;  
      if (m_byte_len_in == DicomAttrValue.VAR_LEN_INDICATOR)
      { //if we ignore a undef length attr, we need reset it later 
        m_byte_len_in = actual_read;
      }

	    if (actual_read > m_byte_len_in)
	    {
	      s_log.finer(new Lazy<String>(){
            public String force() {
              return "Possible read err, to read " + m_byte_len_in + " bytes, actual read " + actual_read + " bytes.";
            }});
	      DicomException.handleException("Attr length less than actual read", 
	          DicomException.DICOM_EXCEPTION_INVALID_LENGTH, s_log);
	      m_byte_len_in = actual_read;
	    }
	    
      if (m_byte_len_in >= actual_read)
      {
        //Need to check odd length...	      
        if ((m_byte_len_in & 1)  ==  1)
        {
          //deal with odd length by increasing len by 1
          ++m_byte_len_in;
	        s_log.finest(new Lazy<String>(){
            public String force() {
              return " odd length, recorded as <" + m_byte_len_in + ">";
            }});
          is.skip(m_byte_len_in - actual_read - 1);
        }
        else
          is.skip(m_byte_len_in - actual_read);
      }       
	  }
	  catch (IOException ioe)
	  {
	    throw new DicomException("IOException, cannot adjust read len",
              DicomException.DICOM_EXCEPTION_IO);
	  }
	}
	
	@Override
	DicomBaseAttrValue shallowCopy()
	{
      // The constructor builds a fresh dt group from the tag, which is then replaced by the shared
      // one; m_tag must be non-null.
      DicomBinAttrValue ret = new DicomBinAttrValue(this.m_tag);
      ret.m_dt_grp = this.m_dt_grp;  
      ret.m_val_type = this.m_val_type;
      ret.m_byte_len_in = this.m_byte_len_in;
      ret.m_offset_in = this.m_offset_in;
      ret.m_in_isLE = this.m_in_isLE;
      return ret;
	}
	
	private void readOffset(DicomInputStream is) 
	throws DicomException, IOException
	{
		//set offset; byte order 0 means little endian
		m_in_isLE = is.getByteOrder() == DicomInputStream.BYTE_ORDER_LE;
		// The offset is the stream position where the value starts, before any of its bytes are
		// read.
		m_offset_in = is.getFilePointer();
	}

}
