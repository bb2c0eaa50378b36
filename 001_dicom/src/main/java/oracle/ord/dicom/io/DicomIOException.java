package oracle.ord.dicom.io;

import java.io.IOException;

/**
 * IOException raised by the DICOM streams, usually wrapping the failure of the underlying stream.
 */
public class DicomIOException extends IOException
{
  public DicomIOException(String message)
  {
    super(message);
  }

  /**
   * The message becomes the cause's toString, as IOException(Throwable) defines.
   */
  public DicomIOException(Throwable cause)
  {
    super(cause);
  }

  public DicomIOException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
