// Stands in for javax.media.jai.RasterFactory (Java Advanced Imaging, not served by any registry):
// the called member only, handed to java.awt.image.Raster.
package javax.media.jai;

import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class RasterFactory
{
  public static WritableRaster createWritableRaster(SampleModel sampleModel, DataBuffer dataBuffer, Point location)
  {
    return Raster.createWritableRaster(sampleModel, dataBuffer, location);
  }
}
