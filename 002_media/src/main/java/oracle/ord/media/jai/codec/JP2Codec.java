package oracle.ord.media.jai.codec;

import javax.imageio.ImageReader;

/**
 * JPEG 2000 codec lookup.
 */
public class JP2Codec
{
  /**
   * Returns a new JPEG 2000 reader, or null when no plugin provides one.
   */
  public static ImageReader getJPEG2000Decoder()
  {
    // Needs a JPEG 2000 ImageIO plugin on the classpath; plain Java SE has none.
    return ImageIOAdapter.getImageReaderByFormat("jpeg2000");
  }
}
