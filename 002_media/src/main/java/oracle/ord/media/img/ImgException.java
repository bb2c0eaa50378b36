package oracle.ord.media.img;

/**
 * Checked image processing error with a numeric error code.
 */
public class ImgException extends Exception
{
  private final int m_code;

  /**
   * The code is kept as given; no range is checked here.
   */
  public ImgException(String msg, int code)
  {
    super(msg);
    m_code = code;
  }

  public int getErrorCode()
  {
    return m_code;
  }
}
