package oracle.ord.dicom.dtgrp;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DicomDtGrp is an abstract class that directly exposes DataType group to DicomElement object
 * A Dicom Data Type consists of one or more Data Type items.
 * The number of items is the same as the value multiplicity (VM)
 * The value multiplicity (VM) can also be considered as the number of repeat in an attribute
 * 
 * comparing semantics:
 * ---------------------------------------------
 * | a.equals(b) returns true if                |
 * |   a contains the same dt items as b        |
 * | a.contains(b) returns true if              |
 * |   a contains the dt items of b             |
 * | a.compareTo(b) compares the dt values of   |
 * |   a and b                                  |
 * | a.canCompare(b) returns 0 if               |
 * |   b is a different group type              |
 * |   b has a different data type              |
 * | a.getXXX() bunch of functions to return    |
 * |   corresponding XXX value                  |
 * |                                            |
 * | a is this object                           |
 * | b is another object                        |
 * ---------------------------------------------
 */
public abstract class DicomDtGrp
  implements Comparable<DicomDtGrp>, Cloneable {
  enum DT_GRP_TYPE {
    BIN_GRP,
    STR_GRP,
    EXCP_GRP,
    SKIP_GRP
  }

  /**
   * return the type of this dt group
   * @return
   */
  abstract DT_GRP_TYPE getType();

  /**
   * not supported for skipped or invalid values
   * returns false
   */
  public boolean equals(Object obj) {
    // When handleRuntimeException returns instead of throwing, a skipped or invalid group never
    // equals anything, not even itself.
    DicomException.handleRuntimeException
        ("Cannot check equalness. Skipped or invalid values", DicomException.DICOM_EX_CT_ATTR_INVALID, s_log);
    return false;
  }

  public int hashCode() {
    // A constant hash can never contradict equals for groups that keep the base equals. All such
    // groups share one hash bucket.
    return 0;
  }

  //required by Comparable interface
  /**
   * compare another DtGrp object
   * @param that
   * @return
   */
  public int compareTo(DicomDtGrp that) {
    // Reached only for group types without an ordering. -1 is returned only if
    // handleRuntimeException does not throw.
    DicomException.handleRuntimeException
        ("Cannot compare. Skipped or invalid values", DicomException.DICOM_EX_CT_ATTR_INVALID, s_log);
    return -1;
  }

  /**
   * return if the two grp can be compared
   * @param _dtGrp target grp
   * @return 0 means uncomparable
   */
  public int canCompare(DicomDtGrp _dtGrp) {
    // 0 tells callers not to call equals or compareTo on this pair.
    return 0;
  }

  /**
   * return if the current dt group contains the given dt group
   * NOT applicable for Binary type
   * @param dt expression dt
   * @return true if contains the given dt
   */
  public boolean contains(final DicomDtGrp dt) {
    // Lazy defers building the message until the finest level is actually logged.
    s_log.finest(new Lazy<String>() {
      public String force() {
        return " check " + getType() + " contains " + dt.getType();
      }
    });
    DicomException.handleRuntimeException
        ("Cannot check contains op. Skipped or invalid values", DicomException.DICOM_EX_CT_ATTR_INVALID, s_log);
    return false;
  }

  /**
   * if idx = -1, check all items for TAG_FIELD fld
   * otherwise check item idx
   * checkContains selects between a contains check and a not empty check
   *
   * @param idx
   * @param fld
   * @param checkContains
   * @return
   */
  public boolean containsOrNotEmpty(final int idx, final UserAttrTag.TAG_FIELD fld, final boolean checkContains) {
    // A plain whole-value contains check on item -1, 0 or 1 succeeds even for skipped or invalid
    // values. Every other request goes to handleRuntimeException.
    if ((idx <= 1) && (fld == UserAttrTag.TAG_FIELD.NONE) && checkContains) {
      return true;
    }
    
    DicomException.handleRuntimeException
        ("Cannot check contains value. Skipped or invalid values", DicomException.DICOM_EX_CT_ATTR_INVALID, s_log);
    return false;
  }


  /**
   * check if the current expression string matches the pattern
   *
   * @param pattern
   * @return
   */
  public boolean matches(String pattern) {
    DicomException.handleRuntimeException
        ("Cannot regular expr match. Skipped or invalid values", DicomException.DICOM_EX_CT_ATTR_INVALID, s_log);
    return false;
  }


  /**
   * check if the data type supports regular expression matching
   *
   * @param _ddt dicom data type
   * @return
   */
  public static boolean matchSupported(int _ddt) {
    boolean ret = true;
    // Only character-based types qualify. LT, ST and UT are listed too, although checkType assigns
    // them to BIN_GRP, not to DicomDtStrGrp.
    switch (_ddt) {
      case DicomDt.AE:
      case DicomDt.AS:
      case DicomDt.AT:
      case DicomDt.CS:
      case DicomDt.DA:
      case DicomDt.DT:
      case DicomDt.LO:
      case DicomDt.LT:
      case DicomDt.PN:
      case DicomDt.SH:
      case DicomDt.ST:
      case DicomDt.TM:
      case DicomDt.UI:
      case DicomDt.UT:
        break;
      default:
        ret = false;
    }

    return ret;
  }


  /**
   * return if this dt group holds a non empty value
   * @return
   */
  public abstract boolean notEmpty();


  /**
   * getter method
   * return the number of items in this dt group
   *
   * @return
   */
  public int getNumItems() {
    return -1;
  }

  /**
   * getter method to return the data type of this dt group
   *
   * @return
   */
  public int getDataType() {
    return m_data_type;
  }


  /**
   * getter method, return the VM of this dt group
   * 1 for single valued data types, -1 otherwise
   */
  public int getVM() {
    // These types always carry exactly one value. For the rest, -1 means the VM is not known at
    // this level.
    switch (m_data_type) {
    case DicomDt.LT:
    case DicomDt.OB:
    case DicomDt.OF:
    case DicomDt.OW:
    case DicomDt.SQ:
    case DicomDt.ST:
    case DicomDt.UN:
    case DicomDt.UT:
      return 1;
    }

    return -1;
  }

  
  public boolean addChild(DicomDt dt) throws DicomException {
    // A data type mismatch always throws a checked DicomException, before the skipped/invalid
    // handling below.
    if (dt.getDtType() != m_data_type) {
      throw new DicomException("Mismatching data type for merging",
                               DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
    }

    DicomException.handleException
        ("Cannot add a dt " + dt + " to " + "skipped or invalid values",
         DicomException.DICOM_EXCEPTION_INVALID_VALUE, s_log);

    return false;
  }


  /**
   * merge another dt group into this dt group
   * the source must have the same data type as current data type
   * @param source dt group to be merged
   */
  public boolean merge(DicomDtGrp source) {
    // A mismatching source is a programming error, so this throws DicomAssertion rather than
    // reporting through handleRuntimeException.
    if (source.m_data_type != m_data_type) {
      s_log.finest(new Lazy<String>() {
        public String force() {
          return "dt grp source " + source.m_data_type + " dt type dest " + m_data_type;
        }
      });
      throw new DicomAssertion("Mismatching data type for merging", DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
    }
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "current type " + getClass().getSimpleName()
               + " targe type " + source.getClass().getSimpleName();
      }
    });
    DicomException.handleRuntimeException
        ("Cannot add a dt to skipped or invalid values", DicomException.DICOM_EXCEPTION_INVALID_VM, s_log);
    return false;
  }

  /**
   * the length of this attr is longer than max allowed buf size
   *
   * @return
   */
  public boolean isLongAttr() {
    return false;
  }


  /**
   * return the DicomDataSet object at index
   * This function is only available when the dt group is an SQ.
   * 
   * @param index
   * @return
   */
  public DicomDataSet getDataSet(int index) {
    // The SQ check comes first, so asking a non-SQ group for a dataset always throws, whatever the
    // group type.
    if (DicomDt.SQ != m_data_type) {
      throw new DicomAssertion
          ("Mismatching data type for getDataSet", DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
    }
    DicomException.handleRuntimeException
        ("Cannot get a dataset from a skipped or an invalid value",
         DicomException.DICOM_EXCEPTION_INVALID_VALUE, s_log);
    return null;
  }

  /**
   * return the int value of the index comp of this value
   * @return
   */
  public long getIntValue(int index) {
    // The -1 is returned only if checkGetValue's handler does not throw.
    checkGetValue("getIntValue");
    return -1;
  }

  public double getDoubleValue(int index) {
    checkGetValue("getDoubleValue");
    return -1;
  }

  public String getStringValue(final int index, final UserAttrTag.TAG_FIELD fld) {
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "Cannot get String value(s) from " + getType() + " type";
      }
    });
    // Returns null silently; unlike the numeric getters, nothing goes through
    // handleRuntimeException.
    return null;
  }

  public DicomDt getDtValue() {
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "try to get dt value from invalid dtGrp type + <" + getType() + ">";
      }
    });
    return null;
  }

  public long[] getIntArrayValue() {
    checkGetValue("getIntArrayValue");
    return null;
  }

  public double[] getDoubleArrayValue() {
    checkGetValue("getDoubleArrayValue");
    return null;
  }

  public String[] getStringArrayValue() {
    checkGetValue("getStringArrayValue");
    return null;
  }

  /**
   *
   * method used to set skiped length for a non recognized dt grp
   * @param len
   */
  public void setSkipLength(long len) {
    s_log.finest(new Lazy<String>() {
      public String force() {
        return "current dtgrp type " + getType();
      }
    });
    throw new DicomAssertion
        ("Wrong code path, cannot set skip length for a dt group" +
         " that is not DtSkipGrp instance",
         DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  public void setRawData(byte[] buf, boolean is_big_endian) {
    throw new DicomAssertion
        ("Wrong code path, cannot set raw bytes for a dt group that is not DtExcpGrp instance",
         DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  /**
   * method used to set cause for a dt group
   */
  public void setCause(Throwable err) {
    throw new DicomAssertion
        ("Wrong code path, cannot set cause for a dt group that is not DtExcpGrp instance",
         DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  /**
   * method used to read a variable length SQ from file
   * Note input stream is in the correct byte order, vr type when calling
   * this function
   * @param in_stream
   */
  public void readVarLen(final DicomInputStream in_stream) throws
      DicomException, IOException {
    throw new DicomAssertion
        ("Invalid code path, DtGrp cannot read from binary stream",
         DicomException.DICOM_EXCEPTION_ASSERTION);
  }


  /**
   * method to read data from stream for this dt group
   *
   * @param in_stream
   * @param len
   */
  public void read(final DicomInputStream in_stream, final long len) throws
      DicomException, IOException {

    // A fresh DicomDt of this group's type consumes exactly len bytes (or an undefined-length
    // value).
    DicomDt dt = DicomDt.create(m_data_type);
    dt.read(in_stream, len);

    // The value is added before the validity check, so an invalid value is still kept in the group
    // and only logged.
    addChild(dt);
    if (!dt.isValid()) {
      s_log.finer("Found invalid dt value");
    }
  }

  /**
   * method to calculate the length of the length field for a dt group
   * @param stream
   * @return
   */
  public long calcOutputLen(DicomOutputStream stream) throws DicomException {
    throw new DicomAssertion
        ("Invalid code path, cannot calculate output length for DtGrp type",
         DicomException.DICOM_EXCEPTION_ASSERTION);
  }


  /**
   * write data into output stream
   *
   * @param out_stream
   * @param org_attr_len
   * @throws IOException
   */
  public void write(DicomOutputStream out_stream, final long org_attr_len) throws
      DicomException, IOException {
    throw new DicomAssertion
        ("Invalid code path, cannot write DtGrp or skipped grp type",
         DicomException.DICOM_EXCEPTION_ASSERTION);
  }


  public void write(DicomMetadataDocument _doc, Element _content,
                    int attr_id) throws DicomException {
    throw new DicomAssertion
        ("Invalid code path, cannot export DtGrp or skipped grp type to XML",
         DicomException.DICOM_EXCEPTION_ASSERTION);

  }

  public Object clone() throws CloneNotSupportedException {
    // Subclasses that can be copied override this; the abstract base never clones.
    throw new CloneNotSupportedException();
  }


  DicomDt trySkipSequence(final DicomInputStream in_stream) throws
      DicomException, IOException {
    // undefined length
    final long sq_len = DicomAttrValue.VAR_LEN_INDICATOR;
    DicomDtSQ dt = (DicomDtSQ)DicomDt.create(DicomDt.SQ);
    // The start offset and the caller's byte order and VR type are saved so each retry can rewind,
    // and the stream can be restored at the end.
    final long off = in_stream.getFilePointer();
    final int byte_order = in_stream.getByteOrder();
    final int vr_type = in_stream.getVRType();
    boolean bad_attr = true;

    // First attempt: the stream's current settings, with no seek because the stream is still at
    // off. Any Throwable from an attempt is swallowed; only bad_attr decides whether the next
    // fallback runs.
    try {
      dt.skipSequence(in_stream, sq_len);
      bad_attr = false;
    }
    catch (Throwable th) {}

    try {
      if (bad_attr) {
        // try to change byte order
        if (byte_order == DicomInputStream.BYTE_ORDER_LE) {
          in_stream.setByteOrder(DicomInputStream.BYTE_ORDER_BE);
        } else {
          in_stream.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
        }
        // The failed attempt left the pointer somewhere inside the data, so every retry seeks back
        // to off.
        in_stream.seek(off);
        dt.skipSequence(in_stream, sq_len);
        bad_attr = false;
      }
    }
    catch (Throwable th) {}

    // Byte order is still the flipped one from the previous attempt, so this tries flipped order
    // with swapped VR. The four attempts cover all combinations of byte order and VR type.
    try {
      if (bad_attr) {
        // try to swap vr type too
        if (vr_type == DicomInputStream.VR_EXPLICIT) {
          in_stream.setVRType(DicomInputStream.VR_IMPLICIT);
        } else {
          in_stream.setVRType(DicomInputStream.VR_EXPLICIT);
        }
        in_stream.seek(off);
        dt.skipSequence(in_stream, sq_len);
        bad_attr = false;
      }
    }
    catch (Throwable th) {}

    try {
      if (bad_attr) {
        // try the original byte order with the swapped vr type
        if (byte_order == DicomInputStream.BYTE_ORDER_LE) {
          in_stream.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
        } else {
          in_stream.setByteOrder(DicomInputStream.BYTE_ORDER_BE);
        }
        in_stream.seek(off);
        dt.skipSequence(in_stream, sq_len);
        bad_attr = false;
      }
    }
    catch (Throwable th) {}

    if (bad_attr) {
      // No attempt parsed the sequence, so no SQ value is returned even if the delimiter scan
      // below succeeds.
      dt = null;
    }

    // The caller's settings are restored even when a swapped combination succeeded. The pointer
    // stays after the skipped sequence.
    in_stream.setByteOrder(byte_order);
    in_stream.setVRType(vr_type);

    try {
      if (bad_attr) {
        in_stream.seek(off);
        // Last resort, using the original settings: scan forward to the sequence delimiter.
        // Success yields a null return, so callers must accept null.
        in_stream.skipSeqDelim();
        bad_attr = false;
      }
    }
    catch (Throwable th) {}

    if (bad_attr) {
      // cannot skip the sequence
      throw new DicomException
          ("cannot skip a sequence type", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    }

    return dt;
  }

  void addNilAttr(Document doc, Element attr) {
    // xsi:nil="true" in the XML Schema instance namespace marks the value as explicitly absent
    // rather than an empty string.
    Attr new_attr = doc.createAttributeNS
        ("http://www.w3.org/2001/XMLSchema-instance", "xsi:nil");
    new_attr.setValue("true");
    attr.setAttributeNodeNS(new_attr);
  }

  boolean checkType(int dt_type, DT_GRP_TYPE dt_grp_type) {
    // A skip group accepts any data type except EX, which only an exception group may hold.
    if (dt_grp_type == DT_GRP_TYPE.SKIP_GRP) {
      return dt_type != DicomDt.EX;
    }

    switch (dt_type) {
    case DicomDt.EX:
      return (dt_grp_type == DT_GRP_TYPE.EXCP_GRP);
    case DicomDt.LT:
    case DicomDt.OB:
    case DicomDt.OF:
    case DicomDt.OW:
    case DicomDt.ST:
    case DicomDt.UN:
    case DicomDt.UT:
      return (dt_grp_type == DT_GRP_TYPE.BIN_GRP);
    default:
      // Every remaining type, including SQ, is held by a string group.
      return dt_grp_type == DT_GRP_TYPE.STR_GRP;
    }
  }

  int m_data_type;

  private static LazyLogger s_log =
      new LazyLogger(Logger.getLogger("oracle.ord.dicom.dt.DicomDtGrp"));

  private void checkGetValue(final String name) {
    DicomException.handleRuntimeException
        ("Cannot get value(s) from a binary type, a skipped or an invalid value",
         DicomException.DICOM_EXCEPTION_INVALID_VALUE, s_log);
  }
}
