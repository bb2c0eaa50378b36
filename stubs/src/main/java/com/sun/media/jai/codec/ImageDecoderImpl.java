// Stands in for com.sun.media.jai.codec.ImageDecoderImpl (JAI codec API, not served by any registry):
// holds the input stream and parameters for a decoder subclass.
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

public abstract class ImageDecoderImpl
{
  protected SeekableStream input;
  protected ImageDecodeParam param;

  public ImageDecoderImpl(SeekableStream input, ImageDecodeParam param)
  {
    this.input = input;
    this.param = param;
  }

  public abstract RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
