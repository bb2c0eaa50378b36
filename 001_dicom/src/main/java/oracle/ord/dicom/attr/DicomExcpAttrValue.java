package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dtgrp.DicomDtGrpFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

//DicomExcpAttrValue stands in for a value that could not be parsed: it keeps the cause and up to
//the configured number of raw bytes, which are written back unchanged.
class DicomExcpAttrValue extends DicomBinAttrValue
{
  private Throwable m_cause = null;

  private static LazyLogger s_log = new LazyLogger(
    Logger.getLogger("oracle.ord.dicom.attr.DicomExcpAttrValue"));

  /**
   * Wraps a value whose parsing failed; position, length and byte order of the input are kept.
   */
  DicomExcpAttrValue(DicomBinAttrValue orig)
  {
    super(orig.m_tag);
    this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.EXCP;
    // The original group is carried into an EXCP group, so the value keeps its data type.
    this.m_dt_grp = DicomDtGrpFactory.createExcpGrp(orig.m_dt_grp);
    this.m_byte_len_in = orig.m_byte_len_in;
    this.m_offset_in = orig.m_offset_in;
    this.m_in_isLE = orig.m_in_isLE;
  }

  /**
   * A value given as raw data (e.g. the rawValue of an XML element); len is its original length,
   * -1 if not known.
   */
  DicomExcpAttrValue(DicomAttrTag tag, long len)
  {
    super(tag);
    this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.EXCP;
    this.m_dt_grp = DicomDtGrpFactory.createExcpGrp(tag.getDataType());
    // For an unknown or undefined length no skip length is set; recover() finds the end with
    // readVarLen.
    if (len >= 0 && len != DicomAttrValue.VAR_LEN_INDICATOR)
      this.m_dt_grp.setSkipLength(len);
  }

  void setCause(Throwable cause)
  {
    this.m_cause = cause;
    this.m_dt_grp.setCause(cause);
  }

  /**
   * Reports the failure (throws unless its code may be ignored), then reads the value again from
   * its start as raw bytes, leaving the stream at the end of the value.
   */
  void recover(DicomInputStream in) throws DicomException
  {
    // The error code comes from the cause; any other cause is reported as a parse error.
    int code = DicomException.DICOM_EXCEPTION_PARSE_ERR;
    if (m_cause instanceof DicomException)
      code = ((DicomException)m_cause).getErrorCode();
    else if (m_cause instanceof DicomRuntimeException)
      code = ((DicomRuntimeException)m_cause).getErrorCode();
    else if (m_cause instanceof DicomAssertion)
      code = ((DicomAssertion)m_cause).getErrorCode();

    final boolean var_len = m_byte_len_in < 0 ||
                            m_byte_len_in == DicomAttrValue.VAR_LEN_INDICATOR;
    // handleError may throw. With an undefined length the extent is not known yet, so 0 is
    // reported.
    in.handleError(m_offset_in, var_len ? 0 : m_byte_len_in, m_cause, code);
    try
    {
      // The failed parse may have left the stream anywhere, so reading starts again at the value
      // start.
      in.seek(m_offset_in);
      if (var_len)
      {
        m_dt_grp.readVarLen(in);
        // The length found by the raw read is kept so the value is written back with the same
        // extent.
        m_byte_len_in = in.getFilePointer() - m_offset_in;
      }
      else
        m_dt_grp.read(in, m_byte_len_in);
    }
    catch (IOException e)
    {
      throw new DicomException("cannot re-read attribute " + m_tag, e,
                               DicomException.DICOM_EXCEPTION_IO_READ);
    }
    s_log.fine(new Lazy<String>() {
      public String force() {
        return "recovered attribute " + m_tag + " as raw data, " + m_byte_len_in + " bytes";
      }
    });
  }
}
