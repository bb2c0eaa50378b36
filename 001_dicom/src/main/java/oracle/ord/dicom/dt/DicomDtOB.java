package oracle.ord.dicom.dt;

/**
 * Data Type: Other Byte (OB). Same raw-byte storage and Base64 text form as UN; only the type
 * code differs.
 */
public class DicomDtOB extends DicomDtUN
{
  public DicomDtOB()
  {
    super();
    // Set after super() so it replaces the type code UN assigned.
    m_dtType = OB;
  }
}
