/*
 * Holds DICOM single-precision floats, read either as 4-byte binary values from a stream or as one
 * decimal string.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * Data Type: Floating Point Single (FL).
 */
public class DicomDtFL extends DicomDtNumber
{
  public DicomDtFL()
  {
    this(FL);
  }

  // for OF, which stores the same 4-byte floats
  DicomDtFL(int dtType)
  {
    super(dtType, DT_FLOAT, 4);
  }

  void read(DicomInputStream stream, final int len)
  {
    try
    {
      // len must be a whole number of 4-byte floats: 12 bytes give three values, while 6 bytes
      // give -1 and throw DT_INVALID_LENGTH.
      int sz = checkFixedLength(len);
      if (sz < 0)
      {
        s_log.logp(Level.FINE, getDtClass(), "read(Stream)", new Lazy<String>() {
          public String force() { return "invalid length: " + len; }});
        throw new DicomRuntimeException("invalid length", DicomException.DT_INVALID_LENGTH);
      }
      float[] tmp = new float[sz];
      for (int i = 0; i < sz; i++)
        tmp[i] = stream.readFloat();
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
    try
    {
      invalidate();
      assertNotNull(s);
      // Only a single value is accepted; "1.5e3" parses to 1500.0, and a parse failure is rethrown
      // as the checked DicomException before m_valid is set.
      m_data = new float[] { Float.parseFloat(s.trim()) };
      m_count = 1;
      m_valid = true;
    }
    catch (NumberFormatException e)
    {
      throw new DicomException(e, DicomException.DT_INVALID_VALUE);
    }
  }
}
