package oracle.ord.dicom.attr;

import oracle.ord.dicom.dtgrp.DicomDtGrpFactory;

//DicomSkipAttrValue is a binary attribute value whose data is skipped while parsing; only its
//offset and length in the input are kept, and the bytes are copied from the input on write.
class DicomSkipAttrValue extends DicomBinAttrValue
{
  DicomSkipAttrValue(DicomAttrTag tag, long len)
  {
    super(tag);
    this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.SKIP;
    this.m_dt_grp = DicomDtGrpFactory.createSkipGrp(tag.getDataType(), len);
  }

  @Override
  boolean isSkippedAttr()
  {
    return true;
  }

  @Override
  boolean addTruncatedAttr()
  {
    return true;
  }

  @Override
  DicomBaseAttrValue shallowCopy()
  {
    // The 0 length only serves the constructor; copyTo replaces the group.
    return copyTo(new DicomSkipAttrValue(this.m_tag, 0L));
  }

  /**
   * The skip group is shared with the copy, like in the other shallow copies.
   */
  DicomBaseAttrValue copyTo(DicomSkipAttrValue ret)
  {
    // Both values share one group, so a change to it through either one shows in both.
    ret.m_dt_grp = this.m_dt_grp;
    ret.m_val_type = this.m_val_type;
    ret.m_byte_len_in = this.m_byte_len_in;
    ret.m_offset_in = this.m_offset_in;
    ret.m_in_isLE = this.m_in_isLE;
    return ret;
  }
}
