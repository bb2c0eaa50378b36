package oracle.ord.dicom.util;

/**
 * A deferred value: force() computes it when it is actually needed, e.g. a log message that is
 * only built when the logger accepts the level.
 */
public abstract class Lazy<T>
{
  /**
   * Nothing is cached: each call recomputes, and an unused value is never computed.
   */
  public abstract T force();
}
