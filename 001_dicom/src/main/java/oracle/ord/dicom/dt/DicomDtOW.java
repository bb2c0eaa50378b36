package oracle.ord.dicom.dt;

import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The data type class for Other-Word.
 */
public class DicomDtOW extends DicomDtNumber
{
  // constructor
  public DicomDtOW()
  {
    super(OW, DT_UINT16, 2);
    return;
  }

  // text representation is not supported for this data type.
  public String[] getAsStrings() 
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsStrings", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DT_ASSERTION_ERROR);
  }

  // text representation is not supported for this data type.
  public String getAsString(int index)
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsString", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DT_ASSERTION_ERROR);
  }

  // get as a 32-bit integer number. 
  public int getAsInt(int index) 
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsInt", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  // get as a 64-bit integer number. 
  public long getAsLong(int index) 
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsLong", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  // get as a float number. 
  public float getAsFloat(int index) 
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsFloat", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  // get as a double number. 
  public double getAsDouble(int index) 
  {
    s_log.logp(Level.FINE, getDtClass(), "getAsDouble", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  // read the value in from the DICOM input stream.
  void read(DicomInputStream in, int len) 
  {
    readUnsignedShorts(in, len);
    return;
  }

  // read the value from a text value.
  public void read(String v) 
  {
    s_log.logp(Level.FINE, getDtClass(), "read(String)", "not supported");
    throw new DicomAssertion("not supported", DicomException.DT_ASSERTION_ERROR);
  }

  // read the value from a base64-encoded string. 
  public void read(String v, int byte_order) throws DicomException 
  {
    // Surrounding whitespace is dropped before decoding; a null input fails here before any state
    // is touched.
    v = v.trim();
    byte[] bytes = DicomUtil.decodeBase64(v);
    int len = bytes.length;
    // The decoded byte count becomes a word count here; a negative result means the bytes do not
    // form whole 2-byte values, and that is reported as a decode failure.
    len = checkFixedLength(len);
    if (len < 0) 
      throw new DicomException("base64 decode failed", DicomException.DT_INVALID_VALUE);
    int[] data = new int[len];
    for (int i=0; i<len; i++) {
      // The mask keeps each byte unsigned so a byte such as 0x80 becomes 128, not -128, before the
      // two bytes are combined.
      int lo = bytes[2*i] & 0xff;
      int hi = bytes[2*i+1] & 0xff;
      data[i] = makeUnsignedShort(lo, hi, byte_order);
    }
    // Member state is set only after every word decodes, so a failed decode leaves the previous
    // data in place.
    m_data = data;
    // set member data
    m_count = len;
    m_valid = true;
    return;
  }

  // read the value from XML DOM NodeList
  public boolean read(NodeList nodes) throws DicomException
  {
    s_log.logp(Level.FINE, getDtClass(), "read(NodeList)", "not supported");
    throw new DicomAssertion("not supported", DicomException.DT_ASSERTION_ERROR);
 }

  // read the value from XML element
  public boolean read(Element node) throws DicomException
  {
    // The value is invalidated first, so a failure in the steps below leaves this object invalid
    // rather than half-filled.
    invalidate();
    assertNotNull(node);
    String tag = node.getLocalName();
    assertTagName(tag, "read(Element)");
    // get the endian info
    String ien = node.getAttribute("endian");
    // The byte order comes from the element's endian attribute and decides how the base64 bytes
    // pair into words.
    int byte_order = endianToByteOrder(ien);
    // read the data
    String v = DicomUtil.getTextNodeValue(node);
    read(v, byte_order);
    return true;
  }

  // get the binary value in an array of bytes
  public byte[] getAsBytes(int byte_order)
  {
    assertValid("getAsBytes(int)");
    // Only unsigned-short storage can be turned into bytes here; any other storage type is a cast
    // error.
    if (m_type != DT_UINT16) 
      throw new DicomRuntimeException(new ClassCastException(), 
                                      DicomException.DT_CLASS_CAST_EXCEPTION);
    int[] us_val = (int[])m_data;
    int len = us_val.length;
    byte[] bytes = new byte[len*2];
    // Byte order 0 puts the low byte first: 0x1234 becomes 34 12. Byte order 1 puts the high byte
    // first: 0x1234 becomes 12 34. Any other value is rejected.
    if (byte_order == DicomInputStream.BYTE_ORDER_LE) {
      // little endian
      for (int i=0; i<len; i++) {
        bytes[2*i] = (byte)(us_val[i] & 0xff);
        bytes[2*i+1] = (byte)((us_val[i] & 0xff00) >> 8);
      }
    }
    else if (byte_order == DicomInputStream.BYTE_ORDER_BE) {
      // big endian
      for (int i=0; i<len; i++) {
        bytes[2*i] = (byte)((us_val[i] & 0xff00) >> 8);
        bytes[2*i+1] = (byte)(us_val[i] & 0xff);
      }
    }
    else
      throw new DicomAssertion("invalid byte order", DicomException.DICOM_EXCEPTION_ASSERTION);

    return bytes;
  }

  // write data to DOM Document and Element
  public void write(Document doc, Element element, int index) 
    throws DicomException
  {
    assertValid("write");
    assertNotNull(doc);
    assertNotNull(element);
    // Index 0 is the only index accepted, since the whole word array is written as one text node.
    if (index != 0) 
      throw new DicomException("DT index invalid", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    try {
      // encode raw image data into base64 text
      Text text = doc.createTextNode(DicomUtil.encodeBase64(getAsBytes(DicomInputStream.BYTE_ORDER_LE)));
      element.appendChild(text);
    }
    catch (DOMException e) {
      throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_XML);
    }
    return;
  }

  // implement Comparable
  public int compareTo(Object another) 
  {
    throw new DicomAssertion("not implemented", DicomException.DT_ASSERTION_ERROR);
  }

}
