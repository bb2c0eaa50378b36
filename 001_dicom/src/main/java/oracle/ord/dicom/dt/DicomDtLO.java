package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * Data Type: Long String (LO), multi-valued, up to 64 characters per value.
 */
public class DicomDtLO extends DicomDtString
{
  public DicomDtLO()
  {
    this(LO, 64);
  }

  // for SH, which differs only in its type and maximum length
  DicomDtLO(int dtType, int maxLen)
  {
    super(dtType, maxLen);
  }

  String checkValue(String value) throws DicomException
  {
    return checkStringValue(value);
  }

  /**
   * The stream may hold several values, and m_count follows the number returned.
   */
  void read(DicomInputStream dis, int len) throws DicomException
  {
    String[] values = readStringsExtended(dis, len);
    m_data = values;
    m_count = values.length;
    m_valid = true;
  }

  /**
   * The string is kept as one value. It is not split into several values here.
   */
  public void read(String str) throws DicomException
  {
    invalidate();
    assertNotNull(str);
    m_data = new String[] { checkValue(str) };
    m_count = 1;
    m_valid = true;
  }
}
