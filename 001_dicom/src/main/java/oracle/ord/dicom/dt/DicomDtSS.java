/*
 * Holds DICOM signed 16-bit values as a short array, filled either from a binary stream or from
 * one decimal text string. Both read paths set m_data, m_count and m_valid together, and getAsInts
 * widens the stored shorts for callers that need ints.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * The data type class for Signed Short.
 */
public class DicomDtSS extends DicomDtNumber
{
  // constructor
  public DicomDtSS()
  {
    super(SS, DT_SINT16, 2);
    return;
  }

  // read the value in from the DICOM input stream.
  void read(DicomInputStream in, int len) 
  {
    try {
      int count = checkFixedLength(len);
      // A negative count from checkFixedLength is treated as an invalid length and aborts before
      // any member is changed.
      if (count < 0) {
        s_log.logp(Level.FINE, getDtClass(), "read", new Lazy<String>() {
          public String force() {
            return "invalid length: "+len; 
        }});
        throw new DicomRuntimeException("invalid length", DicomException.DT_INVALID_LENGTH);
      }
      short[] value = new short[count];
      for (int i=0; i<count; i++) {
        value[i] = in.readShort();
      }
      // Members are assigned only after every short is read, so an IOException partway leaves the
      // previous value in place.
      m_data = value;
      // set member data
      m_count = count;
      m_valid = true;
    }
    catch (IOException e) {
      s_log.logp(Level.FINE, getDtClass(), "read", "IOException: ", e);
      throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
    }
    return;
  }

  // read the value from text string 
  public void read(String value)
  {
    try {
     // reset
     invalidate();
     if (value == null) {
       s_log.logp(Level.FINE, getDtClass(), "read(String)", "NULL input");
       throw new DicomRuntimeException(new NullPointerException(),
                                       DicomException.DT_NULL_VALUE);
     } 
     // Exactly one value is accepted: " -12 " trims to -12, while "40000" is outside the short
     // range and ends as DT_INVALID_VALUE.
     short integer = Short.parseShort(value.trim());
     m_data = new short[1];
     ((short[])m_data)[0] = integer;
     m_count = 1;
     m_valid = true;
    }
    catch (NumberFormatException e) {
      throw new DicomRuntimeException(e, DicomException.DT_INVALID_VALUE);
    }
    return;
  }

  // get value as 32-bit integer numbers
  public int[] getAsInts()
  {
    assertValid("getAsInts");
    short[] sval = (short[])m_data;
    int[] value = new int[sval.length];
    // Widening keeps the sign, so -1 stays -1 rather than 65535.
    for (int i=0; i<sval.length; i++)
      value[i] = sval[i];
    return value;
  }

}
