package oracle.ord.media.img;

/**
 * Unchecked image processing error with a numeric error code (2 decode error, 3 out of memory,
 * 560 bad page, 599 internal, 703 read error, 705 unsupported).
 */
public class RuntimeImgException extends RuntimeException
{
  private final int m_code;

  /**
   * The message stays null, so only the code says what failed.
   */
  public RuntimeImgException(int code)
  {
    m_code = code;
  }

  public RuntimeImgException(String msg, int code)
  {
    super(msg);
    m_code = code;
  }

  /**
   * Keeps the cause, so its stack trace travels with the code.
   */
  public RuntimeImgException(String msg, int code, Throwable cause)
  {
    super(msg, cause);
    m_code = code;
  }

  public int getErrorCode()
  {
    return m_code;
  }
}
