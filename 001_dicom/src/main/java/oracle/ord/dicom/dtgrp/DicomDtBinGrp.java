/*
 * Holds the DicomDt values of one non-mergeable data type (a BIN_GRP group) in a growable array,
 * and most single-value operations accept only zero or one child. Values arrive through addChild
 * or merge, both of which append through addDtValue. The comparison methods equals and contains
 * require the other group to be a BIN_GRP of the same data type and then work child by child. For
 * output, calcOutputLen gives the padded byte length of the single child, and the write methods
 * pass that child to a stream or to an XML element.
 */
package oracle.ord.dicom.dtgrp;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.w3c.dom.Element;

class DicomDtBinGrp extends DicomDtGrp implements Cloneable
{
  /**
   * Children sit in slots 0 to m_num_children-1, and the array stays null until the first value is
   * added.
   */
  private DicomDt[] m_values;
  int m_num_children;
  private static LazyLogger s_log;

  DicomDtBinGrp(int dt_type)
  {
    this.m_values = null;

    this.m_num_children = 0; 

    // checkType rejects any data type that does not belong to the BIN_GRP family, so every
    // instance carries a matching m_data_type.
    if (!checkType(dt_type, DicomDtGrp.DT_GRP_TYPE.BIN_GRP)) {
      throw new DicomAssertion("Invalid code path, wrong data type for BinGrp", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    this.m_data_type = dt_type;
  }

  DicomDtGrp.DT_GRP_TYPE getType() {
    return DicomDtGrp.DT_GRP_TYPE.BIN_GRP;
  }

  /**
   * Callers must first confirm through canCompare that both sides share the group type and data
   * type, because a mismatch throws here instead of returning false. Children are compared in
   * order with compareTo, so the same values in a different order are unequal.
   */
  public boolean equals(Object obj)
  {
    DicomDtGrp dt_grp = (DicomDtGrp)obj;

    if (dt_grp.getType() != DicomDtGrp.DT_GRP_TYPE.BIN_GRP) {
      throw new DicomAssertion("wrong code path, incompatible data types.", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    if (this.m_data_type != dt_grp.m_data_type) {
      throw new DicomAssertion("wrong code path, forget to check canCompare.", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    DicomDtBinGrp dicomDtBinGrp = (DicomDtBinGrp)dt_grp;

    if (this.m_num_children != dicomDtBinGrp.m_num_children) {
      return false;
    }

    for (int i = 0; i < this.m_num_children; i++) {
      if (this.m_values[i].compareTo(dicomDtBinGrp.m_values[i]) != 0) {
        return false;
      }
    }
    return true;
  }

  public int hashCode()
  {
    // Built only from what equals compares equal (the data type and the number of children), so
    // equal groups hash alike.
    return 31 * this.m_data_type + this.m_num_children;
  }

  public Object clone() throws CloneNotSupportedException
  {
    // Shallow copy: the new array has the original's size, so it keeps a free slot for addDtValue,
    // but the DicomDt children are shared with the original.
    DicomDtBinGrp v = new DicomDtBinGrp(this.m_data_type);
    v.m_values = (this.m_values == null) ? null : new DicomDt[this.m_values.length];
    for (int i = 0; i < this.m_num_children; i++) {
      v.m_values[i] = this.m_values[i];
    }
    v.m_num_children = this.m_num_children;
    return v;
  }

  /**
   * Returns true when each child of the argument is contained by at least one child of this group.
   * For example, this {a, b} and argument {b} gives true, and an argument with no children also
   * gives true.
   */
  public boolean contains(DicomDtGrp dicomDtGrp)
  {
    if (dicomDtGrp.getType() != DicomDtGrp.DT_GRP_TYPE.BIN_GRP) {
      throw new DicomAssertion("Mismatching grp type for contains op", DicomException.DICOM_EXCEPTION_MISMATCHING_DATATYPE);
    }

    DicomDtBinGrp v = (DicomDtBinGrp)dicomDtGrp;

    if (this.m_data_type != dicomDtGrp.m_data_type) {
      throw new DicomAssertion("incompatible data type", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    for (int i = 0; i < v.m_num_children; i++) {
      boolean found = false;
      for (int j = 0; j < this.m_num_children; 
        j++) {
        if (this.m_values[j].contains(v.m_values[i]) == true) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  /**
   * With index -1 every child is tested and the first hit returns true; any other index requires
   * exactly one child.
   */
  public boolean containsOrNotEmpty(int index, UserAttrTag.TAG_FIELD tag_field, boolean contains)
  {
    if (index != -1)
    {
      // With more than one child, getNumItems throws before this point. The assertion below is
      // therefore reached only when there are no children and the index is 0 or less, but not -1.
      if (getNumItems() < index) {
        return false;
      }
      if (this.m_num_children == 1) {
        if (contains) {
          return this.m_values[0].contains(tag_field);
        }
        return this.m_values[0].notEmpty(tag_field);
      }

      throw new DicomAssertion("Invalid code path, cannot evaluate  notEmpty or contains op on multiple non-mergable dt values", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    for (int i = 0; i < this.m_num_children; i++) {
      if (contains) {
        if (this.m_values[i].contains(tag_field)) {
          return true;
        }
      }
      else if (this.m_values[i].notEmpty(tag_field)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the text types LT, ST and UT can be matched. Each child's first string entry must match
   * regExp in full, as String.matches requires, and an empty group gives false.
   */
  public boolean matches(String regExp)
  {
    switch (this.m_data_type) {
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
      throw new DicomAssertion("Invalid code path, wrong datatype", DicomException.DICOM_EXCEPTION_ASSERTION);
    case DicomDt.LT:
    case DicomDt.ST:
    case DicomDt.UT:
      if (this.m_num_children == 0) {
        return false;
      }
      for (int i = 0; i < this.m_num_children; i++)
      {
        if (!this.m_values[i].isValid()) {
          DicomException.handleRuntimeException("Cannot regular expr match. Invalid values", DicomException.DICOM_EX_CT_ATTR_INVALID, s_log);

          return false;
        }

        if (!this.m_values[i].getAsString(0).matches(regExp)) {
          return false;
        }
      }
      return true;
    }

    throw new DicomAssertion("Invalid code path Forget to check matchSupported?", DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  /**
   * Null children are skipped, so a group holding only null or empty children reports false.
   */
  public boolean notEmpty()
  {
    for (int i = 0; i < this.m_num_children; i++) {
      if ((this.m_values[i] == null) || (!this.m_values[i].notEmpty())) {
        continue;
      }
      return true;
    }

    return false;
  }

  /**
   * Only the first child is examined: a single-entry value is never long, and otherwise its byte
   * length must exceed SKIP_LEN. Any exception is rethrown as an assertion.
   */
  public boolean isLongAttr() {
    if (this.m_num_children < 1) {
      return false;
    }

    try
    {
      if (this.m_values[0].getNumEntry() == 1)
      {
        return false;
      }
      return this.m_values[0].getByteLength(null) > DicomAttrValue.SKIP_LEN;
    }
    catch (Exception ex) {
      throw new DicomAssertion("Invalid code path, check longAttr", ex, DicomException.DICOM_EXCEPTION_ASSERTION);
    }
  }

  /**
   * Returns 0 when the group type or data type differs, and 1 when either side does not hold
   * exactly one child or either first child is invalid. Only two single valid children get the
   * result of DicomDt.compareSupported for the data type.
   */
  public int canCompare(DicomDtGrp rhs)
  {
    if (rhs.getType() != DicomDtGrp.DT_GRP_TYPE.BIN_GRP) {
      return 0;
    }
    DicomDtBinGrp gp = (DicomDtBinGrp)rhs;

    if (this.m_data_type != gp.m_data_type) {
      return 0;
    }
    if ((this.m_num_children != 1) || (gp.m_num_children != 1)) {
      return 1;
    }
    if (this.m_values[0].isValid() == true) {
      if (gp.m_values[0].isValid() == true) {
        return DicomDt.compareSupported(this.m_data_type);
      }
      return 1;
    }
    return 1;
  }

  /**
   * A null value is refused with false and leaves the group unchanged.
   */
  public boolean addChild(DicomDt val)
    throws DicomException
  {
    if (val == null) {
      return false;
    }

    addDtValue(val);
    return true;
  }

  /**
   * Appends the references to rhs's children after the existing ones, leaving rhs unchanged. The
   * data types of the two groups are not compared here.
   */
  public boolean merge(DicomDtGrp rhs)
  {
    if (rhs.getType() != DicomDtGrp.DT_GRP_TYPE.BIN_GRP) {
      s_log.warning(new Lazy<String>()
      {
        public String force()
        {
          return "try to merge incompatible dt grp " + rhs.getType() + " to BIN_GRP.";
        }
      });
      DicomException.handleRuntimeException("Mismatching grp type for merging", DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);

      return false;
    }

    DicomDtBinGrp gp = (DicomDtBinGrp)rhs;
    for (int i = 0; i < gp.m_num_children; i++)
      addDtValue(gp.m_values[i]);
    return true;
  }

  /**
   * itemNum counts from 1 and is turned into a 0-based index for the first child.
   */
  public String getStringValue(int itemNum, UserAttrTag.TAG_FIELD tagField)
  {
    if ((this.m_values == null) || (this.m_num_children == 0))
      return null;
    if (this.m_num_children > 1) {
      DicomException.handleRuntimeException("Try to get String value from an array of non-mergeable values", DicomException.DICOM_EXCEPTION_INVALID_VM, s_log);
    }

    return this.m_values[0].getAsString(itemNum - 1, tagField);
  }

  public DicomDt getDtValue()
  {
    if (this.m_num_children == 0) {
      return null;
    }
    if (this.m_num_children > 1) {
      throw new DicomRuntimeException("Invalid code path, try to get dt value from an array of non-mergable type", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    return this.m_values[0];
  }

  /**
   * Counts the entries inside the single child, not the number of children.
   */
  public int getNumItems() {
    if (this.m_num_children > 1) {
      throw new DicomRuntimeException("Invalid code path, try getItemNum from multivalued non-mergable dtGrp", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    if (this.m_num_children == 0) {
      return 0;
    }
    return this.m_values[0].getNumEntry();
  }

  /**
   * Returns 1 in every case and only logs a warning when there are several children.
   */
  public int getVM() {
    if (this.m_num_children > 1) {
      s_log.warning("Multiple Dt values  (VM.gt.1) in a non-mergable type.");
      return 1;
    }

    return 1;
  }

  /**
   * Records the start position and lets trySkipSequence walk the undefined-length value to measure
   * its extent. It then seeks back so that read consumes the same bytes with the measured length.
   */
  public void readVarLen(DicomInputStream xis)
    throws DicomException, IOException
  {
    if ((this.m_data_type != DicomDt.UN) && (this.m_data_type != DicomDt.OB) && (this.m_data_type != DicomDt.OW))
    {
      DicomException.handleException("Found variable length attribute that is not UN type", DicomException.DICOM_EXCEPTION_INVALID_VR, s_log);
    }

    long currentPos = xis.getFilePointer();

    trySkipSequence(xis);

    long bytesRead = xis.getFilePointer() - currentPos;
    long maxLength = xis.getSeekLength();

    // Continues only when the stream's seek length is unknown (negative), or when the measured
    // length fits inside it and stays under SKIP_LEN.
    if (!((maxLength < 0L) || ((maxLength >= bytesRead) && (bytesRead < DicomAttrValue.SKIP_LEN))))
    {
      throw new DicomAssertion("Not implemented", DicomException.DICOM_EXCEPTION_TO_IMPLEMENT);
    }

    xis.seek(currentPos);
    read(xis, bytesRead);
  }

  /**
   * A child length of -1 becomes VAR_LEN_INDICATOR. Odd lengths are rounded up to the next even
   * number; for example, 7 becomes 8.
   */
  public long calcOutputLen(DicomOutputStream out)
    throws DicomException
  {
    if (this.m_num_children > 1) {
      throw new DicomAssertion("Invalid code path, cannot write multi valued DtBinGrp type", DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    if (this.m_num_children == 0) {
      return 0L;
    }
    int c = this.m_values[0].getByteLength(out);

    if (c == -1) {
      return DicomAttrValue.VAR_LEN_INDICATOR;
    }

    if ((c & 0x1) == 1) {
      c++;
    }
    return c;
  }

  /**
   * Writes nothing unless exactly one child is present.
   */
  public void write(DicomOutputStream out, long len)
    throws DicomException, IOException
  {
    if (this.m_num_children != 1) {
      return;
    }
    this.m_values[0].write(out, len);
  }

  /**
   * Emits a nil attribute when the group is empty or the first child is invalid. With several
   * children it only warns and still writes the first one.
   */
  public void write(DicomMetadataDocument doc, Element e, int itemNum)
    throws DicomException
  {
    if ((this.m_num_children == 0) || (this.m_values == null) || (!this.m_values[0].isValid()))
    {
      addNilAttr(doc.getXmlDoc(), e);
      return;
    }

    if (this.m_num_children > 1) {
      s_log.warning(new Lazy<String>()
      {
        public String force() {
          return "Try to export " + DicomDtBinGrp.this.m_num_children + " multi-valued DtBinGrp type to XML.";
        }
      });
    }

    this.m_values[0].write(doc, e, 0);
  }

  public String toString()
  {
    String rc = new String("DtBinGrp with " + this.m_num_children + " values.");

    for (int i = 0; i < this.m_num_children; i++) {
      rc = rc + "[ " + i + ": " + this.m_values[i].toString() + "], ";
    }

    return rc;
  }

  /**
   * The first add allocates five slots. After each later append the array doubles as soon as it is
   * full, so the next add always has a free slot. For example, the fifth value fills slot 4, the
   * count reaches 5, which equals the length, and the array grows to 10.
   */
  private void addDtValue(DicomDt val)
  {
    if (this.m_num_children == 0) {
      this.m_num_children = 1;

      if (this.m_values == null) {
        this.m_values = new DicomDt[5];
      }
      this.m_values[0] = val;
      return;
    }
    this.m_values[(this.m_num_children++)] = val;

    int length = this.m_values.length;

    if (this.m_num_children == length) {
      DicomDt[] values = new DicomDt[2 * length];
      for (int i = 0; i < length; i++)
        values[i] = this.m_values[i];
      this.m_values = values;
    }
  }

  static
  {
    s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.dt.DicomDtStrGrp"));
  }
}
