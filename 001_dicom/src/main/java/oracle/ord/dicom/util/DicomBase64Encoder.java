package oracle.ord.dicom.util;

import java.util.Base64;

/**
 * Encodes binary values as Base64 text (no line breaks) for the XML metadata.
 */
public class DicomBase64Encoder
{
  public DicomBase64Encoder()
  {
  }

  public String encodeBase64(byte[] data)
  {
    // Standard alphabet with '=' padding; null data throws NullPointerException.
    return Base64.getEncoder().encodeToString(data);
  }
}
