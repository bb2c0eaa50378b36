package oracle.ord.media.metadata.img;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.codec.TIFFField;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaHandler;
import oracle.ord.media.metadata.Utils;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * Class implement EXIF handler interface
 */
public class MetaEXIF implements MetaHandler
{
  // image format requested by the caller
  private int             m_imgFormat   = 0;

  // stream and IFD directories of the image being processed
  private SeekableStream  m_instr       = null;
  private TIFFDirectory   m_ifdTiff     = null;
  private TIFFDirectory   m_ifdExif     = null;
  private TIFFDirectory   m_ifdGps      = null;
  private TIFFDirectory   m_ifdInterop  = null;

  /*-------------------------------------------------------------------------
  // local definitions
  //------------------------------------------------------------------------*/

  private static DebugPrinter debugPrinter= new DebugPrinter(3);

    private static int  EXIF_TAG        = 0x8769;
    private static int  GPS_TAG         = 0x8825;
    private static int  INTEROPERABILITY_TAG = 0xA005;

    private int m_exifVersion = 0;
    private static int EXIF_V21 = 210;
    private static int EXIF_V22 = 220;
    private static int EXIF_V221 = 221;

  // map tag name to string name

    private HashMap m_mapCurrent = null;
    private HashSet<Integer> m_mapSeen = null;

  private static HashMap<Integer, String> m_mapTiff= new HashMap<>();
  private static HashMap<Integer, String> m_mapExif= new HashMap<>();
  private static HashMap<Integer, String> m_mapGps = new HashMap<>();
  private static HashMap<Integer, String> m_mapInterop = new HashMap<>();

  // EXIF spec. for DATE fields
  private static final int    SECONDS_PER_DAY = (24*60*60);
  private static final String EXIF_DATE_FORMAT= "yyyy:MM:dd HH:mm:ss";
  private static final String EXIF_GPS_DATE_FORMAT= "yyyy:MM:dd";
  private static final String EXIF_GPS_TIME_FORMAT= "yyyy:MM:dd HH:mm:ss.SSS";
  
  // replacement char
  private static final char EXIF_REPLACEMENT_CHAR= ' ';

  private static HashMap<Integer, String> mapLightSource = new HashMap<>();
  private static HashMap<Integer, String> mapSensingMethods = new HashMap<>();

  static 
  {
    mapSensingMethods.put(new Integer(1), "Not defined");
    mapSensingMethods.put(new Integer(2), "One-chip color area");
    mapSensingMethods.put(new Integer(3), "Two-chip color area");
    mapSensingMethods.put(new Integer(4), "Three-chip color area");
    mapSensingMethods.put(new Integer(5), "Color sequential area");
    mapSensingMethods.put(new Integer(7), "Trilinear");
    mapSensingMethods.put(new Integer(8), "Color sequential trilinear");
    mapLightSource.put(new Integer(0),    "unknown");
    mapLightSource.put(new Integer(1),    "Daylight");
    mapLightSource.put(new Integer(2),    "Fluorescent");
    mapLightSource.put(new Integer(3),    "Tungsten");
    mapLightSource.put(new Integer(4),    "Flash");
    mapLightSource.put(new Integer(9),    "Fine weather");
    mapLightSource.put(new Integer(10),   "Cloudy weather");
    mapLightSource.put(new Integer(11),   "Shade");
    mapLightSource.put(new Integer(12),   "Daylight fluorescent"); 
    mapLightSource.put(new Integer(13),   "Day white fluorescent");
    mapLightSource.put(new Integer(14),   "Cool white fluorescent");
    mapLightSource.put(new Integer(15),   "White fluorescent");
    mapLightSource.put(new Integer(17),   "Standard light A");
    mapLightSource.put(new Integer(18),   "Standard light B");
    mapLightSource.put(new Integer(19),   "Standard light C");
    mapLightSource.put(new Integer(20),   "D55");
    mapLightSource.put(new Integer(21),   "D65");
    mapLightSource.put(new Integer(22),   "D75");
    mapLightSource.put(new Integer(23),   "D50");
    mapLightSource.put(new Integer(24),   "ISO studio tungsten");
    mapLightSource.put(new Integer(255),  "other light source");

    m_mapTiff.put(new Integer(0x0100), "ImageWidth");
    m_mapTiff.put(new Integer(0x0101), "ImageLength");
    m_mapTiff.put(new Integer(0x0102), "BitsPerSample");
    m_mapTiff.put(new Integer(0x0103), "Compression");
    m_mapTiff.put(new Integer(0x0106), "PhotometricInterpretation");
    m_mapTiff.put(new Integer(0x0112), "Orientation");
    m_mapTiff.put(new Integer(0x0115), "SamplesPerPixel");
    m_mapTiff.put(new Integer(0x011C), "PlanarConfiguration");
    m_mapTiff.put(new Integer(0x0212), "YCbCrSubSampling");
    m_mapTiff.put(new Integer(0x0213), "YCbCrPositioning");
    m_mapTiff.put(new Integer(0x011A), "XResolution");
    m_mapTiff.put(new Integer(0x011B), "YResolution");
    m_mapTiff.put(new Integer(0x0128), "ResolutionUnit");
    m_mapTiff.put(new Integer(0x0111), "StripOffsets");
    m_mapTiff.put(new Integer(0x0116), "RowsPerStrip");
    m_mapTiff.put(new Integer(0x0117), "StripByteCounts");
    m_mapTiff.put(new Integer(0x0201), "JPEGInterchangeFormat");
    m_mapTiff.put(new Integer(0x0202), "JPEGInterchangeFormatLength");
    m_mapTiff.put(new Integer(0x012D), "TransferFunction");
    m_mapTiff.put(new Integer(0x013E), "WhitePoint");
    m_mapTiff.put(new Integer(0x013F), "PrimaryChromaticities");
    m_mapTiff.put(new Integer(0x0211), "YCbCrCoefficients");
    m_mapTiff.put(new Integer(0x0214), "ReferenceBlackWhite");
    m_mapTiff.put(new Integer(0x0132), "DateTime");
    m_mapTiff.put(new Integer(0x010E), "ImageDescription");
    m_mapTiff.put(new Integer(0x010F), "Make");
    m_mapTiff.put(new Integer(0x0110), "Model");
    m_mapTiff.put(new Integer(0x0131), "Software");
    m_mapTiff.put(new Integer(0x013B), "Artist");
    m_mapTiff.put(new Integer(0x8298), "Copyright");
    // sub-directories
    m_mapTiff.put(new Integer(0x8769), "ExifIfd");
    m_mapTiff.put(new Integer(0x8825), "GpsIfd");
    m_mapTiff.put(new Integer(0xA005), "InteroperabilityIfd");
    
    m_mapExif.put(new Integer(0x9000), "ExifVersion");
    m_mapExif.put(new Integer(0xA000), "FlashpixVersion");
    m_mapExif.put(new Integer(0xA001), "ColorSpace");
    m_mapExif.put(new Integer(0x9101), "ComponentsConfiguration");
    m_mapExif.put(new Integer(0x9102), "CompressedBitsPerPixel");
    m_mapExif.put(new Integer(0xA002), "PixelXDimension");
    m_mapExif.put(new Integer(0xA003), "PixelYDimension");
    m_mapExif.put(new Integer(0x927C), "MakerNote");
    m_mapExif.put(new Integer(0x9286), "UserComment");
    m_mapExif.put(new Integer(0xA004), "RelatedSoundFile");
    m_mapExif.put(new Integer(0x9003), "DateTimeOriginal");
    m_mapExif.put(new Integer(0x9004), "DateTimeDigitized");
    m_mapExif.put(new Integer(0x9290), "SubSecTime");
    m_mapExif.put(new Integer(0x9291), "SubSecTimeOriginal");
    m_mapExif.put(new Integer(0x9292), "SubSecTimeDigitized");
    m_mapExif.put(new Integer(0x829A), "ExposureTime");
    m_mapExif.put(new Integer(0x829D), "FNumber");
    m_mapExif.put(new Integer(0x8822), "ExposureProgram");
    m_mapExif.put(new Integer(0x8824), "SpectralSensitivity");
    m_mapExif.put(new Integer(0x8827), "ISOSpeedRatings");
    m_mapExif.put(new Integer(0x8828), "OECF");
    m_mapExif.put(new Integer(0x9201), "ShutterSpeedValue");
    m_mapExif.put(new Integer(0x9202), "ApertureValue");
    m_mapExif.put(new Integer(0x9203), "BrightnessValue");
    m_mapExif.put(new Integer(0x9204), "ExposureBiasValue");
    m_mapExif.put(new Integer(0x9205), "MaxApertureValue");
    m_mapExif.put(new Integer(0x9206), "SubjectDistance");
    m_mapExif.put(new Integer(0x9207), "MeteringMode");
    m_mapExif.put(new Integer(0x9208), "LightSource");
    m_mapExif.put(new Integer(0x9209), "Flash");
    m_mapExif.put(new Integer(0x920A), "FocalLength");
    m_mapExif.put(new Integer(0xA20B), "FlashEnergy");
    m_mapExif.put(new Integer(0xA20C), "SpatialFrequencyResponse");
    m_mapExif.put(new Integer(0xA20E), "FocalPlaneXResolution");
    m_mapExif.put(new Integer(0xA20F), "FocalPlaneYResolution");
    m_mapExif.put(new Integer(0xA210), "FocalPlaneResolutionUnit");
    m_mapExif.put(new Integer(0xA214), "SubjectLocation");
    m_mapExif.put(new Integer(0xA215), "ExposureIndex");
    m_mapExif.put(new Integer(0xA217), "SensingMethod");
    m_mapExif.put(new Integer(0xA300), "FileSource");
    m_mapExif.put(new Integer(0xA301), "SceneType");
    m_mapExif.put(new Integer(0xA302), "CFAPattern");
    m_mapExif.put(new Integer(0x9214), "SubjectArea");
    // additional
    m_mapExif.put(new Integer(0xA401), "CustomRendered");
    m_mapExif.put(new Integer(0xA402), "ExposureMode");
    m_mapExif.put(new Integer(0xA403), "WhiteBalance");
    m_mapExif.put(new Integer(0xA404), "DigitalZoomRatio");
    m_mapExif.put(new Integer(0xA405), "FocalLengthIn35mmFilm");
    m_mapExif.put(new Integer(0xA406), "SceneCaptureType");
    m_mapExif.put(new Integer(0xA407), "GainControl");
    m_mapExif.put(new Integer(0xA408), "Contrast");
    m_mapExif.put(new Integer(0xA409), "Saturation");
    m_mapExif.put(new Integer(0xA40A), "Sharpness");
    m_mapExif.put(new Integer(0xA40B), "DeviceSettingDescription");
    m_mapExif.put(new Integer(0xA40C), "SubjectDistanceRange");
    m_mapExif.put(new Integer(0xA420), "ImageUniqueID");

    // support for gamma 
    m_mapExif.put(new Integer(0xA500), "Gamma");
    
    m_mapGps.put(new Integer(0x0000), "GPSVersionID");
    m_mapGps.put(new Integer(0x0001), "GPSLatitudeRef");
    m_mapGps.put(new Integer(0x0002), "GPSLatitude");
    m_mapGps.put(new Integer(0x0003), "GPSLongitudeRef");
    m_mapGps.put(new Integer(0x0004), "GPSLongitude");
    m_mapGps.put(new Integer(0x0005), "GPSAltitudeRef");
    m_mapGps.put(new Integer(0x0006), "GPSAltitude");
    m_mapGps.put(new Integer(0x0007), "GPSTimeStamp");
    m_mapGps.put(new Integer(0x0008), "GPSSatellites");
    m_mapGps.put(new Integer(0x0009), "GPSStatus");
    m_mapGps.put(new Integer(0x000A), "GPSMeasureMode");
    m_mapGps.put(new Integer(0x000B), "GPSDOP");
    m_mapGps.put(new Integer(0x000C), "GPSSpeedRef");
    m_mapGps.put(new Integer(0x000D), "GPSSpeed");
    m_mapGps.put(new Integer(0x000E), "GPSTrackRef");
    m_mapGps.put(new Integer(0x000F), "GPSTrack");
    m_mapGps.put(new Integer(0x0010), "GPSImgDirectionRef");
    m_mapGps.put(new Integer(0x0011), "GPSImgDirection");
    m_mapGps.put(new Integer(0x0012), "GPSMapDatum");
    m_mapGps.put(new Integer(0x0013), "GPSDestLatitudeRef");
    m_mapGps.put(new Integer(0x0014), "GPSDestLatitude");
    m_mapGps.put(new Integer(0x0015), "GPSDestLongitudeRef");
    m_mapGps.put(new Integer(0x0016), "GPSDestLongitude");
    m_mapGps.put(new Integer(0x0017), "GPSDestBearingRef");
    m_mapGps.put(new Integer(0x0018), "GPSDestBearing");
    m_mapGps.put(new Integer(0x0019), "GPSDestDistanceRef");
    m_mapGps.put(new Integer(0x001A), "GPSDestDistance");
    m_mapGps.put(new Integer(0x001B), "GPSProcessingMethod");
    m_mapGps.put(new Integer(0x001C), "GPSAreaInformation");
    m_mapGps.put(new Integer(0x001D), "GPSDateStamp");
    m_mapGps.put(new Integer(0x001E), "GPSDifferential");

    m_mapInterop.put(new Integer(0x0001), "InteroperabilityIndex");
  }

  /* --------------------------------------------------------------------------
     Class: ExifException

     Purpose: Report an unexpected value or unimplemented tag.
     -------------------------------------------------------------------------- */
  private class ExifException extends Exception
  {
    /**
     * Construct an exception with the specified detail message.
     * @param message exception message
     */
    ExifException(String message) { super(message);}

    /**
     * Construct an exception with a detail message containing the offending tag.
     * @param tagNum decimal EXIF Tag value
     * @param tagName string EXIF Tag name
     * @param message exception message
     */
    ExifException(int tagNum, String tagName, String message)
    {
      super(tagNum + " : " + tagName + " : " + message);
    }

    ExifException() { super();}
  }

  /* --------------------------------------------------------------------------
     Method: makeInteropElement

     Purpose: Format an InteropIFD TIFF TAG for output

     Javadoc:
       Arguments:
         field -- TIFF field to formated
       Returns:
         Formatted element
       Exception:
         Throws ExifException
     -------------------------------------------------------------------------- */
    private Element makeInteropElement( XMLDocument doc, TIFFField field)
        throws ExifException
    {
        Element e  = null;
        String value=null;
        int tag=0;
        String tagName= null;
        Integer key = null;

        if (null == field)
        {
            throw new ExifException("TIFFfield is null");
        }

    tag= field.getTag();
    key= new Integer(tag);

    // check to see if the tag is in the map
    if (false == m_mapCurrent.containsKey(key))
    {
      throw new ExifException(tag, "", "no map entry");
    }
        
    tagName = (String) m_mapCurrent.get(key);

    // check that it's not a duplicate
    if (true == m_mapSeen.contains(key))
    {
      throw new ExifException(tag, tagName, "Duplicate tag");
    }
    m_mapSeen.add(key);

    switch (tag)
    {
        case 0x0001:  // InteroperabilityIndex
            String val1 = field.getAsString(0);
            if ((0 == val1.compareTo("R98")) ||
                (0 == val1.compareTo("THM")) ||
                (0 == val1.compareTo("R03")))
            {
                value= val1;
                }
            else
            {
                throw new ExifException(tag, tagName, "Unexpected value: " + val1);
            }
            break;
        default:
            throw new ExifException(tag, tagName, "Not implemented");
    }

    if (null != value)
    {
      e = doc.createElement(tagName);
      e.setAttribute("tag", Integer.toString(tag));
      e.appendChild(doc.createTextNode(value));
    }
    else
    {
            throw new ExifException(tag, tagName, "Null Value");
    }

    return e;
  }



  /* --------------------------------------------------------------------------
     Method: makeGpsElement

     Purpose: Format an GPS_TAG entry for output

     Javadoc:
       Arguments:
         field -- TIFF field to format
       Returns:
         formatted TIFF entry
       Exception:
         Throws ExifException
     -------------------------------------------------------------------------- */
  private Element makeGpsElement( XMLDocument doc, TIFFField field) throws ExifException
  {
    Element e = null;
    int index;
    String value=null;
    int tag=0;
    String tagName= null;
    Integer key = null;

    if (null == field)
        throw new ExifException("TIFFfield is null");

    tag= field.getTag();
    key= new Integer(tag);

    // check to see if the tag is in the map
    if (false == m_mapCurrent.containsKey(key))
    {
      throw new ExifException(tag, "", "no map entry");
    }
        
    tagName = (String) m_mapCurrent.get(key);

    // check that it's not a duplicate
    if (true == m_mapSeen.contains(key))
    {
      throw new ExifException(tag, tagName, "Duplicate tag");
    }
    m_mapSeen.add(key);

    try
    {
      switch (tag)
      {
          case 0x0000:  // GPSVersionID
              byte [] vals= field.getAsBytes();
              for(int i=0; i < vals.length; i++)
              {
              if (0 == i)
              {
                  value= Byte.toString(vals[i]);
              }
              else
              {
                  value += Byte.toString(vals[i]);
              }
              }
          break;

    case 0x0001:  // "GPSLatitudeRef"
    case 0x0013:  // "GPSDestLatitudeRef"
    {
      String stemp= field.getAsString(0);
      if (0 == stemp.compareTo("N"))  // North latitude
      {
          value= new String("North latitude");
      }
      else if (0 == stemp.compareTo("S"))  // South latitude
      {
          value= new String("South latitude");
      }
      else
      {
        throw new ExifException(tag, tagName, "Illegal value: " + stemp);
      }

      } // GPSLatitudeRef or GPSDestLatitudeRef
      break;

    case 0x0002:  // "GPSLatitude"
    case 0x0014:  // "GPSDestLatitude"
      if (3 != field.getCount())
      {
        throw new ExifException(tag, tagName, "Divide by zero");
      }
      else
      {
        // dd + min/60 + sec/3600
        long[][] tmp= field.getAsRationals();
        if ((0 != tmp[0][1]) &&
            (0 != tmp[1][1]) &&
            (0 != tmp[2][1]))
        {
              float latitude =
                  (((float) tmp[0][0]) / ((float) tmp[0][1])) +
            (((float) tmp[1][0]) / (60 * ((float) tmp[1][1]))) +
            (((float) tmp[2][0]) / (3600 * ((float) tmp[2][1])));

          // check for valid value
          if ((latitude < 0) ||
              (latitude > 90))
          {
            throw new ExifException(tag, tagName, "illegal value: " + latitude);
          }
          else value= Float.toString(latitude);
        }
        } // GPSLatitude or GPSDestLatitude
    break;

    case 0x0003:  // "GPSLongitudeRef"
    case 0x0015:  // "GPSDestLongitudeRef"
    {
      String stemp= field.getAsString(0);
      if (0 == stemp.compareTo("E"))  // East longitude
      {
          value= new String("East longitude");
      }
      else if (0 == stemp.compareTo("W"))  // West longitude
      {
          value= new String("West longitude");
      }
      else
      {
        throw new ExifException(tag, tagName, "Illegal value: " + stemp);
      }

      } // GPSLongitudeRef or GPSDestLongitudeRef
      break;

    case 0x0004:  // "GPSLongitude"
    case 0x0016:  // "GPSDestLongitude"
      if (3 != field.getCount())
      {
        throw new ExifException(tag, tagName, "Divide by zero");
      }
      else
      {
        // dd + min/60 + sec/3600
        long[][] tmp= field.getAsRationals();
        if ((0 != tmp[0][1]) &&
            (0 != tmp[1][1]) &&
            (0 != tmp[2][1]))
        {
          float longitude =
                (((float) tmp[0][0]) / ((float) tmp[0][1])) +
                (((float) tmp[1][0]) / (60 * ((float) tmp[1][1]))) +
                (((float) tmp[2][0]) / (3600 * ((float) tmp[2][1])));

          // check for valid value 
          if ((longitude < 0) ||
              (longitude > 180))
          {
            throw new ExifException(tag, tagName, "illegal value: " + longitude);
          }
          else value= Float.toString(longitude);
          }
        } // GPSLongitude or GPSDestLongitude
      break;

    case 0x0005:  // "GPSAltitudeRef"
    {
      int ival= field.getAsInt(0);
      switch (ival)
      {
      case 0x00:
        value = "Sea level";
        break;
      case 0x01:
        value = "Sea level reference";
        break;
      }
    } 
    break;

    case 0x0006:  // "GPSAltitude"
        case 0x000B:  // "GPSDOP"
        case 0x000D:  // "GPSSpeed"
    case 0x001A:  // "GPSDestDistance"
    {
      long[] tmp = field.getAsRational(0);

      if (0 !=  tmp[1])
      {
            float r = (float) tmp[0] / tmp[1];
        value =  Float.toString(r);
      }
      else throw new ExifException(tag, tagName, "Divide by zero");

      } // GPSAltitude, GPSDOP, GPSSpeed, or GPSDestDistance
      break;

    case 0x0007:  // "GPSTimeStamp"
      if (3 != field.getCount())
      {
        throw new ExifException(tag, tagName, "Divide by zero");
      }
      else
      {
        // hh*3600 + min*60 + sec
        long[][] tmp = field.getAsRationals();
        if ((0 != tmp[0][1]) &&
            (0 != tmp[1][1]) &&
            (0 != tmp[2][1]))
        {
          float val= (float) ( ((float) tmp[0][0] * 3600) / ((float) tmp[0][1]) +
                               ((float)  tmp[1][0] * 60) / ((float) tmp[1][1]) +
                               (( (float) tmp[2][0]) / ((float) tmp[2][1])) );

          // check for valid value 
          if ( val > SECONDS_PER_DAY)
          {
            throw new ExifException(tag, tagName, "illegal time: " + Float.toString(val));
          }
          else
          {
                     int tse = (int) (val * 1000);  // total milliseconds
                     int ih = tse / 3600000; // hours
                     int ratm= tse - (ih * 3600000);
                     int im = ratm / 60000;  // minutes
                     int rats= ratm - (im * 60000);
                     int is = rats / 1000;    // seconds
                     int irats= rats - (is * 1000);


                   Calendar cal= Calendar.getInstance();  // get new instance for each call
                   cal.set(Calendar.HOUR_OF_DAY, ih);
                   cal.set(Calendar.MINUTE, im);
                   cal.set(Calendar.SECOND, is);
                   cal.set(Calendar.MILLISECOND, irats);
                   Date d= cal.getTime();
                   String strTime= new SimpleDateFormat(EXIF_GPS_TIME_FORMAT).format(d);  // formatting Date
                   strTime = strTime.substring(11);  // get time element HH:mm:ss.SSS
                   value = strTime;

            } // valid value

        } // divide by zero

      } // GPSTimeStamp
      break;

    case 0x0008:  // "GPSSatellites"
    case 0x0012:  // "GPSMapDatum"
    {
      boolean first= true;
      String[] stmp= field.getAsStrings();
      for(index=0; index < stmp.length; index++)
      {
        String str= Utils.cleanAndTrim(stmp[index], EXIF_REPLACEMENT_CHAR);
        if (0 < str.length())
        {
          if (true == first)
          {
            first= false;
            value= str;
          }
          else
          {
            value += " " + str;
          }

        }
      }  // loop through each string

      } // GPSSatellites or GPSMapDatum
      break;

    case 0x0009:  // "GPSStatus"
    {
      String stemp= field.getAsString(0);
      if (0 == stemp.compareTo("A"))  // Measurement in progress
      {
          value = new String("Measurement in progress");
      }
      else if (0 == stemp.compareTo("V"))  // Measurement interoperability
      {
          value = new String("Measurement interoperability");
      }
      else 
      {
        throw new ExifException(tag, tagName, "Illegal value: " + stemp);
      }

      } // GPSStatus
      break;

    case 0x000A:  // "GPSMeasureMode"
    {
      String stemp= field.getAsString(0);
      if (0 == stemp.compareTo("2"))  // 2-dimensional measurement
      {
          value = new String("2-dimensional measurement");
      }
      else if (0 == stemp.compareTo("3"))  // 3-dimensional measurement
      {
          value = new String("3-dimensional measurement");
      }
      else
      {
        throw new ExifException(tag, tagName, "Illegal value: " + stemp);
      }

      } // GPSMeasureMode
      break;

    case 0x000C:  // "GPSSpeedRef"
    {
      String stemp= field.getAsString(0);
      if (0 == stemp.compareTo("K"))  // Kilometers per hour
      {
          value = new String("Kilometers per hour");
      }
      else if (0 == stemp.compareTo("M"))  // Miles per hour
      {
          value = new String("Miles per hour");
      }
      else if (0 == stemp.compareTo("N"))  // Knots
      {
          value = new String("Knots");
      }
      else
      {
        throw new ExifException(tag, tagName, "Illegal value: " + stemp);
      }

      } // GPSSpeedRef
      break;

    case 0x000E:  // "GPSTrackRef"
    case 0x0010:  // "GPSImgDirectionRef"
    case 0x0017:  // "GPSDestBearingRef"
    {
      String stemp= field.getAsString(0);
      if (0 == stemp.compareTo("T"))  // True direction
      {
          value = new String("True direction");
      }
      else if (0 == stemp.compareTo("M"))  // Magnetic direction
      {
          value= new String("Magnetic direction");
      }
      else
      {
        throw new ExifException(tag, tagName, "Illegal value: " + stemp);
      }

      } // GPSTrackRef or GPSImgDirectionRef or GPSDestBearingRef
      break;

    case 0x000F:  // "GPSTrack"
    case 0x0011:  // "GPSImgDirection"
    case 0x0018:  // "GPSDestBearing"
      {
        long[] tmp = field.getAsRational(0);

        if( (0 == tmp[1]))
          throw new ExifException(tag, tagName, "Divide by zero");

        float fval= (float) tmp[0] / (float) tmp[1];
        if ((fval < 0) || (fval >= 360))
          throw new ExifException(tag, tagName, "Illegal value: " + Float.toString(fval));

        value =  Float.toString(fval);

      }
      break;

    case 0x0019:  // "GPSDestDistanceRef"
    {
      String stemp= field.getAsString(0);
      if (0 == stemp.compareTo("K"))  // Kilometers
      {
          value = new String("Kilometers");
      }
      else if (0 == stemp.compareTo("M"))  // Miles
      {
          value = new String("Miles");
      }
      else if (0 == stemp.compareTo("N"))  // Knots
      {
          value = new String("Knots");
      }
      else
      {
        throw new ExifException(tag, tagName, "Illegal value: " + stemp);
      }

      } // GPSDestDistanceRef
      break;

    case 0x001B:  // "GPSProcessingMethod"
    case 0x001C:  // "GPSAreaInformation"
      {
        // the first 8 bytes give the character code; byte 0 tells which one
        byte[] abtemp= field.getAsBytes();
        String temp=null;
        switch (abtemp[0])
        {
        case 65: // A ASCII
            temp= new String(abtemp, 8, abtemp.length-8, "US-ASCII");
            temp= Utils.cleanAndTrim(temp, EXIF_REPLACEMENT_CHAR);
          break;
        case 74: // J JIS
            temp= new String(abtemp, 8, abtemp.length-8, "JISAutoDetect");
          break;
        case 85: // U Unicode, two-byte units in the byte order of the file
            temp= new String(abtemp, 8, abtemp.length-8, m_ifdTiff.isBigEndian() ? "UTF-16BE" : "UTF-16LE");
          break;
        default:
            throw new ExifException(tag, tagName, "Illegal encoding: " + abtemp[0]);
        }

        // we don't want to return empty strings
        if (0 < temp.length())
        {
          value= temp;
        }
      }  // GPSProcessingMethod, GPSAreaInformation
      break;

    case 0x001D:  // "GPSDateStamp"
      {
        // YYYY:MM:DD --> YYYY-MM-DD
        String stemp= field.getAsString(0);

        SimpleDateFormat df=  new SimpleDateFormat(EXIF_GPS_DATE_FORMAT);
        df.setLenient(false);
        df.parse(stemp);  // validates the date
        value = stemp.replace(':', '-');
      }
      break;

    case 0x001E: // "GPSDifferential"
        int success= field.getAsInt(0);
      if (0== success) // Measurement without differential correction
      {
          value = new String("Measurement without differential correction");
      }
      else if (1 == success)  // Differential correction applied
      {
          value = new String("Differential correction applied");
      }
      else
      {
        throw new ExifException(tag, tagName, "Illegal value: " + success);
      }
      break;


        default:
            throw new ExifException(tag, tagName, "not implemented");
        }


      if (null == value)
      {
              throw new ExifException(tag, tagName, "Null Value");
      }

      e = doc.createElement(tagName);
      e.setAttribute("tag", Integer.toString(tag));
      e.appendChild(doc.createTextNode(value));

    } // try
    catch(ExifException ee)
    {
      throw ee;
    }
    catch(ClassCastException cce)
    {
      throw new ExifException(tag, tagName, "class cast failure");
    }
    catch(Exception ex)
    {
      throw new ExifException(tag, tagName, ex.toString());
    }

    return e;
  }



  /* --------------------------------------------------------------------------
     Method: makeExifElement

     Purpose: Format an EXIF_TAG for output

     Javadoc:
       Arguments:
         field -- TIFF field to format
       Returns:
         formatted EXIF TAG
       Exception:
         ExifException
     -------------------------------------------------------------------------- */
  private Element makeExifElement( XMLDocument doc, TIFFField field) throws ExifException
  {
    Element e = null;
    int index;
    String value=null;
    int tag=0;
    String tagName= null;
    Integer key = null;

    if (null == field)
    {
      throw new ExifException("TIFFfield is null");
    }

    tag= field.getTag();
    key= new Integer(tag);

    // check to see if the tag is in the map
    if (false == m_mapCurrent.containsKey(key))
    {
      throw new ExifException(tag, "", "no map entry");
    }
        
    tagName = (String) m_mapCurrent.get(key);

    // check that it's not a duplicate
    if (true == m_mapSeen.contains(key))
    {
      throw new ExifException(tag, tagName, "Duplicate tag");
    }
    m_mapSeen.add(key);

    try
    {
      switch (tag)
      {
        case 0x0100:  // ImageWidth
        case 0x0101:  // ImageLength
        case 0xA002:  // PixelXDimension
        case 0xA003:  // PixelYDimension
        value= Long.toString(field.getAsLong(0));
        break;

        case 0x0102:  // BitsPerSample
            {
               int one    = field.getAsInt(0);
               int two    = field.getAsInt(1);
               int three  = field.getAsInt(2);
                 value= Integer.toString(one) + "," + 
                    Integer.toString(two) + "," +
                    Integer.toString(three);
            }
            break;
            
        case 0x0103: // Compression
      {
        int ival= field.getAsInt(0);
        switch (ival)
        {
          case 0x01: value = "uncompressed";
          break;
          case 0x06: value = "JPEG";
          break;
          default: break;
        }
      }  // Compression
      break;

    case 0x0106: // Photometric interpretation
      {
        int ival= field.getAsInt(0);
        switch (ival)
        {
          case 0x02: value = "RGB";
          break;
          case 0x06: value = "YCbCr";
          break;
          default: break;
        }
      }  // PhotometricInterpretation
      break;

            case 0x010E:  // ImageDescription - ASCII string
      case 0x010F:  // Make
      case 0x0110:  // Model
      case 0x0131:  // Software
      case 0x013B:  // Artist
      case 0x8298:  // Copyright
      case 0x8824:  // SpectralSensitivity - string
      case 0xA004:  // RelatedSoundFile - string
      {
        boolean first= true;
        String[] stmp= field.getAsStrings();
        for(index=0; index < stmp.length; index++)
        {
          String str= Utils.cleanAndTrim(stmp[index], EXIF_REPLACEMENT_CHAR);
          if (0 < str.length())  // we don't want to return empty strings
          {
            if (true == first)
            {
              first= false;
              value= str;
            }
            else
            {
              value += " " + str;
            }
          }
        }
      }
        break;

      case 0x0112:  // Orientation
      {
        String[] orientations = {"badvalue",       // 0
                                 "top left",       // 1
                                 "top right",      // 2
                                 "bottom right",   // 3
                                 "bottom left",    // 4
                                 "left top",       // 5
                                 "right top",      // 6
                                 "right bottom",   // 7
                                 "left bottom" };  // 8

        int ival= field.getAsInt(0);
        if ((ival > 0) && (ival < orientations.length))
        {
          value = orientations[ival];
        }
      }
      break;

      case 0x9000:  // ExifVersion
      case 0xA000:  // FlashpixVersion
      {
        byte[]  msg= field.getAsBytes();
        value= new String(msg,"US-ASCII");
        if(0x9000 == tag) // ExifVersion -- save for later use
        {
          int a= Integer.parseInt(value);  // will throw exception if there is a problem
          m_exifVersion= a;
        }

      }
      break;

      case 0x829A:  // ExposureTime
      case 0x829D:  // FNumber
      case 0x9202:  // ApertureValue
            case 0x9205:  // MaxApertureValue
      case 0x920A:  // FocalLength
      case 0x011A:  // XResolution
      case 0x011B:  // YResolution
      case 0xA20B:  // FlashEnergy
      case 0xA20E:  // FocalPlaneXResolution
      case 0xA20F:  // FocalPlaneYResolution
            case 0x9102:  // CompressedBitsPerPixel
      case 0xA215:  // ExposureIndex
      case 0xA500:  // Gamma
      {
        long[] tmp =  field.getAsRational(0);

        if( (0 == tmp[1]))
        {
          throw new ExifException(tag, tagName, "Divide by zero");
        }
        else
        {
          value = Float.toString( ((float) tmp[0])/tmp[1]);
        }

      } // ExposureTime, FNumber, FocalPlaneXResolution, etc.
      break;

            case 0x0115: // SamplesPerPixel
      {
        int ival= field.getAsInt(0);
        value = Integer.toString(ival);
        break;
      }
            
            case 0x011C: // PlanarConfiguration
      {
        int ival= field.getAsInt(0);
        switch (ival)
        {
        case 0x01:
          value = "chunky";
          break;
        case 0x02: 
          value = "planar";
          break;
        default:
          break;
        }
      }
      break;

    case 0x0128: // ResolutionUnit
            case 0xA210:  // FocalPlaneResolutionUnit
      {
        int ival= field.getAsInt(0);
        switch (ival)
        {
        case 0x02: 
          value = "inches";
          break;
        case 0x03:
          if (tag == 0x128) // centimeters only for ResolutionUnit
          {
            value = "centimeters";
          }
          break;
        }
      }
      break;

    case 0x9003:  // DateTimeOriginal
            case 0x0132:  // DateTime
      case 0x9004:  // DateTimeDigitized - string
      // parse the incoming string with java lib (verifies inputs)
      // and based on result output in correct format
      {
        String sdate = field.getAsString(0); // yyyy:MM:dd HH:mm:ss

        SimpleDateFormat df=  new SimpleDateFormat(EXIF_DATE_FORMAT);
        df.setLenient(false);
        df.parse(sdate);

        // return string in xml date format: YYYY-MM-DD'T'HH:mm:ss
        value = sdate.substring(0,10).replace(':', '-') + 'T' + sdate.substring(11, sdate.length());
      }
      break;

    case 0x9207:  // MeteringMode
      {
        String[] methods= { "unknown",               // 0
          "Average",               // 1
          "Center Weighted Average",   // 2
          "Spot",                  // 3
          "Multispot",             // 4
          "Pattern",               // 5
          "Partial" };             // 6
        int ival= field.getAsInt(0);
        if ((ival >= 0) && (ival < methods.length))
        {
          value = methods[ival];
        }
        else if (255 == ival)
        {
            value = "other";
        }
      } // MeteringMode
      break;

      case 0x9208:  // LightSource
      {
        int ival= field.getAsInt(0);
        Integer val= new Integer(ival);
        if (true == mapLightSource.containsKey(val))
        {
          value = mapLightSource.get(val);
        }

      } // LightSource
      break;

    case 0x9201:  // ShutterSpeedValue
    case 0x9203:  // BrightnessValue
    case 0x9204:  // ExposureBiasValue
      {
        int[] tmp =  field.getAsSRational(0);

        if( (0 == tmp[1]))
        {
          throw new ExifException(tag, tagName, "Divide by zero");
        }
        else
        {
          value =   Float.toString( ((float) tmp[0])/tmp[1]);
        }
      }
      break;
      
    case 0x9206: // SubjectDistance
        {
           long[] lLongs;
           float  fFloat;
           lLongs = field.getAsRational(0);
           fFloat = ((float) lLongs[0])/lLongs[1];
           
           if (0 == lLongs[0])
           {
               value = "unknown";
           }
           else if (0xFFFFFFFFL ==  lLongs[0]) // infinity
           {
               value = "infinity";
           }
           else if (0 != lLongs[1])
           {
               fFloat = ((float) lLongs[0])/lLongs[1];
               value = Float.toString (fFloat);
           }
           else
           {
              throw new ExifException(tag, tagName, "Divide by zero");
           }
        } // SubjectDistance
        break;
        
    case 0xA406:  // SceneCaptureType -- integer
        {
           String[] saSceneCaptureType = {"Standard",
                                          "Landscape",
                                          "Portrait",
                                          "Night scene"};
          
            int iDesc = field.getAsInt(0);
            
            if ((0 <= iDesc) && (iDesc < saSceneCaptureType.length))
         {
            value = saSceneCaptureType[iDesc];
         }            
        }
        break; // SceneCaptureType

    case 0xA217:  // SensingMethod
      {
        int ival= field.getAsInt(0);
            Integer val= new Integer(ival);
            if (true == mapSensingMethods.containsKey(val))
        {
          value =  mapSensingMethods.get(val);
        }

      } // SensingMethod
      break;

    case 0x8822:  // ExposureProgram
      {
        String[] values = {"Not defined",         // 0
          "Manual",              // 1
          "Normal program",      // 2
          "Aperture priority",   // 3
          "Shutter priority",    // 4
          "Creative program",    // 5
          "Action program",      // 6
          "Portrait mode",       // 7
          "Landscape mode" };    // 8

        int ival= field.getAsInt(0);
        if ((ival >= 0) && (ival < values.length))
        {
          value = values[ival];
        }
      }
      break;

    case 0x9101:  // ComponentsConfiguration
                {
                    byte [] abVals= field.getAsBytes();
                    String [] asRGB= { " ", "Y", "Cb", "Cr", "R", "G", "B"};
                    String sComps= "";
                    int cnEndLoop= abVals.length > 4 ? 4 : abVals.length;

                    for (int i=0; i<cnEndLoop; i++)
                    {
                        if ((abVals[i] > 0) && (abVals[i] < 7))
                        {
                            sComps += asRGB[(int) abVals[i]];
                        }
                    }

                    if (0 < sComps.length())
                    {
                        value = sComps;
                    }

                }
                break;

            // first 8 bytes give the character code of the comment
            case 0x9286: // UserComment - string
            {
                byte [] ASCII   = {(byte)0x41, (byte)0x53, (byte)0x43, (byte)0x49, (byte)0x49, 0x00, 0x00, 0x00};
                byte [] JISX    = {(byte)0x4A, (byte)0x49, (byte)0x53, 0x00, 0x00, 0x00, 0x00, 0x00};
                byte [] Unicode = {(byte)0x55, (byte)0x4E, (byte)0x49, (byte)0x43, (byte)0x4F, (byte)0x44, (byte)0x45, 0x00};

                byte [] abData= field.getAsBytes();
                byte [] abCode= new byte[8];
                System.arraycopy(abData, 0, abCode, 0, 8);
                String temp=null;

                if (Arrays.equals(abCode, ASCII))
                {
                    String str= new String(abData, 8, abData.length-8, "US-ASCII");
                    temp= Utils.cleanAndTrim(str, EXIF_REPLACEMENT_CHAR);
                }
                else if (Arrays.equals(abCode, JISX))
                {
                    temp= new String(abData, 8, abData.length-8, "JISAutoDetect");
                }
                else if (Arrays.equals(abCode, Unicode))
                {
                    temp= new String(abData, 8, abData.length-8, m_ifdTiff.isBigEndian() ? "UTF-16BE" : "UTF-16LE");
                }

                if ((null != temp) && (0 < temp.length()))
                {
                    value= temp;
                }

            }
            break;

      case 0x9209:  // Exif Flash  - 16bit
            {
                String [] asFired   = {"No", "Yes"};
                String [] asReturn   = {"No strobe return function",
                            "INVALID",
                            "Strobe return not detected",
                            "Strobe return detected"};

                String [] asMode   = {"unknown",
                            "Compulsory firing",
                            "Compulsory suppression",
                            "Auto",};
                int                  iFired;

                int   iVals= field.getAsInt(0);
                Element fired;

                // get fired
                e = doc.createElement(tagName);
                e.setAttribute("tag", Integer.toString(tag));

                fired = doc.createElement("Fired");
                fired.appendChild(doc.createTextNode(asFired[iVals & 0x0001]));

                e.appendChild(fired);

                // Return is output from EXIF 2.1 on
                if (EXIF_V21 <= m_exifVersion)
                {
                    Element ret;

                    ret = doc.createElement("Return");
                    iFired = (iVals & 0x0006) >> 1;

                    if (1 !=  iFired) // not documented
                    {
                ret.appendChild(doc.createTextNode(asReturn[iFired]));
                e.appendChild(ret);
                    }

                }

                if (EXIF_V22 <= m_exifVersion)
                {
                    Element mode;
                    Element func;
                    Element red;

                    mode = doc.createElement("Mode");
                    mode.appendChild(doc.createTextNode(asMode[(iVals & 0x0018) >> 3]));

                    e.appendChild(mode);

                    // bit set means no flash function present
                    func = doc.createElement("Function");
                    func.appendChild(doc.createTextNode(asFired[((iVals & 0x0020) >> 5) ^ 0x01]));
                    e.appendChild(func);

                    red= doc.createElement("RedEyeReduction");
                    red.appendChild(doc.createTextNode(asFired[(iVals & 0x0040) >> 6]));

                    e.appendChild(red);
                }
            }
      break;

      case 0x9290:  // SubSecTime - string
      case 0x9291:  // SubSecTimeOriginal - string
      case 0x9292:  // SubSecTimeDigitized - string
      {
        value= field.getAsString(0).trim();
        Integer.parseInt(value);  // throws if it is not a number; the leading zeros are kept

      }
      break;

    case 0x0212:  // YCbCrSubSampling
            {
        char[] chars = field.getAsChars();
      if ((2 == chars.length) && 
          ((short)'\u0002' == chars[0]))
      {
              if ((short)'\u0001' == chars[1])
              {
          value = "4:2:2";
              }
              else if ((short)'\u0002' == chars[1])
         {
           value = "4:2:0";
         }
      }
      }
      break;

    case 0x0213:  // YCbCrPositioning
            {
        int ival= field.getAsInt(0);
        switch (ival)
        {
          case 0x01: value = "centered";
          break;
          case 0x02: value = "co-sited";
          break;
          default:
          break;
        }
      }
      break;

    case 0xa300:  // FileSource
            case 0xa301:  // SceneType

      {
        int ival= -1;
        if (0xa300 == tag)
        {
          String[] methods= { "others",                    // 0
                     "scanner of transparent type", // 1
                     "scanner of reflex type",      // 2
                     "DSC" };                       // 3

          ival= field.getAsInt(0);
          if ((ival >= 0) && (ival < methods.length))
          {
              value= methods[ival];
          }

        }
        else
        {
              // directly photographed image
          int ival2= field.getAsInt(0);
              if (0x01 == ival2)
              {
                  value  = "Directly photographed";
              }

          }
      }
      break;

    case 0xA407: // GainControl
      {
              int ival= field.getAsInt(0);
        switch (ival)
        {
          case 0x00: value = "None";
          break;
          case 0x01: value = "Low gain up";
          break;
          case 0x02: value = "High gain up";
          break;
          case 0x03: value = "Low gain down";
          break;
          case 0x04: value = "High gain down";
          break;
        }
      }
      break;

            case 0xA409: // Saturation
            {
                String [] asValues   = {"Normal",
                                    "Low saturation",
                                    "High saturation"};

                int   iVals= field.getAsInt(0);

                if ((iVals >= 0) && (iVals < asValues.length))
                {
                    value  = asValues[iVals];
                }
            }
            break;


            case 0xA408: // Contrast
            case 0xA40A: // Sharpness
            {
                String [] asValues   = {"Normal",
                                     "Soft",
                                     "Hard"};

                int   iVals= field.getAsInt(0);
                if ((iVals >= 0) && (iVals < asValues.length))
                {
                    value  = asValues[iVals];
                }
            }
            break;

      case 0xA40C:  // SubjectDistanceRange
        {
           String[] saSubjDist = {"unknown",
                             "Macro",
                             "Close view",
                             "Distant view"};

          int iSubjDist = field.getAsInt(0);

          if ((iSubjDist >= 0) && (iSubjDist < saSubjDist.length))
          {
            value = saSubjDist[iSubjDist];
          }
        }
        break;

      case 0xA402:  // ExposureMode
      {
        String[] values = {"Auto exposure",     // 0
                           "Manual exposure",   // 1
                           "Auto bracket" };    // 2

        int ival= field.getAsInt(0);

        if ((ival >= 0) && (ival < values.length))
        {
          value = values[ival];
        }
      }
      break;

      case 0xA401:  // CustomRendered
        {
          String[] values = {"Normal process", // 0
                            "Custom process"};// 1

            int  ival= field.getAsInt(0);

          // only produce output for known values
          if ((0 == ival) || (1 == ival))
          {
            value = values[ival];
        }

      } // CustomRendered
      break;

    case 0xA001:  // ColorSpace
      {
        int ival= field.getAsInt(0);
         switch (ival)
         {
           case 0x0001:  value = "sRGB";
           break;
           case 0xFFFF:  value = "Uncalibrated";
           break;
           default:
           break;
         }
       }  // ColorSpace
       break;

    case 0xA403:  // WhiteBalance 
      {
        String[] values = {"Auto",      // 0
                           "Manual" };  // 1

        int ival= field.getAsInt(0);

        if ((ival >= 0) && (ival < values.length))
        {
          value = values[ival];
        }
      }
      break;

    case 0xA404:  // DigitalZoomRatio
      {
        long[] tmp= field.getAsRational(0);

        if( (0 == tmp[1]))
        {
          throw new ExifException(tag, tagName, "Divide by zero");
        }

        else if ((0 != tmp[0]))
        {
          value =  Float.toString( ((float) tmp[0])/tmp[1]);
        }

      } // DigitalZoomRatio
      break;

    case 0xA405:  // FocalLengthIn35mmFilm
      {
        int ival= field.getAsInt(0);

        if ((0 != ival))
        {
          value = Integer.toString(ival);
        }
      }
      break;

    default:
        {
        throw new ExifException(tag, tagName, "Not implemented");
      }
      }

    if (0x9209 == tag)
    {
      if (null == e)
      {
              throw new ExifException(tag, tagName, "Null Value");
      }
    }
    else if (null == value)
      {
              throw new ExifException(tag, tagName, "Null Value");
    }
    else
    {
      e = doc.createElement(tagName);
      e.setAttribute("tag", Integer.toString(tag));
        e.appendChild(doc.createTextNode(value));
    }

    } // try
    catch(ExifException ee)
    {
        throw ee;
    }
    catch(ClassCastException cce)
    {
        throw new ExifException(tag, tagName, "class cast failure");
    }
    catch(Exception ex)
    {
        throw new ExifException(tag, tagName, ex.toString());
    }

    return e;
}

  /* --------------------------------------------------------------------------
     Method: MetaEXIF

     Purpose: Constructs instance handler and saves the image format.

     Javadoc:
       Arguments:
         inputFormat -- format type
       Returns:
       Throws:
     -------------------------------------------------------------------------- */

  public MetaEXIF(int inputFormat)
  {
    m_imgFormat = inputFormat;
  }

  /* --------------------------------------------------------------------------
     Method: getFormatType

     Purpose: Method returns the type of metadata that this handler supports (single entity).

     Javadoc:
       Returns:
         metadata type (EXIF)
     -------------------------------------------------------------------------- */

  public int getFormatType()
  {
    return 4; 
  }

  /* --------------------------------------------------------------------------
     Method: getMetadata

     Purpose: Method returns metadata from JPG image

     Javadoc:
       Arguments:
         instr -- Input stream
       Returns:
         metadata
       Throws:
         IOException
     -------------------------------------------------------------------------- */

  public XMLDocument getMetadata(SeekableStream instr) throws IOException
  {
    // create wrapper to parse exif, if available
    TIFFDirectory ifdTiff = new TIFFDirectory(instr, 0);  // check for IFD0
    return getMetadata(instr, ifdTiff);  // do exif processing
  }


  /* --------------------------------------------------------------------------
     Method: getMetadata

     Purpose: Method returns metadata

     Javadoc:
       Arguments:
         instr -- Input stream
         ifdTiff -- TIFF IFD0 directory
       Returns:
         metadata
       Throws:
         IOException
     -------------------------------------------------------------------------- */

  public XMLDocument getMetadata(SeekableStream instr, TIFFDirectory ifdTiff) throws IOException
  {
    XMLDocument xmldoc= null;
    Element tiffElem;
    Element e1;
    long ifd= 99;

    m_instr= instr;
    m_ifdTiff = ifdTiff;

    if (null == m_ifdTiff)
    {
      return null;  // no IFD
    }

    if (false == ifdTiff.isTagPresent(EXIF_TAG))
    {
      return null;  // no EXIF
    }

    xmldoc = new XMLDocument();
    // get exif ifd offset
    ifd = (ifdTiff.getField(EXIF_TAG)).getAsLong(0);

    // get exif ifd
    m_ifdExif = new TIFFDirectory(m_instr, ifd);

    Element e2= getExifMetadata(xmldoc);
    if (null == e2)
    {
      return null;
    }

    e1 = xmldoc.createElement("exifMetadata");
    e1.setAttribute("xmlns", "http://xmlns.oracle.com/ord/meta/exif");
    e1.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:schemaLocation", "http://xmlns.oracle.com/ord/meta/exif http://xmlns.oracle.com/ord/meta/exif");
    xmldoc.appendChild(e1);
    e1.appendChild(e2);

    // build tiff metadata element -- use subset of TIFF tags
    tiffElem= getTiffMetadata(xmldoc);
    if (null != tiffElem)
    {
       e1.insertBefore(tiffElem, e1.getFirstChild());
       tiffElem= null;
    }

    // add GPS data if available
    if (true == m_ifdTiff.isTagPresent(GPS_TAG))
    {
      try
      {
        debugPrinter.print("EXIF: processing GPS IFD");

        ifd = (m_ifdTiff.getField(GPS_TAG)).getAsLong(0);
        m_ifdGps = new TIFFDirectory(m_instr, ifd);
        tiffElem= getGpsMetadata(xmldoc);

      }
      catch (IOException gpse)
      {
        debugPrinter.print("EXIF failed to create GPS IFD Directory");
        debugPrinter.print(gpse);
      }
      if (null != tiffElem)
      {
        e1.appendChild(tiffElem);
        tiffElem= null;
      }
    }

    // add Inter-Operability IFD
    if (true == m_ifdExif.isTagPresent(INTEROPERABILITY_TAG))
    {
      try
      {
        // need to get tag + ifd offset from Exif IFD
        ifd = (m_ifdExif.getField(INTEROPERABILITY_TAG)).getAsLong(0);
        debugPrinter.print("EXIF: processing INTEROP IFD(offset) " + ifd);
        m_ifdInterop= new TIFFDirectory(m_instr, ifd);

        tiffElem= getInteropMetadata(xmldoc);
      }
      catch (IOException ioe)
      {
        debugPrinter.print("EXIF failed to create INTEROP IFD Directory");
        debugPrinter.print(ioe);
      }
      if (null != tiffElem)
      {
        e1.appendChild(tiffElem);
        tiffElem= null;
      }
    }

    return xmldoc;
  }

  
  /* --------------------------------------------------------------------------
     Method: getTiffMetadata

     Purpose: Build XML string for TIFF metadata map to XML
     -------------------------------------------------------------------------- */
  private Element getTiffMetadata(XMLDocument doc)
  {
    TIFFField field = null;
    Element   e1    = null;

    TIFFField[] tiffFields = m_ifdTiff.getFields();

        e1 = doc.createElement("TiffIfd");
        field= null;
        m_mapCurrent= m_mapTiff;
        m_mapSeen= new HashSet<>(tiffFields.length);

    for(int cnIndex = 0; cnIndex < tiffFields.length; cnIndex++)
    {
      try
        {
                field= tiffFields[cnIndex];
          Element e2= makeExifElement(doc, field);

          e1.appendChild(e2);
      }
      catch(ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }

    if (true == e1.hasChildNodes())
    {
      return e1;
    }
    else
    {
      return null;
    }
  }

  public void putMetadata(SeekableOutputStream outstr, String inputXml, long size) throws IOException
  {}


  // --------------------------------------------------------------------------
  // private method: getExifMetadata
  //
  // - Build XML string from EXIF metadata map for XML
  // --------------------------------------------------------------------------
  private Element getExifMetadata(XMLDocument doc)
  {
    TIFFField field= null;
    Element e1= null;

    TIFFField[] tiffFields= m_ifdExif.getFields();
    field= null;
    e1  = doc.createElement("ExifIfd");
    e1.setAttribute("tag", Integer.toString(EXIF_TAG));

        m_mapCurrent= m_mapExif;
        m_mapSeen= new HashSet<>(tiffFields.length);


    for(int cnIndex = 0; cnIndex < tiffFields.length; cnIndex++)
    {
      try
      {
        field= tiffFields[cnIndex];
        Element e2 = makeExifElement(doc, field);

        e1.appendChild(e2);
      }
      catch(ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }

    if (true == e1.hasChildNodes())
    {
      return e1;
    }
    else
    {
      return null;
    }
  }


  private Element getGpsMetadata(XMLDocument doc)
  {
    Element     e1= null;

    TIFFField[] tiffFields= m_ifdGps.getFields();

        e1= doc.createElement("GpsIfd");
        e1.setAttribute("tag", Integer.toString(GPS_TAG));

        m_mapCurrent= m_mapGps;
        m_mapSeen= new HashSet<>(tiffFields.length);
    for(int cnIndex = 0; cnIndex < tiffFields.length; cnIndex++)
    {
      try
        {
          Element e2 = makeGpsElement(doc, tiffFields[cnIndex]);

          e1.appendChild(e2);
      }
      catch(ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }

    if(true == e1.hasChildNodes())
    {
      return e1;
    }
    else
    {
      return null;
    }
  }

    private Element getInteropMetadata(XMLDocument doc)
  {
    Element e1 = null;

    TIFFField [] tiffFields = m_ifdInterop.getFields();

        e1 = doc.createElement("InteroperabilityIfd");
    e1.setAttribute("tag", Integer.toString(INTEROPERABILITY_TAG));

        m_mapCurrent= m_mapInterop;
        m_mapSeen= new HashSet<>(tiffFields.length);
    for(int cnIndex = 0; cnIndex < tiffFields.length; cnIndex++)
    {
      try
      {
                Element e2 = makeInteropElement(doc, tiffFields[cnIndex]);

        e1.appendChild(e2);
      }
      catch(ExifException ee)
      {
        debugPrinter.print(ee.toString());
      }
    }

        if(true == e1.hasChildNodes())
        {
            return e1;
        }
        else
        {
           return null;
        }
  }

        public long getOutputLength()
        {
           return 0;
        }
        
}
