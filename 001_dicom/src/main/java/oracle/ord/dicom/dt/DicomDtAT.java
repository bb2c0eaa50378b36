package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.util.Lazy;

/**
 * AT values are stored as a flat int array of group/element pairs. m_count counts pairs, so the
 * array length is always 2 * m_count.
 */
public class DicomDtAT extends DicomDtNumber
{
  //  constructor
  public DicomDtAT()
       {
         //  The data value is a pair of shorts represented as an array of ints.
         //  The array length is twice the (multiplicity) count.
         super (AT, DT_UINT16, 4);
       }


  //  The length we get is in bytes.  Each value occupies 2 shorts.
  void read (DicomInputStream stream, final int length)
  {
    try
    {
      //  AT values are pairs of unsigned shorts: group number followed
      //  by element number.
      final int     count = checkFixedLength (length);
      // A negative count from checkFixedLength is treated as an invalid length.
      if (count < 0)
      {
        s_log.logp (Level.FINE, getDtClass(), "read(stream)", 
                    new Lazy<String>()
                    {
                      public String force()
                             {
                               return "invalid length: " + length;
                             }
                    });
        throw new DicomRuntimeException ("invalid length", DicomException.DT_INVALID_LENGTH); 
      }
      int   nSh = count * 2;
      int   sh[] = new int[nSh];
      // Each pair is two unsigned shorts of 2 bytes each. readUnsignedShort yields 0 to 65535, so
      // there is no sign extension.
      for (int i = 0; i < nSh; i++)
        sh[i] = stream.readUnsignedShort();
      m_data = sh;
      m_count = count;
      m_valid = true;
    }
    catch (IOException e)
    {
      throw new DicomRuntimeException (e, DicomException.DT_IO_READ);
    }
  }
  
  
  //  The string form of an AT value is 8 hex digits with no "0x" prefix:
  //  4 for the group number followed by 4 for the element number.
  public void read (String str)
  {
    try
    {
      invalidate();
      assertNotNull (str);
      // The value must be exactly 8 hex digits after trimming. Example: "0008ABCD" gives {0x0008,
      // 0xABCD}. Non-hex digits raise NumberFormatException, which becomes error 53472 below.
      str = str.trim();
      //  If not 8 char w/o "0x" prefix, then invalid.
      //  It is illegal to use '-' sign anywhere.
      if (8 != str.length())
        throw new DicomRuntimeException (new NumberFormatException (), DicomException.DT_INVALID_VALUE);
      if (str.indexOf ('-') >= 0)
        throw new DicomRuntimeException (new NumberFormatException (), DicomException.DT_INVALID_VALUE);

      int[]         sh = new int[2];
      sh[0] = Integer.parseInt (str.substring (0, 4), 16);
      sh[1] = Integer.parseInt (str.substring (4), 16);
      
      m_data = sh;
      m_count = 1;
      m_valid = true;
    }
    catch (NumberFormatException ex)
    {
      throw new DicomRuntimeException (ex, DicomException.DT_INVALID_VALUE);
    }
  }


  /**
   * AT values have no single numeric form, so all four numeric getters always throw.
   */
  public int getAsInt (int index)
  {
    throw new DicomAssertion (new ClassCastException(), DicomException.DT_ASSERTION_ERROR);
  }
  
  
  public long getAsLong (int index)
  {
    throw new DicomAssertion (new ClassCastException(), DicomException.DT_ASSERTION_ERROR);
  }


  public float getAsFloat (int index)
  {
    throw new DicomAssertion (new ClassCastException(), DicomException.DT_ASSERTION_ERROR);
  }


  public double getAsDouble (int index)
  {
    throw new DicomAssertion (new ClassCastException(), DicomException.DT_ASSERTION_ERROR);
  }


  public String getAsString (int index)
  {
    assertValid ("getAsString");
    assertIndex (0, m_count-1, index, "getAsString(index)");
    
    int[]     sh = (int[])m_data;
    // Value index i maps to the array slots 2i (group) and 2i+1 (element).
    return makeATString (sh[2 * index], sh[2 * index + 1]);
  }
  
  
  public String[] getAsStrings()
  {
    assertValid ("getAsStrings");

    String[]    val = new String[m_count];
    int[]       sh = (int[])m_data;
    
    for (int i = 0; i < m_count; i++)
      val[i] = makeATString (sh[2 * i], sh[2 * i + 1]);
    return val;
  }
  
  
  //  turn two 16-bit numbers into an AT string
  private String makeATString (int first, int second)
  {
    //  build the 8-character hex string, each number padded to 4 digits,
    //  with the first number first
    String firstStr = "0000" + Integer.toHexString (first).toUpperCase (Locale.US);
    // Four zeros are prefixed and the last four characters kept. Example: 0x8 becomes "00008",
    // then "0008". Both read paths keep values at or below 0xFFFF, so no digits are lost.
    String secondStr = "0000" + Integer.toHexString (second).toUpperCase (Locale.US);
    return firstStr.substring (firstStr.length() - 4) + 
           secondStr.substring (secondStr.length() - 4);
  }
  
  
  public boolean merge (DicomDt dt)
  {
    try
    {
      if (!m_valid || !dt.isValid())
        return false;
      // Only two valid AT values of the same dt type merge. The other value's pairs are appended
      // after this one's.
      if (m_dtType != dt.getDtType())
        return false;
  
      int[]     a1 = (int[])this.m_data;
      int[]     a2 = dt.getAsInts();
  
      int[]     a = new int[a1.length + a2.length];
      int       i = 0;
      for (i = 0; i < a1.length; i++)
        a[i] = a1[i];
      for (int j = 0; j < a2.length; j++)
          a[i+j] = a2[j];
      // The count is recomputed from the array length, since both arrays hold whole pairs.
      this.m_count = a.length / 2;
      this.m_data = a;
      return true;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      throw new DicomAssertion (e, DicomException.DT_ASSERTION_ERROR);
    }
    catch (ClassCastException e)
    {
      throw new DicomAssertion (e, DicomException.DT_ASSERTION_ERROR);
    }

  }


  public int compareTo (Object o)
  {
    assertNotNull (o);
    
    DicomDtAT       dt2 = (DicomDtAT) o;
    
    //  The comparison algorithm breaks down for multivalued DTs, so we have
    //  to make sure these are scalar DTs
    if (getNumEntry() != 1 || dt2.getNumEntry() != 1)
      throw new DicomAssertion ("comparing non-scalar DTs",
                                DicomException.DT_ASSERTION_ERROR);
    
    int[]     val1 = this.getAsInts();
    int[]     val2 = dt2.getAsInts();
    // The group is compared first, then the element. Both are at most 0xFFFF, so subtraction
    // cannot overflow. The raw difference is returned, not its sign. Example: 0x0010 against
    // 0x0008 gives 8.
    int       comp = val1[0] - val2[0];
    if (comp == 0)
      //  only worry about second value if the first was matching
      comp = val1[1] - val2[1];
    return comp;
  }
}
