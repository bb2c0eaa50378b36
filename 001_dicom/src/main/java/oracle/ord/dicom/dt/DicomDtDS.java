package oracle.ord.dicom.dt;

import java.io.IOException;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * DS values are kept as trimmed decimal text and parsed only when read as a number.
 */
public class DicomDtDS extends DicomDtString
{
  //  constructor
  public DicomDtDS()
       {
         super (DS, 16);
       }


  String checkValue (String sval)
        throws DicomException
  {
    try
    {
      assertNotNull (sval);
      sval = sval.trim();
      
      //  Double.parseDouble accepts type suffixes such as 'd' or 'f',
      //  so the last character must be a digit or a dot.
      final int   substringLen = sval.length();
      // An empty string skips this check, and Double.parseDouble("") then throws
      // NumberFormatException, reported as error 53472. The last-character rule also rejects "NaN"
      // and "Infinity", as well as suffixed forms such as "1.5d".
      if (substringLen > 0)
      {
        char      substringLastChar = sval.charAt(substringLen - 1);
        if (false == Character.isDigit (substringLastChar) &&
                     substringLastChar != '.')
          throw new DicomException
                      (new NumberFormatException(), DicomException.DT_INVALID_VALUE);
      }
      
      //  Double.parseDouble validates the number format.
      Double.parseDouble (sval);

      // The length is checked after trimming and after parsing, so surrounding spaces do not
      // count.
      checkDefaultLength (sval.length());
      return sval;
    }
    catch (NumberFormatException e)
    {
      throw new DicomException (e, DicomException.DT_INVALID_VALUE);
    }
  }
  
  
  //  The length has already been read from the stream and is passed in.
  void read (DicomInputStream  stream,
             int               length)
       throws DicomException
  {
    try
    {
      //  We expect a multiple value "xx\yy\zz ..."
      String  values[] = stream.readStringDefault (length).split (BACKSLASH, -1);
      //  The last value may carry a trailing space padding it to an even
      //  length, so its length check allows one extra character.
      int         valueCount = values.length;
      //  If there is a single multivalue, no value is treated as the
      //  padded last one.  Otherwise, the last one is i == valueCount - 1.
      int         paddedIndex = (0 == valueCount - 1)? -1 : valueCount - 1;
      // Values other than the last must fit the default length untrimmed. The last of several may
      // exceed it by one, for its padding space.
      for ( int i = 0; i < valueCount; i++ )
      {
        //  Check each multivalue.
        if ( i != paddedIndex )
          checkDefaultLength (values[i].length());
        //  If there are more than 1 DS value and this is the last one, 
        //  we might have a single trailing space as described above.
        else if (i == paddedIndex)
          checkDefaultLength (values[i].length() - 1);
        values[i] = checkValue (values[i]);
      }
      m_data = values;
      m_count = valueCount;
      m_valid = true;
    }
    catch (IOException ex)
    {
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


  public float getAsFloat (int index)
  {
    assertValid ("getAsFloat");
    assertIndex (0, m_count - 1, index, "getAsFloat");

    // The value is parsed as a double and then narrowed, so a magnitude beyond float range becomes
    // infinity.
    return Double.valueOf (((String[])m_data)[index]).floatValue();
  }


  public double getAsDouble (int index)
  {
    assertValid ("getAsDouble");
    assertIndex (0, m_count - 1, index, "getAsDouble");

    return Double.parseDouble (((String[])m_data)[index]);
  }


  int _compareTo (double val)
  {
    assertValid ("_compareTo");
    final double  val1 = getAsDouble (0);
    
    //  Double.compare handles special values like NaN and infinity.
    return Double.compare (val1, val);
  }
  
  
  public int compareTo (Object o)
  {
    assertNotNull (o);
    
    // A non-DS argument causes a ClassCastException here. The negated _compareTo gives the sign of
    // this minus dt2.
    DicomDtDS         dt2 = (DicomDtDS) o;
    
    //  The comparison algorithm breaks down for multivalued DTs, so we have
    //  to make sure these are scalar DTs
    if (getNumEntry() != 1 || dt2.getNumEntry() != 1)
      throw new DicomAssertion ("comparing non-scalar DTs",
                                DicomException.DT_ASSERTION_ERROR);
    
    //  Negate the return value, so the sense of comparison is reversed.
    //  Also note that we are returning the sign of the difference.
    return Integer.signum (-1 * dt2._compareTo (getAsDouble (0)));
  }
}
