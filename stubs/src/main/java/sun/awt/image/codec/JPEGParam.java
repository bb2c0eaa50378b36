// Stands in for sun.awt.image.codec.JPEGParam (old JDK-internal JPEG codec class, gone from current
// JDKs): a plain holder of the values that JPEGHeader reads from a JPEG header.
package sun.awt.image.codec;

import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGHuffmanTable;
import com.sun.image.codec.jpeg.JPEGQTable;

import java.util.HashMap;

public class JPEGParam implements JPEGDecodeParam
{
  private final int colorID;
  private final int numComponents;
  private int width, height, restartInterval;
  private boolean imageInfoValid;
  private final JPEGQTable[] qTables = new JPEGQTable[4];
  private final JPEGHuffmanTable[] dcTables = new JPEGHuffmanTable[4];
  private final JPEGHuffmanTable[] acTables = new JPEGHuffmanTable[4];
  private final int[] qMap, dcMap, acMap, hSub, vSub;
  private final HashMap<Integer, byte[][]> markers = new HashMap<>();

  public JPEGParam(int colorID, int numComponents)
  {
    this.colorID = colorID;
    this.numComponents = numComponents;
    qMap = new int[numComponents];
    dcMap = new int[numComponents];
    acMap = new int[numComponents];
    hSub = new int[numComponents];
    vSub = new int[numComponents];
  }

  public int getWidth() { return width; }
  public int getHeight() { return height; }
  public int getEncodedColorID() { return colorID; }
  public int getNumComponents() { return numComponents; }
  public int getRestartInterval() { return restartInterval; }
  public boolean isImageInfoValid() { return imageInfoValid; }
  /**
   * isTableInfoValid always returns true in this stub, and no setter can change it; in the JDK's
   * JPEGParam, which also implemented JPEGEncodeParam, this flag was set through
   * setTableInfoValid.
   */
  public boolean isTableInfoValid() { return true; }
  public JPEGQTable getQTable(int n) { return qTables[n]; }
  public JPEGHuffmanTable getDCHuffmanTable(int n) { return dcTables[n]; }
  public JPEGHuffmanTable getACHuffmanTable(int n) { return acTables[n]; }
  public int getQTableComponentMapping(int c) { return qMap[c]; }
  public int getDCHuffmanComponentMapping(int c) { return dcMap[c]; }
  public int getACHuffmanComponentMapping(int c) { return acMap[c]; }
  public int getHorizontalSubsampling(int c) { return hSub[c]; }
  public int getVerticalSubsampling(int c) { return vSub[c]; }
  public byte[][] getMarkerData(int marker) { return markers.get(marker); }

  public void setWidth(int w) { width = w; }
  public void setHeight(int h) { height = h; }
  public void setRestartInterval(int r) { restartInterval = r; }
  public void setImageInfoValid(boolean v) { imageInfoValid = v; }
  public void setQTable(int n, JPEGQTable t) { qTables[n] = t; }
  public void setDCHuffmanTable(int n, JPEGHuffmanTable t) { dcTables[n] = t; }
  public void setACHuffmanTable(int n, JPEGHuffmanTable t) { acTables[n] = t; }
  public void setQTableComponentMapping(int c, int n) { qMap[c] = n; }
  public void setDCHuffmanComponentMapping(int c, int n) { dcMap[c] = n; }
  public void setACHuffmanComponentMapping(int c, int n) { acMap[c] = n; }
  public void setHorizontalSubsampling(int c, int f) { hSub[c] = f; }
  public void setVerticalSubsampling(int c, int f) { vSub[c] = f; }
  public void setMarkerData(int marker, byte[][] data) { markers.put(marker, data); }
}
