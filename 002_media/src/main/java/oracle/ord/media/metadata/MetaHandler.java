package oracle.ord.media.metadata;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;

import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.xml.parser.v2.XMLDocument;

/**
 * A reader and writer of one kind of image metadata.
 */
public interface MetaHandler
{
  int getFormatType();

  XMLDocument getMetadata(SeekableStream instr) throws IOException;

  void putMetadata(SeekableOutputStream outstr, String inputXml, long size) throws IOException;

  long getOutputLength();
}
