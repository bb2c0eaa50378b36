package oracle.ord.dicom.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.ord.dicom.engine.DicomException;

/**
 * Decodes Base64 text leniently: whitespace, line breaks and the '=' padding are dropped before
 * decoding, so short-padded input such as "Tw=" is accepted.
 */
public class DicomBase64Decoder
{
  public DicomBase64Decoder()
  {
  }

  public byte[] decodeBase64(byte[] data) throws DicomException
  {
    // Bytes outside ASCII become replacement characters, which the decoder then rejects.
    return decodeBase64(new String(data, StandardCharsets.US_ASCII));
  }

  public byte[] decodeBase64(String data) throws DicomException
  {
    try
    {
      // With '=' gone the input is unpadded, which the basic decoder accepts; "Tw=" becomes "Tw".
      // A length of 1 mod 4 after stripping still fails.
      String s = data.replaceAll("[\\s=]", "");
      return Base64.getDecoder().decode(s);
    }
    catch (RuntimeException e)
    {
      // Bad characters or length surface as DT_INVALID_VALUE.
      throw new DicomException("base64 decode failed", e, DicomException.DT_INVALID_VALUE);
    }
  }
}
