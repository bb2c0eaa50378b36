package oracle.ord.media.metadata.img;

import static org.junit.Assert.*;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;

import javax.sql.rowset.serial.SerialBlob;

import oracle.ord.media.jai.codec.JPEGHeader;
import oracle.ord.media.jai.codec.JPEGMarkerData;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.OracleSegmentedSeekableStream;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MetaEXIFTest
{
  private static SeekableStream open(String name) throws Exception
  {
    try (InputStream in = MetaEXIFTest.class.getResourceAsStream("/" + name))
    {
      return new BlobInputStream(new SerialBlob(in.readAllBytes()), 64);
    }
  }

  // the directory names under exifMetadata, and the text of IFD/element
  private static String dirs(XMLDocument doc)
  {
    StringBuilder sb = new StringBuilder();
    // Only direct children are listed; whitespace text nodes would show as #text, so the test
    // expects none.
    for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
      sb.append(sb.length() == 0 ? "" : ",").append(n.getNodeName());
    return sb.toString();
  }

  private static String value(XMLDocument doc, String ifd, String name)
  {
    // A missing directory makes dir null and the next line throw; a missing element gives null.
    Element dir = (Element)doc.getElementsByTagName(ifd).item(0);
    Node n = dir.getElementsByTagName(name).item(0);
    return n == null ? null : n.getTextContent();
  }

  // The EXIF block of a JPEG: the APP1 payload after its "Exif\0\0" header, big-endian (MM),
  // with TIFF, EXIF and GPS directories.
  @Test
  public void readsExifBlockOfJpeg() throws Exception
  {
    SeekableStream jpeg = open("exif.jpg");
    JPEGHeader header = new JPEGHeader();
    header.readHeader(jpeg);
    JPEGMarkerData app1 = (JPEGMarkerData)header.getMarkerData(JPEGHeader.M_APP1).getFirst();
    // Skipping the 6 "Exif\0\0" bytes makes position 0 the TIFF header, from which EXIF offsets
    // count.
    SeekableStream exif = new OracleSegmentedSeekableStream(jpeg, new long[] {app1.m_offset + 6},
                                                            new int[] {app1.m_length - 6});
    XMLDocument doc = new MetaEXIF(0).getMetadata(exif);
    Element root = doc.getDocumentElement();
    assertEquals("exifMetadata", root.getNodeName());
    assertEquals("http://xmlns.oracle.com/ord/meta/exif", root.getAttribute("xmlns"));
    assertEquals("TiffIfd,ExifIfd,GpsIfd", dirs(doc));
    assertEquals("TestCam", value(doc, "TiffIfd", "Make"));
    // Orientation comes back as text, not the stored number.
    assertEquals("top left", value(doc, "TiffIfd", "Orientation"));
    assertEquals("0.01", value(doc, "ExifIfd", "ExposureTime"));
    assertEquals("2020-01-02T03:04:05", value(doc, "ExifIfd", "DateTimeOriginal"));
    assertEquals("0230", value(doc, "ExifIfd", "ExifVersion"));
    assertEquals("48.5", value(doc, "GpsIfd", "GPSLatitude"));
  }

  // A little-endian (II) TIFF file with an EXIF directory and no GPS directory; a TIFF without
  // EXIF gives null; a stream that is not TIFF is refused.
  @Test
  public void readsTiffFilesWithAndWithoutExif() throws Exception
  {
    XMLDocument doc = new MetaEXIF(0).getMetadata(open("exif.tif"));
    assertEquals("TiffIfd,ExifIfd", dirs(doc));
    assertEquals("8", value(doc, "TiffIfd", "ImageWidth"));
    assertEquals("TiffCam", value(doc, "TiffIfd", "Make"));
    assertEquals("0.5", value(doc, "ExifIfd", "ExposureTime"));

    // exif-flash.tif (II, EXIF 2.3): flash 0x4F keeps its details after 2.2; the GPS processing
    // method's text follows its 8-byte character code
    doc = new MetaEXIF(0).getMetadata(open("exif-flash.tif"));
    // Flash 0x4F is binary 1001111: fired bit 1, return bits 11, mode bits 01, function bit 0
    // (present), red-eye bit 1.
    assertEquals("Yes", value(doc, "ExifIfd", "Fired"));
    assertEquals("Strobe return detected", value(doc, "ExifIfd", "Return"));
    assertEquals("Compulsory firing", value(doc, "ExifIfd", "Mode"));
    assertEquals("Yes", value(doc, "ExifIfd", "Function"));
    assertEquals("Yes", value(doc, "ExifIfd", "RedEyeReduction"));
    assertEquals("GPS", value(doc, "GpsIfd", "GPSProcessingMethod"));

    // A TIFF without an EXIF directory gives null rather than an empty document.
    assertNull(new MetaEXIF(0).getMetadata(open("plain.tif")));
    try
    {
      // A JPEG starts with 0xFF 0xD8 rather than a TIFF byte-order mark, so reading it as TIFF
      // throws.
      new MetaEXIF(0).getMetadata(open("exif.jpg"));
      fail("a JPEG stream was read as TIFF");
    }
    catch (IOException e)
    {
    }
  }
}
