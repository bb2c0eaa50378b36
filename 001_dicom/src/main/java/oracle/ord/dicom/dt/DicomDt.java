/*
 * Defines the abstract base for DICOM value-representation (VR) data types and the static tables
 * that tie VR strings, integer type codes and concrete subclasses together. Callers use
 * create(dtType) to get an empty instance, which reflection builds from a lazily filled class
 * table. They then fill it through one of the read overloads (stream, string or XML element list)
 * and emit it through write. The instance fields m_valid, m_data and m_count are shared with
 * subclasses: invalidate clears them before a read, and getNumEntry reports zero entries for any
 * invalid instance. Containment, comparison support and merge eligibility are decided here from
 * the type code alone or by delegating to subclass compareTo and merge.
 */
package oracle.ord.dicom.dt;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class DicomDt implements Comparable, Cloneable
{

  /**
   * Filled once by initClasses and indexed by type code. Slot EX (0) is never assigned, so it
   * stays null.
   */
  private static Class[] s_dtClasses = null;

  /**
   * Built once by initMap with VR string keys. "EX" is not a key, so lookupDt("EX") takes the
   * invalid-VR path.
   */
  private static HashMap<String, Integer> S_VR_DT_MAP = null;

  // maximum byte length of a DT.
  static final int DT_MAX_LENGTH = 65536;

  /**
   * The Java literal holds two backslashes, so used as a regular expression it matches exactly one
   * backslash character.
   */
  static final String BACKSLASH = "\\\\";
  static final String SPACE = " ";
  /**
   * Regular expression matching a run of one or more whitespace characters.
   */
  static final String WHITESPACE = "\\s+";
  /**
   * Charset name in the form accepted by java.nio and String byte conversions.
   */
  static final String CS_DEFAULT = "US-ASCII";

  /**
   * One of the VR codes EX..UT below. It selects the result of getVR, getDtName and the canMerge
   * and contains checks.
   */
  int m_dtType; // dtType representation
  int m_type; // attribute type representation
  /**
   * Reset to false by invalidate. While false, getNumEntry reports 0 and assertValid throws.
   */
  boolean m_valid; // non-null and passes checks
  Object m_data; // contained data (may be array)
  /**
   * contains(int, locator) compares against this raw count. getNumEntry hides it whenever m_valid
   * is false.
   */
  int m_count; // number of entries in the DT
  /**
   * Not touched by invalidate, so it survives a re-read. It is returned unchanged by
   * getDefaultLength.
   */
  int m_defLength; // default byte length

  static LazyLogger s_log =
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.dt"));

  ////////////////////////////////////////////////////////
  /// START SECTION: DT TYPE DECLARATIONS ------ START ///
  ////////////////////////////////////////////////////////

  /*
   * The DT type codes below index S_DT_VR_MAP and s_dtClasses, with EX = 0
   * at the beginning of the list. For each dtType there is a class named
   * DicomDt followed by the VR that extends DicomDt, e.g. DicomDtAE for AE.
   */
  public static String[] S_DT_VR_MAP = { "EX", "AE", "AS", "AT", "CS", "DA",
                                        "DS", "DT", "FL", "FD", "IS", "LO",
                                        "LT", "OB", "OF", "OW", "PN", "SH",
                                        "SL", "SQ", "SS", "ST", "TM", "UI",
                                        "UL", "UN", "US", "UT" };

  public static int DEFAULT = 0;

  /**
   * Each code must equal the position of its VR in S_DT_VR_MAP, because lookupVR indexes that
   * array directly; for example, UT = 27 gives S_DT_VR_MAP[27] = "UT". Reordering either list
   * breaks the mapping.
   */
  public static final int EX = 0;
  public static final int AE = 1;
  public static final int AS = 2;
  public static final int AT = 3;
  public static final int CS = 4;
  public static final int DA = 5;
  public static final int DS = 6;
  public static final int DT = 7;
  public static final int FL = 8;
  public static final int FD = 9;
  public static final int IS = 10;
  public static final int LO = 11;
  public static final int LT = 12;
  public static final int OB = 13;
  public static final int OF = 14;
  public static final int OW = 15;
  public static final int PN = 16;
  public static final int SH = 17;
  public static final int SL = 18;
  public static final int SQ = 19;
  public static final int SS = 20;
  public static final int ST = 21;
  public static final int TM = 22;
  public static final int UI = 23;
  public static final int UL = 24;
  public static final int UN = 25;
  public static final int US = 26;
  public static final int UT = 27;

  /**
   * A separate numbering for storage kinds that reuses the same small integers as the VR codes;
   * for example, DT_BYTE and AE are both 1. An int value alone does not tell which scheme it
   * belongs to.
   */
  public final static int DT_UNKNOWN = 0;

  /** __int8 - one byte word */
  public final static int DT_BYTE = 1;

  /** unsigned __int16 - two bytes word */
  public final static int DT_UINT16 = 2;

  /** signed __int16 */
  public final static int DT_SINT16 = 3;

  /** unsigned __int32 */
  public final static int DT_UINT32 = 4;

  /** signed __int32 */
  public final static int DT_SINT32 = 5;

  /** single */
  public final static int DT_FLOAT = 6;

  /** double */
  public final static int DT_DOUBLE = 7;

  /** string */
  public final static int DT_STRING = 8;

  /** opaque */
  public final static int DT_OBJECT = 9;

  //////////////////////////////////////////////////////
  /// END SECTION: DT TYPE DECLARATIONS ------ END ///
  //////////////////////////////////////////////////////

  // Initialize S_VR_DT_MAP only once.
  private static synchronized void initMap()
  {
    // Synchronised, so a concurrent first call waits for the map to be filled.
    if (null == S_VR_DT_MAP)
    {
      // Every code except EX is registered, so the map holds 27 entries.
      S_VR_DT_MAP = new HashMap<String, Integer>();
      S_VR_DT_MAP.put("AE", new Integer(AE));
      S_VR_DT_MAP.put("AS", new Integer(AS));
      S_VR_DT_MAP.put("AT", new Integer(AT));
      S_VR_DT_MAP.put("CS", new Integer(CS));
      S_VR_DT_MAP.put("DA", new Integer(DA));
      S_VR_DT_MAP.put("DS", new Integer(DS));
      S_VR_DT_MAP.put("DT", new Integer(DT));
      S_VR_DT_MAP.put("FL", new Integer(FL));
      S_VR_DT_MAP.put("FD", new Integer(FD));
      S_VR_DT_MAP.put("IS", new Integer(IS));
      S_VR_DT_MAP.put("LO", new Integer(LO));
      S_VR_DT_MAP.put("LT", new Integer(LT));
      S_VR_DT_MAP.put("OB", new Integer(OB));
      S_VR_DT_MAP.put("OF", new Integer(OF));
      S_VR_DT_MAP.put("OW", new Integer(OW));
      S_VR_DT_MAP.put("PN", new Integer(PN));
      S_VR_DT_MAP.put("SH", new Integer(SH));
      S_VR_DT_MAP.put("SL", new Integer(SL));
      S_VR_DT_MAP.put("SQ", new Integer(SQ));
      S_VR_DT_MAP.put("SS", new Integer(SS));
      S_VR_DT_MAP.put("ST", new Integer(ST));
      S_VR_DT_MAP.put("TM", new Integer(TM));
      S_VR_DT_MAP.put("UI", new Integer(UI));
      S_VR_DT_MAP.put("UL", new Integer(UL));
      S_VR_DT_MAP.put("UN", new Integer(UN));
      S_VR_DT_MAP.put("US", new Integer(US));
      S_VR_DT_MAP.put("UT", new Integer(UT));
    }
  }

  // Initialize Classes only once.
  private static synchronized void initClasses()
  {
    // s_dtClasses indexed by dtTypes defined above.
    if (null == s_dtClasses)
    {
      // 28 slots cover codes 0 (EX) through 27 (UT), so UT + 1 is the required length.
      int i = 0;
      s_dtClasses = new Class[28];
      for (i = 0; i < s_dtClasses.length; i++)
        s_dtClasses[i] = null;

      // A single try covers every load. If one class is missing, it and all later slots stay null,
      // and the failure is logged only at FINE. Because the array is already non-null, initClasses
      // never retries, and create then throws DicomAssertion for those types.
      try
      {
        s_dtClasses[AE] = Class.forName("oracle.ord.dicom.dt.DicomDtAE");
        s_dtClasses[AS] = Class.forName("oracle.ord.dicom.dt.DicomDtAS");
        s_dtClasses[AT] = Class.forName("oracle.ord.dicom.dt.DicomDtAT");
        s_dtClasses[CS] = Class.forName("oracle.ord.dicom.dt.DicomDtCS");
        s_dtClasses[DA] = Class.forName("oracle.ord.dicom.dt.DicomDtDA");
        s_dtClasses[DS] = Class.forName("oracle.ord.dicom.dt.DicomDtDS");
        s_dtClasses[DT] = Class.forName("oracle.ord.dicom.dt.DicomDtDT");
        s_dtClasses[FL] = Class.forName("oracle.ord.dicom.dt.DicomDtFL");
        s_dtClasses[FD] = Class.forName("oracle.ord.dicom.dt.DicomDtFD");
        s_dtClasses[IS] = Class.forName("oracle.ord.dicom.dt.DicomDtIS");
        s_dtClasses[LO] = Class.forName("oracle.ord.dicom.dt.DicomDtLO");
        s_dtClasses[LT] = Class.forName("oracle.ord.dicom.dt.DicomDtLT");
        s_dtClasses[OB] = Class.forName("oracle.ord.dicom.dt.DicomDtOB");
        s_dtClasses[OF] = Class.forName("oracle.ord.dicom.dt.DicomDtOF");
        s_dtClasses[OW] = Class.forName("oracle.ord.dicom.dt.DicomDtOW");
        s_dtClasses[PN] = Class.forName("oracle.ord.dicom.dt.DicomDtPN");
        s_dtClasses[SH] = Class.forName("oracle.ord.dicom.dt.DicomDtSH");
        s_dtClasses[SL] = Class.forName("oracle.ord.dicom.dt.DicomDtSL");
        s_dtClasses[SQ] = Class.forName("oracle.ord.dicom.dt.DicomDtSQ");
        s_dtClasses[SS] = Class.forName("oracle.ord.dicom.dt.DicomDtSS");
        s_dtClasses[ST] = Class.forName("oracle.ord.dicom.dt.DicomDtST");
        s_dtClasses[TM] = Class.forName("oracle.ord.dicom.dt.DicomDtTM");
        s_dtClasses[UI] = Class.forName("oracle.ord.dicom.dt.DicomDtUI");
        s_dtClasses[UL] = Class.forName("oracle.ord.dicom.dt.DicomDtUL");
        s_dtClasses[UN] = Class.forName("oracle.ord.dicom.dt.DicomDtUN");
        s_dtClasses[US] = Class.forName("oracle.ord.dicom.dt.DicomDtUS");
        s_dtClasses[UT] = Class.forName("oracle.ord.dicom.dt.DicomDtUT");
      }
      catch (ClassNotFoundException ex)
      {
        s_log.logp(Level.FINE, "DicomDtFactory", "static", "ClassNotFound", ex);
      }
    }
  }

  public static String lookupVR(int type)
  {
    // The valid range is 0..27 inclusive, so lookupVR(0) returns "EX" even though getVR rejects
    // EX.
    if (type < 0 || type > UT)
      throw new DicomAssertion("Invalid code path, dt type value out of range",
                               DicomException.DICOM_EXCEPTION_ASSERTION);

    return S_DT_VR_MAP[type];
  }

  public static int lookupDt(final String vr_str) throws DicomException
  {
    // initMap is synchronized and idempotent, so each call is cheap after the first.
    initMap();
    // The match is exact and case-sensitive, so "pn" or " PN" counts as an invalid VR.
    if (S_VR_DT_MAP.containsKey(vr_str))
      return (S_VR_DT_MAP.get(vr_str)).intValue();

    // If we have not found the vr, then something seriously went wrong.
    s_log.warning(new Lazy<String>()
    {
      public String force()
      {
        return "invalid vr: " + vr_str;
      }
    });
    // UN is returned only if handleException returns instead of throwing.
    DicomException.handleException("invalid or unsupported VR string",
                                   DicomException.DICOM_EXCEPTION_INVALID_VR,
                                   s_log);
    return UN;
  }

  public static String lookupDtName(int type) throws DicomException
  {
    // EX and any value outside 1..27 fall through to the assertion below. For example, 16 (PN)
    // gives "PERSON_NAME".
    switch(type) {
    case AE : return "APPLICATION_ENTITY";
    case AS : return "AGE_STRING";
    case AT : return "ATTRIBUTE_TAG";
    case CS : return "CODE_STRING";
    case DA : return "DATE";
    case DS : return "DECIMAL_STRING";
    case DT : return "DATE_TIME";
    case FL : return "FLOAT_SINGLE";
    case FD : return "FLOAT_DOUBLE";
    case IS : return "INTEGER_STRING";
    case LO : return "LONG_STRING";
    case LT : return "LONG_TEXT";
    case OB : return "OTHER_BYTE";
    case OF : return "OTHER_FLOAT";
    case OW : return "OTHER_WORD";
    case PN : return "PERSON_NAME";
    case SH : return "SHORT_STRING";
    case SL : return "SIGNED_LONG";
    case SQ : return "SEQUENCE";
    case SS : return "SIGNED_SHORT";
    case ST : return "SHORT_TEXT";
    case TM : return "TIME";
    case UI : return "UNIQUE_ID";
    case UL : return "UNSIGNED_LONG";
    case UN : return "UNKNOWN";
    case US : return "UNSIGNED_SHORT";
    case UT : return "UNLIMITED_TEXT";
    }
    // If we have not found the type, then something seriously went wrong.
    s_log.logp(Level.FINE, "DicomDt", "lookupDtName", "invalid dtType", new Object[]{new Integer(type)});
    throw new DicomAssertion(DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  /**
   * Creates a DicomDt with a single entry.
   * @param dtType Type of DT to create
   * @param type VR_TYPE of the DT
   * @return A DT with the specified dtType.
   * @exception DicomException is thrown if the function fails.
   */
  public static DicomDt createInstance(int dtType, int type) throws DicomException
  {
    // create rejects EX and out-of-range codes with a DicomException before the switch runs.
    DicomDt inst = create(dtType);

    String val;

    // Each type gets one fixed sample literal that its own read(String) parses into a single
    // entry. The type argument plays no part in choosing it.
    switch(dtType) {
    case AE : val = "entity"; break;
    case AS : val = "123D"; break;
    case AT : val = "001800FF"; break;
    case CS : val = "ISO_IR 100"; break;
    case DA : val = "1993-08-22"; break;
    case DS : val = "123.456"; break;
    case DT : val = "1993-08-22T01:02:03"; break;
    case FL : val = "123.456"; break;
    case FD : val = "123.456"; break;
    case IS : val = "123"; break;
    case LO : val = "long string"; break;
    case LT : val = "hello"; break;
    case OB : val = "Tw="; break;
    case OF : val = "123.456"; break;
    // OW and SQ come back exactly as the constructor left them, with no read.
    case OW : return inst;
    case PN : val = "joe^smith"; break;
    case SH : val = "hello"; break;
    case SL : val = "123"; break;
    case SQ : return inst;
    case SS : val = "123"; break;
    case ST : val = "hello"; break;
    case TM : val = "01:23:45"; break;
    case UI : val = "1.2.3"; break;
    case UL : val = "123"; break;
    case UN : val = "Tw="; break;
    case US : val = "123"; break;
    case UT : val = "hello"; break;
    default:
      s_log.logp(Level.FINE, "DicomDtFactory", "createInstance", "invalid dtType");
      throw new DicomAssertion(DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    inst.read(val);
    return inst;
  }

  public boolean contains(UserAttrTag.TAG_FIELD locator)
  {
    // Checks entry 0 only.
    return contains(0, locator);
  }

  public boolean notEmpty(UserAttrTag.TAG_FIELD locator)
  {
    // An invalid DT never reports a non-empty field, even when m_count is still set.
    return m_valid && notEmpty(0, locator);
  }

  public boolean notEmpty(int nEntry, UserAttrTag.TAG_FIELD locator)
  {
    return m_valid && contains(nEntry, locator);
  }

  public boolean contains(int nEntry, UserAttrTag.TAG_FIELD locator)
  {
    // A DT with m_count entries accepts indexes below m_count; for example, with three entries,
    // index 3 gives false.
    if(nEntry >= m_count)
      return false;

    if(locator == UserAttrTag.TAG_FIELD.NONE)
      return true;

    // These locators describe the whole attribute, not one value, so they are accepted only for
    // entry 0; any other index raises an assertion.
    if(locator == UserAttrTag.TAG_FIELD.ByteLength ||
        locator == UserAttrTag.TAG_FIELD.ByteOffset ||
        locator == UserAttrTag.TAG_FIELD.NumEntry ||
        locator == UserAttrTag.TAG_FIELD.VR)
    {
      if(nEntry != 0)
        throw new DicomAssertion("Unsupported locator path, can only get " +
                                 "byte length andbyte offset of the entire " +
                                 "attribute.", DicomException.DICOM_EXCEPTION_ASSERTION);
      return true;
    }

    // Any other locator (such as a name component) is allowed only if TAG_FIELD says it fits this
    // VR code.
    return UserAttrTag.TAG_FIELD.isCompatible(locator, m_dtType);
  }

  /**
   * Returns true when every value of inDt also appears among this DT's values. Values are compared
   * one at a time, so duplicates are not counted. Any exception while copying or comparing yields
   * false.
   */
  public boolean contains(DicomDt inDt)
  {
    int nEntrySelf;
    int nEntryInDt;

    if (null == inDt)
      return false;

    nEntryInDt = inDt.getNumEntry();
    nEntrySelf = this.getNumEntry();

    // Invalid DTs report 0 entries here, so they neither contain nor are contained. For example,
    // inDt "B\B" against a self holding only "B" is false because 2 > 1, before any value is
    // compared.
    if (nEntryInDt < 1 || nEntrySelf < 1 || nEntryInDt > nEntrySelf)
      return false;

    // inDt holds several values: each is copied through its string form into a one-value holder of
    // inDt's type, and this DT is checked against that holder recursively, which lands in one of
    // the single-value branches below. For example, self A\B\C with inDt B\C checks B and then C,
    // and both are found.
    if (nEntryInDt > 1)
    {
      DicomDt dt;
      try
      {
        // The same holder is reused for every value of inDt.
        dt = DicomDt.create(inDt.getDtType());
        for (int i = 0; i < inDt.getNumEntry(); i++)
        {
          dt.read(inDt.getAsString(i));
          if (!this.contains(dt))
            return false;
        }
      }
      catch (Exception e)
      {
        return false;
      }
      return true;
    }
    else if (nEntrySelf == 1)
      return this.compareTo(inDt) == 0;
    else
    {
      // nEntrySelf > 1 && nEntryInDt == 1
      DicomDt dt = null;
      try
      {
        // Self holds several values and inDt holds one: self's values are scanned in order, and
        // the scan stops at the first value that compares equal.
        dt = DicomDt.create(this.m_dtType);
        for (int i = 0; i < nEntrySelf; i++)
        {
          dt.read(this.getAsString(i));
          if (dt.compareTo(inDt) == 0)
            return true;
        }
      }
      catch (Exception e)
      {
        return false;
      }
    }
    return false;
  }

  ////////////////////////////////////////////
  /// START SECTION: FACTORY METHOD -START ///
  ////////////////////////////////////////////
  public static DicomDt create(int dtType) throws DicomException
  {
    // Only codes 1..27 are accepted. EX and out-of-range values get a checked DicomException,
    // while a type whose class failed to load gets an unchecked DicomAssertion below.
    if (dtType < 1 || dtType > UT)
    {
      s_log.logp(Level.FINE, "DicomDtFactory", "create", "invalid dtType", new Object[]{new Integer(dtType)});
      throw new DicomException("invalid dtType", DicomException.DICOM_EXCEPTION_INTERNAL);
    }

    // Loads the class table on first use. Calls after that only take the lock.
    initClasses();
    if (null == s_dtClasses[dtType])
    {
      s_log.logp(Level.FINE, "DicomDtFactory", "create", "null class", new Object[]{new Integer(dtType)});
      throw new DicomAssertion(DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    try
    {
      // Needs an accessible no-argument constructor. Any reflection failure is wrapped as an
      // internal DicomException.
      return (DicomDt) s_dtClasses[dtType].newInstance();
    }
    catch (Exception ex)
    {
      s_log.logp(Level.FINE, "DicomDtFactory", "create", "could not create", ex);
      throw new DicomException(ex, DicomException.DICOM_EXCEPTION_INTERNAL);
    }
  }

  ////////////////////////////////////////////
  /// END SECTION: FACTORY METHOD ------ END ///
  ////////////////////////////////////////////

  public int getDtType()
  {
    return m_dtType;
  }

  public int getType()
  {
    return m_type;
  }

  public abstract byte[] getAsBytes();

  public abstract short[] getAsShorts();

  public abstract int[] getAsInts();

  public abstract long[] getAsLongs();

  public abstract float[] getAsFloats();

  public abstract double[] getAsDoubles();

  public abstract int getAsInt(int nIndex);

  public abstract long getAsLong(int nIndex);

  public abstract float getAsFloat(int nIndex);

  public abstract double getAsDouble(int nIndex);

  public abstract String[] getAsStrings();

  public abstract String getAsString(int nIndex);

  /**
   * The base class handles only NONE, by returning the whole value at that index; any other
   * locator raises an assertion here.
   */
  public String getAsString(int nIndex, UserAttrTag.TAG_FIELD locator)
  {
    if(locator == UserAttrTag.TAG_FIELD.NONE)
      return getAsString(nIndex);

    // Current implementation only PN and AS support field-level access
    // these classes override this method.
    throw new DicomAssertion("Invalid code path, only PN and AS types allow " +
                             "field-level access.",
                             DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  public abstract void read(DicomInputStream in, long nLength)
    throws DicomException;

  abstract void read(DicomInputStream in, int nLength) throws DicomException;

  /**
   * Only value is passed on; the document argument is not used by this base implementation.
   */
  public void read(DicomMetadataDocument doc, Element value)
    throws DicomException
  {
    read(value);
  }

  public void read(DicomMetadataDocument doc, NodeList value)
    throws DicomException
  {
    read(value);
  }

  public boolean read(Element node) throws DicomException
  {
    // Invalidated first, so if a check below fails, the DT is left invalid and holds no data.
    invalidate();

    assertNotNull(node);
    // The element's local name must equal getDtName(); for example, a PN instance reads only
    // PERSON_NAME elements. A DOM built without namespace support can return a null local name,
    // which fails this check.
    assertTagName(node.getLocalName(), "read(Element)");
    // The element's text is parsed by the subclass read(String).
    read(DicomUtil.getTextNodeValue(node));
    return true;
  }

  public boolean read(NodeList node) throws DicomException
  {
    try
    {
      invalidate();
      assertNotNull(node);
      int nLen = node.getLength();

      if (0 == nLen)
      {
        s_log.logp(Level.FINE, getDtClass(), "read(NodeList)", "empty list");
        throw new DicomRuntimeException("empty list",
                                        DicomException.DT_INVALID_VALUE);
      }

      DicomDt dt = null;
      boolean bMergeOK = true;

      // Elements are read from last to first. Each read(Element) wipes the current content, so
      // before each read after the first, a clone of the values gathered so far is taken and then
      // merged back in. Reading stops once a merge returns false.
      for (int i = 0; i < nLen && bMergeOK; i++)
      {
        // m_valid is false on the first pass because of invalidate above, so no clone is taken
        // then and there is nothing to merge.
        if(m_valid)
          dt = (DicomDt)this.clone();

        // For three elements, i = 0, 1, 2 visits items 2, 1 and 0.
        Node curNode = node.item(nLen - i - 1);
        // Expect a Node of type ELEMENT_NODE
        assertNodeType(curNode, Node.ELEMENT_NODE, "read(NodeList)");
        read((Element)curNode);

        // Short-circuiting skips merge once an earlier merge has failed.
        if (null != dt)
          bMergeOK = (false != bMergeOK) && merge(dt);
      }
    }
    catch (CloneNotSupportedException ex)
    {
      // A clone failure is reported as an internal assertion, not as a data error.
      s_log.logp(Level.FINE, getDtClass(), "read(NodeList)", "clone not supported");
      throw new DicomAssertion(ex, DicomException.DT_ASSERTION_ERROR);
    }
    return true;
  }

  public abstract void read(String value) throws DicomException;

  public int write(DicomOutputStream out, long nLength) throws DicomException
  {
    // The narrowing cast keeps the low 32 bits, so a length of 2^32 + 5 reaches the int overload
    // as 5.
    return write(out, (int)nLength);
  }

  public abstract int write(DicomOutputStream out, int nIndex)
    throws DicomException;

  public void write(DicomMetadataDocument currDoc, Element elem, int nIndex)
    throws DicomException
  {
    assertValid("write");
    assertNotNull(currDoc);
    assertNotNull(elem);
    Document doc = currDoc.getXmlDoc();
    assertNotNull(doc);

    // Valid indexes are 0..getNumEntry()-1. For example, a three-entry DT accepts 0, 1 and 2, and
    // index 3 throws ITEM_NOT_FOUND.
    if (nIndex < 0 || nIndex >= getNumEntry())
      throw new DicomException("DT index invalid",
                               DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);

    // This overload must run only after the checks above. It trusts its arguments and appends the
    // entry's string form as a text child.
    write(doc, elem, nIndex);
  }

  void write(Document doc, Element elem, int nIndex) throws DicomException
  {
    try
    {
      elem.appendChild(doc.createTextNode(getAsString(nIndex)));
    }
    catch (DOMException ex)
    {
      // DOM failures are rewrapped as unchecked XML errors, so callers see no checked exception
      // from here.
      throw new DicomRuntimeException(ex, DicomException.DICOM_EXCEPTION_XML);
    }
  }

  public abstract boolean merge(DicomDt srcDT);

  public abstract int compareTo(Object obj);

  public static int compareSupported(int dtType)
  {
    // The codes fall into three groups: 0 for UN, OB, OF, OW and SQ; 1 for UI and PN; and 2 for
    // every other VR. EX and unknown codes raise an assertion.
    switch(dtType) {
    case UN: return 0;
    case OB: return 0;
    case OF: return 0;
    case OW: return 0;
    case SQ: return 0;
    case LT: return 2;
    case ST: return 2;
    case UT: return 2;
    case UI: return 1;
    case PN: return 1;
    case DA: return 2;
    case DT: return 2;
    case TM: return 2;
    case AE: return 2;
    case AS: return 2;
    case DS: return 2;
    case IS: return 2;
    case CS: return 2;
    case UL: return 2;
    case SL: return 2;
    case AT: return 2;
    case FL: return 2;
    case FD: return 2;
    case LO: return 2;
    case SH: return 2;
    case US: return 2;
    case SS: return 2;
    }
    s_log.logp(Level.FINE, "DicomDt", "compareSupported", "invalid dtType", new Object[]{new Integer(dtType)});
    throw new DicomAssertion(DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  public boolean isValid()
  {
    return m_valid;
  }

  public abstract boolean notEmpty();

  public int getNumEntry()
  {
    // Reports 0 for an invalid DT even if m_count is non-zero.
    return m_valid ? m_count : 0;
  }

  public abstract int getByteLength(DicomOutputStream outStr)
    throws DicomException;

  public int getDefaultLength()
  {
    return m_defLength;
  }

  public String getDtName()
  {
    // Uses the same table as lookupDtName. These names are also the XML element names that
    // assertTagName requires.
    switch(m_dtType) {
    case AE: return "APPLICATION_ENTITY";
    case AS: return "AGE_STRING";
    case AT: return "ATTRIBUTE_TAG";
    case CS: return "CODE_STRING";
    case DA: return "DATE";
    case DS: return "DECIMAL_STRING";
    case DT: return "DATE_TIME";
    case FL: return "FLOAT_SINGLE";
    case FD: return "FLOAT_DOUBLE";
    case IS: return "INTEGER_STRING";
    case LO: return "LONG_STRING";
    case LT: return "LONG_TEXT";
    case OB: return "OTHER_BYTE";
    case OF: return "OTHER_FLOAT";
    case OW: return "OTHER_WORD";
    case PN: return "PERSON_NAME";
    case SH: return "SHORT_STRING";
    case SL: return "SIGNED_LONG";
    case SQ: return "SEQUENCE";
    case SS: return "SIGNED_SHORT";
    case ST: return "SHORT_TEXT";
    case TM: return "TIME";
    case UI: return "UNIQUE_ID";
    case UL: return "UNSIGNED_LONG";
    case UN: return "UNKNOWN";
    case US: return "UNSIGNED_SHORT";
    case UT: return "UNLIMITED_TEXT";
    }
    s_log.logp(Level.FINE, "DicomDt", "getDtName", "invalid dtType", new Object[]{new Integer(m_dtType)});
    throw new DicomAssertion(DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  public String getVR()
  {
    // For codes 1..27, the result equals S_DT_VR_MAP[m_dtType]. Unlike lookupVR, EX raises an
    // assertion here.
    switch(m_dtType) {
    case AE: return "AE";
    case AS: return "AS";
    case AT: return "AT";
    case CS: return "CS";
    case DA: return "DA";
    case DS: return "DS";
    case DT: return "DT";
    case FL: return "FL";
    case FD: return "FD";
    case IS: return "IS";
    case LO: return "LO";
    case LT: return "LT";
    case OB: return "OB";
    case OF: return "OF";
    case OW: return "OW";
    case PN: return "PN";
    case SH: return "SH";
    case SL: return "SL";
    case SQ: return "SQ";
    case SS: return "SS";
    case ST: return "ST";
    case TM: return "TM";
    case UI: return "UI";
    case UL: return "UL";
    case UN: return "UN";
    case US: return "US";
    case UT: return "UT";
    }
    s_log.logp(Level.FINE, "DicomDt", "getVR", "invalid dtType", new Object[]{new Integer(m_dtType)});
    throw new DicomAssertion(DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  public String getBase64ByteValue()
  {
    // The base implementation always throws.
    throw new DicomRuntimeException("unimplemented",
                                    DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  public boolean canMerge()
  {
    // Returns false for the binary types (UN, OB, OF, OW), the free-text types (UT, ST, LT) and
    // EX. It returns true for every other code, including SQ.
    return m_dtType != UN && m_dtType != OB && m_dtType != OF &&
           m_dtType != OW && m_dtType != UT && m_dtType != ST &&
           m_dtType != LT && m_dtType != EX;
  }

  public static boolean allowEmptyXMLStr(int dtType)
  {
    // Only text-like DTs (CS, LO, LT, PN, SH, ST, UT), SQ and EX can have
    // empty XML strings.
    switch(dtType) {
    // Any code not listed below, including values outside 0..27 such as 99, is treated as allowing
    // an empty string.
    default: return true;
    case AE:
    case AS:
    case AT:
    case DA:
    case DS:
    case DT:
    case FL:
    case FD:
    case IS:
    case OB:
    case OF:
    case OW:
    case SL:
    case SS:
    case TM:
    case UI:
    case UL:
    case UN:
    case US:
      return false;
    }
  }

  /**
   * This method invalidates this DT. All data must be set to their default
   * values. True becomes false, non-null becomes null, etc...
   */
  void invalidate()
  {
    // m_dtType, m_type and m_defLength are kept, so the instance keeps its VR and can be filled
    // again by a later read.
    m_valid = false;
    m_data = null;
    m_count = 0;
  }

  /////////////////////////////////////////////////////////////////
  /// START SECTION: ASSERT WRAPPER FUNCTIONS ----- START ///
  /////////////////////////////////////////////////////////////////

  void assertNotNull(Object obj)
  {
    if (obj == null)
      throw new DicomAssertion(new NullPointerException(),
                               DicomException.DT_NULL_VALUE);
  }

  void assertValid(String methodStr)
  {
    // Both the flag and the data must be set; a valid flag with null data still fails.
    if (false == m_valid || null == m_data)
    {
      s_log.logp(Level.FINE, getDtClass(), methodStr, "invalid DT");
      throw new DicomRuntimeException("invalid DT",
        DicomException.DT_INVALID_OBJECT);
    }
  }

  void assertIndex(int min, int max, int nIndex, String methodStr)
  {
    // Both bounds are inclusive; for example, min 0 and max 2 accept 0, 1 and 2.
    if (nIndex < min || nIndex > max)
    {
      s_log.logp(Level.FINE, getDtClass(), methodStr, "invalid index", new Integer(nIndex));
      throw new DicomAssertion("invalid index", DicomException.DT_ASSERTION_ERROR);
    }
  }

  void assertTagName(String strTagName, String methodStr)
  {
    // A null tag name fails the check instead of throwing NullPointerException.
    if (!getDtName().equals(strTagName))
    {
      s_log.logp(Level.FINE, getDtClass(), methodStr, "invalid tag name");
      throw new DicomRuntimeException("invalid tag name", DicomException.DICOM_EXCEPTION_XML_METADATA);
    }
  }

  void assertNodeType(final Node node, final short nodeType, String methodStr)
  {
    // node must not be null, since getNodeType is called on it before any check.
    if (nodeType != node.getNodeType())
    {
      s_log.logp(Level.FINE, getDtClass(), methodStr, new Lazy<String>(){
        public String force(){
          return "invalid node type expected(" + nodeType + ") found (" + node.getNodeType() + ")";
        }
        });
      throw new DicomAssertion("invalid node type", DicomException.DICOM_EXCEPTION_XML_METADATA);
    }
  }

  // just builds the string lazily
  Lazy<String> getDtClass()
  {
    // The name is built only when force is called, for example "DicomDtPN" for a PN instance. For
    // EX, forcing it throws, because getVR rejects EX.
    return new Lazy<String>(){
      public String force(){
        return "DicomDt" + getVR();
      }
    };
  }

  void checkMaxLength(long nLen)
  {
    // The comparison is strict, so 65536 passes and 65537 throws. Negative lengths are not
    // rejected here.
    if (nLen > DT_MAX_LENGTH)
      throw new DicomRuntimeException("invalid length", DicomException.DT_INVALID_LENGTH);
  }

  /////////////////////////////////////////////////////////////////
  /// END SECTION: ASSERT WRAPPER FUNCTIONS ----- END ///
  /////////////////////////////////////////////////////////////////
}
