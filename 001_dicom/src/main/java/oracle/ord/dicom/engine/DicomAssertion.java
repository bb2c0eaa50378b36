package oracle.ord.dicom.engine;

/**
 * Thrown when an internal consistency check fails (a code path that should not be reached).
 */
public class DicomAssertion extends RuntimeException
{
  /**
   * Every constructor sets this, so the default never reaches getErrorCode.
   */
  protected int m_err_code = DicomException.DICOM_EXCEPTION_NONE;

  /**
   * Uses a fixed message, so only the code tells failures apart.
   */
  public DicomAssertion(int errcode)
  {
    super("assertion failed");
    m_err_code = errcode;
  }

  public DicomAssertion(String message, int errcode)
  {
    super(message);
    m_err_code = errcode;
  }

  public DicomAssertion(Throwable cause, int errcode)
  {
    super(cause);
    m_err_code = errcode;
  }

  public DicomAssertion(String message, Throwable cause, int errcode)
  {
    super(message, cause);
    m_err_code = errcode;
  }

  public int getErrorCode()
  {
    return m_err_code;
  }
}
