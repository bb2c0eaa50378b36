package oracle.ord.dicom.io;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.io.SeekableInputStream;

/**
 * DicomInputStream provides some functions for reading DICOM data from a stream.
 * It processes details of different formats - different endian and explicit and
 * implict VR.
 */
public class DicomInputStream extends InputStreamSeekable
{
  // VR types
  public static final int VR_IMPLICIT = 0;
  public static final int VR_EXPLICIT = 1;
  public static final int VR_UNKNOWN  = 2;
  
  // byte order, the default is little endian
  public static final int BYTE_ORDER_LE = 0; // little-endian  
  public static final int BYTE_ORDER_BE = 1; // big-endian
  public static final int BYTE_ORDER_UN = 2; // unknown

  // The default charset if no charset defined
  private static String _csDefault = "US-ASCII";

  private SeekableInputStream _is;   // input stream
  private DicomObj _dicomObj;        // DICOM object being built and to return to the caller
  private DicomDataSet _scope;       // DataSet scope currently being processed 

  private int _byteOrder;   // byte order
  private int _vrType;      // VR type
  
  // The replacement charset and extended charsets
  // The charset pair is used to replace/extend ASCII in value representations. 
  // By default, the same charset is used for these 2 charsets, but they could
  // be different if the specific charactor set header defines.
  private String _csReplacement;  // replacement charater set, should be a Java recognized name
  private String _csExtended;     // extended charater set, should be a Java recognized name

  // HashMap for character set names mapping to Java charset names
  private static HashMap<String, String> s_charsetsNoExtension = null;
  private static HashMap<String, String> s_charsetsWithExtension1 = null;
  private static HashMap<String, String> s_charsetsWithExtension2 = null;
  

  /** Logger */
  static LazyLogger s_log = new LazyLogger (Logger.getLogger("oracle.ord.dicom.io"));

  /**
   * The three tables are built once per class load and only read afterwards; keys are stored upper
   * case and unpadded because mapCharsets trims and upper-cases its input before each lookup.
   */
  static 
  {
    // initialize the dictionary that maps DICOM character sets to Java character sets
    s_charsetsNoExtension = new HashMap<String, String>();
    // 0008 0005
    //   (the code extension techniques are not allowed).
    //   Code Extension or Code Element : Empty
    //   ISO IR : None, Default Character Repertoire
    //   ASCII (ISO-IR 6)
    s_charsetsNoExtension.put("", _csDefault);
    //   Code Extension or Code Element : Empty
    //   ISO IR : 100,  Latin 1: West Europe,      ISO-IR 6, ISO-IR 100
    //   ISO-8859-1 :	 96B	2/0 - 7/15 	ISO-IR 100
    s_charsetsNoExtension.put("ISO_IR 100", "ISO-8859-1");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 101,  Latin 2: East Europe,      ISO-IR 6, ISO-IR 101
    //   ISO-8859-2 :	 96B	2/0 - 7/15 	ISO-IR 101
    s_charsetsNoExtension.put("ISO_IR 101", "ISO-8859-2");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 109,  Latin 3: South Europe,     ISO-IR 6, ISO-IR 109
    //   ISO-8859-3 :	 96B	2/0 - 7/15 	ISO-IR 109
    s_charsetsNoExtension.put("ISO_IR 109", "ISO-8859-3");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 110,  Latin 4: North Europe,     ISO-IR 6, ISO-IR 110
    //   ISO-8859-4 :	 96B	2/0 - 7/15 	ISO-IR 110
    s_charsetsNoExtension.put("ISO_IR 110", "ISO-8859-4");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 148,  Latin 5: Turkish,          ISO-IR 6, ISO-IR 148
    //   ISO-8859-9 :	 96B	2/0 - 7/15 	ISO-IR 148
    s_charsetsNoExtension.put("ISO_IR 148", "ISO-8859-9");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 144,  Cyrillic Alphabet,         ISO-IR 6, ISO-IR 144
    //   ISO-8859-5 :	 96B	2/0 - 7/15 	ISO-IR 144
    s_charsetsNoExtension.put("ISO_IR 144", "ISO-8859-5");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 127,  Arabic Alphabet,           ISO-IR 6, ISO-IR 127
    //   ISO-8859-6 :	 96B	2/0 - 7/15 	ISO-IR 127
    s_charsetsNoExtension.put("ISO_IR 127", "ISO-8859-6");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 126,  Greek Alphabet,            ISO-IR 6, ISO-IR 126
    //   ISO-8859-7 :	 96B	2/0 - 7/15 	ISO-IR 126
    s_charsetsNoExtension.put("ISO_IR 126", "ISO-8859-7");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 138,  Hebrew Alphabet,           ISO-IR 6, ISO-IR 138
    //   ISO-8859-8 : 96B	2/0 - 7/15 	ISO-IR 138
    s_charsetsNoExtension.put("ISO_IR 138", "ISO-8859-8");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 13,   Japanese: Katankana,       ISO-IR 6, ISO-IR 13
    //   JIS X 0201 :	 94B	2/1 - 6/15, 10/1 - 15/14 	ISO-IR 13
    s_charsetsNoExtension.put("ISO_IR 13", "JIS_X0201");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 166,  Thai,                      ISO-IR 6, ISO-IR 166
    //   TIS620-0 : 96B	0/0 - 15/15 	ISO-IR 166
    s_charsetsNoExtension.put("ISO_IR 166", "TIS-620");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 192,  Unicode in UTF-8
    //   UTF-8
    s_charsetsNoExtension.put("ISO_IR 192", "UTF-8");
    //   Chinese, GB18030
    s_charsetsNoExtension.put("GB18030", "GB18030");

    // 0008 0005, when using extended characters
    //   (the code extension techniques are allowed)
    //   Code Extension or Code Element : Empty
    //   ISO IR : None, Default Character Repertoire
    //   ISO-IR 6 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:None
    //   G0: none G1:G2:G3: 
    s_charsetsWithExtension1 = new HashMap<String, String>();
    s_charsetsWithExtension1.put("", _csDefault);
    //   Code Extension or Code Element : Empty
    //   ISO IR : None, Default Character Repertoire
    //   ISO-IR 6 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:None
    //   G0: G0 G1: G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 6", _csDefault);
    //   Code Extension or Code Element : Empty
    //   ISO IR : 100,  Latin 1: West Europe,      ISO-IR-6, ISO-IR-100
    //   ISO-8859-1 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 100", "ISO-8859-1");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 101,  Latin 2: East Europe,      ISO-IR-6, ISO-IR-101
    //   ISO-8859-2 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 101", "ISO-8859-2");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 109,  Latin 3: South Europe,     ISO-IR-6, ISO-IR-109
    //   ISO-8859-3 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 109", "ISO-8859-3");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 110,  Latin 4: North Europe,     ISO-IR-6, ISO-IR-110
    //   ISO-8859-4 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 110", "ISO-8859-4");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 148,  Latin 5: Turkish,          ISO-IR-6, ISO-IR-148
    //   ISO-8859-9 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 148", "ISO-8859-9");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 144,  Cyrillic Alphabet,         ISO-IR-6, ISO-IR-144
    //   ISO-8859-5 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 144", "ISO-8859-5");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 127,  Arabic Alphabet,           ISO-IR-6, ISO-IR-127
    //   ISO-8859-6 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 127", "ISO-8859-6");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 126,  Greek Alphabet,            ISO-IR-6, ISO-IR-126
    //   ISO-8859-7 :	 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 126", "ISO-8859-7");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 138,  Hebrew Alphabet,           ISO-IR-6, ISO-IR-138
    //   ISO-8859-8 : 96B	2/0 - 7/15 	GL:G0
    //   GR:G1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 138", "ISO-8859-8");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 13,   Japanese: Katankana,       ISO-IR-6, ISO-IR-13
    //   JIS X 0201 :	 94B	2/1 - 6/15, 10/1 - 15/14 	GL:G0
    //   GR:None
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 13", "JIS_X0201");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 166,  Thai,                      ISO-IR-6, ISO-IR-166
    //   TIS620-0 : 96B	0/0 - 15/15 	GL:S0
    //   GR:S1
    //   G0: G0 G1: G1 G2: G3: 
    s_charsetsWithExtension1.put("ISO 2022 IR 166", "TIS-620");

    //   The second charset may be any of the first ones except the empty one,
    //   or one of the multi-byte sets below
    s_charsetsWithExtension2 = new HashMap<String,String>(s_charsetsWithExtension1);
    // The empty key is dropped so the second entry of a two-value charset list never maps to the
    // default repertoire; an unmatched or empty second value falls back to the first charset in
    // mapCharsets.
    s_charsetsWithExtension2.remove("");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 87,   Japanese: Kanji,           ISO-IR-6, ISO-IR-87
    //   JIS X 0208-90 :	 96B	2/0 - 7/14 	ISO-IR-87
    s_charsetsWithExtension2.put("ISO 2022 IR 87", "ISO-2022-JP");
    //   Code Extension or Code Element : Empty
    //   ISO IR : 159,  Japanese: Supplementary    Kanji, ISO-IR-6, ISO-IR-159
    //   JIS X 0212-90 :	 96B	2/0 - 7/14 	ISO-IR-159
    s_charsetsWithExtension2.put("ISO 2022 IR 159", "ISO-2022-JP");

    //   Code Extension or Code Element : Empty
    //   ISO IR : 149,  Korean,                    ISO-IR-6, ISO-IR-149
    //   ksc5601 :	 96*96B	 2/0-7/14 	ISO-IR-149
    s_charsetsWithExtension2.put("ISO 2022 IR 149", "EUC-KR");

  }

  /** 
   * Constructor. The stream should not be set to null.
   * @param is [in] seekable input stream for reading
   */
  public DicomInputStream (SeekableInputStream is)
  {
    // The stream must not be null; both the superclass and the _is field keep the same reference,
    // and reads go through the superclass.
    super (is);
    _is        = is;
    _dicomObj  = null;
    _byteOrder = BYTE_ORDER_LE;   // default is little order
    _vrType    = VR_IMPLICIT;   // default VR type is implicit
    // Both charsets start as US-ASCII, so text read before setCharset is called decodes as plain
    // ASCII.
    _csReplacement = _csDefault;
    _csExtended = _csReplacement;
  }    

  /**
   * Reads bytes from the stream, even multiple times.
   * The method is blocked until it read all required bytes or reaches
   * the end of the stream. It never returns -1.
   *
   * @param data	the buffer into which the data is read.
   * @return	how many bytes have read.
   * @exception java.io.IOException is an I/O error occurs.
   */
  public int readFully(byte[] data) throws IOException
  {
    // Loops because a single read may return fewer bytes than asked; it stops early only at end of
    // stream, so a short count (never -1) signals EOF to the caller.
    int offset = 0;
    while (offset < data.length)
    {
      int read;
      try
      {
        read = read(data, offset, data.length - offset);
      }
      catch (IOException e)
      {
        throw new DicomIOException(e);
      }

      // At end of stream the partial count is returned rather than an exception thrown; readBytes
      // turns a short count into EOFException.
      if (read < 0)
      {
        break;
      }
      offset += read;
    }      
    return offset;
  }

  /**
   * Sets the hosted DICOM object
   * @param obj [in] DICOM object which is being built
   */
  public void setDicomObj (DicomObj obj)
  {
    _dicomObj = obj;
  }

  /**
   * Gets the associated DICOM object
   * @return DicomObj object
   */
  public DicomObj getDicomObj ()
  {
    return _dicomObj;
  }

  /**
   * Sets the DataSet scope
   * @param curScope [in]
   */
  public void setCurScope(DicomDataSet curScope)
  {
    _scope = curScope;
  }

  /**
   * Gets DataSet scope
   * @return current DicomDataSet scope
   */
  public DicomDataSet getCurScope()
  {
    return _scope;
  }

  /**
   * Sets the byte order of the input stream
   * @param byteOrder
   */
  public void setByteOrder (int byteOrder) throws IOException
  {
    // Only LE or BE is accepted; BYTE_ORDER_UN is rejected here even though it is defined, so the
    // field never holds the unknown value.
    if (byteOrder != BYTE_ORDER_BE && byteOrder != BYTE_ORDER_LE)
    {
      s_log.logp(Level.FINE, "DicomInputStream", "setByteOrder",
                 "invalid byteOrder", new Object[] { new Integer(byteOrder) });
      throw new DicomIOException("invalid byteOrder");
    }
    _byteOrder = byteOrder;
  }

  /**
   * Gets byte order of the input stream
   *
   * @return byte order
   */
  public int getByteOrder ()
  {
    return _byteOrder;
  }

  /**
   * Sets the VR type for the DICOM stream
   * @param vrType
   */
  public void setVRType (int vrType)
  {
    // Only implicit or explicit is accepted; VR_UNKNOWN throws a runtime exception, unlike
    // setByteOrder, which throws a checked IOException.
    if (vrType != VR_IMPLICIT && vrType != VR_EXPLICIT)
    {
      s_log.logp(Level.FINE, "DicomInputStream", "setVRType",
                 "invalid vrType", new Object[] { new Integer(vrType) });
      throw new DicomRuntimeException("invalid vrType", DicomException.DICOM_EXCEPTION_INTERNAL);
    }
    _vrType = vrType;
  }

  /**
   * Gets the VR type for the DICOM stream
   * @return VR type
   */
  public int getVRType ()
  {
    return _vrType;
  }

  /**
   * Maps the DICOM character sets to Java character sets
   * @param csFromDicom   [in]  DICOM charsets defined in 0008,0005, it is an array in a predefined order
   *                            iff there is no extension is used, which extended set can be specified, then
   *                            the array has one element, otherwise it has two elements. For details, see
   *                            the DICOM standard.
   * @return two Java charsets:
   *                     1st one is the replacement charset which is used to replace ASCII.
   *                     2nd one is the extended charset which is used to extend ASCII.
   */
  public static String[] mapCharsets (String[] csFromDicom)
  {
    // The returned pair is always non-null: a null array or element fails the assertion, and any
    // unmapped name falls back to US-ASCII, or to cs1 for the second slot.
    String cs1 = _csDefault;
    String cs2 = _csDefault;
    DicomUtil.assertNull(csFromDicom, "mapCharsets", DicomException.DICOM_EXCEPTION_ASSERTION);
    // An empty list means the default repertoire, so both charsets are US-ASCII.
    if (0 == csFromDicom.length)
    {
      cs1 = _csDefault;
      cs2 = cs1;      
    }
    else if (1 == csFromDicom.length)
    {
      DicomUtil.assertNull(csFromDicom[0], "mapCharsets[0]", DicomException.DICOM_EXCEPTION_ASSERTION);
      // Locale.US keeps upper-casing independent of the default locale, which could otherwise
      // change letters such as "i" in the lookup key.
      final String key0 = csFromDicom[0].trim().toUpperCase(Locale.US);
      String value0 = s_charsetsNoExtension.get(key0);
      if (null == value0)
      {
        cs1 = _csDefault;
      }
      else
      {
        cs1 = value0;         
      }
      cs2 = cs1;
      if (null == value0)
      {
        s_log.logp(Level.FINER, "DicomInputStream", "mapCharsets", 
                   new Lazy<String> () { public String force()  {return "charset[0] not mapped: " + key0; }});
      }
    }
    else
    {
      DicomUtil.assertNull(csFromDicom[0], "mapCharsets[0]", DicomException.DICOM_EXCEPTION_ASSERTION);
      final String key0 = csFromDicom[0].trim().toUpperCase(Locale.US);
      String value0 = s_charsetsWithExtension1.get(key0);
      if (null == value0)
      {
        cs1 = _csDefault;
      }
      else
      {
        cs1 = value0;         
      }
      if (null == value0)
      {
        s_log.logp(Level.FINER, "DicomInputStream", "mapCharsets", 
                   new Lazy<String> () { public String force()  {return "extended charset[0] not mapped: " + key0; }});
      }
      DicomUtil.assertNull(csFromDicom[1], "mapCharsets[1]", DicomException.DICOM_EXCEPTION_ASSERTION);
      final String key1 = csFromDicom[1].trim().toUpperCase(Locale.US);
      String value1 = s_charsetsWithExtension2.get(key1);
      if (null == value1)
      {
        // An unknown second charset reuses the first, e.g. "ISO 2022 IR 100" plus an unknown name
        // gives {ISO-8859-1, ISO-8859-1}.
        cs2 = cs1;
      }
      else
      {
        cs2 = value1;
      }
      if (null == value1)
      {
        s_log.logp(Level.FINER, "DicomInputStream", "mapCharsets",
                   new Lazy<String> () { public String force()  {return "extended charset[1] not mapped: " + key1; }});
      }
    }
    return new String[] {cs1, cs2};
  }
  

  /**
   * Sets the DICOM charset
   * This charset will be used to read value representations, e.g. PN, LO, SH, LT, ST, etc.
   * @param csFromDicom    [in] the DICOM specific charset list
   *        It can be an empty list, one element or two elements, please refer to mapCharsets.
   */
  public void setCharset (String[] csFromDicom)
  {
    // Both fields are replaced together, so the replacement and extended charsets always come from
    // the same mapping call.
    String[] result = mapCharsets(csFromDicom);
    _csReplacement = result[0] ;
    _csExtended = result[1];
  }
  
  /**
   * Returns the currently used replacement charset
   * @return charset in Java recognized name
   */
  public String getReplacementCharset ()
  {
    return _csReplacement;  
  }

  /**
   * Returns the currently used extended charset
   * @return charset in Java recognized name
   */
  public String getExtendedCharset ()
  {
    return _csExtended;  
  }

  /**
   * Sets charset to preference value
   * @return the preference character set
   */
  public String setAndGetPreferenceCharset()
  {
    // The preference must be a single-value name from the no-extension table; anything else,
    // including null, is replaced by "", which maps to US-ASCII, and that "" is also what is
    // returned.
    String s[] = new String[1];
    s[0] = DicomContext.getContext().getRuntimePref().getSpecificCharacterSet();
    if (false == s_charsetsNoExtension.containsKey(s[0]))
    {
      s[0] = "";
    }
    setCharset(s);
    return s[0];
  }
  
  /**
   * Not implemented; always throws a DicomAssertion.
   * @param offset [in]
   * @param length [in]
   * @return never returns normally
   */
  public String getBase64Value(long offset, long length) throws IOException
  {
    throw new DicomAssertion ("not implemented", DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  /**
   * Reads a string from the stream, using the default charset
   * @param len   [in] the length of data needing read, in bytes
   * @return the string from the stream.
   * @exception IOException if an I/O error occurs.
   */
  public String readStringDefault (int len) throws IOException
  {
    byte[] bytes = readBytes (len);
    return new String (bytes,0,bytes.length,_csDefault);
  }

  /**
   * Reads a string from the stream, using the extended charset
   * @param len   [in] the length of data needing read, in bytes
   * @return the string from the stream.
   * @exception IOException if an I/O error occurs.
   */
  public String readStringExtended (int len) throws IOException
  {
    byte[] bytes = readBytes (len);
    return new String (bytes,0,bytes.length,_csExtended);
  }

  /**
   * Reads bytes from the stream.
   * @param len   [in] the length of data needing read, in bytes
   * @return the byte array containing that element's data.
   * @exception EOFException  if the end of the stream is reached.
   * @exception IOException   if an I/O error occurs.
   */
  public byte[] readBytes (int len) throws IOException
  {
    if (len < 0)
    {
      throw new DicomIOException ("The given length is invalid for reading.");
    }
    // A zero length gives an empty array without reading; a negative length was rejected above.
    byte[] data = new byte [len];

    int count = 0;
    try
    {
      count = readFully(data);
    }
    catch (IOException e)
    {
      throw new DicomIOException ("Need read " + len + "bytes. Actually read " + count + " bytes.", e);
    }
    // A short read means the stream ended before len bytes; readFully returned the partial count,
    // so EOF is reported here.
    if (count < len)
    {
      throw new EOFException ();
    }
    return data;
  }


  /**
   * Reads one byte from the stream.
   * @return signed byte.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public byte readByte() throws IOException
  {
    int c = read();
    if (c < 0)
    {
      throw new EOFException();
    }
    return (byte)(c);
  }

  /**
   * Reads one unsigned byte from the stream.
   * @return unsigned byte value.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public int readUnsignedByte() throws IOException
  {
    int c = read();
    if (c < 0)
    {
      throw new EOFException();
    }
    return c;
  }
    
  /**
   * Reads two bytes from the stream.
   * @return signed short value.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public short readShort() throws IOException
  {
    int c0 = readUnsignedByte();
    int c1 = readUnsignedByte();
    // Bytes are combined per _byteOrder, e.g. 0x34,0x12 gives 0x1234 in little-endian and 0x3412
    // in big-endian; the short cast keeps the sign.
    return _byteOrder == BYTE_ORDER_LE ?
      (short)( ( c1 << 8 ) + c0 )        : // little-endian
      (short)( ( c0 << 8 ) + c1 );          // big-endian
  }

  /**
   * Reads two bytes from the stream.
   * @return unsigned short value.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public int readUnsignedShort() throws IOException
  {
    int c0 = readUnsignedByte();
    int c1 = readUnsignedByte();
    return _byteOrder == BYTE_ORDER_LE ?
      ( ( c1 << 8 ) | c0 )   : // little-endian
      ( ( c0 << 8 ) | c1 );    // big-endian
  }

  /**
   * Reads four bytes from the stream.
   * @return signed int value.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public int readInt() throws IOException
  {
    int c0 = readUnsignedByte();
    int c1 = readUnsignedByte();
    int c2 = readUnsignedByte();
    int c3 = readUnsignedByte();
    return _byteOrder == BYTE_ORDER_LE ?
      ( ( c3 << 24 ) + ( c2 << 16 ) +
              ( c1 <<  8 ) +   c0           ) :   // little-endian
      ( ( c0 << 24 ) + ( c1 << 16 ) +
              ( c2 <<  8 ) +   c3           );    // big-endian
  }
  
  /**
   * Reads four bytes from the stream.
   * @return unsigned int value.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public long readUnsignedInt() throws IOException
  {
    // Masking with 0xffffffffL widens without sign extension, e.g. an int of -1 becomes
    // 4294967295.
    return (readInt()&0xffffffffL);
  }

  /**
   * Reads two four-byte from the stream.
   * @return signed long value.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public long readLong() throws IOException
  {
    int i0 = readInt();
    int i1 = readInt();
    // Each half was already read in the current byte order, so only the order of the two halves
    // changes; the low half is masked so its sign bit does not spill into the high word.
    return _byteOrder == BYTE_ORDER_LE ?
      ( ((long)i1 )<<32) + (i0&0xffffffffL)   :   // little-endian
      ( ((long)i0 )<<32) + (i1&0xffffffffL);      // big-endian
  }

  /**
   * Reads four bytes from the stream.
   * The IEEE 754 bits are decoded by hand from sign, exponent and mantissa.
   * @return single-precision float value
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public float readFloat() throws IOException
  {
    int c0 = readUnsignedByte();
    int c1 = readUnsignedByte();
    int c2 = readUnsignedByte();
    int c3 = readUnsignedByte();

    int bits = _byteOrder == BYTE_ORDER_LE ?
      ( ( c3 << 24 ) | ( c2 << 16 ) | ( c1 <<  8 ) |   c0  ) :    // little-endian
      ( ( c0 << 24 ) | ( c1 << 16 ) | ( c2 <<  8 ) |   c3  );     // big-endian

    // Infinities are checked first because the general formula below would turn exponent 255 with
    // a zero mantissa into a large finite value.
    if (bits == 0x7f800000)
    {
      return Float.POSITIVE_INFINITY;
    }
    if (bits == 0xff800000)
    {
      return Float.NEGATIVE_INFINITY;
    }
    int sign = (bits >> 31) == 0 ? 1 : -1;
    int exponent = (bits >> 23) & 0xff;
    if (exponent == 0xff && (bits & 0x7fffff) != 0)
    {
      return Float.NaN;
    }
    // Subnormals (exponent 0) use no implicit leading bit. Shifting left by one together with the
    // -150 bias gives the same scale as exponent 1, since 2^-149 equals 2 x 2^-150.
    int mantissa = exponent == 0 ?
      (bits & 0x7fffff) << 1 :
      (bits & 0x7fffff) | 0x800000;
    // value = sign x mantissa x 2^(exponent-150), where 150 is the bias 127 plus the 23 fraction
    // bits; e.g. 0x3f800000 gives 0x800000 x 2^-23 = 1.0. It is computed in double, where 2^-150
    // does not underflow, and is exact when cast to float.
    return (float) (sign * mantissa * Math.pow(2.0, exponent - 150));
  }

  /**
   * Reads eight bytes from the stream.
   * The IEEE 754 bits are decoded by hand from sign, exponent and mantissa.
   * @return double-precision float value
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public double readDouble() throws IOException
  {
    long bits = readLong();
    if (bits == 0x7ff0000000000000L)
    {
      return Double.POSITIVE_INFINITY;
    }
    if (bits == 0xfff0000000000000L)
    {
      return Double.NEGATIVE_INFINITY;
    }
    // With the infinities gone, any value whose exponent bits are all set is a NaN, whatever its
    // sign and payload.
    if ((bits & 0x7ff0000000000000L) == 0x7ff0000000000000L)
    {
      return Double.NaN;
    }
    int sign = (bits >> 63) == 0L ? 1 : -1;
    long exponent = (bits >> 52) & 0x7ffL;
    long mantissa = exponent == 0L ?
      (bits & 0xfffffffffffffL) << 1 :
      (bits & 0xfffffffffffffL) | 0x10000000000000L;
    // 1075 is the bias 1023 plus the 52 fraction bits, used the same way as the float path.
    // scalb is exact and, unlike 2^-1075, does not underflow for subnormals.
    return Math.scalb((double) sign * mantissa, (int) (exponent - 1075L));
  }

  /**
   * Reads first four bytes (tag) from the stream and compares with the passed values.
   *
   * @param group	the group tag
   * @param element	the element tag
   * @return if the first four bytes is the same as the passed group and element, return true.
   * @exception java.io.EOFException	if the end of the stream is reached.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public boolean readTag(int group, int element) throws IOException
  {
    // The tag is compared in little-endian order whatever _byteOrder is set to. The &&
    // short-circuits, so on a mismatch fewer than four bytes may be consumed.
    if( (byte)(0x000000FF&group) == readByte() &&
        (byte)((0x0000FF00&group) >> 8) == readByte() &&
        (byte)(0x000000FF&element) == readByte() &&
        (byte)((0x0000FF00&element) >> 8) == readByte()  )
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Finds four bytes (tag) from the current position of the stream
   * If found, the file pointer will be at the offset of tag+4;
   * otherwise, the file pointer will be at the original position.
   *
   * @param group	the group tag
   * @param element	the element tag
   * @return true if the four bytes are found; false otherwise.
   * @exception java.io.IOException	if an I/O error occurs.
   */
  public boolean skipTag(int group, int element) throws IOException
  {
    int bufferSize = 2048;
    byte[] buff = new byte[bufferSize];
    
    long curFilePointer = getFilePointer();
    long curPos = curFilePointer;
    
    int offset = 0;
    int bytesLeft = bufferSize;
    
    int bytesRead = 0;
    int pos = 0;

    byte oneByte1 = (byte)(0x000000FF&group);
    byte oneByte2 = (byte)((0x0000FF00&group) >> 8);
    byte oneByte3 = (byte)(0x000000FF&element);
    byte oneByte4 = (byte)((0x0000FF00&element) >> 8);

    // The buffer is scanned in 2-byte steps from the starting position, so only tags at even
    // offsets from there are found. Up to 3 unscanned bytes are carried over so a tag split across
    // reads is still matched.
    while ((bytesRead = read(buff, offset, bytesLeft) ) >= 0)
    {
      if (bytesRead == 0)
      {
        throw new DicomIOException ("Read() failed, no byte returned");
      }
      
      // bytesRead now counts the carried-over bytes plus the new ones, so the scan covers the
      // whole valid part of the buffer.
      bytesRead += offset;
      for (pos = 0; pos+3 < bytesRead; pos+=2)
      {
        if( buff[pos] == oneByte1 && buff[pos+1] == oneByte2 &&
            buff[pos+2] == oneByte3 && buff[pos+3] == oneByte4 )
        {
          // curPos tracks the stream offset of buff[pos], so this leaves the pointer just past the
          // four tag bytes.
          seek ( curPos + 4 );
          return true;
        }
        curPos += 2;
      }

      // The tail from pos onward (fewer than 4 bytes) is moved to the front for the next read.
      offset = bytesRead-pos;
      for(int i = 0; i<offset; i++)
      {
        buff[i] = buff[pos+i];
      }

      // preprary for next reading
      bytesLeft = bufferSize-offset;
    }
    // When the tag is not found, the pointer goes back to where the search began, so a failed skip
    // moves nothing.
    seek ( curFilePointer );        
    return false;
  }

  /**
   * Skips an item delimitation item (FFFE,E00D)
   *
   * @throws IOException if an IO error occurs
   * @return true if successful; false otherwise.
   */
  public boolean skipItemDelim() throws IOException
  {
    long curFilePointer = getFilePointer();

    while( skipTag (0xFFFE, 0xE00D))
    {
      // A delimiter is accepted only when it is followed by a zero 4-byte length; otherwise the
      // search resumes after the mismatch.
      if (readTag (0, 0))
      {
        return true;
      }
    }
    seek (curFilePointer);
    return false;
  }

  /**
   * Skips a sequence delimitation item (FFFE,E0DD)
   *
   * @throws IOException if an IO error occurs
   * @return true if successful; false otherwise.
   */
  public boolean skipSeqDelim() throws IOException
  {
    long curFilePointer = getFilePointer();
    while( skipTag (0xFFFE, 0xE0DD))
    {
      if (readTag (0, 0))
      {
        return true;
      }
    }
    seek (curFilePointer);
    return false;
  }

  /** 
   * Reads bytes from the stream and returns them as a string in hex
   * @param len   [in] the length of data needing read, in bytes
   * @exception EOFException  if the end of the stream is reached.
   * @exception IOException   if an I/O error occurs.
   */
  public String readByteAsHexString(int len) throws IOException
  {
    byte[] byteString = new byte [len];

    int count = 0;
    try
    {
      // readFully retries short reads; a count below len means the stream ended.
      count = readFully(byteString);
    }
    catch (IOException e)
    {
      throw new DicomIOException ("Need read " + len + "bytes. Actually read " + count + " bytes.", e);
    }

    if (count < len)
    {
      throw new EOFException ("EOF occurs when reading string");
    }
   
    StringBuffer str = new StringBuffer();
    for (int i = 0; i < byteString.length; i++)
    {
      String val = Integer.toHexString(byteString[i] & 0xff);
      if (val.length() == 1)
        str.append("0" + val);
      else
        str.append(val);
    }
    return str.toString();
  }

  /** 
   * handles the exception:
   * 1. passes the exception to DicomException.handleException
   * 2. reset the stream to a given position
   * 3. log the warnings 
   * @param cur_pos  [in] the position which stream will reset to
   * @param len      [in] the length of the attribute whose value has some error
   * @param ecp      [in] detailed exception object
   * @param err_code [in] detailed error code
   * @exception DicomException  if the offset is invalid or the stream cannot be reset.
   */
  public void handleError(final long cur_pos, final long len, Throwable ecp, final int err_code) 
    throws DicomException
  {
    // handleException runs first and may throw on its own. The stream is repositioned only if it
    // returns.
    DicomException.handleException("Error occurs at read", ecp, err_code, s_log);
              
    try 
    {
      if (cur_pos >= 0)
      {
        // The stream skips past the bad value to cur_pos + len, so parsing resumes at the next
        // attribute.
        seek (cur_pos + len);
        s_log.fine(new Lazy<String> () { public String force() {return (" Ignored exception <" + err_code + 
                                                        ">, stream reset to <" + (cur_pos + len) + ">"); }});
      } 
      else 
      {
        s_log.severe("Invalid offset");
        throw new DicomException ("IO exception at read", DicomException.DICOM_EXCEPTION_IO_READ);
      }
    }
    catch (IOException e)
    {
      s_log.severe("unrecoverable error at seek()");
      throw new DicomException ("IO exception at read", e, DicomException.DT_IO_READ);
    }
  }

   /**
   * Gets how many bytes the reader read from the stream
   * @return always -1 for this stream
   */
  public int getSeekLength()
  {
    return -1;
  }

  

  static public DicomInputStream createInflaterInputStream(DicomInputStream inIS, boolean parseHeader) throws IOException, DicomException
  {
    // The inflated data is wrapped in a buffered seekable stream, and the settings of inIS are
    // copied so that byte order, VR type and charsets carry over to the decompressed data.
    SeekableInflaterInputStream inflaterStream = new
      SeekableInflaterInputStream(inIS, parseHeader);
    DicomSeekBufferInputStream dis = new DicomSeekBufferInputStream(inflaterStream);
    dis.copySettings(inIS);
    return dis;
  }
  

}
