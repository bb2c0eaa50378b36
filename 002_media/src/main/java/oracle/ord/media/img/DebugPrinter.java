package oracle.ord.media.img;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debug output of the media classes, sent to java.util.logging (logger "oracle.ord.media.img"):
 * level 1 logs at FINE, higher levels at FINEST, so it is silent by default.
 */
public class DebugPrinter
{
  private static final Logger s_logger = Logger.getLogger("oracle.ord.media.img");

  private final Level m_level;

  public DebugPrinter(int level)
  {
    m_level = toLevel(level);
  }

  public void print(String msg)
  {
    s_logger.log(m_level, msg);
  }

  public void print(Throwable t)
  {
    // String.valueOf turns a null throwable into the message "null" instead of failing.
    s_logger.log(m_level, String.valueOf(t), t);
  }

  public static void staticDebugPrint(String msg)
  {
    s_logger.log(Level.FINEST, msg);
  }

  public static void staticDebugPrint(Throwable t)
  {
    s_logger.log(Level.FINEST, String.valueOf(t), t);
  }

  public static void staticPrint(int level, Throwable t)
  {
    s_logger.log(toLevel(level), String.valueOf(t), t);
  }

  /**
   * Levels 0 and below also give FINE. Every level above 1 shares FINEST.
   */
  private static Level toLevel(int level)
  {
    return level <= 1 ? Level.FINE : Level.FINEST;
  }
}
