/*
 * Holds DICOM unsigned 16-bit values as ints, read through the shared unsigned-short stream reader
 * or parsed from one decimal string.
 */
package oracle.ord.dicom.dt;

import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * Data Type: Unsigned Short (US), kept as ints from 0 to 65535.
 */
public class DicomDtUS extends DicomDtNumber
{
  public DicomDtUS()
  {
    super(US, DT_UINT16, 2);
  }

  void read(DicomInputStream stream, int len)
  {
    readUnsignedShorts(stream, len);
  }

  public void read(String s) throws DicomException
  {
    try
    {
      invalidate();
      assertNotNull(s);
      int value = Integer.parseInt(s.trim());
      // An out-of-range value such as 70000 or -1 throws the unchecked DicomRuntimeException,
      // because the catch below only handles NumberFormatException.
      if (value < 0 || value > 65535)
      {
        s_log.logp(Level.FINE, getDtClass(), "read(String)", "value out of range");
        throw new DicomRuntimeException(new NumberFormatException(), DicomException.DT_INVALID_VALUE);
      }
      m_data = new int[] { value };
      m_count = 1;
      m_valid = true;
    }
    catch (NumberFormatException e)
    {
      throw new DicomException(e, DicomException.DT_INVALID_VALUE);
    }
  }
}
