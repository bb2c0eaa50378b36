package oracle.ord.dicom.attr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dtgrp.DicomDtGrp;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.dicom.util.Tuple2;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * This class represents an attribute value with data type. There is one
 * corresponding attribute tag associated with every attribute value.
 */
public class DicomAttrValue implements Comparable<DicomAttrValue> {
  /**
   * Read once when the class loads. Values with a defined length above this are held as skipped
   * and not read into memory.
   */
  public static final long SKIP_LEN = DicomContext.getContext().getRuntimePref().getXmlSkipAttr();
  /**
   * When false, sequences that are not skipped are written with undefined length.
   */
  public static final boolean SQ_WRITE_LEN = DicomContext.getContext().getRuntimePref().getSqWriteLen();

  /**
   * Lengths are unsigned 32-bit, so this marker is kept as a long to avoid a sign change.
   */
  public static final long VAR_LEN_INDICATOR = 0xFFFFFFFFL;


  enum ATTR_VAL_TYPE {
    BASE, // basic one
    BIN, // normal dicom binary attribute value
    SKIP, // skipped due to size or attr
    PIXEL, // pixel volume data
    OUT, // used for write
    EXCP
  };

  /**
   * Constant names must match the XML attribute names exactly, because they are found with
   * valueOf; renaming one changes the accepted XML.
   */
  public enum XML_ATTR {
    tag,
    definer,
    name, // attr full name, e.g. "image type", skip
    offset, // following two can be used to skip DT 
    length, // read when needed
    // VM is not stored
    number, // number of values, skip
    truncated, // if Base64 string was too long to fit in the skip length
    endian, // value is big or little endian
    rawValue, // if not empty, just read from rawValue, instead of parse from value
    byteOrderLE, // if this tag has byte order value
    nil, // if this is null value
    unknown,
  }


  DicomBaseAttrValue m_val;
  private static LazyLogger s_log =
    new LazyLogger(Logger.getLogger(DicomAttrValue.class.getName()));

  /**
   * varLenSet stores the set of compression codecs supported by 
   * this implementation that support variable-length data.  When support 
   * for more compression codecs with variable-length support is added to 
   * DicomVarLenData, this set should be updated with the transfer syntax UID 
   * compression codecs that support variable length data.
   */
  private static final TreeSet<Integer> varLenSet;
  static {
    // Only membership is checked, against the compression codec of the stream's transfer syntax.
    varLenSet = new TreeSet<Integer>();
    varLenSet.add(3001);
    varLenSet.add(3002);
    varLenSet.add(3003);
    varLenSet.add(3004);
    varLenSet.add(3200);
    varLenSet.add(3005);
    varLenSet.add(3006);
    varLenSet.add(3007);
    varLenSet.add(3008);
    varLenSet.add(3100);
  }

  public DicomAttrValue(int data_type) {
    m_val = new DicomBaseAttrValue(data_type);
  }

  public DicomAttrValue(DicomAttrTag tag) {
    if (tag.isImgTag()) {
      // -1 marks a pixel length not known yet.
      m_val = new DicomPixelAttrValue(tag, -1);
    } else {
      m_val = new DicomBaseAttrValue(tag);
    }
  }

  /**
   * the DicomDataSetParser do not have child DT, so independently read it
   * @param tag - attribute tag of the value
   * @param in - input stream
   * @param skip_value - if True then in binary mode the actual binary value is skipped
   */
  public DicomAttrValue(DicomAttrTag tag, DicomInputStream in,
                        boolean skip_value) throws DicomException {
    Tuple2<DicomAttrTag, Long> tag_len;
    long len = -1;
    //values longer than SKIP_LEN or in skip mode are skipped
    boolean skip = false;
    long vl;
    boolean excp = false;
    try {
      tag_len = readVRnLength(in, tag);
      vl = tag_len.getElem2();
      tag = tag_len.getElem1(); // tag will be changed if the VR in file differs
      // An undefined length (0xFFFFFFFF) never triggers the size skip. For example, with SKIP_LEN
      // 1024, a length of 4096 is skipped, but 0xFFFFFFFF is read as variable length.
      boolean is_var_len = vl == VAR_LEN_INDICATOR;
      if (!is_var_len && vl > SKIP_LEN)
        skip = true;
      if (skip_value)
        skip = true;
      // excp and nil are false here, so the byte order and raw value arguments are never used by
      // createAttrValue.
      this.createAttrValue(excp, skip, false, tag, false, null, null, vl);
      if (is_var_len) {
        ((DicomBinAttrValue) m_val).readVarLen(in);
      } else {
        m_val.setByteLengthIn(vl);
        ((DicomBinAttrValue) m_val).read(in, vl);
      }
    } catch (Throwable t) {
       s_log.log(Level.FINER, "cannot read attribute", t);
      if (m_val == null)
        throw new DicomException("cannot read attribute", t, DicomException.DICOM_EXCEPTION_PARSE_ERR);
      //wrap the old val with excep val
      m_val = new DicomExcpAttrValue((DicomBinAttrValue) m_val);
      ((DicomExcpAttrValue) m_val).setCause(t);
      ((DicomExcpAttrValue) m_val).recover(in);
    }
    ((DicomBinAttrValue) m_val).adjustLength(in);
  }

  /** Create from XML Attributes, no child DT value, just attribute */
  public DicomAttrValue(int dataType, Attributes attrs)
    throws DicomException {
    XML_ATTR attr = null;
    boolean has_tag = false;
    boolean excp = false;
    boolean skip = false;
    boolean nil = false;
    boolean byte_order = true; // assume LE
    String tag = null;
    String definer = null;
    String byte_order_txt = null;
    long offset = -1L, length = -1L;
    byte[] rawValue = null;

    if (attrs != null) {
      String value, name;
      for (int i = 0; i < attrs.getLength(); ++i) {
        name = attrs.getLocalName(i);
        if ("".equals(name)) {
          name = attrs.getQName(i);
          int index = name.lastIndexOf(':');
          if (index >= 0)
            name = name.substring(index + 1);
        }
        attr = XML_ATTR.unknown;
        // may not be in the dictionary
        try {
          attr = XML_ATTR.valueOf(name);
        } catch (IllegalArgumentException e) { // log message & continue on
          final String loc_name = name;
          s_log.fine(new Lazy<String>() {
            @Override
              public String force() {
              return "Skip unrecognized attribute in XML "+loc_name;
            }
          });
          continue;
        }
        value = attrs.getValue(i);

        switch (attr) {
          case tag: {
            has_tag = true;
            tag = value;
            break;
          }
          case definer: {
            definer = value;
            break;
          }
          case name: { //skip this
            break;
          }
          case truncated: {
            skip = Boolean.parseBoolean(value);
            break;
          }
          case offset: {
            offset = Long.parseLong(value);
            break;
          }
          case length: {
            length = Long.parseLong(value);
            break;
          }
          case byteOrderLE: {
            byte_order = Boolean.parseBoolean(value);
            break;
          }
          // Raw data makes this an exception value. createAttrValue lets that override truncated
          // and nil.
          case rawValue: {  // can have data
            excp = true;
            rawValue = DicomUtil.decodeBase64(value);
            break;
          }
          case nil: {
            nil = Boolean.parseBoolean(value);
            break;
          }
          case endian: {
            byte_order_txt = value;
            break;
          }
          default: {
            s_log.finest("Skipped unknown attribute");
          }
        }
      } // attrs not null   
    }

    // Without a tag there is only the data type; offset, length and endian are ignored.
    if (!has_tag) {
      assert (!excp && !skip);
      //plain non-valued type
      this.createBaseAttrValue(dataType);
      return;
    }
    // has tag, see if definer
    DicomAttrTag dt_tag;
    if (definer == null) {
      dt_tag = DicomAttrTagFactory.createStdAttrTag(tag);
    } else {
      dt_tag = DicomAttrTagFactory.createDicomAttrTag(tag, definer);
    }
    // check VR same as in XML
    if (dt_tag.getDataType() != dataType)
      dt_tag = alterVR(dt_tag, DicomDt.lookupVR(dataType));
    //create this val
    this.createAttrValue(excp, skip, nil, dt_tag, byte_order, rawValue, null, length);
    this.setAttrs(offset, length, byte_order_txt);
  }

  /**
   * construct a dicom value from an xml element, only a attr value branch will
   * be formed, the data type(DT in XSD) value will be added later
   *
   */
  public DicomAttrValue(DicomMetadataDocument xml_to_bin,
                        Element elem) throws DicomException {
    final String elem_name = elem.getLocalName();
    final int data_type; //child set attribute
    int temp = DicomContext.getContext().getVRNum(elem_name);
    if (temp == 0)
      throw new DicomException("invalid elem tag found in input XML document", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    data_type = temp;
    boolean has_tag = elem.hasAttribute(XML_ATTR.tag.toString());
    boolean excp = false;
    boolean skip = false;
    boolean nil = false;
    // byteOrderLE is only consulted when rawValue is present.
    boolean byte_order = true; // assume LE
    long offset = -1L, length = -1L;
    String byte_order_txt = null;
    byte[] rawValue;
    DicomAttrTag dt_tag;
    DicomDt dt = DicomDt.create(data_type);

    if (!has_tag && xml_to_bin != null)
      throw new DicomException("missing mandatory attribute", DicomException.DICOM_EXCEPTION_XML_METADATA);

    dt_tag = null;
    if (has_tag) {
      String tag = elem.getAttribute(XML_ATTR.tag.name());
      if (!elem.hasAttribute(XML_ATTR.definer.name())) { //not private
        dt_tag = DicomAttrTagFactory.createStdAttrTag(tag);
      } else {
        String definer = elem.getAttribute(XML_ATTR.definer.name());
        dt_tag = DicomAttrTagFactory.createDicomAttrTag(tag, definer);
      }
      if (dt_tag.getDataType() != data_type)
        dt_tag = alterVR(dt_tag, DicomDt.lookupVR(data_type));
    }

    if (elem.hasAttribute(XML_ATTR.offset.name())) {
      offset = Long.parseLong(elem.getAttribute(XML_ATTR.offset.name()));
    }
    if (elem.hasAttribute(XML_ATTR.length.name())) {
      length = Long.parseLong(elem.getAttribute(XML_ATTR.length.name()));
    }
    if (elem.hasAttribute(XML_ATTR.endian.name())) {
      byte_order_txt = elem.getAttribute(XML_ATTR.endian.name());
    }
    // may have raw_data in Base64 string
    if (elem.hasAttribute(XML_ATTR.rawValue.name())) {
      excp = true;
      assert(has_tag);
      rawValue = DicomUtil.decodeBase64(elem.getAttribute(XML_ATTR.rawValue.name()));
      if (elem.hasAttribute(XML_ATTR.byteOrderLE.name())) {
        byte_order = Boolean.parseBoolean(elem.getAttribute(XML_ATTR.byteOrderLE.name()));
      }
      this.createExcpAttrValue(dt_tag, rawValue, byte_order, null, length);
      this.setAttrs(offset, length, byte_order_txt);
    }
    // if it's a image tag, consider pixel data
    if (m_val == null && dt_tag != null && dt_tag.isImgTag()) {
      this.createPixelAttrValue(dt_tag, length);
      this.setAttrs(offset, length, byte_order_txt);
    }
    // may be skipped
    if (m_val == null && elem.hasAttribute(XML_ATTR.truncated.name()) ) {
      String skip_str = elem.getAttribute(XML_ATTR.truncated.name());
      skip = Boolean.parseBoolean(skip_str);
      if (skip) {
        assert(!excp && has_tag);
        createSkipAttrValue(dt_tag, length);
        this.setAttrs(offset, length, byte_order_txt);
      }
    }
    //check for nil
    if (elem.hasAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
                            XML_ATTR.nil.name())) {
      String value =
        elem.getAttributeNS(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI,
                            XML_ATTR.nil.name());
      nil = Boolean.parseBoolean(value);
    }

    if (!has_tag) {
      assert(!excp && !skip);
      //plain non-valued type
      this.createBaseAttrValue(data_type);
    } else if (m_val == null) {
      //final case for Dt with a valid tag
      this.createBinAttrValue(dt_tag);
      this.setAttrs(offset, length, byte_order_txt);
      // A plain binary value built here must carry data, so xsi:nil cannot be set on it.
      assert(!nil); //val can't be null, just pass the attr
    }
    assert (m_val != null);
    // read value if needed   
    if (!skip && !excp && !nil) {
      try {
        if (xml_to_bin == null)
          dt.read(elem);
        else
          dt.read(xml_to_bin, elem);
        assert(m_val.m_dt_grp != null);
        addChild(dt);
      } catch (final Throwable e) {
        s_log.log(Level.WARNING, new Lazy<String>() {
          @Override
            public String force() {
            return "parsing XML value failed when read Dt type [" + data_type +
              "]" ;
          }
        }, e);
        this.setCause(e); //wrap it with excp val 
      }
    } else {
      final boolean fskip = skip, fnil = nil, fexcp = excp;
      final DicomAttrTag dtTag = dt_tag;
      s_log.finest(new Lazy<String>() {
        @Override
          public String force() {
          return "found null attribute, trunc is " + fskip +
            ", xsi:nil is " + fnil + ", raw_data is " + fexcp + ", tag " + dtTag;
        }
      });
    }
  }

  /** convenience, simple non-seq element, no child Dt will be parsed */
  public DicomAttrValue(Element elem)
    throws DicomException {
    this(null, elem);
  }

  /**
   * create a new DicomAttrValue value with a value data type so it may hold
   * a binary value.  the simple data type is created according to tag
   */
  public static DicomAttrValue createInstance(final DicomAttrTag tag, int byte_order)
    throws DicomException {
    DicomAttrValue this_attr = new DicomAttrValue(tag);
    //note for undefined , we don't know the actual data type here
    if (tag.isImgTag() || this_attr.getDataType() == 0) {
      s_log.finest(new Lazy<String>() {
        @Override
          public String force() {
          return "No dt value created for tag <" + tag + ">";
        }
      });
      return this_attr;
    }
    try {
      DicomDt value = DicomDt.createInstance(this_attr.getDataType(), byte_order);
      this_attr.addChild(value);
    } catch (DicomException e) {
      throw new DicomAssertion("create instance " +
                               " failed, tag:" + tag + " [" + this_attr.getDataType() +
                               "]",
                               e, DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    return this_attr;
  }

  public static DicomAttrValue shallowCopy(
    DicomAttrValue val) {
    // Uses the private no-argument constructor, so only m_val is set, from m_val.shallowCopy().
    DicomAttrValue dup_val = new DicomAttrValue();
    dup_val.m_val = val.m_val.shallowCopy();
    return dup_val;
  }


  /** equality check, data type and data equal, length DONOT care */
  @Override
  public boolean equals(Object o) {
    DicomAttrValue original = (DicomAttrValue) o;
    return this.m_val.equals(original.m_val);
  }

  @Override
  public int hashCode() {
    // A value with nothing set hashes to 0.
    if (m_val == null)
      return 0;
    return m_val.hashCode();
  }

    /** 
     * For sorting purposes only, if two values cannot be compared in terms of
     * actual raw value, we will 1st compare with the attr tag, then data type.
     * Unknown data type cannot be compared.
     */

  public int compareTo(DicomAttrValue o2) {
    return m_val.compareTo(o2.m_val);
  }

  /** false if any child is not in   */
  public boolean in(DicomAttrValue value_set) {
    // A value with nothing set counts as contained in any set.
    if (m_val == null)
      return true; //contains all
    return value_set.m_val.containsValue(m_val);
  }

  /** compare, return 0 means not same type */
  public int canCompare(final Object obj) {
    if (obj == null || m_val == null) return 0;
    DicomAttrValue original = (DicomAttrValue) obj;
    return m_val.canCompare(original.m_val);
  }

  /** the tag itself or any contains it */
  public boolean contains(final DicomAttrTag tag) {
    //need same root access for free
    assert (tag.getStaticTag().equals(m_val.m_tag.getStaticTag()));
    // A tag with no field part always matches; otherwise checkField decides. notEmpty calls it
    // with false instead of true.
    if (tag.isStaticTag()) //no field portion then typically contains
      return true;

    return m_val.checkField(tag, true);
  }

  /** value is and all are no empty */
  public boolean notEmpty(final DicomAttrTag tag) {
    assert (tag.getStaticTag().equals(m_val.m_tag.getStaticTag()));
    if (tag.isStaticTag()) {
      return notEmpty();
    }
    return m_val.checkField(tag, false);
  }

  /** check if the value match the given regular expression pattern */
  public boolean matches(String pattern) {
    return m_val.m_dt_grp.matches(pattern);
  }

  public boolean matchSupported() {
    return DicomDtGrp.matchSupported(this.getDataType());
  }

  private DicomAttrValue() {
  }

  public DicomAttrTag getAttrTag() {
    return m_val.m_tag;
  }

  /** value is not empty */
  public boolean notEmpty() {
    return m_val.m_dt_grp.notEmpty();
  }


  /** get the data type of this tag */
  public int getDataType() {
    return m_val.m_dt_grp.getDataType();
  }

  /** add a new child with same data type */
  public boolean addChild(Element child) throws DicomException {
    DicomDt value = DicomDt.create(getDataType());
    value.read(child);
    return this.addChild(value);
  }

  /** add a new value via parsing a string  */
  public boolean addChild(String value_string) throws DicomException {
    DicomDt child = DicomDt.create(getDataType());
    child.read(value_string);
    return this.addChild(child);
  }

  /** the value's owner is changed if true, caller shouldn't use new anymore */
  public boolean addChild(DicomDt new_child) throws DicomException {
    return m_val.m_dt_grp.addChild(new_child);
  }

  public boolean mergeAttrValues(DicomAttrValue obj2) {
    return this.m_val.m_dt_grp.merge(obj2.m_val.m_dt_grp);
  }

  public boolean isContainerType() {
    return m_val.m_tag.isContainerType();
  }

  public boolean isLongAttr() {
    return m_val.m_dt_grp.isLongAttr();
  }

  /** 1 based  */
  public DicomDataSet getDataSet(int num) {
    return m_val.m_dt_grp.getDataSet(num);
  }

  public long getIntValue(int num) {
    return m_val.m_dt_grp.getIntValue(num);
  }

  public double getDoubleValue(int num) {
    return m_val.m_dt_grp.getDoubleValue(num);
  }

  public String getStringValue(int num) {
    return m_val.m_dt_grp.getStringValue(num, UserAttrTag.TAG_FIELD.NONE);
  }

  public String getStringValue(final DicomAttrTag tag, boolean check_single) {
    int num = tag.getItemNum();
    final UserAttrTag.TAG_FIELD field = tag.getField();

    String strVal = null;

    // Generic field lookups bypass the multiplicity check below.
    if (field != UserAttrTag.TAG_FIELD.NONE && //has_field
        UserAttrTag.TAG_FIELD.isGeneric(field))
      return m_val.getTagFieldStringValue(num, field);

    //check num value
    if (check_single && //user care about multi and not static tag or wildcard
        (tag.isStaticTag() || num == UserAttrTag.WILD_CARD_NUM) &&
        m_val.m_dt_grp.getNumItems() > 1) {
      throw new DicomRuntimeException("Found multiple matching values",
                                      DicomException.DICOM_EXCEPTION_NOT_SCALAR);
    }
    if (num == UserAttrTag.WILD_CARD_NUM) { //no item number, take the first one
      num = 1;
    }

    //also see getTagFieldStringValue()
    if (m_val.m_dt_grp.getNumItems() >= num) {
      strVal = m_val.m_dt_grp.getStringValue(num, field);
    }

    return strVal;
  }

  /** is the attr is field_val null, the "<>" elements are ignored  */
  public ArrayList<String> getAllStringValues(DicomAttrTag tag) {

    int num = tag.getItemNum();
    UserAttrTag.TAG_FIELD field = tag.getField();

    // Only item 1 or the wildcard is accepted, since all items are returned.
    if (num != 1 && num != UserAttrTag.WILD_CARD_NUM) {
      throw new DicomAssertion("Non-wildcard tag in wildcard call?",
                               DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    boolean has_tag_field = //no field means all same root
      field != UserAttrTag.TAG_FIELD.NONE && UserAttrTag.TAG_FIELD.isGeneric(field);

    int r_size = m_val.m_dt_grp.getNumItems();
    // A negative item count is treated as empty.
    r_size = (r_size < 0) ? 0 : r_size;
    ArrayList<String> rl = new ArrayList<String>(r_size);

    for (int i = 0; i < r_size; ++i) {
      if (has_tag_field) {
        rl.add(i, m_val.getTagFieldStringValue(i + 1, field));
      } else {
        rl.add(i, m_val.m_dt_grp.getStringValue(i + 1, field));
      }
    }

    return rl;
  }

  public long[] getIntArrayValue() {
    return m_val.m_dt_grp.getIntArrayValue();
  }

  public double[] getDoubleArrayValue() {
    return m_val.m_dt_grp.getDoubleArrayValue();
  }

  public String[] getStringArrayValue() {
    return m_val.m_dt_grp.getStringArrayValue();
  }

  //with in base
  public long getByteOffset() {
    return m_val.getByteOffset();
  }

  //with in base
  public long getByteOffsetIn() {
    return m_val.getByteOffsetIn(1);
  }

  //with in base
  public void setByteOffsetIn(long offset) {
    m_val.setByteOffsetIn(offset);
  }

  public void setVR(String vr) {
    m_val.setVR(vr);
  }

  /** the actual length is kept in the dt value, length can be shared */
  public long getByteLength() {
    return m_val.getByteLength();
  }

  /** fully with in base  */
  public long getByteLengthIn() {
    return m_val.getByteLengthIn(1);
  }

  public void setByteLengthIn(long length) {
    m_val.setByteLengthIn(length);
  }

  public boolean getByteOrder() {
    return m_val.getByteOrder();
  }

  /** fully in */
  public boolean getByteOrderIn() {
    return m_val.getByteOrderIn();
  }

  public void setByteOrderIn(boolean byte_order) {
    m_val.setByteOrderIn(byte_order);
  }

  /** may convert to excp type value */
  public void setRawData(byte[] rawValue, boolean byteOrderLE) {
    // Any other kind of value is wrapped as an exception value first, so the raw data has a place
    // to go.
    if (m_val.m_val_type == ATTR_VAL_TYPE.EXCP) {
      m_val.m_dt_grp.setRawData(rawValue, byteOrderLE);
    } else { //convert the val
      m_val = new DicomExcpAttrValue((DicomBinAttrValue) m_val);
      m_val.m_dt_grp.setRawData(rawValue, byteOrderLE);
    }
  }

  /**
   * single DT value of this attribute; the group may hold multiple items,
   * may be null
   */
  public DicomDt getValue() {
    DicomDt rValue = m_val.m_dt_grp.getDtValue();
    if (rValue != null)
      return rValue;
    else {
      s_log.finest(new Lazy<String>() {
        @Override
          public String force() {
          return "null value found " + m_val.m_tag;
        }
      });
    }
    return rValue;
  }

  public int getNumItems() {
    return m_val.m_dt_grp.getNumItems();
  }

  /** validate multiplicity */
  public boolean validateVM() {
    // Needs a tag for the dictionary lookup. A tag missing from the dictionary passes with a
    // warning.
    if (m_val.m_tag == null)
      throw new DicomAssertion("No tag in an attribute value, cannot check VM",
                               DicomException.DICOM_EXCEPTION_ASSERTION);
    int nItems = m_val.m_dt_grp.getVM();
    DicomDictAttr dict_attr = DicomContext.getContext().getDictAttr(m_val.m_tag);
    if (dict_attr == null) {
      s_log.warning(new Lazy<String>() {
        @Override
          public String force() {
          return "null dictionary attr " + m_val;
        }
      });
      return true;
    }
    //elements with a retiree status may have no vm defined in the standard
    if (dict_attr.isRetired() && DicomUtil.nullOrEmpty(dict_attr.getVM())) {
      if (nItems > 1) {
        s_log.warning("retired attribute has more than one child");
        return false;
      } else //0 or 1
        return true;
    }
    try {
      DicomAttrVM vm = DicomAttrVM.createVM(dict_attr.getVM());
      if (vm.isValid(nItems))
        return true;
      s_log.info(new Lazy<String>() {
        @Override public String force() {
          return "Value multiplicity validatation failed for " +
            m_val.m_tag + ", number of value " + nItems + " vm allowed "+
            dict_attr.getVM();
        }
      });
      return false;
    } catch (DicomException ex) {
      DicomException.handleRuntimeException("Invalid dictionary entry, VM not valid",
                                            ex,
                                            DicomException.DICOM_EX_REPOS_INVALID_VM_STR,
                                            s_log);
      return false;
    }
  }

  @Override
    public String toString() {
    return m_val.toString();
  }

  private static boolean checkVarLenPixelData(DicomInputStream in, DicomAttrTag tag) throws DicomException {

    if (tag.equals(DicomAttrTag.PIXEL_DATA)) return true;

    boolean var_len = false;
    switch (tag.getDataType()) {
      case DicomDt.OB:
        var_len = true;
    }

    if (var_len && !varLenSet.contains(in.getDicomObj().getTransferSyntaxUID().
                                       getCompressionCodec())) {
      s_log.warning("variable length attributes are not supported by the given " +
                    "transfer syntax");
    }
    if (var_len)
      DicomException.handleException("Detected variable length attribute that is not SQ, UN, or pixel data"
                                     , DicomException.DICOM_EXCEPTION_INVALID_LENGTH, s_log);

    return var_len;
  }

  /**
   * read VR and length
   * 
   * note the attribute tag may be changed if the VR in file differs
   * from the original one
   */
  private Tuple2<DicomAttrTag, Long> readVRnLength(DicomInputStream in,
                                                   DicomAttrTag tag) throws DicomException, IOException {
    long len = -1; // protect uninitialized
    int data_type = tag.getDataType();
    if (in.getVRType() == DicomInputStream.VR_EXPLICIT) {  //explicit VR, two bytes VR 
      // check VR same as in dictionary
      String vr = in.readStringDefault(2);
      // A VR in the file that differs from the dictionary is reported through handleException
      // unless the dictionary type is UN. Either way, the tag is rebuilt with the file's VR so the
      // value is decoded as written.
      if (data_type != DicomDt.lookupDt(vr)) {
        int dt_type = data_type;
        String vr_in_file = vr;
        s_log.finest(new Lazy<String>() {
          @Override
            public String force() {
            return "VR in file:(" + vr_in_file + ")" + "VR in dict (" +
              DicomDt.lookupVR(dt_type) + ")";
          }
        });
        //need change the actual attribute tag to the VR in file
        if (data_type != DicomDt.UN) {
          s_log.fine(new Lazy<String>() {
            @Override
              public String force() {
              return "Mismatching VR: in file:(" + vr_in_file + ")" +
                "in dict (" + DicomDt.lookupVR(dt_type) + ")";
            }
          });
          DicomException.handleException("Mismatching VR definition",
                                         DicomException.DICOM_EXCEPTION_MISMATCHING_VR, s_log);
        }
        tag = alterVR(tag, vr);
        data_type = tag.getDataType();
      }
      
      // long-length VRs have two reserved bytes and a 4 byte length
      if (data_type == DicomDt.OB || data_type == DicomDt.OF ||
          data_type == DicomDt.OW || data_type == DicomDt.SQ ||
          data_type == DicomDt.UT || data_type == DicomDt.UN) {
        in.skip(2); // skip reserved bytes 
        len = in.readUnsignedInt();
      } else {
        len = in.readUnsignedShort();
      }
    } else {
      len = in.readUnsignedInt();
    }
    // May have to change VR type for certain private attrs
    if (tag.isPrvAttrDefinerTag() && tag.getDataType() == DicomDt.UN)
      tag = alterVR(tag, "LO");

    return new Tuple2<DicomAttrTag, Long>(tag, new Long(len));
  }

  /**
   * write VR and length
   */
  private long writeVRnLen(DicomOutputStream out, long val_len,
                           boolean undef_len, int data_type) throws DicomException, IOException {
    long pos = -1;//protect unset read

    if (out.getVRType() == DicomInputStream.VR_EXPLICIT) {
      out.writeStringDefault(DicomDt.lookupVR(data_type));
      if (data_type == DicomDt.OB ||
          data_type == DicomDt.OF ||
          data_type == DicomDt.OW ||
          data_type == DicomDt.SQ ||
          data_type == DicomDt.UT ||
          data_type == DicomDt.UN) {
        out.writeShort((short) 0); // reserved is 0
        pos = out.getFilePointer();
        if (undef_len)
          out.writeUnsignedInt((VAR_LEN_INDICATOR));
        else
          out.writeUnsignedInt(val_len);
      } else {
        // A 2-byte length field cannot hold more than 65535, so larger values are rejected for
        // short VRs.
        if (val_len != VAR_LEN_INDICATOR && val_len > 65535)
          throw new DicomException("Attribute larger than allowed size",
                                   DicomException.DICOM_EXCEPTION_INVALID_VALUE);
        pos = out.getFilePointer();
        out.writeUnsignedShort((int) val_len);
      }
    } else {
      pos = out.getFilePointer();

      if (undef_len)
        out.writeUnsignedInt((VAR_LEN_INDICATOR));
      else
        out.writeUnsignedInt(val_len);
    }
    return pos;
  }

//-------------------  for transform ---------------------

  /** here we use more exact form of the xml string */
  public void write(DicomMetadataDocument binToXml, Element parent) throws
    DicomException {
    if (m_val.m_tag == null)
      throw new DicomAssertion("Missing attribute tag in an attribute value",
                               DicomException.DICOM_EXCEPTION_ASSERTION);
    if (m_val.m_tag.isStructureAttr())
      return; // don't print outer most element SQ with xml

    final DicomAttrTag dt_tag = this.m_val.m_tag;
    s_log.finest(new Lazy<String>() {
      @Override
        public String force() {
        return "to write xml element " + dt_tag + " by val " + m_val +
          " of type " + m_val.m_val_type;
      }
    });
    m_val.write(binToXml, parent); //subclass calls
  }

  /**
   * save the data in memory to output stream, instead of "sync" buffer
   * to file stream
   */
  public long write(DicomOutputStream out) throws DicomException {

    if (m_val.m_val_type != ATTR_VAL_TYPE.OUT)
      m_val = new DicomOutAttrValue(m_val);

    long start = 0, rptr = 0;
    try {
      start = out.getFilePointer();
      //output tag
      m_val.m_tag.write(out);
      //var length to be set if needed
      long val_len, val_pos = -1;
      boolean undef_len;
      boolean is_skip = m_val.isSkippedAttr();
      int data_type = m_val.m_dt_grp.getDataType();
      //sequences use undefined length unless lengths are written
      undef_len = (data_type == DicomDt.SQ && !is_skip
                   && !SQ_WRITE_LEN);
      //compressed image store the same way, regardless what's on out stream
      boolean encap_img = m_val.isCompressedImg(out);

      undef_len = undef_len || encap_img;
      val_len = VAR_LEN_INDICATOR;
      if (undef_len) {
        /** when it is an undefined length sequence, encapsulated compressed
         * image would be:
         * pi(ft) pi lz(non 0) item(ft) item lz pi(ft) pi lz(non0) ...*/
      } else { //if val_len is already -1, it's a growing string
        // calcOutputLen may return VAR_LEN_INDICATOR when the length is not yet known; that marker
        // is kept as is and never rounded.
        val_len = m_val.calcOutputLen(out);
        if (val_len != VAR_LEN_INDICATOR) {
          // DICOM value lengths must be even, so an odd length is padded, for example 7 becomes 8.
          if ((val_len & 1) == 1) //round to even
            val_len = val_len + 1;
        }
      }

      val_pos = writeVRnLen(out, val_len, undef_len, data_type);
      //if 32 or 16 bits VR
      boolean is_short_vr;
      // A gap of 2 between the length position and the current pointer means a 2-byte length field
      // (explicit short VR); otherwise it was 4 bytes.
      is_short_vr = (out.getFilePointer() - val_pos == 2);

      ((DicomOutAttrValue)m_val).write(out, val_len, data_type, undef_len,
                                       is_skip, val_pos, is_short_vr);
      rptr = out.getFilePointer() - start;
    } catch (IOException e1) {
      f_log(e1);
      throw new DicomException("IO write error", e1,
                               DicomException.DICOM_EXCEPTION_IO_WRITE_FAILURE);
    }
    return rptr;
  }
  final private void f_log( final IOException e) {
    s_log.log(Level.SEVERE, new Lazy<String>() {
      @Override
        public String force() {
          return "write binary value failed for tag [" +
          m_val.m_tag + "]";
        }
      }, e);
  }

  /** sync binary data in memory to file  */
  public void syncToOutputStream(DicomOutputStream out, DicomAttrValue parse_val) throws
    DicomException {
    try {
      ((DicomOutAttrValue)m_val).sync(out, parse_val.m_val);
    } catch (IOException e3) {
      throw new DicomException("IO write error", e3,
                               DicomException.DICOM_EXCEPTION_IO_WRITE_FAILURE);
    }
  }

  public String getTagFieldStringValue(final UserAttrTag.TAG_FIELD field,
                                       final int item) {
    return m_val.getTagFieldStringValue(item, field);
  }

  private void setCause(Throwable excp) {
    //wrap it with excp val
    if (m_val.m_val_type == ATTR_VAL_TYPE.EXCP) {
      m_val.m_dt_grp.setCause(excp);
    } else { //convert the val
      m_val = new DicomExcpAttrValue((DicomBinAttrValue) m_val);
      m_val.m_dt_grp.setCause(excp);
    }
  }



  /**
   * Precedence: raw or exception data first, then image tags, then skipped values, then a plain
   * binary value. An image tag is therefore never turned into a skip value, whatever its size.
   */
  private void createAttrValue(boolean excp,
                               boolean skip,
                               boolean nil,
                               DicomAttrTag dt_tag,
                               boolean byte_order,
                               byte[] rawValue,
                               Throwable excp_cause,
                               long length) {
    if (excp) { //excp only
      assert (!skip && !nil);
      this.createExcpAttrValue(dt_tag, rawValue, byte_order, excp_cause, length);
      return;
    }

    if (dt_tag.isImgTag()) {
      createPixelAttrValue(dt_tag, length);
      return;
    }

    if (skip) {
      createSkipAttrValue(dt_tag, length);
      return;
    }

    createBinAttrValue(dt_tag);
  }

  private void createBaseAttrValue(int data_type) {
    m_val = new DicomBaseAttrValue(data_type);
  }

  private void createExcpAttrValue(DicomAttrTag dt_tag, byte[] rawValue,
                                   boolean byte_order, Throwable excp_cause, long length) {
    // The cause may be null; the raw data is set after it, with its own byte order.
    m_val = new DicomExcpAttrValue(dt_tag, length);
    m_val.m_dt_grp.setCause(excp_cause);
    m_val.setRawData(rawValue, byte_order);
  }

  private void createPixelAttrValue(DicomAttrTag dt_tag, long length) {
    m_val = new DicomPixelAttrValue(dt_tag, length);
  }

  private void createSkipAttrValue(DicomAttrTag dt_tag, long length) {
    m_val = new DicomSkipAttrValue(dt_tag, length);
  }

  private void createBinAttrValue(DicomAttrTag dt_tag) {
    //for normal case it's a normal dt val
    m_val = new DicomBinAttrValue(dt_tag);
  }

  /**
   * -1 means the offset or length was not given, so the current one is kept.
   */
  private void setAttrs(long offset, long length, String byte_order_txt) {
    if (offset != -1)
      this.setByteOffsetIn(offset);
    if (length != -1)
      this.m_val.setByteLengthIn(length);
    this.setEndianIn(byte_order_txt);
  }

  private void setEndianIn(String endian_txt) {
    //value bit is false means big, true means little, default to be true
    if (endian_txt == null)
      return;
    boolean endian = true;
    if ("little".equals(endian_txt)) {
      endian = true;
    } else if ("big".equals(endian_txt)) {
      endian = false;
    } else {
      throw new DicomAssertion("Unknown endianness value for OW type, invalid input XML document", 
                               DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    this.m_val.setByteOrderIn(endian);
  }


  private static DicomAttrTag alterVR(DicomAttrTag curTag, final String vr)
    throws DicomException {
    // A tag that already has this VR comes back unchanged. Otherwise the VR is set on a new
    // UserAttrTag built from curTag; curTag itself is never passed to setVR.
    if (!curTag.checkVR(vr)) {
      //the original may be a static std tag, so a user attr tag is created
      //to carry the new VR
      UserAttrTag tempTag = new UserAttrTag(curTag);
      tempTag.setVR(vr);
      s_log.finest(new Lazy<String>() {
        @Override public String force() {
          return "new VR <" + vr + "> for tag " + curTag;
        }
      });
      return tempTag;
    }
    return curTag;
  }

 }
