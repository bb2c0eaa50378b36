package oracle.ord.dicom.io;

import java.io.IOException;

import oracle.ord.media.io.SeekableInputStream;

/**
 * A DicomInputStream over a derived stream (e.g. the inflated body of a deflated transfer
 * syntax) that continues the parse state of the stream it was derived from.
 */
public class DicomSeekBufferInputStream extends DicomInputStream
{
  /**
   * Call copySettings before reading, so that the derived stream parses with the original's byte
   * order, VR type and scope.
   */
  public DicomSeekBufferInputStream(SeekableInputStream is)
  {
    super(is);
  }

  /** takes over byte order, VR type, DICOM object and current scope */
  public void copySettings(DicomInputStream src) throws IOException
  {
    setByteOrder(src.getByteOrder());
    setVRType(src.getVRType());
    setDicomObj(src.getDicomObj());
    setCurScope(src.getCurScope());
  }
}
