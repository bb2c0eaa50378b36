package oracle.ord.dicom.dt;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data Type: Other Float (OF). Read from the stream like FL; its text form is all floats joined
 * with backslashes in one node.
 */
public class DicomDtOF extends DicomDtFL
{
  public DicomDtOF()
  {
    super(OF);
  }

  public void read(String s) throws DicomException
  {
    try
    {
      invalidate();
      assertNotNull(s);
      // The -1 limit keeps trailing empty parts. "1\2\" and "" therefore fail to parse instead of
      // dropping the empty value.
      String[] parts = s.trim().split(BACKSLASH, -1);
      float[] tmp = new float[parts.length];
      for (int i = 0; i < parts.length; i++)
        tmp[i] = Float.parseFloat(parts[i].trim());
      m_data = tmp;
      m_count = tmp.length;
      m_valid = true;
    }
    catch (NumberFormatException e)
    {
      throw new DicomException(e, DicomException.DT_INVALID_VALUE);
    }
  }

  void write(Document doc, Element elem, int index) throws DicomException
  {
    assertValid("write");
    assertNotNull(doc);
    assertNotNull(elem);
    // All values are written as one text node, so only index 0 is allowed.
    if (index != 0)
      throw new DicomException("DT index invalid", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    try
    {
      // Values are joined with a single backslash, which read(String) splits again.
      elem.appendChild(doc.createTextNode(String.join("\\", getAsStrings())));
    }
    catch (DOMException e)
    {
      throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_XML);
    }
  }

  public int compareTo(Object obj)
  {
    // Always throws, replacing the scalar comparison inherited from DicomDtNumber.
    throw new DicomAssertion("not implemented", DicomException.DT_ASSERTION_ERROR);
  }
}
