/*
 * Decodes a whole JPEG stream at once with an ImageIO reader and exposes the result as a
 * PlanarImage with a single tile. Three-band byte images are copied into packed-int RGB, and the
 * layout fields are then set so that one tile at the origin covers the image.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.IOException;

import javax.imageio.IIOException;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.PlanarImage;

/**
 * A JPEG stream decoded into one tile by the ImageIO "JPEG" reader. 8-bit 3-band images are
 * packed into ints (TYPE_INT_RGB).
 * A stream the reader refuses gives ImageFormatException.
 */
public class JPEGHeadImage extends PlanarImage
{
  private final Raster m_tile;

  public JPEGHeadImage(SeekableStream jpeg) throws IOException
  {
    ImageReader reader = ImageIOAdapter.getImageReaderByFormat("JPEG");
    BufferedImage bi;
    try
    {
      // Seek-forward-only and ignore-metadata are both set; the finally block disposes of the
      // reader even when decoding fails.
      reader.setInput(new MemoryCacheImageInputStream(jpeg), true, true);
      bi = reader.read(0);
    }
    catch (IIOException e)
    {
      throw new ImageFormatException(e.getMessage());
    }
    finally
    {
      reader.dispose();
    }
    // Images already in TYPE_INT_RGB skip the copy; for the others, setRect moves each band's
    // samples into the packed ints.
    if (bi.getRaster().getNumBands() == 3 && bi.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_BYTE
        && bi.getType() != BufferedImage.TYPE_INT_RGB)
    {
      BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
      rgb.getRaster().setRect(bi.getRaster());
      bi = rgb;
    }
    m_tile = bi.getRaster();
    minX = 0;
    minY = 0;
    width = bi.getWidth();
    height = bi.getHeight();
    tileGridXOffset = 0;
    tileGridYOffset = 0;
    // The tile is as large as the image, so tile (0,0) covers every pixel.
    tileWidth = width;
    tileHeight = height;
    sampleModel = m_tile.getSampleModel();
    colorModel = bi.getColorModel();
  }

  public Raster getTile(int tileX, int tileY)
  {
    // Every tile index returns the same full raster.
    return m_tile;
  }
}
