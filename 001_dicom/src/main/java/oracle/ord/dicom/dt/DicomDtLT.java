/*
 * Holds one DICOM LT (long text) value: both read paths validate and store a single string, and
 * the two NodeList readers refuse XML input by throwing DicomAssertion.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;

import org.w3c.dom.NodeList;

/**
 * Data Type: Long Text.
 */
@SuppressWarnings("oracle-restrict")
public class DicomDtLT extends DicomDtString
{

  public DicomDtLT()
  {
    super(LT, 0x2800);
  }

 
  String checkValue(String s)
    throws DicomException
  {
    return checkTextValue(s);
  }

 
  void read(DicomInputStream dis, int len)
    throws DicomException
  {
    // The whole byte length is checked against the limit and the text is not split on backslashes,
    // so it stays one value.
    checkDefaultLength(len);
    String tmp = readTextString(dis, len);
    m_data = new String[]{tmp};
    m_count = 1;
    m_valid = true;
  }

  public void read(String s)
    throws DicomException
  {
    invalidate();
    assertNotNull(s);
    String[] tmp = new String[1];

    tmp[0] = checkValue(s);
    // The length check runs on the result of checkTextValue rather than on the raw input.
    checkDefaultLength(tmp[0].length());

    m_data = tmp;
    m_count = 1;
    m_valid = true;
  }

  public boolean read(NodeList nl)
    throws DicomException
  {
    throw new DicomAssertion("not allowed", DicomException.DT_ASSERTION_ERROR);
  }

  public void read(DicomMetadataDocument doc, NodeList nl)
    throws DicomException
  {
    throw new DicomAssertion("not allowed", DicomException.DT_ASSERTION_ERROR);
  }

}
