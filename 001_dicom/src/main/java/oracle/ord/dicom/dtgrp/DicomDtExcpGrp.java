/*
 * Stands in for an attribute value whose parsing failed, recorded as an EXCP_GRP group. It keeps
 * the failure cause, the original group, and up to S_RAW_LEN leading raw bytes together with their
 * byte order. read captures those bytes and skips the rest of the value. Writing to a stream
 * replays the bytes, padded or truncated to the requested length. Writing to XML emits a nil
 * attribute plus base64 raw-value and byte-order attributes.
 */
package oracle.ord.dicom.dtgrp;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

class DicomDtExcpGrp extends DicomDtSkipGrp
  implements Cloneable
{
  byte[] m_raw_data = null;

  boolean m_is_LE = true;

  Throwable m_cause = null;

  DicomDtGrp m_orig_grp = null;

  private static Logger s_log = Logger.getLogger("oracle.ord.dicom.dt.DicomDtExcpGrp");

  /**
   * Read once when the class loads; a value of zero or less means read keeps no raw bytes at all.
   */
  private static final long S_RAW_LEN = DicomContext.getContext().getRuntimePref().getOutputRawValue();

  DicomDtExcpGrp(int dt_type)
  {
    super(dt_type, 0L);
  }

  /**
   * Takes its data type from the failed group and starts with a length of 0.
   */
  DicomDtExcpGrp(DicomDtGrp orig) {
    super(orig.m_data_type, 0L);

    this.m_orig_grp = orig;
  }

  /**
   * The copy shares the raw byte array, the cause and the original group with this instance.
   */
  public Object clone()
    throws CloneNotSupportedException
  {
    DicomDtExcpGrp ret = new DicomDtExcpGrp(this.m_data_type);
    ret.m_len = this.m_len;
    ret.m_is_LE = this.m_is_LE;
    ret.m_cause = this.m_cause;
    ret.m_orig_grp = this.m_orig_grp;
    ret.m_raw_data = this.m_raw_data;
    return ret;
  }

  public void setCause(Throwable cause)
  {
    this.m_cause = cause;
  }

  /**
   * m_len grows to the array length when it is smaller or holds the variable-length indicator, and
   * it never shrinks. For example, a length of 4 with 10 bytes becomes 10, while a length of 12
   * stays 12.
   */
  public void setRawData(byte[] data, boolean is_LE)
  {
    this.m_raw_data = data;
    if (data != null) {
      if ((this.m_len < this.m_raw_data.length) || (this.m_len == DicomAttrValue.VAR_LEN_INDICATOR))
      {
        this.m_len = this.m_raw_data.length; } 
    }
    else {
      if (this.m_len != 0L) {
        s_log.warning("None zero length excp raw data set to null");
      }
    }
    this.m_is_LE = is_LE;
  }

  public void read(DicomInputStream xis, long len)
    throws DicomException, IOException
  {
    long curr_pos = xis.getFilePointer();

    // For example, with len 100 and S_RAW_LEN 64, the first 64 bytes are kept and 36 are skipped.
    // m_len is taken from the file pointer, so it reflects the bytes actually consumed.
    if (S_RAW_LEN > 0L) {
      long raw_len = len < S_RAW_LEN ? len : S_RAW_LEN;

      this.m_raw_data = new byte[(int)raw_len];

      this.m_is_LE = (xis.getByteOrder() == DicomInputStream.BYTE_ORDER_LE);
      xis.readFully(this.m_raw_data);

      if (raw_len < len) {
        xis.skip(len - raw_len);
      }

      this.m_len = (xis.getFilePointer() - curr_pos);
    }
    else {
      xis.skip(len);
      this.m_len = (xis.getFilePointer() - curr_pos);
    }
  }

  public void write(DicomMetadataDocument doc, Element e, int item_num)
    throws DicomException
  {
    // An empty value of a type that allows empty XML strings writes nothing, not even the nil
    // attribute.
    if ((this.m_len == 0L) && (DicomDt.allowEmptyXMLStr(this.m_data_type))) {
      return;
    }

    addNilAttr(doc.getXmlDoc(), e);

    Attr dt_attr = doc.getXmlDoc().createAttribute(DicomAttrValue.XML_ATTR.rawValue.name());

    if (this.m_raw_data == null) {
      dt_attr.setValue("");
    }
    else {
      dt_attr.setValue(DicomUtil.encodeBase64(this.m_raw_data));
    }
    e.setAttributeNode(dt_attr);

    dt_attr = doc.getXmlDoc().createAttribute(DicomAttrValue.XML_ATTR.byteOrderLE.name());

    if (this.m_is_LE) {
      dt_attr.setValue("true");
    }
    else {
      dt_attr.setValue("false");
    }
    e.setAttributeNode(dt_attr);
  }

  /**
   * With no raw data, the output is len zero bytes. Shorter data is written and then zero-padded;
   * for example, 10 bytes with len 16 gives 10 bytes plus 6 zeros. Longer data is cut to its first
   * len bytes.
   */
  public void write(DicomOutputStream xos, long len)
    throws DicomException, IOException
  {
    if (this.m_raw_data == null) {
      s_log.finer("Pad incorrect data values with zeros");
      xos.padWithZero(len);
    }
    else if (this.m_raw_data.length <= len) {
      s_log.finest("raw data length is smaller than attribute length, pad with zeros");
      xos.write(this.m_raw_data);

      xos.padWithZero(len - this.m_raw_data.length);
    }
    else {
      s_log.finer("raw data length is larger than attribute length, truncate raw");

      xos.write(this.m_raw_data, 0, (int)len);
    }
  }

  DicomDtGrp.DT_GRP_TYPE getType()
  {
    return DicomDtGrp.DT_GRP_TYPE.EXCP_GRP;
  }

  public String toString()
  {
    return new String("DtExcpGrp [" + this.m_cause + "] was caught while parsing " + this.m_orig_grp + " " + (this.m_raw_data != null ? Integer.valueOf(this.m_raw_data.length) : null) + " num of bytes dumped, isLittleEndian" + this.m_is_LE);
  }
}
