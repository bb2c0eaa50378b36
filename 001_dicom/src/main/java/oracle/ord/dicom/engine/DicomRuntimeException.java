/*
 * Carries a numeric DicomException error code on an unchecked exception, so code can fail without
 * declaring throws.
 */
package oracle.ord.dicom.engine;

/**
 * Unchecked counterpart of DicomException, carrying the same numeric error codes.
 */
public class DicomRuntimeException extends RuntimeException
{
  /**
   * The field starts as DICOM_EXCEPTION_NONE, but every constructor overwrites it.
   */
  protected int m_err_code = DicomException.DICOM_EXCEPTION_NONE;

  public DicomRuntimeException(String message, Throwable cause, int errcode)
  {
    super(message, cause);
    m_err_code = errcode;
  }

  public DicomRuntimeException(Throwable cause, int errcode)
  {
    super(cause);
    m_err_code = errcode;
  }

  public DicomRuntimeException(String message, int errcode)
  {
    super(message);
    m_err_code = errcode;
  }

  public int getErrorCode()
  {
    return m_err_code;
  }
}
