package oracle.ord.dicom.dtgrp;

import oracle.ord.dicom.dt.DicomDt;

/**
 * Creates the dt groups that hold attribute values; the group constructors are package-private.
 */
public class DicomDtGrpFactory
{
  /**
   * Private, so groups are made only through the static methods.
   */
  private DicomDtGrpFactory()
  {
  }

  /**
   * LT, OB, OF, OW, ST, UN and UT values go to a binary group, every other type to a string group
   * (the same split as DicomDtGrp.checkType).
   */
  public static DicomDtGrp createDtGrp(int dataType)
  {
    switch (dataType)
    {
    case DicomDt.LT:
    case DicomDt.OB:
    case DicomDt.OF:
    case DicomDt.OW:
    case DicomDt.ST:
    case DicomDt.UN:
    case DicomDt.UT:
      return new DicomDtBinGrp(dataType);
    default:
      return new DicomDtStrGrp(dataType);
    }
  }

  /**
   * len is passed through to the skip group unchanged.
   */
  public static DicomDtGrp createSkipGrp(int dataType, long len)
  {
    return new DicomDtSkipGrp(dataType, len);
  }

  public static DicomDtGrp createExcpGrp(int dataType)
  {
    return new DicomDtExcpGrp(dataType);
  }

  /**
   * Builds an exception group from an existing group instead of from a bare type.
   */
  public static DicomDtGrp createExcpGrp(DicomDtGrp orig)
  {
    return new DicomDtExcpGrp(orig);
  }
}
