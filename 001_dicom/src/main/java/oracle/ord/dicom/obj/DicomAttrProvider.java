package oracle.ord.dicom.obj;

/**
 * Read access to DICOM attributes; DicomDataSet implements it.
 */
public interface DicomAttrProvider
{
}
