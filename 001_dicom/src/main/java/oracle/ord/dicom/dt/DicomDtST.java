package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;

import org.w3c.dom.NodeList;

/**
 * The data type class for Short Text.
 */
public class DicomDtST extends DicomDtString
{
  // constructor
  public DicomDtST()
  {
    // Values are limited to 1024 here, and checkDefaultLength enforces that limit.
    super(ST, 1024);
    return;
  }

  // check string data against the DT
  String checkValue(String value) throws DicomException
  {
    // checkTextValue checks the text and may return an adjusted string, which is what gets stored.
    return checkTextValue(value);
  }

  // read from an input stream into the data type of the data type object.
  void read(DicomInputStream in, int len) throws DicomException
  {
    // The stream length is checked against the limit before any bytes are read.
    checkDefaultLength(len);
    m_data = new String[1];
    ((String[])m_data)[0] = readTextString(in, len);
    m_count = 1;
    m_valid = true;
    return;
  }

  // read from a text string into the data type of the data type object. 
  public void read(String value) throws DicomException
  {
    invalidate();
    assertNotNull(value); 
    // Check the string, throwing an exception when there is an error.
    String str = checkValue(value);
    // The limit is applied to the string after checking, and is counted in characters, not encoded
    // bytes.
    int len = str.length();
    checkDefaultLength(len);
    m_data = new String[1];
    ((String[])m_data)[0] = str;
    m_count = 1;
    m_valid = true;
    return;
  }

  // read from a XML DOM node list into the data type of the data type object.
  public boolean read(NodeList node) throws DicomException
  {
    throw new DicomAssertion("not allowed", DicomException.DT_ASSERTION_ERROR);
  }

  // read from a XML DOM node list into the data type of the data type object.
  public void read(DicomMetadataDocument document, NodeList node) throws DicomException
  {
    throw new DicomAssertion("not allowed", DicomException.DT_ASSERTION_ERROR);
  }

}
