/*
 * Holds a single text value of at most 65536 characters, read from a stream or from a string. Both
 * paths check the length and store exactly one entry. Both XML read paths throw, so this type can
 * only be filled from a stream or a string.
 */
package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;

import org.w3c.dom.NodeList;

public class DicomDtUT extends DicomDtString {

  public DicomDtUT() {
    super(UT, 65536);
  }

  @Override
  String checkValue(String val) throws DicomException {
    return checkTextValue(val);
  }

  @Override
  void read(DicomInputStream stream, int len) throws DicomException {
    // The length is checked before any bytes are read, so an oversized field is rejected without
    // consuming the stream.
    checkDefaultLength(len);
    m_data = new String[] {readTextString(stream, len)};
    m_count = 1;
    m_valid = true;
  }

  @Override
  public void read(String val) throws DicomException {
    invalidate();
    assertNotNull(val);
    // The length is checked on the text after checkTextValue has processed it, not on the raw
    // input.
    String checked = checkValue(val);
    checkDefaultLength(checked.length());
    m_data = new String[] {checked};
    m_count = 1;
    m_valid = true;
  }

  // use superclass write()

  @Override
  public boolean read(NodeList xml) throws DicomException {
    // Both XML input forms are refused for this type.
    throw new DicomAssertion("not allowed", DicomException.DT_ASSERTION_ERROR);
  }

  @Override
  public void read(DicomMetadataDocument mdd, NodeList xmlelems) throws DicomException {
    throw new DicomAssertion("not allowed", DicomException.DT_ASSERTION_ERROR);
  }
}
