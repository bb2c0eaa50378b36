package oracle.ord.dicom.dt;

/**
 * Data Type: Short String (SH), multi-valued, up to 16 characters per value.
 */
public class DicomDtSH extends DicomDtLO
{
  public DicomDtSH()
  {
    // Uses the LO constructor with a 16-character limit per value.
    super(SH, 16);
  }
}
