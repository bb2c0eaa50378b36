// Stands in for com.sun.image.codec.jpeg.JPEGDecodeParam (old JDK-internal JPEG codec API, gone from
// current JDKs): the getters of a parsed JPEG header. Colour ids: 0 unknown, 1 gray, 2 RGB, 3 YCbCr,
// 4 CMYK, 5 PYCC, 6 RGBA, 7 YCbCrA, 10 PYCCA, 11 YCCK.
package com.sun.image.codec.jpeg;

/**
 * Unlike the JDK interface, this stub declares no COLOR_ID_ constants or density getters.
 */
public interface JPEGDecodeParam
{
  int getWidth();
  int getHeight();
  int getEncodedColorID();
  int getNumComponents();
  int getRestartInterval();
  boolean isImageInfoValid();
  boolean isTableInfoValid();
  JPEGQTable getQTable(int tableNum);
  JPEGHuffmanTable getDCHuffmanTable(int tableNum);
  JPEGHuffmanTable getACHuffmanTable(int tableNum);
  int getQTableComponentMapping(int component);
  int getDCHuffmanComponentMapping(int component);
  int getACHuffmanComponentMapping(int component);
  int getHorizontalSubsampling(int component);
  int getVerticalSubsampling(int component);
  byte[][] getMarkerData(int marker);
}
