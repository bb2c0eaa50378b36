package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AS values are fixed four-character "nnnx" strings, and there may be several per element.
 */
public class DicomDtAS extends DicomDtString
{
  //  constructor
  public DicomDtAS()
       {
         super (AS, 4);
       }


  //  Return the number of days represented by the age string.
  private int ageInDays (String str)
  {
    // checkValue guarantees three ASCII digits with no sign, so this parse cannot fail. Months
    // count as 31 days, so "002M" gives 62 and "012W" gives 84. The largest value, "999Y", is
    // 364635 days.
    int       nAge = Integer.parseInt (str.substring (0, 3));
    
    switch (str.charAt (3))
    {
      case 'D':
        return nAge;
      case 'W':
        return nAge * 7;
      case 'M':
        return nAge * 31;
      case 'Y':
        return nAge * 365;
    }
    
    //  we should never get here
    throw new DicomRuntimeException ("unknown age code", DicomException.DT_ASSERTION_ERROR);
  }
  

  //  We check only the overall length, and that the characters
  //  are from the valid set.  AS values are an ASCII string of the
  //  format "nnnx" where "nnn" is a number of the interval type
  //  given by "x", which is one of the following:
  //
  //    D -  days
  //    W -  weeks
  //    M -  months
  //    Y -  years
  String checkValue (String value)
        throws DicomException
  {

    try
    {
      //  Throw an exception immediately if length wrong
      checkFixedLength (value.length(), m_defLength);
      // Only '0' through '9' pass, so no sign or space can reach Integer.parseInt in ageInDays.
      for (int i = 0; i < 3; i++)
      {
        char ch = value.charAt (i);
        if ((ch < 0x30 || ch > 0x39))
          throw new DicomException
                      ("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
      }
      
      //  last character should be D, W, M, or Y
      switch (value.charAt (3))
      {
        case 'D':
        case 'W':
        case 'M':
        case 'Y':
          return value;
      }
      throw new DicomException
                  ("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
    }
    catch (IndexOutOfBoundsException e)
    {
      throw new DicomAssertion (e, DicomException.DT_ASSERTION_ERROR);
    }
  }


  //  The length has already been read from the stream and is passed in.
  void read (DicomInputStream  stream,
             int               length)
       throws DicomException
  {
    try
    {
      //  We expect a multiple value "nnnx\nnnnx\..."
      String[]    values;

      // The split limit of -1 keeps empty values, so a trailing backslash yields an empty last
      // value, which then fails the fixed-length check instead of being dropped.
      values = stream.readStringDefault (length).split (BACKSLASH, -1);
      
      //  The last value may carry a trailing space padding it to an even
      //  length; if it is one longer than the default length, trim it.
      int         valueCount = values.length;
      //  If there is a single multivalue, no value is treated as the
      //  padded last one.  Otherwise, the last one is i == valueCount - 1.
      int         paddedIndex = (0 == valueCount - 1)? -1 : valueCount - 1;
      // Only the last of several values is trimmed, and only when it is exactly one character
      // long, as in "030Y " becoming "030Y".
      for ( int i = 0; i < valueCount; i++ )
      {
        //  Check each multivalue
        if ((i == paddedIndex) &&
            (values[i].length() == m_defLength + 1))
          values[i] = values[i].trim();
        values[i] = checkValue (values[i]);
      }
      m_data = values;
      m_count = valueCount;
      m_valid = true;
    }
    catch (IOException ex)
    {
      s_log.logp (Level.FINEST, getDtClass(), "read", "IOException: ", ex);
      // The IOException is rethrown unchecked, although the method also declares DicomException.
      throw new DicomRuntimeException (ex, DicomException.DT_IO_READ);
    }
  }


  public String getAsString (int index, UserAttrTag.TAG_FIELD tagField)
  {
    // An index past the last value returns null instead of asserting.
    if (index >= m_count)
      return null;
    // Only these three fields are accepted. AgeInDays returns the day count as a decimal string,
    // and the other two return the stored text.
    if (tagField != UserAttrTag.TAG_FIELD.AgeInDays  &&
        tagField != UserAttrTag.TAG_FIELD.AgeString &&
        tagField != UserAttrTag.TAG_FIELD.NONE)
      throw new DicomAssertion ("Invalid code path, invalid field tag for AS type.",
                    DicomException.DICOM_EXCEPTION_ASSERTION);
    
    String      ret = ((String []) m_data)[index];
    if (tagField == UserAttrTag.TAG_FIELD.AgeString ||
        tagField == UserAttrTag.TAG_FIELD.NONE)
      return ret;
    else
      return Integer.toString (ageInDays (ret));
  }


  public void read (String str)
       throws DicomException
  {
    invalidate();
    assertNotNull (str);
    // The input is trimmed first, so " 030Y " is accepted as "030Y".
    str = checkValue (str.trim());
    m_data = new String[1];
    ((String []) m_data)[0] = str;
    m_count = 1;
    m_valid = true;
  }


  public boolean read (Element ele)
       throws DicomException
  {
    invalidate();
    assertNotNull (ele);
    assertTagName (ele.getLocalName(), "read(element)");
    NodeList      nl = ele.getElementsByTagName ("VALUE");
    // getElementsByTagName searches all descendants, so exactly one VALUE anywhere under ele is
    // required. The AGE_IN_DAYS written by write is ignored here.
    if (nl.getLength() != 1)
      throw new DicomException ("improper VALUE tag", DicomException.DT_INVALID_VALUE);
    read (DicomUtil.getTextNodeValue ((Element)nl.item(0)));
    return true;
  }

  
  public void write (Document doc, Element ele, int n) throws DicomException
  {
    assertValid ("write(Document, Element, int");
    assertNotNull (doc);
    assertNotNull (ele);
    assertIndex (0, m_count-1, n, "write(Document, Element, int");
    try
    {
      String    str = getAsString (n);
      ele.appendChild (makeElement (doc, "VALUE", str));
      // AGE_IN_DAYS is derived from VALUE with the same 31-day month and 365-day year.
      str = Integer.toString (ageInDays (str));
      ele.appendChild (makeElement (doc, "AGE_IN_DAYS", str));
    }
    catch (DOMException e)
    {
      throw new DicomException (e, DicomException.DICOM_EXCEPTION_XML);
    }
  }
  

  int _compareTo (int val)
  {
    assertValid ("_compareTo");
    // Both sides stay at or below 364635 days, so this subtraction cannot overflow.
    return ageInDays (getAsString (0)) - val;
  }


  public int compareTo (Object o)
  {
    assertValid ("compareTo");
    assertNotNull (o);
    
    // dt2._compareTo returns dt2 minus this, so negating gives this minus dt2. Example: this
    // "002W" (14) and dt2 "010D" (10) give -(10-14) = 4, and signum returns 1. "001M" and "031D"
    // compare as equal.
    DicomDtAS         dt2 = (DicomDtAS) o;
    
    //  The comparison algorithm breaks down for multivalued DTs, so we have
    //  to make sure these are scalar DTs
    if (getNumEntry() != 1 || dt2.getNumEntry() != 1)
      throw new DicomAssertion ("comparing non-scalar DTs",
                                DicomException.DT_ASSERTION_ERROR);
    
    //  Negate the return value, so the sense of comparison is reversed.
    //  Also note that we are returning the sign of the difference.
    return Integer.signum (-1 * dt2._compareTo (ageInDays (getAsString (0))));
  }
}
