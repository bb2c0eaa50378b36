/*
 * Identifies one attribute by a 32-bit number (group in the high 16 bits, element in the low 16)
 * plus a definer, and resolves its dictionary entry and data type only when first asked. Constants
 * are built through std, which records them in s_constants; the factory's resetDataModel clears
 * their m_type and m_dict_attr and puts them back in its cache. Because of that, tags obtained
 * from the factory for the same number and definer are these same objects, which isMagicTag's
 * identity test relies on. Hex and string forms are cached per instance, and write emits the raw
 * group and element.
 */
package oracle.ord.dicom.attr;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;

/**
 * A static attribute tag: group and element number plus the definer name ("DICOM" for standard
 * attributes, the private creator's value for private data elements). Dictionary information is
 * looked up on first use. Equality, hash and order go by number and definer.
 */
public class DicomAttrTag implements Comparable<DicomAttrTag>
{
  /**
   * toStringInternal leaves out a definer equal to defaultDefiner, so standard tags print as bare
   * hex.
   */
  static final String STD_DEFINER = "DICOM";
  static final String PRV_DEFINER = "PRIVATE";

  // constants shared with the factory, their dictionary data is dropped on a data model reset
  static final List<DicomAttrTag> s_constants = new ArrayList<DicomAttrTag>();

  /**
   * Each std call appends to s_constants, which works only because s_constants is declared above
   * these fields and static fields initialize in text order.
   */
  public static final DicomAttrTag HEADER_LENGTH = std(0x00020000);
  public static final DicomAttrTag MEDIA_STORAGE_SOP_CLASS_UID = std(0x00020002);
  public static final DicomAttrTag MEDIA_STORAGE_SOP_INSTANCE_UID = std(0x00020003);
  public static final DicomAttrTag END_FILE_DESC = std(0x00020001);
  public static final DicomAttrTag TRANSFER_SYNTAX_UID = std(0x00020010);
  public static final DicomAttrTag BEGIN_META = std(0x00030000);
  public static final DicomAttrTag SPECIFIC_CHARACTER_SET = std(0x00080005);
  public static final DicomAttrTag END_CODING_DEF = std(0x00080006);
  public static final DicomAttrTag SOP_CLASS_UID = std(0x00080016);
  public static final DicomAttrTag SOP_INSTANCE_UID = std(0x00080018);
  public static final DicomAttrTag STUDY_INSTANCE_UID = std(0x0020000D);
  public static final DicomAttrTag SERIES_INSTANCE_UID = std(0x0020000E);
  public static final DicomAttrTag SAMPLES_PER_PIXEL = std(0x00280002);
  public static final DicomAttrTag PHOTOMETRIC_INTERPRETATION = std(0x00280004);
  public static final DicomAttrTag PLANAR_CONFIGURATION = std(0x00280006);
  public static final DicomAttrTag NUMBER_OF_FRAMES = std(0x00280008);
  public static final DicomAttrTag ROWS = std(0x00280010);
  public static final DicomAttrTag COLUMNS = std(0x00280011);
  public static final DicomAttrTag BITS_ALLOCATED = std(0x00280100);
  public static final DicomAttrTag BITS_STORED = std(0x00280101);
  public static final DicomAttrTag HIGH_BIT = std(0x00280102);
  public static final DicomAttrTag PIXEL_REPRESENTATION = std(0x00280103);
  public static final DicomAttrTag SMALLEST_PIXEL_VALUE = std(0x00280106);
  public static final DicomAttrTag LARGEST_PIXEL_VALUE = std(0x00280107);
  public static final DicomAttrTag WINDOW_CENTER = std(0x00281050);
  public static final DicomAttrTag WINDOW_WIDTH = std(0x00281051);
  public static final DicomAttrTag RESCALE_INTERCEPT = std(0x00281052);
  public static final DicomAttrTag RESCALE_SLOPE = std(0x00281053);
  public static final DicomAttrTag RED_PALETTE_COLOR_LUT_DESCRIPTOR = std(0x00281101);
  public static final DicomAttrTag GREEN_PALETTE_COLOR_LUT_DESCRIPTOR = std(0x00281102);
  public static final DicomAttrTag BLUE_PALETTE_COLOR_LUT_DESCRIPTOR = std(0x00281103);
  public static final DicomAttrTag RED_PALETTE_COLOR_LUT_DATA = std(0x00281201);
  public static final DicomAttrTag GREEN_PALETTE_COLOR_LUT_DATA = std(0x00281202);
  public static final DicomAttrTag BLUE_PALETTE_COLOR_LUT_DATA = std(0x00281203);
  public static final DicomAttrTag PIXEL_DATA = std(0x7FE00010);
  public static final DicomAttrTag ITEM = std(0xFFFEE000);
  public static final DicomAttrTag ITEM_DELIM = std(0xFFFEE00D);
  public static final DicomAttrTag SQ_DELIM = std(0xFFFEE0DD);
  public static final DicomAttrTag NULL_LENGTH = std(0x00000000);
  // pseudo tags outside DICOM: the any-depth locator path step and the macro parameter
  public static final DicomAttrTag MAGIC_ATTR_TAG = std(0xFFFFFFFF);
  public static final DicomAttrTag MACRO_ATTR_TAG = std(0xFFFFFFFE);

  /**
   * Packed as group << 16 | element; groups from 0x8000 up make it negative, hence the >>> shifts
   * throughout.
   */
  int m_tag_num;
  /**
   * Zero means not yet resolved; getDataType calls init while it stays zero.
   */
  int m_type = 0;
  /**
   * Null until init runs; getAttrName and isDefined check it to trigger the lookup.
   */
  DicomDictAttr m_dict_attr = null;
  private String m_definer;
  private String m_hex_str = null;
  private String m_str = null;

  DicomAttrTag(int tag_num)
  {
    this(tag_num, null);
  }

  DicomAttrTag(int tag_num, String definer)
  {
    m_tag_num = tag_num;
    // A null definer is replaced at once, so getDefinerName never returns null here.
    m_definer = (definer == null) ? defaultDefiner(tag_num) : definer;
  }

  private static DicomAttrTag std(int tag_num)
  {
    DicomAttrTag t = new DicomAttrTag(tag_num);
    s_constants.add(t);
    return t;
  }

  /** definer a tag number has when none is given: private data elements have an unknown one */
  static String defaultDefiner(int tag_num)
  {
    // Odd groups are private: 0x00100010 gives "DICOM", 0x00090010 gives "PRIVATE" (element below
    // 0x1000), and 0x00091001 gives the empty string, since its creator is unknown.
    if (((tag_num >>> 16) & 1) == 0)
      return STD_DEFINER;
    return ((tag_num & 0xFFFF) < 0x1000) ? PRV_DEFINER : "";
  }

  /** looks up the dictionary entry; a VR set before (UserAttrTag.setVR) is kept */
  void init()
  {
    DicomDictAttr attr = null;
    int group = m_tag_num >>> 16;
    // Number zero and the structure groups 0xFFFE and 0xFFFF are not looked up.
    if (m_tag_num != 0 && group != 0xFFFE && group != 0xFFFF)
      attr = DicomContext.getContext().getDictAttr(this);
    m_dict_attr = (attr == null) ? DicomDictAttr.UNKNOWN : attr;
    // Only an unset type is filled, so a VR set before init survives; a dictionary VR of zero or
    // less falls back to UN.
    if (m_type == 0)
      m_type = (m_dict_attr.getVR() > 0) ? m_dict_attr.getVR() : DicomDt.UN;
  }

  /**
   * Clears both string caches so the next getAttrTagInHex or toString rebuilds them.
   */
  void invalidateInternalStringCaches()
  {
    m_hex_str = null;
    m_str = null;
  }

  public boolean isContainerType()
  {
    return getDataType() == DicomDt.SQ;
  }

  public boolean isWildCard()
  {
    return false;
  }

  public boolean isComposite(boolean container_excluded, boolean wildcard_excluded)
  {
    return !container_excluded && isContainerType();
  }

  /** a static tag covers itself and the plain first item of its attribute */
  public boolean covers(DicomAttrTag tag)
  {
    return equals(tag);
  }

  String getAttrTagInHexInternal()
  {
    // For 0x00280010 this is toHex4(0x0028) followed by toHex4(0x0010), always eight digits.
    return DicomUtil.toHex4(m_tag_num >>> 16) + DicomUtil.toHex4(m_tag_num & 0xFFFF);
  }

  public String getAttrTagInHex()
  {
    if (m_hex_str == null)
      m_hex_str = getAttrTagInHexInternal();
    return m_hex_str;
  }

  public String getDefinerName()
  {
    return m_definer;
  }

  public boolean isStandardAttr()
  {
    return STD_DEFINER.equals(getDefinerName());
  }

  public String getAttrName()
  {
    if (m_dict_attr == null)
      init();
    return m_dict_attr.getName();
  }

  public boolean isStaticTag()
  {
    return true;
  }

  public int getItemNum()
  {
    return 1;
  }

  public UserAttrTag.TAG_FIELD getField()
  {
    return UserAttrTag.TAG_FIELD.NONE;
  }

  /** the private creator (gggg,00bb) of a private data element (gggg,bbxx), else null */
  public DicomAttrTag getPrivateDefinerTag()
  {
    int element = m_tag_num & 0xFFFF;
    // Only private data elements qualify: an even group or an element below 0x1000 (creator slots
    // included) yields null.
    if (((m_tag_num >>> 16) & 1) == 0 || element < 0x1000)
      return null;
    // For 0x00091005 the element's high byte 0x10 gives the creator 0x00090010, fetched through
    // the factory cache with the PRIVATE definer.
    return DicomAttrTagFactory.getTag((m_tag_num & 0xFFFF0000) | (element >>> 8), PRV_DEFINER);
  }

  public DicomAttrTag getStaticTag()
  {
    return this;
  }

  String toStringInternal()
  {
    // The any-depth pseudo tag prints as "*" instead of hex.
    if (isMagicTag())
      return "*";
    String hex = getAttrTagInHex();
    String definer = getDefinerName();
    // A definer other than the default, such as a private creator's value, is appended in
    // parentheses, escaped with the locator path's special characters.
    if (definer.equals(defaultDefiner(m_tag_num)))
      return hex;
    return hex + '(' + DicomUtil.escape(definer, DicomLocatorPath.ESCAPE_CHAR,
                                        DicomLocatorPath.SPECIAL_CHARS) + ')';
  }

  void verifyDefinerName(String private_definer_name)
  {
    // Unchecked: a mismatch surfaces as DicomRuntimeException with the definer error code.
    if (!getDefinerName().equals(private_definer_name))
      throw new DicomRuntimeException("Mismatching definer <" + private_definer_name +
                                      "> for tag " + this, DicomException.DICOM_EXCEPTION_ATTR_TAG_DEFINER);
  }

  public int compareTo(DicomAttrTag tag)
  {
    // Group and element are compared as unsigned halves; comparing m_tag_num directly would put
    // 0xFFFEE000 (negative as int) before 0x00080016.
    int group = m_tag_num >>> 16, tgroup = tag.m_tag_num >>> 16;
    if (group != tgroup)
      return group < tgroup ? -1 : 1;
    int element = m_tag_num & 0xFFFF, telement = tag.m_tag_num & 0xFFFF;
    if (element != telement)
      return element < telement ? -1 : 1;
    // Only tags with the same number are ordered by definer, as a plain string comparison.
    return getDefinerName().compareTo(tag.getDefinerName());
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;
    if (!(o instanceof DicomAttrTag))
      return false;
    DicomAttrTag tag = (DicomAttrTag)o;
    // When the other tag is not static, its own equals decides.
    if (!tag.isStaticTag())
      return tag.equals(this);
    return m_tag_num == tag.m_tag_num && getDefinerName().equals(tag.getDefinerName());
  }

  @Override
  public int hashCode()
  {
    // Built from the same number and definer that equals compares; int overflow just wraps.
    return m_tag_num * 31 + getDefinerName().hashCode();
  }

  @Override
  public String toString()
  {
    if (m_str == null)
      m_str = toStringInternal();
    return m_str;
  }

  public int getDataType()
  {
    // After a factory reset m_type is zero again, so the type is looked up anew.
    if (m_type == 0)
      init();
    return m_type;
  }

  public int getGroupNum()
  {
    return m_tag_num >>> 16;
  }

  public boolean checkVR(String vr) throws DicomException
  {
    return DicomDt.lookupDt(vr) == getDataType();
  }

  public boolean isDefined()
  {
    if (m_dict_attr == null)
      init();
    return !m_dict_attr.isUndefined();
  }

  public boolean isGroupLengthAttr()
  {
    // Element 0000 marks a group length, e.g. HEADER_LENGTH 0x00020000; NULL_LENGTH matches too.
    return (m_tag_num & 0xFFFF) == 0;
  }

  public boolean isImgTag()
  {
    return getStaticTag().equals(PIXEL_DATA);
  }

  public boolean isMagicTag()
  {
    // Identity, not equals: works because the factory hands out the constant itself for 0xFFFFFFFF
    // with the default definer.
    return getStaticTag() == MAGIC_ATTR_TAG;
  }

  public boolean isPrvAttrDefinerTag()
  {
    int element = m_tag_num & 0xFFFF;
    // Private creator slots are elements 0x0010 to 0x00FF of an odd group, e.g. 0x00090010.
    return ((m_tag_num >>> 16) & 1) == 1 && element >= 0x0010 && element <= 0x00FF;
  }

  public boolean isPrivateDefinerTag()
  {
    return isPrvAttrDefinerTag();
  }

  public boolean isStructureAttr()
  {
    return (m_tag_num >>> 16) == 0xFFFE;
  }

  public String getFieldXPathSuffix(String parent_xpath_suffix)
  {
    // Only sequences get a path step, into item 1, matching covers and getItemNum.
    return isContainerType() ? '/' + parent_xpath_suffix + "ITEM[@number='1']/" : "";
  }

  public String getFieldXPathSuffixPos(String parent_xpath_suffix)
  {
    return isContainerType() ? '/' + parent_xpath_suffix + "ITEM[1]/" : "";
  }

  public String getItemXPathSuffix(String below_top)
  {
    return isContainerType() ? "" : "[1]";
  }

  /** writes group then element in the stream's byte order */
  public void write(DicomOutputStream out) throws IOException
  {
    // Group goes first; the stream decides the byte order of each half.
    out.writeUnsignedShort(m_tag_num >>> 16);
    out.writeUnsignedShort(m_tag_num & 0xFFFF);
  }
}
