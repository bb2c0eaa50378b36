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
 * Data type container class holds a time string.
 * See the superclass for most of the methods.
 */
public class DicomDtTM extends DicomDtString
{
   /**
    * Constructs the DicomDt wrapper for a Time array.
    */
   public DicomDtTM()
   {
      // Each time entry is limited to 16 chars. The canonical form built by checkValue is 13
      // chars, e.g. "102030.500000".
      super(TM, 16);
   }


   /**
    * Convert XML time string to normal DICOM format
    * @return DICOM time string
    */
   private String xmlTimeToDicomTime(String data)
                                             throws DicomException
   {
      // Converts XML time, optionally with a "+hh:mm" or "-hh:mm" offset, to "HHmmss.ffffff".
      String dcmzTime = "";
      try {
         data = data.trim();
         String offsetHHmm = "";
         String dateFormat = "";
         String fraction = "000000";
         String gmtTime;

         /**
          * Find GMT offset time if exists.
          */
        int tzplus = data.indexOf('+');
        if (-1 == tzplus)
           tzplus = data.indexOf('-');

         /**
          * If exists, remove GMT offset time.
          */
         if (tzplus != -1)
         {
            gmtTime = data.substring(tzplus);

            // The offset must be exactly 6 chars with the colon at position 3; "+01:00" becomes
            // "+0100" for the "Z" pattern.
            if ((6 != gmtTime.length()) || (':' != gmtTime.charAt(3)))
               throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);

            offsetHHmm = gmtTime.substring(0, 3) + gmtTime.substring(4);
            data = data.substring(0, tzplus);
         }

         /**
          * Translate xml time format into od dicom time format.
          */
         switch (data.length())
         {
            case 5:       // HH:mm
               dateFormat= "HH:mm";
               break;
            case 8:       // HH:mm:ss
               dateFormat= "HH:mm:ss";
               break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
               // Lengths 10..15 mean "HH:mm:ss." followed by 1 to 6 fraction digits.
               if ('.' != data.charAt(8))
                  throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
               fraction = data.substring(9);
               data = data.substring(0, 8);
               dateFormat = "HH:mm:ss";
               break;
            default:
               throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
         }

         /**
          * Attach GMT offset if exists and translate date.
          */
         if (tzplus != -1)
         {
            data = data + offsetHHmm;
            dateFormat = dateFormat + "Z";
         }
         SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

         /**
          * Check invalid date.  Because SimpleDateFormat allows non-strict
          * time format.
          */
         sdf.setLenient(false);
         Date dcmdate = sdf.parse(data);
         // Non-digit fractions throw NumberFormatException, which is reported below as an invalid
         // value.
         int fraInt = Integer.parseInt(fraction);
         if (fraInt < 0 || fraInt > 999999)
            throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);

         /**
          * Add 0s if less 6 chars in fraction of sec.
          */
         int dlen = fraction.length();
         if (dlen < 6)
                fraction = fraction + "000000".substring(dlen);

         /**
          * Get formated time string.
          */
         dateFormat = "HHmmss'." + fraction + "'";
         sdf = new SimpleDateFormat(dateFormat);
         dcmzTime = sdf.format(dcmdate);
      }
      catch (NumberFormatException e2)
      {
         throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      }
      catch (ParseException e)
      {
         throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      }
      return dcmzTime;
   }


   /**
    * Convert dicom time string to XML time format
    * @return XML time string
    */
   private String dicomTimeToXmlTime(String dcmzTime)
   {
      // Add ":" to mm and ss.
      return dcmzTime.substring(0,2) + ":" +
                    dcmzTime.substring(2,4) + ":" + dcmzTime.substring(4);
   }


   /**
    * Validate and reformat Time and return canonical result.
    * Signals an Exception if any class invariants are violated.
    * Accepts DICOM format time and XML format time with ":".
    * @param data Java String with only visible chars
    */
   @Override
   String checkValue(String data)
                                 throws DicomException
   {
      try {
         // The length limit is checked after trimming.
         data = data.trim();      // remove white space at front and back
         String dateFormat = "";
         checkDefaultLength(data.length());
         String fraction = "000000";
         int dlen;

         /** 
          * Check DICOM format time or xml time
          */
         if (-1 != data.indexOf(':')) // with ":" in time
         {
            dlen = data.length();
            switch (dlen)
            {
               case 5:           // HH:mm
                  dateFormat = "HH:mm";
                  break;
               case 8:           // HH:mm:ss
                  dateFormat = "HH:mm:ss";
                  break;
               case 10:
               case 11:
               case 12:
               case 13:
               case 14:
               case 15:
                  if ('.' != data.charAt(8))
                     throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
                  fraction = data.substring(9);
                  data = data.substring(0, 8);
                  dateFormat = "HH:mm:ss";
                  break;
               default:
                  throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
            }
         }
         else                         // DICOM format
         {
            dlen = data.length();
            switch (dlen)
            {
				// DICOM form accepts HH, HHmm, HHmmss or HHmmss. followed by 1 to 6 digits;
				// missing parts become zero, so "10" yields "100000.000000".
				case 2:
				   dateFormat= "HH";
				   break;
               case 4:
               	dateFormat = "HHmm";
               	break;
               case 6:
               	dateFormat = "HHmmss";
               	break;
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
                  if ('.' != data.charAt(6))
                     throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
                  fraction = data.substring(7);
                  data = data.substring(0, 6);
                  dateFormat = "HHmmss";
                  break;
				default:
				   throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
            }
         }
         SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

         /**
          * Check invalid date.  Because SimpleDateFormat allows non-strict
          * time format.
          */
         sdf.setLenient(false);
         Date dcmdate = sdf.parse(data);
         int fraInt = Integer.parseInt(fraction);
         if (fraInt < 0 || fraInt > 999999)
            throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);

         // Reformatting always gives six digits, whichever input form was parsed.
         data = new SimpleDateFormat("HHmmss").format(dcmdate);

         /**
          * Add 0s if less 6 chars in fraction of sec.
          */
         dlen = fraction.length();
         if (dlen < 6)
            fraction = fraction + "000000".substring(dlen);

         return data + "." + fraction;
      }
      catch (NumberFormatException e2)
      {
         throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      }
      catch (ParseException e)
      {
         throw new DicomException("invalid value", e, DicomException.DT_INVALID_VALUE);
      }
   }


   /**
    * Reads the backslash separated entries from the stream and validates
    * each of them with checkValue.
    */
   @Override
   void read(DicomInputStream dis, int len)
                                          throws DicomException
   {
      try {
         // Unlike readStringsExtended, this reads with the stream's default string decoding.
         String data = dis.readStringDefault(len);
         String[] strs = data.split(BACKSLASH,-1);

         int trail = strs.length - 1;   /* last entry may hold one pad byte */
         if (0 == trail)
            trail = -1;

         for (int i=0; i<strs.length; ++i)
         {
            if (i != trail)
               checkDefaultLength(strs[i].length());
            else
               checkDefaultLength(strs[i].length() - 1);

            strs[i] = checkValue(strs[i]);
         }
         // State is set only after every entry has passed checkValue.
         m_data = strs;
         m_count = strs.length;
         m_valid = true;
      }
      catch (IOException e)
      {
         throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
      }
   }


   /**
    * Reads a single value given in XML time format.
    */
   @Override
   public void read(String data)           // validates too
                                          throws DicomException
   {
      invalidate();
      assertNotNull(data);
      // Takes exactly one XML time; a backslash is not split and fails validation.
      data = xmlTimeToDicomTime(data.trim());
      String[] strs = new String[1];
      strs[0] = data;
      m_data = strs;
      m_count = 1;
      m_valid = true;
   }


   /**
    * Writes the entry at ix as XML time text to the given element.
    */
   @Override
   void write(Document doc, Element curElem, int ix)
                                          throws DicomException
   {
      try {
         curElem.appendChild(doc.createTextNode(dicomTimeToXmlTime(
                               getAsString(ix))));
      }
      catch (DOMException e)
      {
         throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_XML);
      }
   }


   /** 
    * compare this object with date, frac for < 0, = 0 and > 0.
    * @return int lt, eq, gt as <0, 0, >0
    */
   int _compareTo(Date date, String frac)
   {
      assertNotNull(date);
      assertValid("_compareTo");
      /**
       * This is a dicom format time. e.g. 110233.023000.
       * dateformat only accepts 3 digits in seconds.
       */
      String dstr = getAsString(0);
      // SimpleDateFormat takes milliseconds only, so "110233.023450" is parsed as "110233.023" and
      // "450" is compared separately.
      Date d =
      dateStringToDate(dstr.substring(0,10) , "HHmmss.SSS")
         ;
      int ct = d.compareTo(date);
      if (0 == ct)
      {
         // For equal milliseconds the result is the plain difference of the last three digits (up
         // to ±999), not just its sign; frac must hold those three digits.
         int first = Integer.parseInt(dstr.substring(10));
         int sec = Integer.parseInt(frac);
         ct = first - sec;
      }
      return ct;
   }


   /** 
    * Compare value of two DicomDt objects as a time
    */
   @Override
   public int compareTo(Object o)
   {
      assertNotNull(o);
      // A non-DicomDtTM argument fails here with a ClassCastException.
      DicomDtTM dds = (DicomDtTM)o;
      if (getNumEntry() != 1 || dds.getNumEntry() != 1)
         throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);

      /**
       * This is a dicom format time. e.g. 110233.023000.
       * dateformat only accepts 3 digits in seconds.
       */
      return Integer.signum((-1 * dds._compareTo(
	      dateStringToDate(getAsString(0).substring(0,10) , "HHmmss.SSS"),
		      getAsString(0).substring(10))));
   }
}
