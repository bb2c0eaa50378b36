package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

//DicomOutAttrValue replaces a value once it is written to a binary stream. It shares the dt
//group of the original value, delegates everything else to it, and remembers where the value
//went so it can be rewritten later (sync).
class DicomOutAttrValue extends DicomBaseAttrValue
{
  private final DicomBaseAttrValue m_orig;
  private long m_out_offset = -1L;
  private long m_out_len = -1L;

  private static LazyLogger s_log = new LazyLogger(
    Logger.getLogger("oracle.ord.dicom.attr.DicomOutAttrValue"));

  DicomOutAttrValue(DicomBaseAttrValue orig)
  {
    super(orig.m_tag);
    this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.OUT;
    this.m_dt_grp = orig.m_dt_grp;
    this.m_orig = orig;
  }

  /**
   * Writes the value; tag, VR and length field are already written, val_pos is the position of
   * the length field. A placeholder length (0xFFFFFFFF) that must not stay undefined is replaced
   * by the real length afterwards.
   */
  void write(DicomOutputStream out, long val_len, int data_type, boolean undef_len,
             boolean is_skip, final long val_pos, boolean is_short_vr)
    throws IOException, DicomException
  {
    // The value starts after the length field: 2 bytes for a short VR, 4 for a long one. E.g.
    // val_pos 100 with a short VR gives 102.
    final long start = val_pos + (is_short_vr ? 2 : 4);
    try
    {
      // A skipped value was never loaded, so its bytes are copied from the input.
      if (m_orig instanceof DicomSkipAttrValue)
        ((DicomBinAttrValue)m_orig).copyFromInputStream(out, val_len, data_type);
      else
        m_dt_grp.write(out, val_len);

      long written = out.getFilePointer() - start;
      // Less data than a fixed length is zero padded up to that length. Otherwise an odd byte
      // count gets one pad byte, so the value length is even.
      if (val_len != DicomAttrValue.VAR_LEN_INDICATOR && written < val_len)
        out.padWithZero(val_len - written);
      else if ((written & 1) == 1)
        out.padWithZero(1);
      long end = out.getFilePointer();
      // The placeholder length field is back-patched with end - start, then the stream returns to
      // the end.
      if (val_len == DicomAttrValue.VAR_LEN_INDICATOR && !undef_len)
      {
        out.seek(val_pos);
        if (is_short_vr)
          out.writeUnsignedShort((int)(end - start));
        else
          out.writeUnsignedInt(end - start);
        out.seek(end);
      }
      m_out_offset = start;
      m_out_len = end - start;
    }
    catch (IOException | DicomException | RuntimeException e)
    {
      // With a placeholder length the output cannot be resumed, so the failure is thrown. With a
      // fixed length, handleError may let writing go on, and the value is taken to fill val_len
      // bytes.
      if (val_len == DicomAttrValue.VAR_LEN_INDICATOR)
        throw new DicomException("cannot write attribute " + m_tag, e, DicomException.DICOM_EXCEPTION_IO_WRITE_FAILURE);
      out.handleError(start, val_len, e, DicomException.DICOM_EXCEPTION_IO_WRITE_FAILURE);
      m_out_offset = start;
      m_out_len = val_len;
    }
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "wrote " + m_tag + " at " + m_out_offset + ", " + m_out_len + " bytes";
      }
    });
  }

  /**
   * Rewrites the value in place with the data of new_val (same length), e.g. the group length
   * once the group is written. The stream is left at the end of the rewritten value.
   */
  void sync(DicomOutputStream out, DicomBaseAttrValue new_val)
    throws IOException, DicomException
  {
    // Only valid after write(), which set the offset. new_val must fit in the m_out_len bytes
    // written then.
    out.seek(m_out_offset);
    new_val.m_dt_grp.write(out, m_out_len);
    // Both this value and the original take the new group, so later reads of either agree with the
    // output.
    this.m_dt_grp = new_val.m_dt_grp;
    m_orig.m_dt_grp = new_val.m_dt_grp;
  }

  @Override
  boolean isSkippedAttr()
  {
    return m_orig.isSkippedAttr();
  }

  @Override
  boolean isCompressedImg(DicomOutputStream o_stream)
  {
    return m_orig.isCompressedImg(o_stream);
  }

  @Override
  long calcOutputLen(DicomOutputStream o_stream) throws DicomException
  {
    return m_orig.calcOutputLen(o_stream);
  }

  // Exported as written (a new value too): offset and length in the output.
  @Override
  boolean addTruncatedAttr()
  {
    return m_orig.addTruncatedAttr();
  }

  @Override
  String getTagFieldStringValue(int itemNum, UserAttrTag.TAG_FIELD tag_field)
  {
    return m_orig.getTagFieldStringValue(itemNum, tag_field);
  }

  @Override
  long getByteLength()
  {
    // Until written, offset and length come from the original value.
    return m_out_offset < 0 ? m_orig.getByteLength() : m_out_len;
  }

  @Override
  long getByteLengthIn(int itemNum)
  {
    return m_orig.getByteLengthIn(itemNum);
  }

  @Override
  long getByteOffset()
  {
    return m_out_offset < 0 ? m_orig.getByteOffset() : m_out_offset;
  }

  @Override
  long getByteOffsetIn(int itemNum)
  {
    return m_orig.getByteOffsetIn(itemNum);
  }

  @Override
  boolean getByteOrder()
  {
    return m_orig.getByteOrder();
  }

  @Override
  boolean getByteOrderIn()
  {
    return m_orig.getByteOrderIn();
  }

  @Override
  DicomBaseAttrValue shallowCopy()
  {
    // The copy is made of the original value, not of this output wrapper.
    return m_orig.shallowCopy();
  }
}
