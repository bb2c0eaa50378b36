package oracle.ord.dicom.dt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Data types containing an array of Strings.
 * The strings may or may not contain delimiters.
 */
abstract class DicomDtString extends DicomDt
{
   /**
    * Constructs a DicomDtString.
    * @param dtType concrete data type
    * @param defLength default length of one entry
    */
   DicomDtString(int dtType, int defLength)
   {
      // Stays invalid until a read succeeds; the getters assert validity, so they fail on a
      // freshly built instance.
      m_valid   = false;
      m_count   = 0;
      m_data    = null;
      m_dtType  = dtType;
      m_type    = DT_STRING;
      m_defLength = defLength;
   }


   /**
    * Is this DicomDtString non-empty?
    */
   @Override
   public boolean notEmpty()
   {
      if (!m_valid)
         return false;

      // return false if all strings are empty
      boolean allEmpty = true;
      // Stops at the first entry that has text; with m_count 0 the value counts as empty.
      for (int i=0; i < m_count && allEmpty; i++)
         if (getAsString(i).length() > 0)
            allEmpty = false;
      return !allEmpty;
   }


   /**
    * Validates a value and returns its canonical form.
    * The default accepts the value unchanged.
    * @param data value as Java String
    */
   String checkValue(String data) throws DicomException
   {
      return data;
   }


   /**
    * Creates an element holding the given value as text.
    * @param elem an html element name, e.g. p1
    * @param valStr the entity value encoded as a String before calling
    */
   Element makeElement(Document doc, String elem, String valStr)
                                                            throws DOMException
   {
      Element xmlElem = doc.createElementNS(
            DicomUtil.getRootElemNS(doc), elem);
      xmlElem.appendChild(doc.createTextNode(valStr));
      return xmlElem;
   }


   /**
    * Checks that the value of a string does not exceed the default length.
    * @param dlen length of string payload
    */
   void checkDefaultLength(int dlen)
   {
      // Over-length is passed to handleRuntimeException rather than thrown here as a
      // DicomException.
      if (dlen > m_defLength)
      {
         s_log.logp(Level.FINEST, getDtClass(), "checkDefaultLength",
                                                  "length > default");
         DicomException.handleRuntimeException("invalid length", DicomException.DICOM_EXCEPTION_INVALID_LENGTH, s_log);
      }
   }


   /**
    * Checks that the value of a string matches the required length.
    * @param dlen length of string payload
    * @param flen required length
    */
   void checkFixedLength(int dlen, int flen)
                                          throws DicomException
   {
      if (dlen != flen)
      {
         s_log.logp(Level.FINEST, getDtClass(), "checkFixedLength",
                                              "length != fixed");
         throw new DicomException("invalid length", DicomException.DT_INVALID_VALUE_LENGTH);
      }
   }


   /**
    * Checks that the value of a string contains only legal characters.
    * Removes trailing blanks.
    * @param data value as Java String
    */
   String checkTextValue(String data)
                                    throws DicomException
   {
      try {
         // Only trailing blanks (0x20) are trimmed; leading blanks are kept, and the trimmed tail
         // is not scanned.
         int ix = data.length();
         while (0 < ix && data.charAt(ix - 1) == 0x20)
            --ix;
         for (int i=0; i<ix; ++i)
         {
            char ch = data.charAt(i);
            // Allowed are 0x20..0xD7FF, LF, CR and 0xE000..0xFFFD. Tab, other controls and
            // surrogate halves are rejected, so characters outside the BMP fail. Example: "AB\r\n
            // " becomes "AB\r\n".
            if ((ch < 0x20 || ch > 0xD7FF)
                 && !(ch < 0x20 && (ch == 0x0A || ch == 0x0D))
                   && !(ch >= 0xE000 && ch <= 0xFFFD)
                  )
            {
               throw new DicomException("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
            }
         }
         // A new string is made only when something was trimmed.
         if (ix < data.length())
            data = data.substring(0, ix);
      }
      catch (IndexOutOfBoundsException e)
      {
         s_log.logp(Level.FINEST,
                         getDtClass(), "checkTextValue",
                         "IndexOutOfBoundsException: ", e);
         throw new DicomAssertion(e, DicomException.DT_ASSERTION_ERROR);
      }
      return data;
   }


   /**
    * Reads a value of the given length from the stream.
    * @param dis Reader
    * @param length number of entry bytes on the wire
    */
   @Override
   public void read(DicomInputStream dis, final long length)
                                                      throws DicomException
   {
      // Invalidate first, so a read that throws leaves this value invalid.
      invalidate();
      assertNotNull(dis);
      if (length < 0L)
      {
         s_log.logp(Level.FINE, getDtClass(), "read(stream)",
               new Lazy<String>() {
                  public String force()
                  {
                     return "invalid length: " + length;
                  }
               });
         throw new DicomException("invalid length", DicomException.DT_INVALID_LENGTH);
      }
      // The narrowing cast to int comes only after checkMaxLength has seen the full long length.
      checkMaxLength(length);
      read(dis, (int) length);
   }


   /**
    * Reads the entries of the concrete data type from the stream.
    * @param dis Reader
    * @param len number of entry bytes on the wire, not necessarily
    *        the number of logical characters if character set is not ASCII.
    */
   @Override
   abstract void read(DicomInputStream dis, int len) throws DicomException;


   /**
    * Reads a Java String and validates it with checkValue.
    * @param dis Reader
    * @param len number of entry bytes on the wire, not necessarily
    *        the number of logical characters if character set is not ASCII.
    */
   String readTextString(DicomInputStream dis, int len)
                                                      throws DicomException
   {
      try {
         return checkValue(dis.readStringExtended(len));
      }
      catch (IOException e)
      {
         s_log.logp(Level.FINEST,
                         getDtClass(), "readTextString",
                         "IOException: ", e);
         // IO failures surface as an unchecked DicomRuntimeException, not as a DicomException.
         throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
      }
   }


   /**
    * Checks that the value of a string contains only legal characters.
    * Removes leading and trailing blanks and control characters.
    * @param data value as Java String
    */
   String checkStringValue(String data)
                                      throws DicomException
   {
      int jbeg = 0;      // Find the first non-space character
      try {
         int jend = data.length();   // Find the last non-space character
         // Everything at or below 0x20 counts as blank, so control characters are stripped from
         // both ends along with spaces.
         while (jbeg < jend && data.charAt(jbeg) <= 0x20)
            ++jbeg;

         while (jbeg < jend && data.charAt(jend - 1) <= 0x20)
            --jend;

         // The length limit applies to the trimmed span, and is checked before the characters.
         // Example: "  AB\t" is checked as length 2 and returns "AB".
         checkDefaultLength(jend-jbeg);

         for (int i=jbeg; i<jend; ++i)
         {
            char ch = data.charAt(i);
            // Backslash is rejected because it separates entries; CR and LF inside the value are
            // rejected too.
            if ((ch < 0x20 || ch > 0xD7FF || ch == 0x5C)
               && !(ch >= 0xE000 && ch <= 0xFFFD)
               )
            {
               throw new DicomException("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
            }
         }
         if (jend - jbeg < data.length())
            data = data.substring(jbeg, jend);
      }
      catch (IndexOutOfBoundsException e)
      {
         s_log.logp(Level.FINEST, getDtClass(), "checkStringValue",
                                      "IndexOutOfBoundsException: ", e);
         throw new DicomAssertion(e, DicomException.DT_ASSERTION_ERROR);
      }
      return data;
   }


   /**
    * Reads a value from the stream, splits it on backslash, checks the
    * length and validates each entry.
    * @param dis Reader
    */
   String[] readStringsExtended(DicomInputStream dis, int len)
                                                      throws DicomException
   {
      String[] strs = null;
      try {
         // The limit -1 keeps trailing empty entries, so "A\\" yields two entries and the count
         // matches the delimiters.
         strs = dis.readStringExtended(len).split(BACKSLASH,-1);

         // Only the last of several entries may be one char over the default length, to allow for
         // the pad byte. A single entry (trail 0) gets no allowance. Example: with default 16, the
         // last of two entries may hold 17 chars.
         int trail = strs.length - 1;      // last entry may hold one pad byte
         if (0 == trail)
            trail = -1;

         for (int i=0; i<strs.length; ++i)
         {
            if (i != trail)
               checkDefaultLength(strs[i].length());
            else
               checkDefaultLength(strs[i].length() - 1);

            // Each entry is replaced by its canonical form, which subclasses may trim or reformat.
            strs[i] = checkValue(strs[i]);
         }
      }
      catch (IOException e)
      {
         s_log.logp(Level.FINEST, getDtClass(), "readStringsExtended",
                                             e.toString());
         throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
      }
      return strs;
   }


   /**
    * Gets the data in this data type as an array of strings.
    * Modifiable: a copy
    */
   @Override
   public String[] getAsStrings()
   {
      assertValid("getAsStrings");
      // A fresh array on every call; entries come through getAsString, so over-long ones are
      // truncated.
      String[] strs = new String[m_count];
      for (int j = 0; j < m_count; j++)
         strs[j] = getAsString(j);
      return strs;
   }


   /**
    * Gets the data in this data type as a String.
    * Values longer than the default length are truncated.
    * @param ix entry index to return
    */
   @Override
   public String getAsString(int ix)
   {
      assertValid("getAsString");
      assertIndex(0, m_count-1, ix, "getAsString");
      String s = ((String[])m_data)[ix];
      // Over-long values are reported and then cut. Example: default 16 and a 20-char value
      // returns the first 16 chars.
      if (s.length() > m_defLength)
      {
         DicomException.handleRuntimeException(" XML element value length "
                     + "longer than XSD allowed length", DicomException.DICOM_EXCEPTION_INVALID_LENGTH, s_log);
         s = s.substring(0, m_defLength);
      }
      return s;
   }


   /**
    * Add another entity of the same concrete type to this.
    * @param data DicomDt
    * @return true if the other datatype agrees and addition succeeds
    */
   @Override
   public boolean merge(DicomDt data)
   {
      try {
         // Both sides must be valid and of the same dtType, otherwise nothing changes and false is
         // returned.
         if (m_valid && data.isValid() && m_dtType == data.getDtType())
         {
            // Both arrays are copied before any field changes, so merging with itself just doubles
            // the entries.
            String[] ours = getAsStrings();
            String[] theirs = data.getAsStrings();
            int len = ours.length + theirs.length;
            String[] both = new String[len];
            System.arraycopy(ours, 0, both, 0, ours.length);
            System.arraycopy(theirs, 0, both, ours.length, theirs.length);
            m_count = len;
            m_data  = both;
            return true;
         }
         else
            return false;
      }
      catch (ArrayIndexOutOfBoundsException e)
      {                    // impossible arithmetic
         throw new DicomAssertion(e, DicomException.DT_ASSERTION_ERROR);
      }
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public byte[] getAsBytes()
   {
      throw new DicomRuntimeException(
         new ClassCastException(), DicomException.DT_CLASS_CAST_EXCEPTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public short[] getAsShorts()
   {
      throw new DicomRuntimeException(
         new ClassCastException(), DicomException.DT_CLASS_CAST_EXCEPTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public int[] getAsInts()
   {
      throw new DicomRuntimeException(
         new ClassCastException(), DicomException.DT_CLASS_CAST_EXCEPTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public long[] getAsLongs()
   {
      throw new DicomRuntimeException(
         new ClassCastException(), DicomException.DT_CLASS_CAST_EXCEPTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public float[] getAsFloats()
   {
      throw new DicomRuntimeException(
         new ClassCastException(), DicomException.DT_CLASS_CAST_EXCEPTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public double[] getAsDoubles()
   {
      throw new DicomRuntimeException(
         new ClassCastException(), DicomException.DT_CLASS_CAST_EXCEPTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public int getAsInt(int ix)
   {
      throw new DicomAssertion(
         new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public long getAsLong(int ix)
   {
      throw new DicomAssertion(
         new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public float getAsFloat(int ix)
   {
      throw new DicomAssertion(
         new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
   }


   /**
    * Not supported for string data types; always throws.
    */
   @Override
   public double getAsDouble(int ix)
   {
      throw new DicomAssertion(
         new ClassCastException(), DicomException.DICOM_EXCEPTION_ASSERTION);
   }


   /**
    * Compare value of two DicomDt objects as a String.
    */
   @Override
   public int compareTo(Object o)
   {
      assertNotNull(o);
      // A non-DicomDtString argument fails here with a ClassCastException.
      DicomDtString dds = (DicomDtString)o;

      // only allow comparing scalars of the same type
      if (getDtType() != dds.getDtType())
         throw new DicomAssertion(new ClassCastException(), DicomException.DT_ASSERTION_ERROR);

      if (getNumEntry() != 1 || dds.getNumEntry() != 1)
         throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);

      // signum reduces String.compareTo, which orders by UTF-16 code units, to -1, 0 or 1.
      return Integer.signum(getAsString(0).compareTo(dds.getAsString(0)));
   }


   /**
    * Get the Java Charset for this DicomDt.
    * @return Java Charset for this DicomDt
    */
   private String getJavaCharset(DicomOutputStream dos)
   {
      // Every dtType that writes or measures bytes must be listed here; any other type fails with
      // an assertion.
      switch (m_dtType)
      {
      // ascii
      case AE:
      case AS:
      case CS:
      case DA:
      case DS:
      case DT:
      case IS:
      case TM:
      case UI:
         return CS_DEFAULT;
      // the stream's replacement charset
      case LO:
      case LT:
      case PN:
      case SH:
      case ST:
      case UT:
         return dos.getReplacementCharset();
      default:
         throw new DicomAssertion(
               "invalid dtType for DtString", DicomException.DT_ASSERTION_ERROR);
      }
   }


   /**
    * Write the data out to a stream, and return the number of bytes.
    * Pads to even length with blanks, or with zero bytes for type 23.
    * @param dos Writer
    * @param length length from element header in bytes
    */
   @Override
   public int write(DicomOutputStream dos, int length)
                                                     throws DicomException
   {
      int bytesWritten = 0;
      int bytesToPad = 0;
      try {
         assertNotNull(dos);
         assertValid("write");
         if (length < 0)
            throw new DicomAssertion("negative length to write", DicomException.DICOM_EXCEPTION_ASSERTION);

         // 0 length element
         if (0 == length)
            return bytesWritten;

         // Entries are joined with backslashes and encoded in the charset chosen for this dtType.
         byte[] ba = concatAll().getBytes(getJavaCharset(dos));
         // Output is cut to the header length in bytes, not in characters.
         if (length < ba.length)
            bytesWritten = length;
         else
            bytesWritten = ba.length;
         dos.write(ba, 0, bytesWritten);
         // Pad from the written bytes up to the header length, plus one byte if that length is
         // odd. Example: length 5 and "ABC" writes 3 data bytes and 3 pad bytes, 6 in all.
         bytesToPad = length - bytesWritten;

         // elements must be even length
         if (1 == (length & 0x1)) 	// special case, odd length
            ++bytesToPad;

         // as needed, pad the result with data-type-specific trailing bytes
         if (bytesToPad > 0)
         {
            byte[] pad = new byte[bytesToPad];
            if (m_dtType != UI)
               Arrays.fill(pad, (byte)0x20); // space
            // otherwise the pad bytes stay 0x00

            dos.write(pad);
         }
      }
      catch (UnsupportedEncodingException e)
      {
         throw new DicomException(e, DicomException.DT_IO_WRITE);
      }
      catch (IOException e)
      {
         throw new DicomException(e, DicomException.DT_IO_WRITE);
      }
      // The returned count includes padding, so it can exceed the given length by one.
      return bytesWritten + bytesToPad;
   }


   @Override
   public int getByteLength(DicomOutputStream dos)
                                         throws DicomException
   {
      try {
         assertValid("getByteLength");
         // This is the unpadded byte count; write adds the even-length padding on top of it.
         return concatAll().getBytes(getJavaCharset(dos)).length;
      }
      catch (UnsupportedEncodingException e)
      {
         throw new DicomException(e, DicomException.DT_IO_WRITE);
      }
   }


   /**
    * Concatenates a string array into one string, separated by backslashes.
    * @return string consisting of the strings in the array separated by
    * backslashes
    */
   private String concatAll()
   {
      String[] al = getAsStrings();
      // An empty entry array yields an empty string; no backslash is added after the last entry.
      String data = new String();
      for (int i = 0; i < al.length; i++)
      {
         if (i > 0)
            data = data + "\\";
         data = data + al[i];
      }
      return data;
   }


   /**
    * Parses a given Date string in the format given in
    * pattern and converts to date time object
    * @return date time object
    */
   Date dateStringToDate(String data, String pattern)
   {
      try {
         // A new formatter per call, since SimpleDateFormat instances must not be shared between
         // threads; it is lenient and uses the default time zone.
         SimpleDateFormat sdf = new SimpleDateFormat(pattern);
         return sdf.parse(data);
      }
      catch (ParseException e)
      {
         s_log.logp(Level.FINEST, getDtClass(), "dateStringToDate",
                                           "ParseException: ", e);
         throw new DicomRuntimeException("date not canonical", DicomException.DT_ASSERTION_ERROR);
      }
   }
}
