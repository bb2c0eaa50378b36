package oracle.ord.dicom.attr;

import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomObj;

//DicomPixelAttrValue holds the pixel data: never loaded, skipped like a long value and copied
//from the input stream on write.
class DicomPixelAttrValue extends DicomSkipAttrValue
{
  DicomPixelAttrValue(DicomAttrTag tag, long len)
  {
    super(tag, len);
    this.m_val_type = DicomAttrValue.ATTR_VAL_TYPE.PIXEL;
  }

  /**
   * Pixels of a compressed transfer syntax are encapsulated and are written with undefined
   * length, as they were read.
   */
  @Override
  boolean isCompressedImg(DicomOutputStream o_stream)
  {
    DicomObj obj = o_stream.getDicomObj();
    // With no object on the stream the pixels are treated as uncompressed.
    return obj != null && obj.getTransferSyntaxUID().isCompressed();
  }

  @Override
  DicomBaseAttrValue shallowCopy()
  {
    // The 0 length only serves the constructor; copyTo replaces the group with this one's.
    return copyTo(new DicomPixelAttrValue(this.m_tag, 0L));
  }
}
