// Stands in for com.sun.image.codec.jpeg.ImageFormatException (old JDK-internal JPEG codec API, gone
// from current JDKs): the unchecked error for a malformed JPEG stream.
package com.sun.image.codec.jpeg;

/**
 * Unlike the JDK class, which extends RasterFormatException, this stub extends RuntimeException
 * directly.
 */
public class ImageFormatException extends RuntimeException
{
  public ImageFormatException(String s) { super(s); }
}
