/*
 * Holds DICOM signed 32-bit integers, read as 4-byte binary values from a stream or parsed from
 * one decimal string.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * Data Type: Signed Long (SL).
 */
public class DicomDtSL extends DicomDtNumber
{
  public DicomDtSL()
  {
    super(SL, DT_SINT32, 4);
  }

  void read(DicomInputStream stream, final int len)
  {
    try
    {
      // len must be a whole number of 4-byte ints: 8 bytes give two values, while 7 bytes give -1
      // and throw DT_INVALID_LENGTH.
      int sz = checkFixedLength(len);
      if (sz < 0)
      {
        s_log.logp(Level.FINE, getDtClass(), "read(Stream)", new Lazy<String>() {
          public String force() { return "invalid length: " + len; }});
        throw new DicomRuntimeException("invalid length", DicomException.DT_INVALID_LENGTH);
      }
      int[] tmp = new int[sz];
      for (int i = 0; i < sz; i++)
        tmp[i] = stream.readInt();
      m_data = tmp;
      m_count = sz;
      m_valid = true;
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINE, getDtClass(), "read(Stream)", "IOException: ", e);
      throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
    }
  }

  public void read(String s) throws DicomException
  {
    // "2147483648" overflows and is rethrown as DT_INVALID_VALUE; surrounding spaces are trimmed
    // first.
    try
    {
      invalidate();
      assertNotNull(s);
      // Only the signed 32-bit range parses.
      m_data = new int[] { Integer.parseInt(s.trim()) };
      m_count = 1;
      m_valid = true;
    }
    catch (NumberFormatException e)
    {
      throw new DicomException(e, DicomException.DT_INVALID_VALUE);
    }
  }
}
