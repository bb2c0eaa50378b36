package oracle.ord.media.jai.io;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

/**
 * The concatenation of segments (offset, length) of a source stream, read as one stream.
 * The source position is shared, so every read seeks the source first; the source is not closed.
 */
public class OracleSegmentedSeekableStream extends SeekableStream
{
  private final SeekableStream m_src;
  private final long[] m_offsets;
  private final int[] m_lengths;
  private final long[] m_starts;  // stream position of each segment's first byte
  private final long m_length;
  private long m_pos = 0;

  public OracleSegmentedSeekableStream(SeekableStream src, long[] offsets, int[] lengths)
  {
    m_src = src;
    m_offsets = offsets;
    m_lengths = lengths;
    m_starts = new long[lengths.length];
    long total = 0;
    // Example: lengths {10, 0, 5} give starts {0, 10, 10} and a length of 15.
    for (int i = 0; i < lengths.length; i++)
    {
      m_starts[i] = total;
      total += lengths[i];
    }
    m_length = total;
  }

  // seeks the source to m_pos and returns the bytes left in that segment, or 0 at the end
  private int locate() throws IOException
  {
    if (m_pos >= m_length)
      return 0;
    // Searches from the last segment for the one holding m_pos, passing over empty segments that
    // share the next one's start. With starts {0,10,10}, position 10 picks segment 2.
    int i = m_starts.length - 1;
    while (m_starts[i] > m_pos || m_lengths[i] == 0)
      i--;
    long inSeg = m_pos - m_starts[i];
    m_src.seek(m_offsets[i] + inSeg);
    // A read never goes past this count, so source bytes between segments are never returned.
    return (int)(m_lengths[i] - inSeg);
  }

  public int read() throws IOException
  {
    if (locate() == 0)
      return -1;
    int b = m_src.read();
    if (b >= 0)
      m_pos++;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException
  {
    if (len == 0)
      return 0;
    int total = 0;
    int left;
    while (total < len && (left = locate()) > 0)
    {
      int n = m_src.read(b, off + total, Math.min(len - total, left));
      // A short or failed source read ends the call with what was gathered so far.
      if (n <= 0)
        break;
      total += n;
      m_pos += n;
    }
    return total == 0 ? -1 : total;
  }

  public long skip(long n) throws IOException
  {
    long skipped = Math.min(n, Math.max(0, m_length - m_pos));
    m_pos += skipped;
    return skipped;
  }

  public void seek(long pos) throws IOException
  {
    m_pos = pos;
  }

  public long getFilePointer() throws IOException
  {
    return m_pos;
  }
}
