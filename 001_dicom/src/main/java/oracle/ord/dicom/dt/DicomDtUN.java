/*
 * Holds a value of unknown type as a raw byte array. A stream read copies the bytes as they are, a
 * string read decodes Base64, and XML output writes the whole array back as one Base64 text node.
 * The numeric getters, XML NodeList input and compareTo all throw instead of converting, so
 * callers can only move the bytes around.
 */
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

public class DicomDtUN extends DicomDtNumber {

  public DicomDtUN() {
    super(UN, DT_BYTE, 1);
  }

  /**
   * Each byte is one entry, so any length is accepted as the count unchanged instead of being
   * checked against a fixed element size.
   */
  @Override
  int checkFixedLength(int len) {
    return len;
  }

  @Override
  public int getAsInt(int index) {
    // The bytes have no known numeric layout, so every numeric getter refuses with a
    // ClassCastException cause rather than guessing a conversion.
    s_log.logp(Level.FINE, getDtClass(), "getAsInt", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  @Override
  public long getAsLong(int index) {
    s_log.logp(Level.FINE, getDtClass(), "getAsLong", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  @Override
  public float getAsFloat(int index) {
    s_log.logp(Level.FINE, getDtClass(), "getAsFloat", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  @Override
  public double getAsDouble(int index) {
    s_log.logp(Level.FINE, getDtClass(), "getAsDouble", "dt cast error");
    throw new DicomAssertion(new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  @Override
  void read(DicomInputStream stream, int len) {
    readBytes(stream, len);
  }

  @Override
  public void read(String v) throws DicomException {
    invalidate();
    assertNotNull(v);
    // Base64 text that decodes to no bytes, such as an empty string, is rejected, so a valid value
    // always holds at least one byte.
    byte[] arr = DicomUtil.decodeBase64(v.trim());
    if (arr.length == 0) {
      s_log.logp(Level.FINE, getDtClass(), "read(String)", "empty input");
      throw new DicomRuntimeException("invalid value", DicomException.DT_INVALID_VALUE);
    }
    m_data = arr;
    m_count = arr.length;
    m_valid = true;
  }

  @Override
  public boolean read(NodeList xmlElem) throws DicomException {
    s_log.logp(Level.FINE, getDtClass(), "read(NodeList)", "not supported");
    throw new DicomAssertion("not supported", DicomException.DT_ASSERTION_ERROR);
  }

  @Override
  public void write(Document d, Element n, int index) throws DicomException {
    assertValid("write");
    assertNotNull(d);
    assertNotNull(n);
  
    // The whole byte array is one value, so index 0 is the only entry that can be written.
    if (index != 0) {
      throw new DicomException ("DT index invalid", DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    }

    try {
      // The cast relies on m_data holding a byte array, as read(String) stores it.
      n.appendChild(d.createTextNode(DicomUtil.encodeBase64((byte[])m_data)));
    } catch (DOMException e) {
      // DOM failures are wrapped as an unchecked XML error rather than added to the checked
      // DicomException path.
      throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_XML);
    }
  }   

  // compare
  @Override
  public int compareTo(Object ent) {
    // not implemented.
    throw new DicomAssertion("not implemented", DicomException.DT_ASSERTION_ERROR);
  }
}
