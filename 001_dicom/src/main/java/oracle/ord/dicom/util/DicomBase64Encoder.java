package oracle.ord.dicom.util;

import java.util.Base64;

import oracle.ord.dicom.engine.DicomException;

/**
 * Encodes binary values as Base64 text (no line breaks) for the XML metadata.
 */
public class DicomBase64Encoder
{
  public DicomBase64Encoder()
  {
  }

  public String encodeBase64(byte[] data) throws DicomException
  {
    try
    {
      return Base64.getEncoder().encodeToString(data);
    }
    catch (RuntimeException e)
    {
      throw new DicomException("base64 encode failed", e, 53472);
    }
  }
}
