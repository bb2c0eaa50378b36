package oracle.ord.media.jai.codec;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

/**
 * Looks up ImageIO readers.
 */
public class ImageIOAdapter
{
  /**
   * Returns a new reader for the format name, or null when none is registered.
   */
  public static ImageReader getImageReaderByFormat(String formatName)
  {
    // When several plugins match, the first in ImageIO's registry order is used. The caller owns
    // the reader and must dispose it.
    Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(formatName);
    return readers.hasNext() ? readers.next() : null;
  }
}
