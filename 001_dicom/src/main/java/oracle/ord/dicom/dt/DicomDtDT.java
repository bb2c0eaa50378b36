/*
 * Holds DICOM DT (date-time) values as normalized strings of the form yyyyMMddHHmmss.FFFFFF, and
 * converts them to and from the XML form yyyy-MM-dd'T'HH:mm:ss. Stream input is split on
 * backslashes and each value goes through checkValue, while XML text goes through
 * xmlDateTimeToDicomDateTime. Both paths parse with a non-lenient SimpleDateFormat and reformat
 * the result, so a UTC offset is folded into the JVM default time zone and then dropped. write
 * turns the stored form back into XML, and compareTo orders two single-valued instances by
 * millisecond date and then by the remaining digits.
 */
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
 * DICOM DT - Date Time.
 */
@SuppressWarnings("oracle-restrict")
public class DicomDtDT extends DicomDtString
{
 
  public DicomDtDT()
  {
    // 26 is the length of the longest accepted form, yyyyMMddHHmmss.FFFFFF+HHmm: 14 digits, a dot,
    // 6 fraction digits and a 5-character offset.
    super(DT, 26);
  }

  //yyyy-MM-dd'T'HH:mm:ss +-HH:mm
  private String xmlDateTimeToDicomDateTime(String s)
    throws DicomException
  {
    try
    {
      s = s.trim();
      int len = s.length();
      String tz = "";
      String s6 = s;
      String ms = "000000";
      // At least 19 characters are needed for yyyy-MM-dd'T'HH:mm:ss; a fraction or offset may
      // follow.
      if (len < 19)
      {
        throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      }

      // Searching from position 19 skips the hyphens inside the date, so only a sign after the
      // seconds counts as an offset.
      int index = s.indexOf('+', 19);
      if (-1 == index)
      {
        index = s.indexOf('-', 19);
      }
      if (index != -1)
      {
        // check time zone offset
        tz = s.substring(index);
        // The offset must be exactly +HH:mm; removing the colon turns "+05:30" into "+0530", the
        // form the Z pattern parses.
        if (tz.length() != 6 || tz.charAt(3) != ':')
        {
          throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
        }
        tz = tz.substring(0, 3) + tz.substring(4);
        s6 = s.substring(0, index);
      }
      
      //s6: yyyy-MM-dd'T'HH:mm:ss
      String format = "yyyy-MM-dd'T'HH:mm:ss";
      int len6 = s6.length();
      // A fraction needs a dot at position 19 and at least one digit after it, so "...05." alone
      // is rejected.
      if (len6 > 19)
      {
        if (s6.charAt(19) != '.')
        { 
          throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
        }
        if (len6 == 20)
        {
          throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
        }
        ms = s6.substring(20);
        s6 = s6.substring(0, 19);
      }
      // The compact offset is reattached only after the fraction has been cut away, so it sits
      // right after the seconds where the Z pattern expects it.
      if (index != -1)
      {
        s6 += tz;
        format += "Z";
      }
    
      SimpleDateFormat sdf = new SimpleDateFormat(format);
      sdf.setLenient(false);
      Date date = sdf.parse(s6);
      // The fraction is range-checked as an integer and right-padded with zeros to six digits,
      // e.g. "5" becomes "500000".
      int digit = Integer.parseInt(ms);
      if (digit < 0 || digit > 999999)
      {
        throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      }
      int mslen = ms.length();
      if (mslen < 6)
      {
        ms += "000000".substring(mslen);
      }
      // The fraction enters the output pattern as a quoted literal, and sdf2 formats in the
      // default time zone; "2020-01-02T03:04:05.5+01:00" therefore comes out as local time ending
      // in ".500000" with no offset.
      String format2 = "yyyyMMddHHmmss'." + ms + "'";
      SimpleDateFormat sdf2 = new SimpleDateFormat(format2);
      return sdf2.format(date);
    }
    catch (NumberFormatException e)
    {
      throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
    }
    catch (ParseException e)
    {
      throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
    }
  }

  /**
   * Convert date-time string to an xml date-time string, the dicom
   * date-time string has this format yyyyMMddHHmmss.FFFFFF. The xml 
   * date-time string has this format yyyy-MM-dd'T'HH:mm:ss.FFFFFF
   */
  private String dicomDateTimeToXmlDateTime(String s)
  {
    // Expects the normalized form stored by checkValue, e.g. "20200102030405.500000" becomes
    // "2020-01-02T03:04:05.500000", with seconds and fraction copied as one tail.
    return
      new StringBuilder(s.substring(0,  4)) // yyyy
                  .append("-")              // - 
                  .append(s.substring(4, 6)) // MM
                  .append("-")               // -
                  .append(s.substring(6,8))  // dd
                  .append("T")               // T
                  .append(s.substring(8, 10)) // HH
                  .append(":")                // :
                  .append(s.substring(10, 12)) //mm
                  .append(":")                 // :
                  .append(s.substring(12))    // ss.FFFFFF
                  .toString();
  }

  /**
   * Valid formats:
   * yyyy<br>
   * yyyyMM<br>
   * yyyyMMdd<br>
   * yyyyMMddHH<br>
   * yyyyMMddHHmm<br>
   * yyyyMMddHHmmss<br>
   * yyyyMMddHHmmss.FFFFFF<br>
   * yyyyMMddHHmmss.FFFFFF+-HHmm<br>
   * yyyyMMddHHmmss+-HHmm
   * 
   * Note:If the UTC offset is not included, then local time zone is assumed.
   */
  String checkValue(String s)
    throws DicomException
  {
    // The fraction and offset are split off first, and the length of what remains picks the parse
    // pattern.
    try
    {
      s = s.trim();
      int len = s.length();
      checkDefaultLength(len);

      String tz = "";

      String s6 = s;
      String ms = "000000";
      // The sign search starts at the dot; with no dot the start is -1, which String.indexOf
      // treats as 0, and since the compact date has no hyphens any sign found marks an offset.
      int index = s.indexOf('.');
      int index2 = s.indexOf('+', index);
      if (-1 == index2)
      {
        index2 = s.indexOf('-', index);
      }
      if (index2 != -1)
      {
        if (index2 + 1 == len)
        {
          throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
        }
        tz = s.substring(index2);
      }
      if (index != -1)
      {
        if (index + 1 == len)
        {
          throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
        }
        // split off the fraction, keep the time zone
        s6 = s.substring(0, index);
        // With an offset, ms is the text between the dot and the sign, and the offset is glued
        // back on; "20200102030405.12+0100" gives s6 "20200102030405+0100" and ms "12".
        if (index2 != -1)
        {
          ms = s.substring(index + 1, index2);
          s6 += tz;
        }
        else
        {
          ms = s.substring(index + 1);
        }
      }
     
      SimpleDateFormat sdf = null;
      // Each length maps to one pattern, where 19 means 14 digits plus a 5-character offset. An
      // offset on a shorter form, such as "20200102+0100" (length 13), falls to the default and is
      // rejected. Omitted fields take the parser defaults, so "2020" becomes
      // "20200101000000.000000".
      switch (s6.length())
      {
        case 4:
          sdf = new SimpleDateFormat("yyyy");
          break;
        case 6:
          sdf = new SimpleDateFormat("yyyyMM");
          break;
        case 8:
          sdf = new SimpleDateFormat("yyyyMMdd");
          break;
        case 10:
          sdf = new SimpleDateFormat("yyyyMMddHH");
          break;
        case 12:
          sdf = new SimpleDateFormat("yyyyMMddHHmm");
          break;
        case 14:
          sdf = new SimpleDateFormat("yyyyMMddHHmmss");
          break;
        case 19:
          // time zone
          sdf = new  SimpleDateFormat("yyyyMMddHHmmssZ");
          break;
        default:
          throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      }
      sdf.setLenient(false);
      Date date = sdf.parse(s6);

      // check remaining part(ms),yyyyMMddHHmmss.FFFFFF
      int digit = Integer.parseInt(ms);
      if (digit < 0 || digit > 999999)
      {
        throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      }
      int mslen = ms.length();
      if (mslen < 6)
      {
        ms += "000000".substring(mslen);
      }
      String format = "yyyyMMddHHmmss'." + ms + "'";
      SimpleDateFormat sdf2 = new SimpleDateFormat(format);
      return sdf2.format(date);
    }
    catch (NumberFormatException e)
    {
      throw new DicomException("invalid value", e, DicomException.DT_INVALID_VALUE);
    }
    catch (ParseException e)
    {
      throw new DicomException("invalid value", e, DicomException.DT_INVALID_VALUE);
    }
  }

  void read(DicomInputStream dis, int n)
    throws DicomException
  {
    try
    {
      // The -1 limit keeps trailing empty values, so the value count matches the
      // backslash-separated list.
      String[] s = dis.readStringDefault(n).split(BACKSLASH, -1);
      int lastId = s.length - 1;
      // Only when there are several values does the last one get one extra character of length
      // allowance; a single value sets lastId to -1, which matches no index, so its full length is
      // checked.
      if (0 == lastId)
      {
        lastId = -1;
      }

      for (int i = 0; i < s.length; i++)
      {
        if (i != lastId)
        {
          checkDefaultLength(s[i].length());
        }
        else
        {
          checkDefaultLength(s[i].length() - 1);
        }
        // Each value is replaced by its normalized form, so the stored strings differ from the raw
        // stream text.
        s[i] = checkValue(s[i]);
      }
      m_data = s;
      m_count = s.length;
      m_valid = true;
    }
    catch (IOException e)
    {
      throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
    }
  }

  public void read(String s)
    throws DicomException
  {
    // m_valid is set only after the conversion succeeds, so rejected text throws before any new
    // data is stored.
    invalidate();
    assertNotNull(s);
    
    s = xmlDateTimeToDicomDateTime(s);
    m_data = new String[]{s};
    m_count = 1;
    m_valid = true;
  }

  void write(Document document, Element element, int n)
    throws DicomException
  {
    try
    {
      String tmp = getAsString(n);
      // The stored normalized value at index n is turned back into XML form before it becomes the
      // element's text.
      tmp = dicomDateTimeToXmlDateTime(tmp);
      element.appendChild(document.createTextNode(tmp));
    }
    catch (DOMException e)
    {
      throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_XML);
    }
  }

  /**
   * Compares this instance's first value with a date of millisecond precision plus ms2, the other
   * value's trailing digits.
   */
  int _compareTo(Date date, String ms2)
  {
    assertNotNull(date);
    assertValid("compare");
    String s = getAsString(0);
    //yyyyMMddHHmmss.FFFFFF
    String s1 = s.substring(0, 18);
    Date date2 = dateStringToDate(s1, "yyyyMMddHHmmss.SSS");
    int x = date2.compareTo(date);
    if (0 == x)
    {
      String ms1 = s.substring(18);
      x = Integer.parseInt(ms1) - Integer.parseInt(ms2);
    }
    return x;
  }
  
  public int compareTo(Object o)
  {
    assertNotNull(o);
    DicomDtDT dt2 = (DicomDtDT) o;
    // Only single-valued instances compare: this side's date and trailing digits go to dt2, and
    // negating dt2's answer gives the sign of this minus dt2.
    if ((1 == getNumEntry()) && (1 == dt2.getNumEntry()))
    {
      String s = getAsString(0);
      //yyyyMMddHHmmss.FFFFFF
      String ms= s.substring(18);
      s = s.substring(0, 18);
      Date date = dateStringToDate(s, "yyyyMMddHHmmss.SSS");
      return Integer.signum(-1*dt2._compareTo(date,ms));
    }
    else
    {
      throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);
    }
   
  }

}
