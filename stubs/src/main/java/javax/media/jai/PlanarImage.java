// Stands in for javax.media.jai.PlanarImage (Java Advanced Imaging, not served by any registry):
// a tiled java.awt.image.RenderedImage whose subclasses set the layout fields and supply getTile.
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Vector;

public abstract class PlanarImage implements RenderedImage
{
  protected int minX, minY, width, height;
  protected int tileGridXOffset, tileGridYOffset, tileWidth, tileHeight;
  protected SampleModel sampleModel;
  protected ColorModel colorModel;
  private final HashMap<String, Object> properties = new HashMap<>();

  public PlanarImage() {}

  public abstract Raster getTile(int tileX, int tileY);

  public Vector<RenderedImage> getSources() { return null; }

  public Object getProperty(String name)
  {
    Object value = properties.get(name);
    return value == null ? Image.UndefinedProperty : value;
  }

  public String[] getPropertyNames()
  {
    return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
  }

  public void setProperty(String name, Object value) { properties.put(name, value); }

  public ColorModel getColorModel() { return colorModel; }
  public SampleModel getSampleModel() { return sampleModel; }
  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public int getMinX() { return minX; }
  public int getMinY() { return minY; }
  public int getTileWidth() { return tileWidth; }
  public int getTileHeight() { return tileHeight; }
  public int getTileGridXOffset() { return tileGridXOffset; }
  public int getTileGridYOffset() { return tileGridYOffset; }
  public int getMinTileX() { return Math.floorDiv(minX - tileGridXOffset, tileWidth); }
  public int getMinTileY() { return Math.floorDiv(minY - tileGridYOffset, tileHeight); }

  public int getNumXTiles()
  {
    return Math.floorDiv(minX + width - 1 - tileGridXOffset, tileWidth) - getMinTileX() + 1;
  }

  public int getNumYTiles()
  {
    return Math.floorDiv(minY + height - 1 - tileGridYOffset, tileHeight) - getMinTileY() + 1;
  }

  public Raster getData() { return getData(new Rectangle(minX, minY, width, height)); }

  public Raster getData(Rectangle rect)
  {
    return copyData(Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(rect.width, rect.height),
                                                new Point(rect.x, rect.y)));
  }

  // Puts the area of raster together from the tiles that cross it.
  public WritableRaster copyData(WritableRaster raster)
  {
    // A null raster throws NullPointerException here, while the java.awt.image.RenderedImage
    // contract copies the whole image into a new raster.
    Rectangle r = raster.getBounds().intersection(new Rectangle(minX, minY, width, height));
    int tx0 = Math.floorDiv(r.x - tileGridXOffset, tileWidth);
    int tx1 = Math.floorDiv(r.x + r.width - 1 - tileGridXOffset, tileWidth);
    int ty0 = Math.floorDiv(r.y - tileGridYOffset, tileHeight);
    int ty1 = Math.floorDiv(r.y + r.height - 1 - tileGridYOffset, tileHeight);
    for (int ty = ty0; ty <= ty1; ty++)
      for (int tx = tx0; tx <= tx1; tx++)
        raster.setRect(getTile(tx, ty));
    return raster;
  }
}
