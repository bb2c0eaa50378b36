/*
 * Holds DICOM IS (integer string) values as normalized decimal strings that fit in an int. Stream
 * input is split on backslashes and text input is one value; both go through checkValue, which
 * trims, checks the length and rewrites the number through Integer. getAsInt and getAsLong parse
 * the stored strings, and compareTo orders two single-valued instances numerically.
 */
package oracle.ord.dicom.dt;

import java.io.IOException;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;

/**
 * Data type: Integer String (IS).
 */
 @SuppressWarnings("oracle-restrict")
public class DicomDtIS extends DicomDtString
{
  public DicomDtIS()
  {
    super(IS, 12);
  }

 
  String checkValue(String s)
    throws DicomException
  {
    try
    {
      assertNotNull(s);

      s = s.trim();
      int len = s.length();
      // The length is checked before a leading '+' is removed, so the sign counts toward the
      // check.
      checkDefaultLength(len);

      if ((len > 1) && (s.charAt(0) == '+'))
      {
        s = s.substring(1);
      }

      // Parsing and printing normalize the text, e.g. "+007" becomes "7" and "-0012" becomes
      // "-12"; values outside the int range, or a lone "+", throw NumberFormatException.
      Integer x = Integer.valueOf(s);
      return x.toString();
    }
    catch (NumberFormatException e)
    {
      throw new DicomException(e, DicomException.DT_INVALID_VALUE);
    }
  }

  void read(DicomInputStream dis, int len)
    throws DicomException
  {
    try
    {
      String[] tmp = dis.readStringDefault(len).split(BACKSLASH, -1);
      int lastId = tmp.length - 1;
      // As in DT reading, only the last of several values gets one extra character of length
      // allowance.
      if (0 == lastId)
      {
        lastId = -1;
      }
      for (int i = 0; i < tmp.length; i++)
      {
        if (i != lastId)
        {
          checkDefaultLength(tmp[i].length());
        }
        else
        {
          checkDefaultLength(tmp[i].length() - 1);
        }
        tmp[i] = checkValue(tmp[i]);
      }

      m_data = tmp;
      m_count = tmp.length;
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
    invalidate();
    assertNotNull(s);
    String tmp = checkValue(s.trim());
    m_data = new String[]{tmp};
    m_count = 1;
    m_valid = true;
  }

  public int getAsInt(int n)
  {
    assertValid("getAsInt");
    assertIndex(0, m_count - 1, n, "getAsInt");
    // Stored strings already passed Integer.valueOf in checkValue, so parsing them again succeeds.
    return Integer.parseInt(((String[]) m_data)[n]);
  }


  public long getAsLong(int n)
  {
    assertValid("getAsLong");
    assertIndex(0, m_count - 1, n, "getAsLong");
    return Long.parseLong(((String[]) m_data)[n]);
  }

  int _compareTo(int i)
  {
    // Integer.compare avoids the overflow that subtracting two ints could cause.
    return Integer.compare(getAsInt(0), i);
  }

  public int compareTo(Object o)
  {
    assertNotNull(o);
    DicomDtIS s2 = (DicomDtIS) o;
    if ((1 == getNumEntry()) && (1 == s2.getNumEntry()))
    {
      // Negating s2's comparison against this value gives the sign of this minus s2.
      return Integer.signum(-1 * s2._compareTo(getAsInt(0)));

    }
    else
    {
      throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);
    }

  }
}
