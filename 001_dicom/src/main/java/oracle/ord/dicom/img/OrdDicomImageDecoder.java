package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageDecodeParam;
import com.sun.media.jai.codec.ImageDecoderImpl;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;

import oracle.ord.media.img.RuntimeImgException;

/**
 * This is the decoder for DICOM files.
 * It implements the image decoding for JAI operations.
 */
public class OrdDicomImageDecoder extends ImageDecoderImpl
{
  /**
   * Constructs OrdDicomImageDecoder object.
   *
   * @param input      the input stream.
   * @param param      the decoding parameters.
   */
  public OrdDicomImageDecoder(SeekableStream input,
                              ImageDecodeParam param)
  {
    super(input, param);
  }
  
  /**
   * Returns the rendered image for the index.
   * DICOM file contains one rendered image.
   *
   * @param page      The page index, must be 0.
   * @return  the rendered image for the page.
   */
  public RenderedImage decodeAsRenderedImage(int page)
                                             throws IOException
  {
    // Only page 0 is accepted; any other index fails with error 560 before the stream is touched,
    // so a multi-frame decoder would need to change this check as well.
    if (page != 0)
    {
      throw new RuntimeImgException(560);
    }
    // The cast assumes the param passed to the constructor is an OrdDicomDecodeParam; any other
    // ImageDecodeParam type fails here with a ClassCastException.
    return new OrdDicomImage(input, (OrdDicomDecodeParam)param);
  }
}
