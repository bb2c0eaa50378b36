/*
 * Tests DicomWriteMetaAdapter.writeMetadata, which writes a copy of a DICOM source carrying
 * attributes from a metadata XML CLOB, and createDicomImage, which builds DICOM from a PNG or JPEG
 * image. Metadata documents are assembled as strings by meta and uid. Results are read back two
 * ways: values maps the copy's top-level tags to text, and pixels decodes frame 1 with the
 * engine's own decoder, prefixed with width, height and band count. Expected pixels for plain
 * images are read by ImageIO from the same encoded bytes that were passed in. The data model is
 * checked once before any test.
 */
package oracle.ord.dicom.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import oracle.ord.dicom.TestData;
import oracle.ord.dicom.img.OrdDicomDecodeParam;
import oracle.ord.dicom.img.OrdDicomImageDecoder;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** New metadata into a copy (writeMetadata) and DICOM from a plain image (createDicomImage), as the database called them. */
public class DicomWriteMetaTest
{
  /**
   * Common UID root; tests append suffixes, and the expected study and series UIDs are this root
   * plus 2 and 3.
   */
  static final String ID = "1.2.826.0.1.3680043.2.1143.";

  /**
   * Holds the JPEG file used as the BFILE source.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void loadModel() throws Exception
  {
    // Runs before every test, so each starts with a data model in place.
    DicomRepos.getRepos().checkDataModel();
  }

  static CLOB meta(String body)
  {
    return new CLOB("<DICOM_OBJECT xmlns=\"" + TestData.MD_NS + "\">" + body + "</DICOM_OBJECT>");
  }

  static String uid(String tag, String value)
  {
    return "<UNIQUE_ID tag=\"" + tag + "\">" + value + "</UNIQUE_ID>";
  }

  /** top-level tag -> text of the metadata XML (a person name reads FAMILYGIVENVALUE) */
  static Map<String, String> values(BLOB b) throws Exception
  {
    return TestData.topValues(TestData.parse(b).extractMetadata().getDocumentElement());
  }

  /** frame 1 decoded by the engine's own decoder: {width, height, bands, samples...} */
  static int[] pixels(BLOB b) throws Exception
  {
    DicomObj o = TestData.parse(b);
    Raster r = new OrdDicomImageDecoder(new BlobInputStream(b), new OrdDicomDecodeParam(o, 1, false))
      .decodeAsRenderedImage(0).getData();
    // With a null array, getPixels returns a new array of every band, interleaved pixel by pixel.
    return header(r, r.getPixels(0, 0, r.getWidth(), r.getHeight(), (int[]) null));
  }

  static int[] header(Raster r, int[] px)
  {
    // A 7 × 5 grey image gives {7, 5, 1} followed by 35 samples.
    int[] all = new int[px.length + 3];
    all[0] = r.getWidth();
    all[1] = r.getHeight();
    all[2] = r.getNumBands();
    System.arraycopy(px, 0, all, 3, px.length);
    return all;
  }

  /** a 7x5 image of the given type; TYPE_BYTE_BINARY is 4-bit grey (a grey palette when read back) */
  static byte[] image(int type, String format) throws Exception
  {
    // Palette entries 0, 17, …, 255 used for red, green and blue alike, so each entry is a grey
    // level.
    byte[] g = new byte[16];
    for (int i = 0; i < 16; i++)
      g[i] = (byte) (i * 17);
    BufferedImage bi = type == BufferedImage.TYPE_BYTE_BINARY
      ? new BufferedImage(7, 5, type, new IndexColorModel(4, 16, g, g, g)) : new BufferedImage(7, 5, type);
    for (int y = 0; y < 5; y++)
      for (int x = 0; x < 7; x++)
        bi.setRGB(x, y, type != BufferedImage.TYPE_INT_RGB ? 0x010101 * (x * 36 + y * 5) : x * 0x240000 + y * 0x3300 + 0x80);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(bi, format, out);
    return out.toByteArray();
  }

  static int write(BLOB src, CLOB md, BLOB[] dest, String[] err)
  {
    // Flag 0, with null for every output except the destination and error.
    return DicomWriteMetaAdapter.writeMetadata(0, src, null, dest, md, null, null, null, null, null, null, err);
  }

  @Test
  public void writeMetadataChangesNamesAndUidKeepsTheRestAndReturnsXmlUidsAndExtension() throws Exception
  {
    BLOB src = TestData.blob("evrle.dcm");
    ByteArrayOutputStream xml = new ByteArrayOutputStream();
    DicomUtil.write(TestData.parse(src).extractMetadata(), xml);
    // Edits two values in the serialised metadata of the source itself, so only these differ from
    // the original.
    CLOB md = new CLOB(xml.toString("UTF-8").replace("Doe", "Roe").replace("Head study", "Knee study"));
    BLOB[] dest = {new BLOB()}, ext = {new BLOB()};
    CLOB[] out = {new CLOB()};
    // inst carries the new SOP instance UID in, and the test reads it back afterwards.
    String[] series = {null}, study = {null}, inst = {ID + "1.1.2"}, cls = {null}, err = {null};
    assertEquals(err[0], 0, DicomWriteMetaAdapter.writeMetadata(1, src, null, dest, md, out, series, study, inst, cls,
                                                               ext, err));
    Map<String, String> copy = values(dest[0]), orig = values(src);
    // values concatenates every text node, so a person name reads family, given, then the full
    // value.
    assertEquals("RoeJohnRoe^John", copy.remove("00100010"));
    assertEquals("Knee study", copy.remove("00081030"));
    assertEquals(ID + "1.1.2", copy.remove("00080018"));
    assertEquals(ID + "1.1.2", copy.remove("00020003"));
    for (String t : new String[] {"00100010", "00081030", "00080018", "00020003"})
      orig.remove(t);
    // After the edited tags are removed from both maps, all remaining attributes are equal.
    assertEquals(orig, copy);
    assertArrayEquals(pixels(src), pixels(dest[0]));
    assertEquals(ID + "1.1.2", inst[0]);
    assertEquals("1.2.840.10008.5.1.4.1.1.7", cls[0]);
    assertEquals(ID + "2", study[0]);
    assertEquals(ID + "3", series[0]);
    String text = TestData.text(out[0]);
    assertTrue(text.contains("Knee study") && text.contains("Roe^John") && !text.contains("Head study"));
    assertTrue(ext[0].length() > 0);
  }

  @Test
  public void writeMetadataNamingAnotherTransferSyntaxReencodesThePixelsFromBlobAndBfile() throws Exception
  {
    BLOB src = TestData.blob("evrle.dcm");
    BFILE bsrc = TestData.bfile("deflate.dcm");
    int[] px = pixels(src);
    // explicit LE blob to deflate is a plain write; deflated bfile to RLE goes through the converter, which inflates
    for (int bfile = 0; bfile < 2; bfile++)
    {
      // The BLOB case targets deflate, the BFILE case RLE.
      String ts = bfile == 0 ? "1.2.840.10008.1.2.1.99" : "1.2.840.10008.1.2.5";
      BLOB[] dest = {new BLOB()};
      String[] err = {null};
      CLOB md = meta(uid("00020010", ts));
      int rc = bfile == 0 ? write(src, md, dest, err) : DicomWriteMetaAdapter.writeMetadata(0, bsrc, null, dest, md,
                                                           null, null, null, null, null, null, err);
      assertEquals(err[0], 0, rc);
      Map<String, String> copy = values(dest[0]);
      assertEquals(ts, copy.get("00020010"));
      assertEquals("PID12345", copy.get("00100020"));
      // Whatever the target syntax, the decoded pixels equal the source's.
      assertArrayEquals(ts, px, pixels(dest[0]));
    }
  }

  @Test
  public void writeMetadataWithOtherRowsScalesRowsFirst() throws Exception
  {
    BLOB[] dest = {new BLOB()};
    String[] err = {null};
    assertEquals(err[0], 0, write(TestData.blob("evrle.dcm"),
                                  meta("<UNSIGNED_SHORT tag=\"00280010\">8</UNSIGNED_SHORT>"), dest, err));
    int[] px = pixels(dest[0]);
    // Width stays 16 and height becomes 8.
    assertEquals(16, px[0]);
    assertEquals(8, px[1]);
  }

  @Test
  public void createDicomImageFromPngBlobsAndJpegBfile() throws Exception
  {
    String md = uid("00080016", "1.2.840.10008.5.1.4.1.1.7") + uid("00080018", ID + "7.1")
      + "<PERSON_NAME tag=\"00100010\"><VALUE>Roe^Jane</VALUE></PERSON_NAME>"
      + uid("0020000D", ID + "7.2") + uid("0020000E", ID + "7.3");
    // The JPEG image is written to a file and passed as a BFILE; the two PNGs go in as BLOBs.
    byte[][] img = {image(BufferedImage.TYPE_BYTE_GRAY, "png"), image(BufferedImage.TYPE_INT_RGB, "jpeg"),
                    image(BufferedImage.TYPE_BYTE_BINARY, "png")};
    File jpgFile = tmp.newFile("x.jpg");
    Files.write(jpgFile.toPath(), img[1]);
    for (int i = 0; i < 3; i++)
    {
      BLOB[] dest = {new BLOB()};
      String[] err = {null};
      int rc = i != 1 ? DicomWriteMetaAdapter.createDicomImage(new BLOB(img[i]), dest, meta(md), err)
        : DicomWriteMetaAdapter.createDicomImage(new BFILE(jpgFile), dest, meta(md), err);
      assertEquals(err[0], 0, rc);
      Map<String, String> v = values(dest[0]);
      assertEquals("RoeJaneRoe^Jane", v.get("00100010"));
      assertEquals(ID + "7.2", v.get("0020000D"));
      assertEquals(ID + "7.3", v.get("0020000E"));
      assertEquals("1.2.840.10008.5.1.4.1.1.7", v.get("00080016"));
      assertEquals("5", v.get("00280010"));
      assertEquals("7", v.get("00280011"));
      // One sample and MONOCHROME2 for the grey and palette images, three and RGB for the JPEG.
      assertEquals(i != 1 ? "1" : "3", v.get("00280002"));
      assertEquals(i != 1 ? "MONOCHROME2" : "RGB", v.get("00280004"));
      // a grey palette image is stored as its grey levels
      BufferedImage bi = ImageIO.read(new ByteArrayInputStream(img[i]));
      int[] px = bi.getRaster().getPixels(0, 0, 7, 5, (int[]) null);
      // For the palette image, indices are mapped to the palette's red value, which is the grey
      // level stored in the copy.
      for (int k = 0; i == 2 && k < px.length; k++)
        px[k] = ((IndexColorModel) bi.getColorModel()).getRed(px[k]);
      assertArrayEquals(header(bi.getRaster(), px), pixels(dest[0]));
    }
  }

  @Test
  public void badOrIncompleteMetadataReturnsTheCodesErrors() throws Exception
  {
    BLOB src = TestData.blob("evrle.dcm"), png = new BLOB(image(BufferedImage.TYPE_BYTE_GRAY, "png"));
    String[] err = {null};
    // An unclosed root element gives 53920, with the parser's 53924 in the message.
    assertEquals(53920, write(src, new CLOB("<DICOM_OBJECT xmlns=\"" + TestData.MD_NS + "\">"),
                              new BLOB[] {new BLOB()}, err));
    assertEquals("Failed to parse the document. , error <53924>", err[0]);
    // well-formed, but not a metadata document
    assertEquals(53920, write(src, new CLOB("<foo/>"), new BLOB[] {new BLOB()}, err));
    assertEquals("Failed to parse the document. , error <53924>", err[0]);
    // A transfer syntax UID missing from the dictionary gives 53990 with inner code 53013.
    assertEquals(53990, write(src, meta(uid("00020010", "1.2.3.4")), new BLOB[] {new BLOB()}, err));
    assertEquals("UIDDef not found, error <53013>", err[0]);
    // no metadata: writeMetadata needs a new SOP instance UID, createDicomImage a DICOM source
    assertEquals(53990, write(src, null, new BLOB[] {new BLOB()}, err));
    assertEquals("incorrect code path, invoking writeMetadata with null arguments, error <53599>", err[0]);
    assertEquals(53990, DicomWriteMetaAdapter.createDicomImage(png, new BLOB[] {new BLOB()}, null, err));
    assertEquals("incorrect code path, invoking writeMetadata with null arguments, error <53599>", err[0]);
    // a plain image takes its SOP class and instance UIDs from the metadata alone
    assertEquals(53404, DicomWriteMetaAdapter.createDicomImage(png, new BLOB[] {new BLOB()}, meta(""), err));
    assertEquals("00080016(SOP class UID)", err[0]);
    assertEquals(53404, DicomWriteMetaAdapter.createDicomImage(png, new BLOB[] {new BLOB()},
                                                               meta(uid("00080016", "1.2.840.10008.5.1.4.1.1.7")), err));
    assertEquals("Missing manadatory attribute 00080018(SOP instance UID)", err[0]);
  }
}
