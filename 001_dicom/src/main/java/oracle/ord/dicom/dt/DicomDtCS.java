package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;

public class DicomDtCS extends DicomDtString
{
  //  constructor
  public DicomDtCS()
       {
         super (CS, 16);
       }


  /**
   * The value is trimmed before the length check, so padding spaces do not count toward the limit.
   */
  String checkValue (String value)
        throws DicomException
  {
    value = value.trim();
    int     nch = value.length();
    
    //  throw an exception immediately if length wrong
    checkDefaultLength (nch);
    
    //  Check each character: only upper case letters, digits, space and
    //  underscore are allowed.
    for (int i = 0; i < nch; i++)
    {
      // Lower-case letters are rejected, so "abc" fails while "ABC_1" passes.
      char ch = value.charAt (i);
      if (!((ch >= 'A' && ch <= 'Z') || (ch == 0x20) || (ch == '_') ||
            (ch >= '0' && ch <= '9')))
        throw new DicomException
                    ("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
    }
    return value;
  }


  //  The length has already been read from the stream and is passed in.
  void read (DicomInputStream  stream,
             int               length)
       throws DicomException
  {
    // The split limit of -1 keeps empty values, so the value count is always the backslash count
    // plus one.
    try
    {
      //  We expect a multiple value "xx\yy\zz ..."
      String  values[] = stream.readStringDefault(length).split (BACKSLASH, -1);
      //  The last value may carry a trailing space padding it to an even
      //  length, so its length check allows one extra character.
      int         valueCount = values.length;
      //  If there is a single multivalue, no value is treated as the
      //  padded last one.  Otherwise, the last one is i == valueCount - 1.
      int         paddedIndex = (0 == valueCount - 1)? -1 : valueCount - 1;
      for ( int i = 0; i < valueCount; i++ )
      {
        //  Check each multivalue
        if (i != paddedIndex)
          checkDefaultLength (values[i].length());
        //  If there are more than 1 CS value and this is the last one,
        //  we might have a single trailing space as described above.
        else if (i == paddedIndex)
          checkDefaultLength (values[i].length() - 1);
        // The stored value is the trimmed result, so the last value's padding space is removed
        // here.
        values[i] = checkValue (values[i]);
      }
      m_data = values;
      m_count = valueCount;
      m_valid = true;
    }
    catch (IOException ex)
    {
      s_log.logp (Level.FINEST, getDtClass(), "read", "IOException: ", ex);
      throw new DicomRuntimeException (ex, DicomException.DT_IO_READ);
    }
  }


  public void read (String str) throws DicomException
  {
    invalidate();
    assertNotNull (str);
    str = checkValue (str.trim());
    m_data = new String[1];
    ((String []) m_data)[0] = str;
    m_count = 1;
    m_valid = true;
  }
}
