package oracle.ord.dicom.attr;

import java.util.EnumMap;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple2;

public class UserAttrTag extends DicomAttrTag
{
  /**
   * @supplierCardinality 1 
   */
  DicomAttrTag m_tag;

  int m_item_num = 0;

  // allow person name to be suffixed with a specific field
  private static final String UNIBYTE_NAME = "NAME[@type='unibyte']";
  private static final String IDEOGRAPHIC_NAME  = "NAME[@type='ideographic']";
  private static final String PHONETIC_NAME   = "NAME[@type='phonetic']";
  // Fields may pertain to:
  //  Age String VR
  //   AgeString
  //   AgeInDays
  //
  //  Person Name VR 
  //   PersonName
  //   UnibyteFamily
  //   UnibyteGiven
  //   UnibyteMiddle
  //   UnibytePrefix
  //   UnibyteSuffix
  //   IdeographicFamily
  //   IdeographicGiven
  //   IdeographicMiddle
  //   IdeographicPrefix
  //   IdeographicSuffix
  //   PhoneticFamily
  //   PhoneticGiven
  //   PhoneticMiddle
  //   PhoneticPrefix
  //   PhoneticSuffix 
  //
  //  Generic
  //   ByteLength
  //   ByteOffset
  //   NumEntry
  //   VR  
  public static enum TAG_FIELD {
    NONE,
    UnibyteFamily,
    UnibyteGiven,
    UnibyteMiddle,
    UnibytePrefix,
    UnibyteSuffix,
    IdeographicFamily,
    IdeographicGiven,
    IdeographicMiddle,
    IdeographicPrefix,
    IdeographicSuffix,
    PhoneticFamily,
    PhoneticGiven,
    PhoneticMiddle,
    PhoneticPrefix,
    PhoneticSuffix,
    PersonName,
    AgeString,
    AgeInDays,
    ByteLength, 
    ByteOffset,
    NumEntry,
    VR;
    
    public static boolean isGeneric(TAG_FIELD field) {
      return field == ByteLength ||
             field == ByteOffset ||
             field == NumEntry ||
             field == VR ||
             field == NONE;
    }
    
    public static boolean isCompatible(TAG_FIELD field, int vr_type) {
      // Type 0 means the VR is still unknown, so no field is compatible, not even a generic one.
      if (vr_type == 0) {
        return false;
      }
      
      if (isGeneric(field)) {
        return true;
      }
      
      if (vr_type == DicomDt.AS) {
        return field == TAG_FIELD.AgeString ||
               field == TAG_FIELD.AgeInDays;
      } else if (vr_type == DicomDt.PN) { 
        // Type 16 accepts every person name field and PersonName, but not the age fields.
        return (field != TAG_FIELD.AgeString) &&
               (field != TAG_FIELD.AgeInDays);
      }
      
      return false;
    }
    
    /**
     * Return true if "this" is the same as and field
     * or covers that field
     * 
     * @param field
     * @return true if "this" covers the field specified
     */
    public boolean covers (TAG_FIELD field) {
      // A field always covers itself; NONE covers every field since it stands for the whole
      // attribute.
      if (this == field) {
        return true;
      }
      
      switch (this) {
        case NONE:
          return true;
        case AgeString:
        case AgeInDays:
        case ByteLength:
        case ByteOffset:
        case NumEntry:
        case VR:
          return false;
        // PersonName covers the person name component fields but not the generic or age fields.
        case PersonName:
           switch (field) {
             case ByteLength:
             case ByteOffset:
             case NumEntry:
             case VR:
             case NONE:
             case AgeString:
             case AgeInDays:
                return false;
           }
           return true;
        default:
        {
          return false;
        }
      }
    }
  };
  
  /**
   * @supplierCardinality 1 
   */
  TAG_FIELD m_field = TAG_FIELD.NONE;

  /**
   * Number to represent a wild card item number
   * Tag with item number of this value maps to all of its entries
   */
  public final static int WILD_CARD_NUM = -1;
  
  private static EnumMap<TAG_FIELD, Tuple2<String, String>>
    m_xpathSuffixMap = new EnumMap<TAG_FIELD, Tuple2<String, String>>(TAG_FIELD.class);
    
  // start-up static initialization xpath suffix mapping
  static
  {
    // Every enum value gets an entry, null for fields that have no XPath suffix, so lookups never
    // miss a key.
    for (TAG_FIELD f: TAG_FIELD.values())
    {
      Tuple2<String, String> t = null;
      switch (f)
      {
        case AgeString:
          t = new Tuple2 <String, String> ("VALUE", null);
          break;
  
        case AgeInDays:
          t = new Tuple2 <String, String> ("AGE_IN_DAYS", null);
          break;
  
        // Person Name VR
        case PersonName:
          t = new Tuple2 <String, String> ("VALUE", null);
          break;
          
        case UnibyteFamily:
          t = new Tuple2 <String, String> (UNIBYTE_NAME, "FAMILY");
          break;
          
        case UnibyteGiven:
          t = new Tuple2 <String, String> (UNIBYTE_NAME, "GIVEN");
          break;
          
        case UnibyteMiddle:
          t = new Tuple2 <String, String> (UNIBYTE_NAME, "MIDDLE");
          break;
          
        case UnibytePrefix:
          t = new Tuple2 <String, String> (UNIBYTE_NAME, "PREFIX");
          break;
          
        case UnibyteSuffix:
          t = new Tuple2 <String, String> (UNIBYTE_NAME, "SUFFIX");
          break;
  
        case IdeographicFamily:
          t = new Tuple2 <String, String> (IDEOGRAPHIC_NAME, "FAMILY");
          break;
          
        case IdeographicGiven:
          t = new Tuple2 <String, String> (IDEOGRAPHIC_NAME, "GIVEN");
          break;
          
        case IdeographicMiddle:
          t = new Tuple2 <String, String> (IDEOGRAPHIC_NAME, "MIDDLE");
          break;
          
        case IdeographicPrefix:
          t = new Tuple2 <String, String> (IDEOGRAPHIC_NAME, "PREFIX");
          break;
          
        case IdeographicSuffix:
          t = new Tuple2 <String, String> (IDEOGRAPHIC_NAME, "SUFFIX");
          break;
  
        case PhoneticFamily:
          t = new Tuple2 <String, String> (PHONETIC_NAME, "FAMILY");
          break;
          
        case PhoneticGiven:
          t = new Tuple2 <String, String> (PHONETIC_NAME, "GIVEN");
          break;
          
        case PhoneticMiddle:
          t = new Tuple2 <String, String> (PHONETIC_NAME, "MIDDLE");
          break;
          
        case PhoneticPrefix:
          t = new Tuple2 <String, String> (PHONETIC_NAME, "PREFIX");
          break;
          
        case PhoneticSuffix:
          t = new Tuple2 <String, String> (PHONETIC_NAME, "SUFFIX");
          break;
          
        case NONE:
        case ByteLength:
        case ByteOffset:
        case NumEntry:
        case VR:
          t = null;
          break;
      }
      
      m_xpathSuffixMap.put(f, t);
    }
  }
  
  private static LazyLogger s_log =
    new LazyLogger(Logger.getLogger(UserAttrTag.class.getName()));
  
  public UserAttrTag(DicomAttrTag tag)
  {
    super(tag.m_tag_num);
 
    m_type = tag.m_type;
    m_dict_attr = tag.m_dict_attr;
 
    // A user tag built from another user tag copies its item number and field and points at the
    // same static tag, so m_tag is never itself a user tag.
    if (!tag.isStaticTag())
    {
      // Copy overriding from tag
      // If we are having a user attribute pointing to a user attribute

      m_tag = ((UserAttrTag)tag).m_tag;
      m_item_num = ((UserAttrTag)tag).m_item_num;
      m_field = ((UserAttrTag)tag).m_field;
    }
    else 
    {
      m_tag = tag;
    }
  }
  
  @Override
  public boolean isContainerType()
  {
    if (m_dict_attr == null)
    {
      init();
    }
    // Only a type 19 attribute with no field selected addresses the whole container; selecting a
    // field makes it a leaf value.
    return m_type == DicomDt.SQ && m_field == TAG_FIELD.NONE;
  }

  @Override
  public boolean isWildCard()
  {
    return m_item_num == WILD_CARD_NUM;
  }

  /**
   * May our current Attribute has parent attributes.
   */
  @Override
  public boolean isComposite(boolean container_excluded, boolean wildcard_excluded)
  {    
    // Any selected field names a single leaf value, so the tag cannot be composite.
    if (m_field != TAG_FIELD.NONE)
    {
      return false;
    }

    if (m_type == 0)
    {
      init();
    }

    if (m_type == DicomDt.OB || m_type == DicomDt.OF ||
        m_type == DicomDt.OW || m_type == DicomDt.SQ ||
        m_type == DicomDt.UN)
    {
      // For a multi-valued type, no item number means the whole attribute, which is composite; a
      // specific item is composite only for the container type 19.
      if (m_item_num == 0)
      {
        return true;
      }
      else if (m_item_num > 0)
      {
        return m_type == DicomDt.SQ;
      }
      // no clue if it is composite if we do not know item number.
    }
    else if (m_item_num > 0)
    {
      // m_type does not allow item number, we can be sure it is not 
      // a composite attribute 
      return false;
    }
    // A wildcard item number counts as composite when the caller asks to exclude wildcards;
    // otherwise the static tag decides.
    if ((m_item_num == WILD_CARD_NUM) && (wildcard_excluded == true))
    {
      return true;
    }
    return m_tag.isComposite(
      container_excluded, wildcard_excluded);    
  }

  /**
   * Get the xpath suffix for this field of the tag
   */
  public String getFieldXPathSuffix(String parent_xpath_suffix)
  {
    // Example: with parent suffix "p:" and field UnibyteGiven the result is
    // "/p:NAME[@type='unibyte']/p:GIVEN".
    String slash = '/' + parent_xpath_suffix;
    Tuple2<String, String> t = m_xpathSuffixMap.get(m_field);
    
    // Fields without a suffix (NONE and the generic fields) add an ITEM step only for containers,
    // and nothing otherwise.
    if (t == null)
    {
      if (isContainerType())
      {
        if (isWildCard())
        {
          return '/' + parent_xpath_suffix + "ITEM/";
        }
        int n = getItemNum();
        // Selects the item by its number attribute, e.g. item 3 with parent "p:" gives
        // "/p:ITEM[@number='3']/".
        return '/' + parent_xpath_suffix + "ITEM[@number='" + n + "']/";
      }
      else
      {
        return "";
      }
    }
    
    return slash + t.getElem1() + 
      (t.getElem2() == null ? "" : slash + t.getElem2());
  }
    
    
  /**
   * Get the xpath suffix for this field of the tag  
   */
  public String getFieldXPathSuffixPos(String parent_xpath_suffix)
  {
    String slash = '/' + parent_xpath_suffix;
    Tuple2<String, String> t = m_xpathSuffixMap.get(m_field);
    if (t == null)
    {
      if (isContainerType())
      {
        int n = getItemNum();
        if (isWildCard())
        {
          return '/' + parent_xpath_suffix + "ITEM/";
        }
        // Unlike getFieldXPathSuffix this selects by position, e.g. "/p:ITEM[3]/", not by the
        // number attribute.
        return '/' + parent_xpath_suffix + "ITEM[" + n + "]/";
      }
      else
      {
        return "";
      }
    }
    
    return slash + t.getElem1() + 
      (t.getElem2() == null ? "" : slash + t.getElem2());
  }

  /**
   * Get the xpath suffix for this item
   */  
  public String getItemXPathSuffix(String below_top)
  {
    int n = getItemNum();
    // Wildcards select all values and containers are indexed in the field suffix, so neither gets
    // a positional predicate here.
    if (isWildCard() || m_type == DicomDt.SQ)
    {
      return "";
    }
    return "[" + n + "]";
  }

  public int compareTo(DicomAttrTag tag)
  {
    return m_tag.compareTo(tag);
  }

  /**
   * @todo: Is this really a valid comparision ?
   */
  @Override
  public boolean equals(Object tag)
  {
    // The argument is cast without a type check, so any object that is not a DicomAttrTag raises
    // ClassCastException here.
    DicomAttrTag dat = (DicomAttrTag) tag;

    if (dat.isStaticTag())
    {
      s_log.finest(new Lazy<String>() 
      {
        public String force()
        {
          return "tag field <" + UserAttrTag.this.m_field 
            + "> tag item num < " + UserAttrTag.this.m_item_num +
            "> m_tag <" + UserAttrTag.this.m_tag + "> of type <" +
            UserAttrTag.this.m_tag.getClass().getCanonicalName() + ">";
        }
      });
      // normal field/item num and attribute equality 
      // only on user attribute can be in streams
      
      if (m_field == TAG_FIELD.NONE && 
          (m_item_num == 1 || m_item_num == 0) &&
          m_tag.equals(dat))
      {
        return true;
      }
      
      return false;
    }
    
    // Between two user tags the underlying static tags must match first; the field and the
    // normalized item number decide the rest, so item 0 and item 1 compare equal.
    if (!m_tag.equals(dat.getStaticTag()))
    {
      return false;
    }
    
    UserAttrTag uat = (UserAttrTag)dat;
    return (m_field == uat.m_field &&
            this.getItemNum() == uat.getItemNum());
  }

  /**
   * Does "this" tag cover the tag specified ?
   * e.g. (*) covers (0),  (1) and everything.
   * ((0002,0010)IDEOGRAPHIC) covers (0002,0010) IDEOGRAPHIC and nothing else
   * @param tag
   * @return true of this tag covers supplied tag
   */
  @Override
  public boolean covers(final DicomAttrTag tag)
  {
    // Tags over different static attributes never cover each other, whatever their item numbers or
    // fields.
    if (!getStaticTag().equals(tag.getStaticTag()))
    {
      // the two main attributes are not related
      return false;
    }

    if (this.isWildCard())
    {
      // this tag has item number of "*" ( == WILD_CARD_NUM)
      // it thus covers every item number
      
      return true;
    }
    
    if (tag.isWildCard())
    {
      // "this" has wildcard and tag does not,
      // since earlier condition was not satisfied
      // (this does not have wild carded item number)
      
      return false;
    }
    
    // Equality handles a static tag compared with a plain item 0 or 1 user tag; any other static
    // tag is not covered.
    if (this.equals(tag))
    {
      // all fields equal, attributes are the same
      
      return true;
    }
    
    if (tag.isStaticTag())
    {
      return false;
    }
    
    UserAttrTag uat = (UserAttrTag)tag;
    
    // Item numbers are compared after normalizing 0 to 1.
    if (this.getItemNum() != uat.getItemNum())
    {
      // item numbers are not equal, and not wild-carded
      
      return false;
    }
    
    // attribute and item number are equal.
    // check that if "this" field covers other field
    return m_field.covers(uat.m_field);
  }
  
  @Override
  String getAttrTagInHexInternal()
  {
    return m_tag.getAttrTagInHex();
  }

  @Override
  public String getDefinerName()
  {
    return m_tag.getDefinerName();
  }

  @Override
  public boolean isStandardAttr()
  {
    return m_tag.isStandardAttr();
  }

  @Override
  public String getAttrName()
  {
    return m_tag.getAttrName();
  }

  @Override
  public boolean isStaticTag()
  {
    return false;
  }

  @Override
  public int getItemNum()
  {
    // An unset item number (0) is reported as 1, so an attribute without an explicit item behaves
    // as its first item; WILD_CARD_NUM (-1) is returned unchanged.
    return m_item_num == 0 ? 1 : m_item_num;
  }
  
  public void setItemNum(int item_num) 
  { 
    invalidateInternalStringCaches();
    
    if ((item_num != m_item_num)
        && (m_item_num != 0))
    {
      s_log.finer("User attribute item number modified");
    }
    
    // Item numbers start at 1; 0 and negatives other than WILD_CARD_NUM are rejected, after the
    // string caches were already cleared and m_item_num kept.
    if ((item_num < 1) && (item_num != WILD_CARD_NUM))
    { 
      throw new DicomAssertion(
        "wrong item number, should start with 1",
        DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    
    m_item_num = item_num;
  }

  @Override
  public TAG_FIELD getField()
  {
    return m_field;
  }

  // the old field is kept if the new one is rejected
  public void setField(TAG_FIELD field) throws DicomException
  {
    // Caches are cleared before validation, so a rejected field still discards cached strings
    // while m_field keeps its old value.
    invalidateInternalStringCaches();
    
    if ((field != m_field) && (m_field != TAG_FIELD.NONE))
    {
      s_log.warning("User attribute tag field modified");
    }
    
    // The field must suit the VR: age fields need type 2, person name fields need type 16; generic
    // fields always pass.
    if (!checkType(field))
    {
      throw new DicomException("Incompatible tag field string", DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    m_field = field;  
  }

  @Override
  public DicomAttrTag getPrivateDefinerTag()
  {
    return m_tag.getPrivateDefinerTag();
  }

  @Override
  public DicomAttrTag getStaticTag()
  {
    return m_tag;
  }

  public void setVR(String in_vr) throws DicomException
  {
    invalidateInternalStringCaches();
    try
    {
      final int type_before = m_type;
      // lookupDt failure is mapped to type 0, so every invalid VR ends in the same exception
      // below.
      m_type = DicomDt.lookupDt(in_vr);
      if ((m_type != type_before) && (type_before != 0))
      {
        s_log.finest(new Lazy<String> () 
        {
          @Override
          public String force() { return 
            "User attribute " + UserAttrTag.this.m_tag + 
            " VR modified, before" + type_before + " now " +  UserAttrTag.this.m_type;
          }
        });
      }
    }
    catch(DicomException e)
    {
      // do not throw exception here, 
      // throw specific exception below
      m_type = 0;
    }
    
    if (m_type == 0)
    {
      throw new DicomException("Invalid VR for tag <" + super.toStringInternal() + ">",
        DicomException.DICOM_EXCEPTION_INVALID_VR);
    }
  }

  @Override
  String toStringInternal()
  {
    String tag_str = m_tag.toString();
    // Item 1 and the unset 0 print the same as the static tag, matching how equals treats them.
    if (m_item_num > 1)
    {
      tag_str += '[' + Integer.toString(m_item_num) + ']';
    }
    
    if (m_item_num == WILD_CARD_NUM)
    {
      tag_str += "[*]";
    }
    
    if (m_field != TAG_FIELD.NONE)
    {
      tag_str += '#' + m_field.toString();
    }

    return tag_str;
  }

  @Override
  void verifyDefinerName(String private_definer_name)
  {
    m_tag.verifyDefinerName(private_definer_name);
  }
  
  private boolean checkType(TAG_FIELD field)
  {
    if (TAG_FIELD.isGeneric(field))
    {
      return true;
    }
      
    // Fields on the macro tag are accepted without any VR check.
    if (m_tag == this.MACRO_ATTR_TAG)
    {
      return true;
    }
        
    if (m_type == 0)
    {
      init();
    }
    
    // tag-type specific fields
    switch(field)
    {
      case AgeInDays:
      case AgeString:
          if (m_type == DicomDt.AS)
          {
            return true;
          }
          return false;
        
      case PersonName:
      case UnibyteFamily:
      case UnibyteGiven:
      case UnibyteMiddle:
      case UnibytePrefix:
      case UnibyteSuffix:
      case IdeographicFamily:
      case IdeographicGiven:
      case IdeographicMiddle:
      case IdeographicPrefix:
      case IdeographicSuffix:
      case PhoneticFamily:
      case PhoneticGiven:
      case PhoneticMiddle:
      case PhoneticPrefix:
      case PhoneticSuffix:    
        if (m_type == DicomDt.PN)
        {
          return true;
        }
        return false;

      // Only generic fields reach here otherwise, and they returned above, so this branch is
      // unreachable for the current enum values.
      default:
        throw new DicomAssertion("Invalid code path, unknown  tag field string", 
          DicomException.DICOM_EXCEPTION_ASSERTION);
    }
  }
}
