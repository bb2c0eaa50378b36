package oracle.ord.media.jai.codec;

import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

/**
 * Layout helpers for decoded JPEG images.
 */
public class JPEGHeadCodec
{
  /**
   * True when the image keeps its pixels packed into ints (one int per pixel).
   */
  public static boolean isJpegPacked(RenderedImage im)
  {
    SampleModel sm = im.getSampleModel();
    // Both tests are needed: a packed model over byte or short data is not a packed-int image.
    return sm instanceof SinglePixelPackedSampleModel && sm.getDataType() == DataBuffer.TYPE_INT;
  }

  /**
   * Copies a packed-int RGB image into one tile of interleaved bytes, 3 per pixel, in R,G,B order
   * (the only order asked for).
   */
  public static RenderedImage packedIntToInterleavedByte(RenderedImage im, boolean rgbOrder)
  {
    int w = im.getWidth();
    int h = im.getHeight();
    // Scanline stride 3*w with band offsets 0,1,2 stores R,G,B bytes per pixel; a 4-pixel row
    // takes 12 bytes.
    SampleModel sm = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, 3, 3 * w, new int[] {0, 1, 2});
    WritableRaster dst = Raster.createWritableRaster(sm, new Point(0, 0));
    // getData copies the whole image into one raster, joining its tiles.
    Raster src = im.getData();
    // Shifts by the source origin, so an image whose bounds start at (10,5) lands at (0,0) in dst.
    dst.setRect(-src.getMinX(), -src.getMinY(), src);
    ComponentColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false,
                                                     Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    return new BufferedImage(cm, dst, false, null);
  }
}
