package oracle.ord.dicom.obj;

/**
 * Modification of DICOM attributes; DicomDataSet implements it.
 */
public interface DicomAttrManager
{
}
