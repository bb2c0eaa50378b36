package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

/**
 * A JPEG marker segment left in its stream: the marker code, and the offset and length of the
 * segment's payload (after the 2-byte length field).
 */
public class JPEGMarkerData
{
  public final int m_marker;
  public final long m_offset;
  public final int m_length;

  /**
   * The payload is not copied; only its position and length in s are recorded.
   */
  public JPEGMarkerData(int marker, SeekableStream s, long offset, int length)
  {
    m_marker = marker;
    m_offset = offset;
    m_length = length;
  }
}
