package oracle.ord.dicom.dt;

import java.io.IOException;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * AE values are stored as a single string; checkValue runs on every read path, and m_valid becomes
 * true only after it returns.
 */
public class DicomDtAE extends DicomDtString
{
  //  constructor
  public DicomDtAE()
       {
         super (AE, 16);
       }


  /**
   * The character scan runs before trimming, so a tab or other control character anywhere in the
   * value is rejected, even at the ends.
   */
  String checkValue (String value)
                    throws DicomException
  {
    int     nch = value.length();
    char    ch;
    
    //  Check each character.  The allowed range is from hex 20 (space)
    //  to hex 7E (tilde), inclusive, except that the backslash is excluded
    //  due to its use as the multi-valued separator in the byte stream.
    for (int i = 0; i < nch; i++)
    {
      ch = value.charAt (i);
      if ((ch < 0x20) || (ch > 0x7E) || (ch == 0x5C))
        throw new DicomException
                    ("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
    }
      
    //  Leading and trailing spaces are trimmed on input.  The value is
    //  case sensitive, so it is not upcased.
    value = value.trim();
    // nch is recomputed because trimming may have shortened the value.
    nch = value.length();
    
    //  An empty value after trimming is rejected.
    if (nch == 0)
      throw new DicomException ("invalid value", DicomException.DT_INVALID_VALUE);
    
    return value;
  }


  //  The length has already been read from the stream and is passed in.
  void read (DicomInputStream  stream,
             int               length)
       throws DicomException
  {
    try
    {
      //  Throw an exception immediately if length greater than max
      checkDefaultLength (length);
      // Only one value is kept, and a backslash separator makes checkValue throw, so a
      // multi-valued AE in the stream is rejected.
      String str = stream.readStringDefault (length);
      m_data = new String[1];
      ((String []) m_data)[0] = checkValue (str);
      m_count = 1;
      m_valid = true;
    }
    catch (IOException ex)
    {
      throw new DicomException (ex, DicomException.DT_IO_READ);
    }
  }
  
  
  public void read (String str) throws DicomException
  {
    invalidate();
    assertNotNull (str);
    str = checkValue (str);
    // The length is checked after trimming here, so surrounding spaces do not count toward the
    // limit.
    checkDefaultLength (str.length());
    m_data = new String[1];
    ((String []) m_data)[0] = str;
    m_count = 1;
    m_valid = true;
  }
}
