package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * Represents a DICOM dictionary entry for a simple or a wildcard tag.
 */
public class DicomDictAttr
{
  private static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.repos.DicomDictAttr");

  private String m_tag = null;
  private String m_definerName = null;
  private int m_id = 0;
  private int m_daId = 0;
  private String m_name = null;
  private int m_vrNum = -1;
  private String m_VM = null;
  private boolean m_isRetired = false;
  private boolean m_isWildcard = false;
  private String m_definerUID = null;
  private String m_datatypeName;
  private Pattern m_regExTagPattern = null;
  
  /**
   * VR number returned by getVrNum for a null VR name
   */
  public static final int NULL_VR = -2;

  /**
   * Undefined attribute
   */
  public static final DicomDictAttr UNKNOWN = new DicomDictAttr("", //tag 
    "", //definer
    0, //id
    0, //da_id
    "", //name
    DicomDt.UN, //vr
    "1", //vm
    0, //isRetired 
    0, //isWildcard
    "", //definerUID
    "UN"); //Datatype

  /**
   * Group Length attribute
   */
  public static final DicomDictAttr GRP_LEN = new DicomDictAttr("", //tag 
    "DICOM", //definer
    1, //id
    0, //da_id
    "Group Length", //name
    DicomDt.UL, //vr
    "1", //vm
    0, //isRetired 
    0, //isWildcard
    "", //definerUID
    "UL"); //Datatype

  /**
   * Private definer attribute
   */
  public static final DicomDictAttr PRV_DEF = new DicomDictAttr("", //tag 
    "PRIVATE", //definer
    1, //id
    0, //da_id
    "Private Attribute Definer", //name
    DicomDt.LO, //vr
    "1", //vm
    0, //isRetired 
    0, //isWildcard
    "", //definerUID
    "LO"); //Datatype

  /**
   * Counter for sa ids; the getter returns the current value and then advances it, so the first
   * call yields 0.
   */
  public static int s_saId_seq = 0;

  public static int getNextVal_saId()
  {
    // Post-increment means getCurVal_saId afterwards equals the last returned id plus one; e.g.
    // after ids 0 and 1 were handed out it returns 2.
    return s_saId_seq++;
  }

  public static int s_daId_seq = 0;

  public static int getNextVal_daId()
  {
    return s_daId_seq++;
  }

  public static int s_paId_seq = 0;

  public static int getNextVal_paId()
  {
    return s_paId_seq++;
  }
  
  public static int getCurVal_saId()
  {
    return s_saId_seq;
  }

  public static int getCurVal_daId()
  {
    return s_daId_seq;
  }

  public static int getCurVal_paId()
  {
    return s_paId_seq;
  }


  /**
   * Convert VR (string in XML File) to VR number used internally
   * 
   * @param vrName The name of the vr read from the XML file
   * @return The vrNum which is the Id for the datatype 
   */
  public static int getVrNum(String vrName)
  {
    // Any failure from the datatype lookup is rethrown unchecked, so callers parsing the XML need
    // not declare it.
    try
    {
      int retInt = 0;

      // Null maps to NULL_VR (-2), kept distinct from the -1 that a freshly built attribute holds
      // before a VR is set.
      if (vrName == null)
        return NULL_VR;
      else if (vrName.equals("OWB"))
        retInt = DicomDt.OW;
      else if (vrName.equals("USS"))
        retInt = DicomDt.SS;
      else if (vrName.equals("EXP"))
        retInt = DicomDt.EX;
      else if (vrName.equals("EXTUN"))
        retInt = DicomDt.EX;
      else
        retInt = DicomDt.lookupDt(vrName);

      return retInt;
    }
    catch (Exception e)
    {
      throw new DicomRuntimeException("Dt lookup error: ",
        e, DicomException.DICOM_EXCEPTION_INTERNAL);
    }
  }

  /**
   * Get the name of the VR. Convert from vr number used internally to string of
   * the vrName
   * 
   * @param vrName The vrName read from the XML file
   * @param vrNum The VR as an integer
   * 
   * @return the name of the datatype as a string
   */
  public static String getDtName(String vrName, int vrNum)
    throws DicomException
  {
    String dtName = null;

    // Only EXP and EXTUN get names here; vrName must be non-null or equals throws before the
    // number is looked up.
    if (vrName.equals("EXP"))
      dtName = "EXCEPTION_TYPE";
    else if (vrName.equals("EXTUN"))
      dtName = "EXTENDED_TYPE";
    else
      dtName = DicomDt.lookupDtName(vrNum);

    return dtName;
  }

  /**
   * Helper function - determines if a tag is a wildcard tag, i.e. contains
   * an 'x' or 'X'.
   */
  public static boolean isWildcardTag(String tag)
  {
    if (tag == null)
      throw new DicomRuntimeException("isWildcardTag: null tag",
        DicomException.DT_NULL_VALUE);
    // Locale.US keeps the upper-casing fixed regardless of the default locale, so 'x' always
    // becomes 'X'.
    return tag.toUpperCase(Locale.US).contains("X");
  }

  public static boolean isRetiredTag(String value)
  {
    if (value == null)
      throw new DicomRuntimeException("isRetiredTag(): null ret value",
        DicomException.DT_NULL_VALUE);
    // Only the text "true", in any case, gives true; any other non-null text gives false.
    return Boolean.parseBoolean(value);
  }

  /**
   * Construct a DicomDictAttr and initialize it to the supplied values.
   * 
   * @param tag
   * @param definerName
   * @param id
   * @param daId
   * @param name
   * @param vr
   * @param vm
   * @param isRetired
   * @param isWildcard
   * @param definerUid
   * @param datatypeName
   */
  public DicomDictAttr(String tag, String definerName, int id, int daId,
    String name, int vr, String vm, int isRetired, int isWildcard,
    String definerUid, String datatypeName)
  {
    setTag(tag);
    setDefinerName(definerName);
    setId(id);
    setDaId(daId);
    setName(name);
    setVR(vr);
    setVM(vm);
    setIsRetired(isRetired);
    setIsWildcard(isWildcard);
    setDefinerUID(definerUid);
    setDatatypeName(datatypeName);

    // Must run after setTag and setIsWildcard, since it reads both; the pattern stays null for a
    // simple tag.
    setRegExWildcardTag();
  }

  /**
   * Construct a DicomDictAttr and initialize it to the supplied values.
   * 
   * @param tag
   * @param definerName
   * @param id
   * @param daId
   * @param name
   * @param vr
   * @param vm
   * @param isRetired
   * @param isWildcard
   * @param definerUid
   * @param datatypeName
   */
  public DicomDictAttr(String tag, String definerName, int id, int daId,
    String name, int vr, String vm, boolean isRetired, boolean isWildcard,
    String definerUid, String datatypeName)
  {
    setTag(tag);
    setDefinerName(definerName);
    setId(id);
    setDaId(daId);
    setName(name);
    setVR(vr);
    setVM(vm);
    setIsRetired(isRetired);
    setIsWildcard(isWildcard);
    setDefinerUID(definerUid);
    setDatatypeName(datatypeName);

    // Must run after setTag and setIsWildcard, since it reads both; the pattern stays null for a
    // simple tag.
    setRegExWildcardTag();
  }

  /**
   * @return true if attribute has the container VR.
   */
  public boolean isContainerType()
  {
    // -1 is the field's initial value, so this catches an entry whose VR was never set.
    if (getVR() == -1)
      throw new DicomAssertion("Null vr value",
        DicomException.DICOM_EX_REPOS_ASSERTION);

    return getVR() == DicomDt.SQ ? true : false;
  }

  /**
   * @return true if attribute is defined by the standard.
   */
  boolean isStandard()
  {
    if (getDefinerName() == null)
      throw new DicomAssertion("Null definer name",
        DicomException.DICOM_EX_REPOS_ASSERTION);

    if (getDefinerName().equals("DICOM"))
      return true;
    else
      return false;
  }

  /**
   * @return true if both the id and the daId are zero.
   */
  public boolean isUndefined()
  {
    // An entry with id 0 and daId 0, such as UNKNOWN, counts as undefined whatever its other
    // fields hold.
    return (m_daId == 0 && m_id == 0);
  }

  /**
   * If this was a simple attribute, then this method returns an initialized Attr. If this was a wildcard
   * tag, an attribute is created after performing the necessary cleanup of the
   * tag attached to this attribute.
   */
  public DicomAttrTag createDicomAttrTag()
  {
    if (isSimpleTag())
    {
      return DicomAttrTagFactory.createDicomAttrTag(getDictTag(),
        getDefinerName());
    }
    else if (isWildcardTag())
    {
      // Both fields must be non-null here; copying leaves the stored dictionary tag unchanged for
      // later matching.
      String modTag = new String(m_tag);
      String definer = new String(m_definerName);

      // Wildcard digits become 0 for the standard definer and 1 for any other, e.g. 6000xx10 gives
      // 60000010 for DICOM and 60001110 otherwise.
      if (definer.equals("DICOM"))
      {
        modTag = modTag.replaceAll("x", "0");
        modTag = modTag.replaceAll("X", "0");
      }
      else
      {
        modTag = modTag.replaceAll("x", "1");
        modTag = modTag.replaceAll("X", "1");
      }

      return DicomAttrTagFactory.createDicomAttrTag(modTag, definer);
    }
    else
      throw new DicomAssertion("Dictionary attribute not simple or wildcard",
        DicomException.DICOM_EX_REPOS_ASSERTION);
  }

  /**
   * For a wildcard tag, converts the tag as it appears in the dictionary
   * - 3344xx11 - to a regular expression in which each 'x' matches one
   * hexadecimal digit.
   */
  private void setRegExWildcardTag()
  {
    // Simple tags get no pattern; matches relies on an exact equality hit for them.
    if (!isWildcardTag())
      return;

    String dictTag = getDictTag();
    if (dictTag == null)
      throw new DicomRuntimeException("Null tag value",
        DicomException.DICOM_EXCEPTION_NULL_VALUE);

    // Each x stands for exactly one hex digit, e.g. 3344xx11 becomes 3344[0-9a-fA-F][0-9a-fA-F]11.
    dictTag = dictTag.replaceAll("x", "[0-9a-fA-F]");
    dictTag = dictTag.replaceAll("X", "[0-9a-fA-F]");

    setRegExTag(dictTag);
  }

  /**
   * Used to determine if two/four digit wildcard tag matches tag. Definer
   * assumed to be "DICOM."
   * 
   * @param tag
   * @return true if the tags and definers are same; else false if definers do
   *         not match.
   */
  boolean matches(String tag)
  {
    return matches(tag, "DICOM");
  }

  /**
   * Determine if specified tag and definer match parsed tag and definer.
   * 
   * @param tag the simple or wildcard tag to be matched
   * @param definerName the tag definer
   * 
   * @return true if tag and definer match the parsed tag and definer (which 
   *         may be a regular expression); else false
   */
  boolean matches(String tag, String definerName)
  {
    if (tag == null)
      throw new DicomRuntimeException("Null tag argument",
        DicomException.DICOM_EXCEPTION_NULL_VALUE);
    if (definerName == null)
      throw new DicomRuntimeException("Null definer argument",
        DicomException.DICOM_EXCEPTION_NULL_VALUE);
    if ((getDictTag() == null) || (getDefinerName() == null))
      throw new DicomAssertion("Null tag/definer values",
        DicomException.DICOM_EX_REPOS_ASSERTION);

    if (!definerName.equals(getDefinerName()))
    {
      s_logger.finer("matches():Definer does not match: return false");
      return false;
    }

    // Exact equality is tried first; only on a miss is the wildcard pattern consulted.
    boolean isMatch = tag.equals(getDictTag());

    if (!isMatch && (getRegExTagPattern() != null))
    { // see if tag matches generated regular expression
      // A simple tag has no pattern, so for it a miss on equality is the answer.
      isMatch = getRegExTagPattern().matcher(tag).matches();
    }

    return isMatch;
  }

  /**
   * @return true if the tag is not a wildcard, false otherwise
   */
  boolean isSimpleTag()
  {
    if (isWildcardTag())
      return false;
    else
      return true;
  }

  /**
   * Returns true if the attribute at hand has a wildcard tag.
   * @return true if wildcard tag
   */
  boolean isWildcardTag()
  {
    // Driven by the stored flag, not by scanning the tag for 'x'; the two can disagree if the
    // constructor arguments do.
    return getIsWildcard();
  }

  // Get methods

  /** 
   * @see #setTag(String)
   */
  public String getDictTag()
  {
    return m_tag;
  }

  /** 
   * @see #setDefinerName(String)
   */
  public String getDefinerName()
  {
    return m_definerName;
  }

  /** 
   * @see #setId(int)
   */
  public int getId()
  {
    return m_id;
  }

  /** 
   * @see #setDaId(int)
   */
  public int getDaId()
  {
    return m_daId;
  }

  /** 
   * @see #setName(String)
   */
  public String getName()
  {
    return m_name;
  }

  public boolean isRetired()
  {
    return getIsRetired();
  }

  /** 
   * @see #setIsRetired(boolean)
   */
  public boolean getIsRetired()
  {
    return m_isRetired;
  }


  /** 
   * @see #setIsWildcard(boolean)
   */
  public boolean getIsWildcard()
  {
    return m_isWildcard;
  }

  /** 
   * @see #setVR(int)
   */
  public int getVR()
  {
    return m_vrNum;
  }

  /** 
   * @see #setVM(String)
   */
  public String getVM()
  {
    return m_VM;
  }

  /** 
   * @see #setDefinerUID(String)
   */
  public String getDefinerUID()
  {
    return m_definerUID;
  }

  Pattern getRegExTagPattern()
  {
    return m_regExTagPattern;
  }

  /** 
   * @see #setDatatypeName(String)
   */
  public String getDatatypeName()
  {
    return m_datatypeName;
  }

  // Set methods

  private void setTag(String tag)
  {
    m_tag = tag;
  }

  private void setDefinerName(String definerName)
  {
    m_definerName = definerName;
  }

  private void setDaId(int daId)
  {
    m_daId = daId;
  }

  private void setId(int id)
  {
    m_id = id;
  }

  private void setIsRetired(boolean value)
  {
    m_isRetired = value;
  }
  
  /**
   * Set tag as retired using setIsRetired(boolean)
   * @param value 
   *     1 if tag is retired, 0 otherwise
   * 
   * @see #setIsRetired(boolean)
   */
  private void setIsRetired(int value)
  {
    // Any value other than 1, including 2 or -1, means not retired.
    if (1 == value)
      m_isRetired = true;
    else
      m_isRetired = false;
  }
  
  /**
   * Set tag as wildcard using setIsWildcard(boolean)
   * 
   * @param value 
   *    1 if tag is wildcard, 0 otherwise
   *    
   * @see #setIsWildcard(boolean)
   */
  private void setIsWildcard(int value)
  {
    // Any value other than 1 means not wildcard.
    if (1 == value)
      m_isWildcard = true;
    else
      m_isWildcard = false;
  }
  
  /**
   * @see #getIsWildcard
   */
  private void setIsWildcard(boolean value)
  {
    m_isWildcard = value;
  }

  private void setVR(int vrNum)
  {
    m_vrNum = vrNum;
  }

  private void setVM(String VM)
  {
    m_VM = VM;
  }

  private void setName(String name)
  {
    m_name = name;
  }

  private void setDefinerUID(String definerUID)
  {
    m_definerUID = definerUID;
  }

  private void setDatatypeName(String datatypeName)
  {
    m_datatypeName = datatypeName;
  }

  private void setRegExTag(String pattern)
  {
    // Compiled once at construction so each match call reuses it.
    m_regExTagPattern = Pattern.compile(pattern);
  }
  
  /**
   * Output the static attributes to the specified {@code PrintWriter}.
   * 
   * <p> In particular, this method will output the {@code tag},
   * {@code definerName}, {@code name}, {@code vr},
   * {@code vm}, {@code isRetired}, {@code isWildcard},
   * {@code definerUid}, and {@code datatypeName}.
   * 
   * @param out 
   *    the {@code PrintWriter} to write information to  
   *    
   * @see #setTag(String)
   * @see #setDefinerName(String)
   * @see #setName(String)
   * @see #setVR(int)
   * @see #setVM(String)
   * @see #setIsRetired(boolean)
   * @see #setIsWildcard(boolean)
   * @see #setDefinerUID(String)
   * @see #setDatatypeName(String)
   */
  void print(PrintWriter out)
  {
    out.print(getDictTag() + ", ");
    out.print(getDefinerName() + ", ");
    out.print(getName() + ", ");
    out.print(getVR() + ", ");
    out.print(getVM() + ", ");
    // Flags are written as 1 or 0, the same encoding the int constructor accepts.
    out.print((getIsRetired() ? 1 : 0) + ", ");
    out.print((getIsWildcard() ? 1 : 0) + ", ");
    out.print(getDefinerUID() + ", ");
    out.println(getDatatypeName());
  }
  
  /**
   * Output the attributes to the log-stream.
   * 
   * <p> In particular, this method will output the {@code tag},
   * {@code definerName}, {@code id}, {@code daId}, 
   * {@code name}, {@code vr}, {@code vm},
   * {@code isRetired}, {@code isWildcard},
   * {@code definerUid}, and {@code datatypeName}.
   * 
   * @see #setTag(String)
   * @see #setDefinerName(String)
   * @see #setName(String)
   * @see #setVR(int)
   * @see #setVM(String)
   * @see #setIsRetired(boolean)
   * @see #setIsWildcard(boolean)
   * @see #setName(String)
   * @see #setDefinerUID(String)
   * @see #setDatatypeName(String)
   */
  void print()
  {
    s_logger.finest("tag: " + getDictTag());
    s_logger.finest("definer: " + getDefinerName());
    s_logger.finest("id: " + getId());
    s_logger.finest("daId: " + getDaId());
    s_logger.finest("NAME: " + getName());
    s_logger.finest("VR: " + getVR());
    s_logger.finest("VM: " + getVM());
    s_logger.finest("isRetired: " + (getIsRetired() ? 1 : 0));
    s_logger.finest("isWildcard: " + (getIsWildcard() ? 1 : 0));
    s_logger.finest("DefinerUID: " + getDefinerUID());
    s_logger.finest("datatypeName: " + getDatatypeName());
  }
}
