package oracle.ord.dicom.dt;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every stored DA value is an 8-character "yyyyMMdd" string, whichever input form it came from.
 */
public class DicomDtDA extends DicomDtString
{
  private static final String XML_DATE_FORMAT = "yyyy-MM-dd";
  private static final String DICOM_DATE_FORMAT = "yyyyMMdd";
  //  Some DICOM files use the non-standard "yyyy'.'MM'.'dd" date format;
  //  it is accepted when reading binary values so those files can be read.
  private static final String DICOM_DATE_FORMAT_OLD = "yyyy'.'MM'.'dd";
 
  
  //  constructor
  public DicomDtDA()
       {
         super (DA, 8);
       }


  //  Parse a date string in one format and print it in another.  Dates
  //  that cannot be parsed in non-lenient mode (e.g., nonexistent month
  //  or invalid day for the month) are rejected.
  private String dateStringToDateString 
                   (final String inStr, final String inputFormat, final String outputFormat)
        throws ParseException
  {
    // A new SimpleDateFormat is created per call because instances are not safe to share between
    // threads. Parsing and formatting use the same default time zone, so the calendar day is
    // preserved.
    SimpleDateFormat  df = new SimpleDateFormat (inputFormat);
    //  Leniency is not desired.  Something like a nonexistent 32nd
    //  day is not permitted.
    df.setLenient (false);
    Date              dt = df.parse (inStr); 
    
    //  Now print out the valid string in a desired format.
    return new SimpleDateFormat (outputFormat).format (dt);
  }


  //  Check the date by parsing it according to its length.
  String checkValue (String value) 
        throws DicomException
  {
    try
    {
      // Both accepted lengths are rewritten to "yyyyMMdd", so stored values always share one
      // format. Any other length fails, including an empty value from a trailing backslash.
      // Non-lenient parsing rejects a 13th month or a 30th of February.
      int     nch = value.length();
      //  throw an exception immediately if length wrong
      if (8 == nch)
      {
        return dateStringToDateString 
                 (value, DICOM_DATE_FORMAT, DICOM_DATE_FORMAT);
      }
      else if (10 == nch)
      {
        //  non-standard dotted date format
        return dateStringToDateString 
                 (value, DICOM_DATE_FORMAT_OLD, DICOM_DATE_FORMAT);
      }
      else
        throw new DicomException ("invalid length", DicomException.DT_INVALID_VALUE_LENGTH);
    }
    catch (ParseException ex)
    {
      throw new DicomException ("invalid value", DicomException.DT_INVALID_VALUE);
    }
  }


  //  A DA element may hold multiple values separated by backslashes;
  //  each is checked and normalized to "yyyyMMdd".
  void read (DicomInputStream stream, int length) throws DicomException
  {
    try
    {
      String[]    dcmValues = 
                    stream.readStringDefault(length).split(BACKSLASH, -1);
      // Each value is checked untrimmed, so its length must be exactly 8 or 10.
      for (int i = 0; i < dcmValues.length; i ++)
        dcmValues[i] = checkValue (dcmValues[i]);
      m_data = dcmValues;
      m_count = dcmValues.length;
      m_valid = true;
    }
    catch (IOException e)
    {
      throw new DicomRuntimeException (e, DicomException.DT_IO_READ);
    }
  }
  
  
  //  This method expects a single XML date ("yyyy-MM-dd") and stores it
  //  in DICOM binary date form.
  public void read (String str) throws DicomException
  {
    invalidate();
    assertNotNull (str);
    try
    {
    str = str.trim();
    // Only the 10-character dashed XML form is accepted here; the DICOM forms are not.
    if (str.length() != 10)
      throw new DicomException ("invalid value", DicomException.DT_INVALID_VALUE);
    str = dateStringToDateString
             (str, XML_DATE_FORMAT, DICOM_DATE_FORMAT);
    m_data = new String[1];
    ((String[])m_data)[0] = str;
    m_count = 1;
    m_valid = true;
    }
    catch (ParseException ex)
    {
      throw new DicomException ("invalid value", DicomException.DT_INVALID_VALUE);
    }
  }


  //  write the value at index as an XML date text node
  void write (Document doc, Element ele, int index) throws DicomException
  {
    try
    {
      String    daValue = getAsString (index);
      // The stored "yyyyMMdd" value is written back as "yyyy-MM-dd".
      String    daXmlValue =
        dateStringToDateString 
          (daValue, DICOM_DATE_FORMAT, XML_DATE_FORMAT);
      ele.appendChild (doc.createTextNode (daXmlValue));
    }
    catch (ParseException ex)
    {
      throw new DicomException ("invalid value", DicomException.DT_INVALID_VALUE);
    }
    catch (DOMException e)
    {
      // A DOM failure is rethrown unchecked, while a parse failure stays a DicomException.
      throw new DicomRuntimeException (e, DicomException.DICOM_EXCEPTION_XML);
    }
  }
  

  int _compareTo (Date val)
  {
    assertNotNull (val);
    assertValid ("compare");

    Date    date1 =
              dateStringToDate (getAsString (0), DICOM_DATE_FORMAT);
    return date1.compareTo (val);
  }


  public int compareTo (Object o)
  {
    assertNotNull (o);
    
    DicomDtDA         dt2 = (DicomDtDA) o;
    
    //  The comparison algorithm breaks down for multivalued DTs, so we have
    //  to make sure these are scalar DTs
    if (getNumEntry() != 1 || dt2.getNumEntry() != 1)
      throw new DicomAssertion ("comparing non-scalar DTs",
                                DicomException.DT_ASSERTION_ERROR);
    
    // dt2._compareTo compares dt2's date with date1, so the negation gives the order of this
    // against dt2.
    Date    date1 = dateStringToDate (getAsString (0), DICOM_DATE_FORMAT);
    //  Negate the return value, so the sense of comparison is reversed.
    //  Also note that we are returning the sign of the difference.
    return Integer.signum (-1 * dt2._compareTo (date1));
  }
}
