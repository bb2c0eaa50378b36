package oracle.ord.dicom.dtgrp;

/**
 * Creates the dt groups that hold attribute values; the group constructors are package-private.
 */
public class DicomDtGrpFactory
{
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
    case 12:
    case 13:
    case 14:
    case 15:
    case 21:
    case 25:
    case 27:
      return new DicomDtBinGrp(dataType);
    default:
      return new DicomDtStrGrp(dataType);
    }
  }

  public static DicomDtGrp createSkipGrp(int dataType, long len)
  {
    return new DicomDtSkipGrp(dataType, len);
  }

  public static DicomDtGrp createExcpGrp(int dataType)
  {
    return new DicomDtExcpGrp(dataType);
  }

  public static DicomDtGrp createExcpGrp(DicomDtGrp orig)
  {
    return new DicomDtExcpGrp(orig);
  }
}
