/*
 * Holds one attribute value as a dt group built from a data type, given either directly or taken
 * from a tag, and renders, compares and measures it through that group. Equality and ordering
 * compare the dt groups first and bring in the tags only when both sides have one. write() turns
 * the value into XML elements, with createElem building each element's attributes and
 * setElemEndian adding byte order afterwards. The byte offset, length and order members here
 * return -1 or throw DicomAssertion, so only a subclass that overrides them, such as
 * DicomBinAttrValue, supplies real positions.
 */
package oracle.ord.dicom.attr;

import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dtgrp.DicomDtGrp;
import oracle.ord.dicom.dtgrp.DicomDtGrpFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

//BASE value holds a dt group
class DicomBaseAttrValue implements Comparable<DicomBaseAttrValue>
{
  /**
   * Holds the parsed data of the value; shallowCopy shares this same object with the copy rather
   * than building a new one.
   */
  DicomDtGrp		    m_dt_grp;
  /**
   * Both constructors set this to BASE; a subclass overwrites it after calling super, and write()
   * uses it to decide whether to export.
   */
  DicomAttrValue.ATTR_VAL_TYPE	    m_val_type;
  /**
   * Stays null when the int constructor is used, so write, checkField and createElem need a value
   * built with the tag constructor.
   */
  DicomAttrTag		    m_tag = null;

  private static LazyLogger s_log = new LazyLogger(
    Logger.getLogger("oracle.ord.dicom.attr.DicomBaseAttrValue"));

  /**
   * Builds a tagless value; a data type of 0 is rejected before the factory is called.
   */
  DicomBaseAttrValue(int data_type) 
  { 
    this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.BASE;
    
    //this should never be thrown, but still just in case
    if (0 == data_type) throw new 
      DicomAssertion ("Invalid data type for new attribute value", 
        DicomException.DICOM_EXCEPTION_ASSERTION);
    this.m_dt_grp = DicomDtGrpFactory.createDtGrp(data_type);
  }
  
  /**
   * Takes the data type from the tag, so the tag must be non-null and must carry a nonzero type.
   */
  DicomBaseAttrValue(DicomAttrTag tag)
  {
    this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.BASE;
    this.m_tag = tag;   
    int data_type = this.m_tag.getDataType();
    //this should never be thrown, but still just in case
    if (0 == data_type)
      throw new DicomAssertion ("Invalid data type for new attribute value",
        DicomException.DICOM_EXCEPTION_ASSERTION);
    this.m_dt_grp = DicomDtGrpFactory.createDtGrp(data_type);
  }

  //just for shallow copy use
  private DicomBaseAttrValue(){}

  @Override
  public boolean equals(Object v2)
  {
    // The tag takes part only if both values have one, so a tagless value equals a tagged value
    // whose dt group is equal.
    DicomBaseAttrValue o2 = (DicomBaseAttrValue)v2;
    if (!this.m_dt_grp.equals(o2.m_dt_grp))
      return false;
    if (this.m_tag != null && o2.m_tag != null)
      return this.m_tag.equals(o2.m_tag);
    return true;
  }
  
  /**
   * The hash leaves out the tag, as a tagless value equals a tagged one: equal values share the
   * data type of their dt group.
   */
  @Override
  public int hashCode()
  {
    return this.m_dt_grp.getDataType();
  }
  
  void write(final DicomMetadataDocument xmldoc, Element xml_parent) 
  throws DicomException
  {
    // A plain BASE value is exported only for SPECIFIC_CHARACTER_SET; any other BASE tag logs a
    // warning and writes nothing, while subclasses with another value type go on.
    if (m_val_type == DicomAttrValue.ATTR_VAL_TYPE.BASE && 
        !m_tag.equals(DicomAttrTag.SPECIFIC_CHARACTER_SET))
    {
      //we bypass specific character set for text anyway
      //this attribute should not be exported to xml
      s_log.warning(new Lazy<String>() {
          public String force() {
            return "Cannot export BaseAttrValue  " + m_tag + " to XML";
          }
        });
      return;
    }
    int vm = this.m_dt_grp.getVM();
    int actual_vm;
      // A VM of 0 still yields one element, so an empty value appears in the XML; a VM of 3 yields
      // three elements numbered 1 to 3.
      if (vm < 1) actual_vm = 1;
      else actual_vm = vm;
    for (int index = 0; index < actual_vm; index++)
    {
      //create new elem for each attrval;
      Element xml_elem = createElem(xmldoc.getXmlDoc(), index+1);
      //if vm = 0, m_dt_grp will add empty dt val;
      //if vm > 1, write will take care of index.
      m_dt_grp.write(xmldoc, xml_elem, index);
      xml_parent.appendChild(xml_elem);
      // Runs after the element is built and appended, and adds the endian attribute only for OW or
      // UN data.
      setElemEndian(xmldoc.getXmlDoc(), xml_elem);
    }
  }

  public int compareTo(DicomBaseAttrValue other) 
  {
    // Orders by dt group first; tags break ties only when both are present, which matches equals.
    int ret = this.m_dt_grp.compareTo(other.m_dt_grp);
    if (ret != 0)
      return ret;
    if (this.m_tag != null && other.m_tag != null)
      return this.m_tag.compareTo(other.m_tag);
    return 0;
  }
  
  @Override
  public String toString()
  {
    if (this.m_tag != null)
      return this.m_tag.toString() + ":" + this.m_dt_grp.toString();
    return this.m_dt_grp.toString();
  }

  long calcOutputLen(DicomOutputStream o_stream)
  throws DicomException {
     return m_dt_grp.calcOutputLen(o_stream);
  }

  boolean isSkippedAttr()
  {
    return false;
  }

  //return information to compare
  //0 : cannot compare
  //1 : can compare
  int canCompare(Object val2)
  {
  	// Returns 0 when either side has no dt group; otherwise the two dt groups decide.
  	DicomBaseAttrValue base_val2 = (DicomBaseAttrValue)val2;
  	if (this.m_dt_grp != null && base_val2.m_dt_grp != null)
  	  return this.m_dt_grp.canCompare(base_val2.m_dt_grp);
  	return 0;
  }

  //note in this contain, assume this base container val1 is the "larger" one
  boolean containsValue(DicomBaseAttrValue val2)
  {
    // A null value counts as contained, so containment with nothing to compare succeeds.
    if (val2 == null)
      return true;
    return this.m_dt_grp.contains(val2.m_dt_grp);
  }

  boolean checkField(DicomAttrTag tag, boolean allowDiffSize)
  {
    // The tag must name the same static tag as this value and must be a UserAttrTag, as the cast
    // below needs; the item number and field it carries pick what the dt group checks.
    if (!tag.getStaticTag().equals(this.m_tag.getStaticTag()))
    {
      throw new DicomAssertion ("Invalid code path, tag mismatching",
        DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    UserAttrTag user_tag = (UserAttrTag)tag;
    UserAttrTag.TAG_FIELD tag_field = user_tag.getField();
    int item_num = user_tag.getItemNum();
    return m_dt_grp.containsOrNotEmpty(item_num, tag_field, allowDiffSize);  
  }

  boolean isCompressedImg(DicomOutputStream o_stream)
  {
    return false;
  }

  String getTagFieldStringValue(int itemNum, UserAttrTag.TAG_FIELD tag_field)
  {
    String val = null;
    switch(tag_field)
    {
    case ByteOffset:
      // In this class the offset and length accessors give -1, so these fields read "-1" unless a
      // subclass overrides them.
      val = Long.toString(getByteOffsetIn(itemNum));
      break;
    case ByteLength:
      val = Long.toString(getByteLengthIn(itemNum));
      break;
    case VR:
      // The VR string comes from the dt group's data type, not from the tag.
      val = DicomDt.lookupVR(this.m_dt_grp.getDataType());
      break;
    case NumEntry:
      val = Integer.toString(this.m_dt_grp.getNumItems());
      break;

    default:
      //cannot get here
      throw new DicomRuntimeException ("Invalid code path, "
       + "Incompatible tag field for DicomBaseAttrValue", 
        DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
    }
    return val;
  }
  
  /**
   * -1 marks a length that is not known; createElem writes offset and length only when both are
   * zero or more.
   */
  long getByteLength()
  {
    //can only access a bin attr val
    return -1;
  }
  
  long getByteLengthIn(int itemNum)
  {
    //can only access array attr val
    return -1;
  }

  void setVR(String new_vr)
  {
    throw new DicomAssertion("invalid code path, cannot alter VR " + m_tag + 
      " of type " + m_val_type + " class type " + 
      this.getClass().getCanonicalName(), 
      DicomException.DICOM_EXCEPTION_ASSERTION);
  }
  
  void setByteLengthIn(long b_len)
  {
    throw new DicomAssertion("invalid code path, cannot set in byte len",
                DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  /**
   * Returns -1 like getByteLength, after a finest-level log that names the tag and the value type.
   */
  long getByteOffset()
  {
    s_log.finest(new Lazy<String>(){
    public String force()
    {
      return "Try to get byte offset from " + m_tag + " of type " + m_val_type;
    }});
    //can only access a bin attr val
    return -1;
  }

  long getByteOffsetIn(int itemNum)
  {
    //can only access array attr val
    return -1;           
  }

  void setByteOffsetIn(long b_offset)
  {
    throw new DicomAssertion ("invalid code path, cannot set in byte offset",
      DicomException.DICOM_EXCEPTION_ASSERTION);
  }
  
  /**
   * Throws here; setElemEndian calls it for OW or UN values with a VM above 0, so such values need
   * a subclass override.
   */
  boolean getByteOrder()
  {
    throw new DicomAssertion("invalid code path, cannot get byte order",
                DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  boolean getByteOrderIn()
  {
    throw new DicomAssertion("invalid code path, cannot get in byte order",
                DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  void setByteOrderIn(boolean v)
  {
    throw new DicomAssertion("invalid code path, cannot set in byte order",
                DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  void setRawData(byte[] raw_data, boolean is_le)
  {
    // Passes the raw bytes and the little-endian flag straight to the dt group.
    m_dt_grp.setRawData(raw_data, is_le);
  }

  DicomBaseAttrValue shallowCopy()
  {
    // Uses the private no-argument constructor, which skips the data type check and the factory
    // call, then shares the dt group and tag with this value.
    DicomBaseAttrValue ret = new DicomBaseAttrValue();
    ret.m_dt_grp = this.m_dt_grp;
    ret.m_val_type = this.m_val_type;
    ret.m_tag = this.m_tag;
    return ret;
  }

  /* helper function for write() */
  
  private Element createElem(Document xmldoc, int attr_value_num) 
  throws DicomException
  {
    Element elem;
    //per dtd, create tag based on datatype
    String dt_name = DicomDt.lookupDtName(m_dt_grp.getDataType());
    elem = xmldoc.createElementNS(DicomUtil.
                               getRootElemNS(xmldoc), dt_name);
    
    //set tag attr for attr value
    Attr tag_attr = xmldoc.createAttribute(DicomAttrValue.XML_ATTR.tag.name());
    tag_attr.setValue(m_tag.getAttrTagInHex());
    elem.setAttributeNode(tag_attr);
    //set definer attr
    Attr definer_attr = xmldoc.createAttribute(DicomAttrValue.XML_ATTR.
        definer.name());
    definer_attr.setValue(m_tag.getDefinerName());
    elem.setAttributeNode(definer_attr);
    //set name attr
    Attr name_attr = xmldoc.createAttribute(DicomAttrValue.XML_ATTR.
        name.name());
    name_attr.setValue(m_tag.getAttrName());
    elem.setAttributeNode(name_attr);
    
    //set byte offset and length, if they are valid
    long offset = getByteOffset();
    long length = getByteLength();
    // Both must be zero or more; with the -1 this class returns, the offset and length attributes
    // are left out.
    if (offset >= 0 && length >= 0)
    {
      Attr offset_attr = xmldoc.createAttribute(DicomAttrValue.XML_ATTR.
          offset.name());
      offset_attr.setValue(Long.toString(offset));
      elem.setAttributeNode(offset_attr);
      Attr len_attr = xmldoc.createAttribute(DicomAttrValue.XML_ATTR.
          length.name());
      len_attr.setValue(Long.toString(length));  
      elem.setAttributeNode(len_attr);
    }
    
    // This is false here; a subclass that reports truncation gets truncated="true" on the element.
    if (addTruncatedAttr())
    {
      Attr truncated_attr = xmldoc.createAttribute(DicomAttrValue.XML_ATTR.
          truncated.name());
      truncated_attr.setValue("true");
      elem.setAttributeNode(truncated_attr);
    }

    //set number attr if vm > 1
    if (m_dt_grp.getVM() > 1)
    {
      // Only multi-valued data gets a number attribute, e.g. the second of three values gets
      // number 2.
      Attr number_attr = xmldoc.createAttribute(DicomAttrValue.XML_ATTR.
          number.name());
      number_attr.setValue(Integer.toString(attr_value_num));
      elem.setAttributeNode(number_attr);
    }
    return elem;
  }
//truncated attribute should override this method
  boolean addTruncatedAttr()
  {
    return false;
  }
  
  void addEmptyDtVal()
  {
    //should only add dummy element when needed
    if (m_dt_grp.getNumItems() == 0)
	{
	  // Runs only when the group has no items; a dt of the group's type reads an empty string, and
	  // any Throwable there is swallowed.
	  DicomDt new_dt = null;
	  try
	  {
	    new_dt = DicomDt.create(m_dt_grp.getDataType());
	    new_dt.read("");
	  }catch (Throwable e){};
	  
	  // An invalid empty dt is replaced by null, so the group then holds a null child rather than
	  // no child.
	  if (new_dt != null && !new_dt.isValid())
        new_dt = null;
	  try
	  {
	    // addChild failing on an empty group is treated as impossible and rethrown as
	    // DicomAssertion.
	    m_dt_grp.addChild(new_dt);
	  } catch (DicomException e)
	  {
	    //this should never happen
	    throw new DicomAssertion("Invalid code path, cannot add to empty dt_grp",
                DicomException.DICOM_EXCEPTION_ASSERTION);
	  }
	}
  }
  
  private void setElemEndian(Document xmldoc, Element xml_elem)
  {
    // Only OW or UN data with a VM above 0 gets endian; a true byte order writes "little", false
    // writes "big".
    if ((m_dt_grp.getDataType() == DicomDt.OW ||
         m_dt_grp.getDataType() == DicomDt.UN) &&
         m_dt_grp.getVM() > 0)
    {
        Attr endian_attr = xmldoc.createAttribute(DicomAttrValue.
            XML_ATTR.endian.name());
        if (getByteOrder())
          endian_attr.setValue("little");
        else
          endian_attr.setValue("big");
        xml_elem.setAttributeNode(endian_attr);
    }
  }
}
