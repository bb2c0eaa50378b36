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
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;

import org.w3c.dom.Element;

/**
 * DicomDtStrGrp is an concrete class that directly exposes non-binary DataType group to DicomElement object
 * A Dicom Data Type consists of one or more Data Type items.
 * The number of items is the same as the value multiplicity (VM)
 * The value multiplicity (VM) can also be considered as the number of repeat in an attribute
 */
class DicomDtStrGrp extends DicomDtGrp implements Cloneable{
    /**
     * Constructor
     *  m_data_type = DT_type
     */

    DicomDtStrGrp(int dt_type) {
        if (!checkType(dt_type, DT_GRP_TYPE.STR_GRP)) {
            throw new DicomAssertion("Invalid code path, wrong data type for StrGrp", DicomException.DICOM_EXCEPTION_ASSERTION);
        }
        m_data_type = dt_type;
    }

    
  /**
   * return a new instance of DicomDtStrGrp with the same initial setting data_type
   * and the same m_value instance
   * @return
   * @throws CloneNotSupportedException
   */
    public Object clone() throws CloneNotSupportedException {
       DicomDtStrGrp ret = new DicomDtStrGrp(m_data_type);
       // m_value is shared, not copied, so any in-place change to that DicomDt is seen by both
       // groups.
       ret.m_value = m_value;
       
       return ret;
    }

    /**
     * method to calculate the length of the length field for a dt group
     * @return
     */
    public long calcOutputLen(DicomOutputStream stream) throws DicomException {
        // A null or invalid value writes nothing (see write), so its length field is 0.
        if (m_value == null) {
            return 0;
        }
        if (!m_value.isValid()) {
            return 0;
        }

        final int len = m_value.getByteLength(stream);
        if (len == -1) {
            // getByteLength -1 means the value's length is only known once written, so an
            // undefined length is emitted.
            return DicomAttrValue.VAR_LEN_INDICATOR; // placehold for un-defined len
        }

        int out_len = len;
        // Odd lengths are padded to even, e.g. 5 becomes 6.
        if ((out_len & 0x1) == 0x1) {
            out_len++;
        }

        return out_len;
    }


    /**
     * write data into output stream
     *
     * @param out_stream
     * @param max_len
     * @throws IOException
     */
    public void write(DicomOutputStream out_stream, long max_len) throws DicomException, IOException {
        if ((m_value == null) || !m_value.isValid()) return;

        m_value.write(out_stream, max_len);
    }

    public void write(DicomMetadataDocument doc, Element attr_info, int attr_id) throws DicomException {
        if ((m_value == null) || !m_value.isValid() || getNumItems() == 0) {
          // An empty SQ is exported as an empty element with no nil marker; every other empty or
          // invalid type gets xsi:nil.
          if (m_data_type != DicomDt.SQ) {
            // add nil attribute for non SQ type
            addNilAttr(doc.getXmlDoc(), attr_info);
          }
          return;
        }
        m_value.write(doc, attr_info, attr_id);
    }

    public boolean equals(Object obj) {
        // Precondition: obj is a non-null STR_GRP of the same data type; callers must check
        // canCompare first, otherwise this throws.
        final DicomDtGrp dtGrp = (DicomDtGrp) obj;
        if (dtGrp.getType() != DT_GRP_TYPE.STR_GRP) {
            throw new DicomRuntimeException("wrong code path, incompatible data types.", DicomException.DICOM_EXCEPTION_ASSERTION);
        }
        if (m_data_type != dtGrp.m_data_type) {
            throw new DicomAssertion("wrong code path, forget to check canCompare.", DicomException.DICOM_EXCEPTION_ASSERTION);
        }

        final DicomDtStrGrp target_grp = (DicomDtStrGrp)dtGrp;
        if (m_value == null) {
            return (target_grp.m_value == null);
        }
        if (target_grp.m_value == null) {
            return false;
        }

        final int num = m_value.getNumEntry();
        if (num != target_grp.m_value.getNumEntry()) {
            return false;
        }

        // A single entry uses the type-aware compareTo. Multiple entries must match as strings
        // position by position, so ["A","B"] differs from ["B","A"].
        if (num == 1) {
            return (m_value.compareTo(target_grp.m_value) == 0);
        } else {
            for (int i = 0; i < num; i++) {
                if (!m_value.getAsString(i).equals(target_grp.m_value.getAsString(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    public int hashCode() {
        if (m_value == null) {
            return m_data_type;
        } else {
            return m_value.hashCode();
        }
    }


    //required by Comparable interface
  /**
   * compare another DtGrp object by its dt value
   * @param dtGrp
   * @return
   */
    public int compareTo(DicomDtGrp dtGrp) {
        if (dtGrp.getType() != DT_GRP_TYPE.STR_GRP) {
            throw new DicomAssertion("Mismatching grp type for comparing, forget to check canCompare?", DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
        }

        final DicomDtStrGrp target_grp = (DicomDtStrGrp)dtGrp;
        // Precondition: both values are non-null; the data type is not checked here.
        return m_value.compareTo(target_grp.m_value);
    }


    /**
     * checking if one group contains the other
     * @param dt
     * @return
     */
    public boolean contains(final DicomDtGrp dt) {
        if (dt.getType() != DT_GRP_TYPE.STR_GRP) {
            throw new DicomRuntimeException("Mismatching grp type for contains op", DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
        }

        final DicomDtStrGrp _dtGrp = (DicomDtStrGrp)dt;
        if (m_data_type != _dtGrp.m_data_type) {
            throw new DicomRuntimeException("incompatible data type", DicomException.DICOM_EXCEPTION_ASSERTION);
        }

        final DicomDt target_dt = _dtGrp.m_value;

        // Precondition: this group holds a value.
        return m_value.contains(target_dt);
    }

    /**
     * if idx = -1, return true if any item contains / is not empty for fld
     * otherwise check item idx only
     * @param idx
     * @param fld
     * @param checkContains
     * @return
     */
    public boolean containsOrNotEmpty(final int idx, final UserAttrTag.TAG_FIELD fld, final boolean checkContains) {
        // idx is 1-based. An idx past the item count, e.g. 4 with 3 items, yields false. A null
        // value has 0 items, so it never reaches m_value.
        if (idx != -1) {
            // checking a single item
            if (getNumItems() < idx) {
                return false;
            }
            if (checkContains) {
                return m_value.contains(idx - 1, fld);
            } else {
                return m_value.notEmpty(idx - 1, fld);
            }
        }

        // check every item
        final int num = getNumItems();
        for (int i = 0; i < num; i++) {
            if (checkContains) {
                if (m_value.contains(i, fld)) {
                    return true;
                }
            } else if (m_value.notEmpty(i, fld)) {
                return true;
            }

        }
        return false;
    }

    /**
     * check if the current expression string matches the pattern
     *
     * @param pattern
     * @return
     */
    public boolean matches(String pattern) {
        switch (m_data_type) {
            case DicomDt.AE:
            case DicomDt.AS:
            case DicomDt.AT:
            case DicomDt.CS:
            case DicomDt.DA:
            case DicomDt.DT:
            case DicomDt.LO:
            case DicomDt.PN:
            case DicomDt.SH:
            case DicomDt.TM:
            case DicomDt.UI:
                // With a value present, every entry must match the whole pattern (String.matches).
                // A value with no entries therefore matches.
                if (m_value == null) {
                    return false;
                }

                if (!m_value.isValid()) {
                    DicomException.handleRuntimeException("Cannot regular expr match. Invalid values",
                                                          DicomException.DICOM_EX_CT_ATTR_INVALID, s_log);
                    return false;
                }

                final int num = m_value.getNumEntry();
                for (int i = 0; i < num; i++) {
                    if (!m_value.getAsString(i).matches(pattern)) {
                        return false;
                    }
                }

                return true; // everything match

            // checkType keeps these types out of string groups, so reaching here is a programming
            // error.
            case DicomDt.LT:
            case DicomDt.ST:
            case DicomDt.UT:
                throw new DicomAssertion("Invalid code path, wrong datatype", DicomException.DICOM_EXCEPTION_ASSERTION);
            default:
                throw new DicomAssertion("Invalid code path Forget to check" +
                                         " matchSupported?", DicomException.DICOM_EXCEPTION_ASSERTION);
        }
    }


    public boolean notEmpty() {
        if ((m_value == null) || !m_value.notEmpty()) {
            return false;
        }
        return true;
    }


  /**
   * return if the two grp can be compared
   *
   * @param _dtGrp
   * @return
   */
    public int canCompare(final DicomDtGrp _dtGrp) {
        if (_dtGrp.getType() != DT_GRP_TYPE.STR_GRP) {
            return 0;
        }

        final DicomDtStrGrp dtGrp = (DicomDtStrGrp)_dtGrp;
        if (m_data_type != _dtGrp.m_data_type) {
            return 0;
        }

        // Returns 1 when either value is null or invalid, or when this value has several entries.
        // Only a single valid entry on both sides defers to compareSupported.
        if ((m_value == null) || (dtGrp.m_value == null)) {
            return 1;
        }
        if (!m_value.isValid() || !dtGrp.m_value.isValid()) {
            return 1;
        }

        // more than one data
        if (m_value.getNumEntry() > 1) {
            return 1;
        }

        return DicomDt.compareSupported(m_data_type);
    }


  /**
   * add a dt to this group
   * @param _dt         dicom data type
   * @return TRUE   added
   *         FALSE  not added - conflict
   */
  public boolean addChild(DicomDt _dt) throws DicomException {
    if (_dt == null) {
      return false;
    }
    // The first dt becomes the value; later ones are merged into it, and merge's result reports
    // any conflict.
    if (m_value == null) {
      m_value = _dt;
      return true;
    }

    return m_value.merge(_dt);
  }

    /**
     * method to merge another dt group into this dt group
     * the source must be a string dt group
     */
    public boolean merge(DicomDtGrp dt_grp) {
        if (dt_grp.getType() != DT_GRP_TYPE.STR_GRP) {
            throw new DicomRuntimeException("Mismatching grp type for merging", DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
        }
        final DicomDtStrGrp grp = (DicomDtStrGrp)dt_grp;

        // No data type check here. An empty target adopts the source's DicomDt instance (shared,
        // not copied); an empty source is a no-op that succeeds.
        if (m_value == null) {
            m_value = grp.m_value;
        } else {
            if ((grp.m_value == null) || (grp.m_value.getNumEntry() == 0)) {
                return true;
            }
            return m_value.merge(grp.m_value);
        }

        return true;
    }


    /**
     * return the number of items in this group
     *
     * @return
     */
    public int getNumItems() {
        if (m_value == null) {
            return 0;
        }
        return m_value.getNumEntry();
    }


  /**
   * getter method
   * return VM of this Dt group
   * 1 for SQ, otherwise how many dt items this group contains
   *
   * @return
   */
  public int getVM() {
    // An SQ counts as one value however many items it holds.
    if (m_data_type == DicomDt.SQ) {
      return 1;
    } else {
      return getNumItems();
    }
  }

  /**
   * return the DicomDataSet object at index
   * @param index
   * @return
   */
  public DicomDataSet getDataSet(int index) {
    // Precondition: the group holds an SQ value. Both a missing value and a DicomException give
    // null.
    if (m_value == null) {
      return null;
    }
    try {
      return ((DicomDtSQ)m_value).getDataSet(index);
    }
    catch (DicomException ex) {
    }

    return null;
  }

    /**
     * return the int value of the index comp of this value
     * index: i: from 1 - n, -1: for scalar value
     * @return
     */
    public long getIntValue(int index) {
        verifyNotNull("getIntValue");
        verifyScalar(index, "getIntValue");
        // Index 1..n is converted to 0-based. -1 asks for the scalar and is rejected by
        // verifyScalar when there are several entries.
        return m_value.getAsLong(index - 1);
    }

    /**
     * same as getIntValue
     *
     */
    public double getDoubleValue(int idx) {
        verifyNotNull("getDoubleValue");
        verifyScalar(idx, "getDoubleValue");
        return m_value.getAsDouble(idx - 1);
    }


  public String getStringValue(int idx, UserAttrTag.TAG_FIELD fld) {
    // Unlike the numeric getters, a null value returns null without reporting.
    if (m_value == null) {
      return null;
    }
    verifyScalar(idx, "getStringValue");
    return m_value.getAsString(idx - 1, fld);
  }

    public long[] getIntArrayValue() {
      // Precondition: the group holds a value.
      return m_value.getAsLongs();
    }

    public double[] getDoubleArrayValue() {
      return m_value.getAsDoubles();
    }

    public String[] getStringArrayValue() {
      return m_value.getAsStrings();
    }

  public DicomDt getDtValue() {
    return m_value;
  }

    /**
     * method used to read a variable length SQ from file
     * Note input stream is in the correct byte order, vr type when calling
     * this function
     * @param in_stream
     */
    public void readVarLen(final DicomInputStream in_stream) throws DicomException, IOException {
      if (m_data_type != DicomDt.SQ) {
        // If handleException returns instead of throwing, the value is still read as undefined
        // length.
        DicomException.handleException("Found variable length attribute that is not SQ type",
                                       DicomException.DICOM_EXCEPTION_INVALID_VR, s_log);
      }

        read(in_stream, DicomAttrValue.VAR_LEN_INDICATOR);

    }


    public String toString() {
        String ret = new String("");
        final int num = getNumItems();
        for (int i = 0; i < num; i++) {
            ret += (" dt[" + i + "]:<" + m_value.getAsString(i) + "> ");
        }

        return ret;
    }

    private void verifyNotNull(final String func_name) {
        if (m_value == null) {
            DicomException.handleRuntimeException("Cannot get a value from a null dt value, " + func_name + ".", DicomException.DICOM_EXCEPTION_NULL_VALUE, s_log);
        }
    }

   
    private void verifyScalar(final int _idx, final String func_name) {
        // Only a scalar request (-1) against more than one entry is rejected; explicit indexes are
        // passed through.
        if (_idx == -1 && (m_value.getNumEntry() > 1)) {
            DicomException.handleRuntimeException("Try to get a scalar from an array of values", DicomException.DICOM_EXCEPTION_INVALID_VM, s_log);
        }
    }

    private DicomDt m_value;

    private static Logger s_log = Logger.getLogger("oracle.ord.dicom.dt.DicomDtStrGrp");

  DicomDtGrp.DT_GRP_TYPE getType() {
    return DicomDtGrp.DT_GRP_TYPE.STR_GRP;
  }
}
