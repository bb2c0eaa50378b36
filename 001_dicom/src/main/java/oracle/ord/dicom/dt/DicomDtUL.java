/*
 * Holds unsigned 32-bit values as a long array, read either as a run of 4-byte integers from a
 * DICOM stream or as one decimal string. A long is used because the range 0 to 4294967295 does not
 * fit in a Java int.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

public class DicomDtUL extends DicomDtNumber {

  /**
   * Inclusive range of an unsigned 32-bit integer that read(String) enforces; values above
   * Integer.MAX_VALUE are allowed.
   */
  private final static long UL_MIN = 0;
  private final static long UL_MAX = 4294967295L;

  public DicomDtUL() {
    super(UL, DT_UINT32, 4);
  }

  @Override
  void read(DicomInputStream stream, int len) throws DicomException  {
    try {
      // The result is used as the count of values to read; a negative result means the byte length
      // did not fit this type and is rejected below.
      int fixedLen = checkFixedLength(len);
      if (fixedLen < 0) {
          s_log.logp(Level.FINE, getDtClass(), "read(stream)", new Lazy<String>() {public String force() {return "invalid length: " + len;}});
          throw new DicomException("invalid length", DicomException.DT_INVALID_LENGTH);
      }

      long[] tmp = new long[fixedLen];
      for (int i = 0; i < fixedLen; i++) {
        // One value is read per count, so the stream advances by fixedLen entries.
        tmp[i] = stream.readUnsignedInt();
      }
      m_data = tmp;
      m_count = tmp.length;
      m_valid = true;
    } catch (IOException e) {
      s_log.logp(Level.FINE, getDtClass(), "read(Stream)", "IOException: ", e);
      throw new DicomException(e, DicomException.DT_IO_READ);
    }
  }

  @Override
  public void read(String v) throws DicomException {
    try {
      // Invalidating first means a parse or range failure leaves this object invalid rather than
      // holding its old value.
      invalidate();
      assertNotNull(v);
      // Parsing as long lets "4294967295" through while "4294967296" parses but fails the range
      // check; unparseable text such as "12a" is caught below and rethrown as DT_INVALID_VALUE.
      long value = Long.parseLong(v.trim());
      if (value < UL_MIN || value > UL_MAX) {
        s_log.logp(Level.FINE, getDtClass(), "read(String)", "value out of range");
        throw new DicomRuntimeException(new NumberFormatException(),
                                        DicomException.DT_INVALID_VALUE);
      }

      m_data = new long[] {value};
      m_count = 1;
      m_valid = true;
    } catch (NumberFormatException e) {
      throw new DicomException(e, DicomException.DT_INVALID_VALUE);
    }
  }
}
