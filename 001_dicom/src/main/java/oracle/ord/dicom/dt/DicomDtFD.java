/*
 * Holds DICOM FD values, doubles of 8 bytes each, read either as a run of doubles from a
 * DicomInputStream or as one decimal string. Both read paths fill a double array, and they set
 * m_data, m_count and m_valid only after every value has been read.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * Data Type: Floating Point Double (FD).
 */
 @SuppressWarnings("oracle-restrict")
public class DicomDtFD extends DicomDtNumber
{
  
  public DicomDtFD()
  {
    // 8 is the byte size of one double value.
    super(FD, DT_DOUBLE, 8);  //size = 8   
  }

  /**
   * Read the values from the stream.
   */
  void read(DicomInputStream stream, int len)
    throws DicomException
  {
    try
    {
      int sz = checkFixedLength(len);
      // A negative count from checkFixedLength marks an unusable byte length; the log message is
      // built inside the Lazy's force method rather than at the call.
      if (sz < 0)
      {
        s_log.logp(Level.FINE, // log level
                   getDtClass(), // sourceClass
                   "read(Stream)", // sourceMethod
                   new Lazy<String>()
                   {
                     @Override
                     public String force()
                     {
                       return "invalid length: " + len;
                     }
                   });
        throw new DicomRuntimeException("invalid length", DicomException.DT_INVALID_LENGTH);
      }
      double[] tmp = new double[sz];
      for (int i = 0; i < sz; i++)
      {
        // Reads sz doubles in sequence; an IOException partway leaves m_data unchanged.
        tmp[i] = stream.readDouble(); 
      }
      m_data = tmp;
      m_count = sz;
      m_valid = true;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new DicomAssertion(e, DicomException.DT_ASSERTION_ERROR);
    }
    catch (IOException e)
    {
      s_log.logp(Level.FINE, "DicomDtFD", "read", "IOException: ", e);
      throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
    }
  }

  public void read(String s)
    throws DicomException
  {
    try
    {
      invalidate();

      assertNotNull(s);

      // Double.parseDouble takes a single number, so multi-valued text such as "1\2" fails and
      // surfaces as DT_INVALID_VALUE.
      double d = Double.parseDouble(s.trim());
      double[] tmp = new double[1];
      tmp[0] = d;

      m_data = tmp;
      m_count = 1;
      m_valid = true;
    }
    catch (NumberFormatException e)
    {
      throw new DicomException(e, DicomException.DT_INVALID_VALUE);
    }
  }
}
