/*
 * Runs DicomProcessCopyAdapter.processCopy and processCopy_large on sample files and checks that
 * each copy has the requested transfer syntax and pixels matching the original, within a per-case
 * tolerance for lossy syntaxes. The helper copy wraps one call and fails the test on a nonzero
 * return. The helper pixels turns any copy into explicit VR little endian with a second copy, then
 * reads the raw frame bytes, so every comparison is between uncompressed bytes. Several tests
 * build sources in memory: indexOf locates header fields to patch, and withPixels appends new
 * pixel data. One test points the repository at an empty in-memory H2 database and restores the
 * default connection and data model in a finally block.
 */
package oracle.ord.dicom.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.sql.DriverManager;
import java.util.Map;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.TestData;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * processCopy and processCopy_large as the database called them. Sources made with dcmtk (dcmcjpeg, dcmcrle) and,
 * for JPEG 2000, OpenJPEG; every compressed source holds the pixels of its uncompressed original.
 */
public class DicomProcessCopyTest
{
  /**
   * Transfer syntax UIDs built on the common root TS, which on its own is implicit VR little
   * endian; each constant appends its standard suffix.
   */
  static final String TS = "1.2.840.10008.1.2", EVRLE = TS + ".1", EVRBE = TS + ".2", DEFLATE = TS + ".1.99",
    RLE = TS + ".5", JPEG = TS + ".4.50", J2K = TS + ".4.90", J2K_LOSSY = TS + ".4.91";

  /**
   * Uses the regular or large entry point with flag 0 and null for the two parameters after the
   * source. A nonzero return fails the test, with the syntax and error text as message.
   */
  static BLOB copy(BLOB src, String ts, boolean large)
  {
    BLOB[] dst = {new BLOB()};
    String[] err = {null};
    int rc = large ? DicomProcessCopyAdapter.processCopy_large(0, src, null, null, ts, dst, err)
                   : DicomProcessCopyAdapter.processCopy(0, src, null, null, ts, dst, err);
    assertEquals(ts + ": " + err[0], 0, rc);
    return dst[0];
  }

  static String ts(DicomObj o) throws Exception
  {
    // Value 0 of the transfer syntax attribute, that is, its single UID.
    return o.getTransferSyntaxUID().getAsString(0);
  }

  /** the native pixel bytes of every frame, read from an explicit VR little endian copy */
  static byte[] pixels(BLOB b, boolean large) throws Exception
  {
    DicomObj o = TestData.parse(b);
    // Only a source that is not already explicit VR little endian is re-copied, so compressed and
    // big endian data are read in one native layout.
    if (!ts(o).equals(EVRLE))
      o = TestData.parse(b = copy(b, EVRLE, large));
    // Total bytes of all frames; for mf.dcm, 16 × 16 × 1 × (8 / 8) × 3 = 768, the length the
    // multi-frame test expects.
    int len = o.getRows() * o.getColumns() * o.getSamplesPerPixel() * (o.getBitsAllocated() / 8) * o.getNumberOfFrames();
    // getBytes counts from 1, so the frame-1 offset from getPixelData gets one added.
    return b.getBytes(o.getPixelData(1) + 1, len);
  }

  /**
   * Compares as unsigned bytes, so 0x01 against 0xFF gives 254 rather than the 2 a signed
   * difference would give.
   */
  static int maxDiff(byte[] a, byte[] b)
  {
    assertEquals(a.length, b.length);
    int d = 0;
    for (int i = 0; i < a.length; i++)
      d = Math.max(d, Math.abs((a[i] & 0xff) - (b[i] & 0xff)));
    return d;
  }

  /**
   * Plain form with a throwaway destination, for tests that need only the return code and message.
   */
  static int rc(BLOB src, String ts, String[] err)
  {
    return DicomProcessCopyAdapter.processCopy(0, src, null, null, ts, new BLOB[] {new BLOB()}, err);
  }

  @Test
  public void copiesBetweenUncompressedSyntaxesAndBack() throws Exception
  {
    for (String name : new String[] {"evrle.dcm", "gray16.dcm", "rgb.dcm"})
    {
      byte[] orig = pixels(TestData.blob(name), false);
      for (String ts : new String[] {TS, EVRBE, DEFLATE})
      {
        BLOB c = copy(TestData.blob(name), ts, false);
        // The copy must declare the requested syntax, not just hold its pixels.
        assertEquals(name, ts, ts(TestData.parse(c)));
        assertArrayEquals(name + " " + ts, orig, pixels(c, false));
      }
      // the large form reads its source, and the big endian copy, by strips
      assertArrayEquals(name + " large", orig, pixels(copy(TestData.blob(name), EVRBE, true), true));
    }
  }

  @Test
  public void metadataFormsSetTheNewInstanceUidAndReturnTheCopysXmlAndUids() throws Exception
  {
    String uid = "1.2.826.0.1.3680043.2.1143.77";
    // Form 0 is BLOB regular, 1 BLOB large, 2 BFILE regular, 3 BFILE large; all must give the same
    // outputs.
    for (int form = 0; form < 4; form++)
    {
      BLOB[] dst = {new BLOB()}, ext = {new BLOB()};
      CLOB[] xml = {new CLOB()};
      String[] series = {null}, study = {null}, cls = {null}, err = {null};
      BLOB src = TestData.blob("jpeg-base-rgb.dcm");
      BFILE f = TestData.bfile("jpeg-base-rgb.dcm");
      // Flag 1 enables the metadata outputs; uid is written into the copy as its new SOP instance
      // UID.
      int rc = form == 0 ? DicomProcessCopyAdapter.processCopy(1, src, null, null, J2K, dst, null, xml, series, study, uid, cls, ext, err)
        : form == 1 ? DicomProcessCopyAdapter.processCopy_large(1, src, null, null, J2K, dst, null, xml, series, study, uid, cls, ext, err)
        : form == 2 ? DicomProcessCopyAdapter.processCopy(1, f, null, null, J2K, dst, null, xml, series, study, uid, cls, ext, err)
        : DicomProcessCopyAdapter.processCopy_large(1, f, null, null, J2K, dst, null, xml, series, study, uid, cls, ext, err);
      assertEquals(form + ": " + err[0], 0, rc);
      DicomObj copy = TestData.parse(dst[0]);
      assertEquals(uid, copy.getSOPInstanceUID());
      assertEquals(J2K, ts(copy));
      // Series and study UIDs come through unchanged from the source.
      assertEquals("1.2.826.0.1.3680043.2.1143.3", series[0]);
      assertEquals("1.2.826.0.1.3680043.2.1143.2", study[0]);
      assertEquals(copy.getSOPClassUID(), cls[0]);
      Map<String, String> v = TestData.topValues(DicomAdapter.getXMLDoc(xml[0], "metadata").getDocumentElement());
      assertEquals(uid, v.get("00080018"));
      // The new UID lands in both the dataset and the file meta header.
      assertEquals(uid, v.get("00020003"));
      assertEquals(J2K, v.get("00020010"));
      // The RGB photometric interpretation survives the JPEG 2000 re-encode.
      assertEquals("RGB", v.get("00280004"));
      assertTrue(ext[0].length() > 0);
    }
  }

  @Test
  public void destinationMetadataReplacesTheSourcesAttributes() throws Exception
  {
    BLOB[] dst = {new BLOB()}, ext = {new BLOB()};
    CLOB[] xml = {new CLOB()};
    String[] series = {null}, study = {null}, cls = {null}, err = {null};
    // Destination metadata with a new person name, class, study and series UIDs, and no 00100020.
    CLOB dest = new CLOB("<DICOM_OBJECT xmlns=\"" + TestData.MD_NS + "\"><PERSON_NAME tag=\"00100010\">"
                         + "<VALUE>Roe^Jane</VALUE></PERSON_NAME>"
                         + "<UNIQUE_ID tag=\"00080016\">1.2.840.10008.5.1.4.1.1.7</UNIQUE_ID>"
                         + "<UNIQUE_ID tag=\"0020000D\">1.2.3.8</UNIQUE_ID><UNIQUE_ID tag=\"0020000E\">1.2.3.9</UNIQUE_ID>"
                         + "</DICOM_OBJECT>");
    assertEquals(err[0], 0, DicomProcessCopyAdapter.processCopy(1, TestData.blob("evrle.dcm"), null, null, EVRBE, dst,
                                                                dest, xml, series, study, "1.2.3.10", cls, ext, err));
    // Series and study UIDs are taken from the destination document, not the source.
    assertEquals("1.2.3.9", series[0]);
    assertEquals("1.2.3.8", study[0]);
    Map<String, String> v = TestData.topValues(DicomAdapter.getXMLDoc(xml[0], "metadata").getDocumentElement());
    assertTrue(v.get("00100010").startsWith("Roe"));
    // The source's 00100020 is gone, so the destination document replaces the source attributes
    // rather than merging into them.
    assertNull(v.get("00100020"));
    assertEquals("1.2.3.10", TestData.parse(dst[0]).getSOPInstanceUID());
    // The big endian copy still decodes to the original bytes.
    assertArrayEquals(pixels(TestData.blob("evrle.dcm"), false), pixels(dst[0], false));
  }

  @Test
  public void badSyntaxesAndSourcesReturnTheCodesErrors() throws Exception
  {
    // Preset so each assertion shows the message was overwritten.
    String[] err = {"stale"};
    // A UID unknown to the dictionary gives 53990, with the inner code 53013 in the message.
    assertEquals(53990, rc(TestData.blob("evrle.dcm"), "1.2.3.4", err));
    assertEquals("UIDDef not found, error <53013>", err[0]);
    // A known UID that is not a transfer syntax gives 53406.
    assertEquals(53406, rc(TestData.blob("evrle.dcm"), "1.2.840.10008.5.1.4.1.1.7", err));
    assertEquals("not a transfer syntax UID <1.2.840.10008.5.1.4.1.1.7>", err[0]);
    // Bytes without a DICOM preamble give 53434.
    assertEquals(53434, rc(new BLOB("plain text, not DICOM".getBytes()), EVRLE, err));
    assertEquals("Not a valid DICOM file, invalid preamble.", err[0]);
    // no served package encodes JPEG-LS, MPEG and the like (README)
    assertEquals(705, rc(TestData.blob("rgb.dcm"), TS + ".4.80", err));
    assertEquals("", err[0]);
  }

  @Test
  public void largeBfileMetadataFormReturnsAFailedDataModelCheck() throws Exception
  {
    // a database that holds no data model: loading fails and leaves none, so the check fails too
    DicomRepos.getRepos().setConnection(DriverManager.getConnection("jdbc:h2:mem:"));
    try
    {
      try
      {
        // Loading must throw here; reaching fail means a model came from nowhere.
        DicomRepos.setDataModel("DEFAULT", "ORDSYS");
        fail("a data model was loaded from an empty database");
      }
      catch (DicomException e)
      {
      }
      String[] series = {null}, study = {null}, cls = {null}, err = {null};
      // The large BFILE metadata form checks the data model and returns 53111 when none is loaded.
      assertEquals(53111, DicomProcessCopyAdapter.processCopy_large(1, TestData.bfile("evrle.dcm"), null, null, EVRBE,
                                                                    new BLOB[] {new BLOB()}, null, new CLOB[] {new CLOB()},
                                                                    series, study, "1.2.3.10", cls,
                                                                    new BLOB[] {new BLOB()}, err));
      assertEquals("DataModel is not loaded", err[0]);
    }
    finally
    {
      // Restores the default connection and reloads the model so later tests run against a loaded
      // repository.
      DicomRepos.getRepos().setConnection(new OracleDriver().defaultConnection());
      DicomRepos.setDataModel("DEFAULT", "ORDSYS");
    }
  }

  @Test
  public void sequenceUnknownToTheDictionaryInsideAnItemIsCopied() throws Exception
  {
    // (0040,0260) is not in the bundled dictionary; its explicit VR makes it a sequence
    DicomObj o = TestData.parse(copy(TestData.blob("unknown-sq.dcm"), EVRBE, false));
    // The second SEQUENCE element in the copy's metadata, and the first ITEM inside it.
    Element item = (Element) ((Element) o.extractMetadata().getElementsByTagNameNS(TestData.MD_NS, "SEQUENCE")
                                .item(1)).getElementsByTagNameNS(TestData.MD_NS, "ITEM").item(0);
    assertEquals("00400260", ((Element) item.getParentNode()).getAttribute("tag"));
    assertEquals("T1", item.getTextContent());
  }

  @Test
  public void compressedSourcesGiveTheUncompressedOriginal() throws Exception
  {
    // source, original, largest difference allowed (baseline JPEG is lossy)
    Object[][] cases = {{"jpeg-ll-gray16.dcm", "gray16.dcm", 0}, {"jpeg-ll-rgb.dcm", "rgb.dcm", 0},
                        {"j2k-gray16.dcm", "gray16.dcm", 0}, {"j2k-rgb.dcm", "rgb.dcm", 0},
                        {"rle-gray16.dcm", "gray16.dcm", 0}, {"rle-rgb.dcm", "rgb.dcm", 0},
                        {"jpeg-base-gray.dcm", "evrle.dcm", 2}, {"jpeg-base-rgb.dcm", "rgb.dcm", 12}};
    for (Object[] c : cases)
    {
      byte[] orig = pixels(TestData.blob((String) c[1]), false);
      for (boolean large : new boolean[] {false, true})
      {
        BLOB b = copy(TestData.blob((String) c[0]), EVRLE, large);
        DicomObj o = TestData.parse(b);
        // The expected interpretation code is 4 for three samples and 2 for one.
        assertEquals(c[0] + " large=" + large, o.getSamplesPerPixel() == 3 ? 4 : 2, o.getPhotometricInterpretation());
        // Both entry points must stay within the row's tolerance.
        assertTrue(c[0] + " large=" + large, maxDiff(orig, pixels(b, large)) <= (Integer) c[2]);
      }
    }
  }

  @Test
  public void encodesCompressedSyntaxesThatDecodeBack() throws Exception
  {
    // source, syntax, first bytes of the fragment, largest difference allowed
    Object[][] cases = {{"evrle.dcm", RLE, 0}, {"gray16.dcm", RLE, 0}, {"rgb.dcm", RLE, 0},
                        {"evrle.dcm", J2K, 0}, {"gray16.dcm", J2K, 0}, {"ct12.dcm", J2K, 0}, {"rgb.dcm", J2K, 0},
                        {"rgb.dcm", J2K_LOSSY, 0},
                        {"evrle.dcm", JPEG, 3}, {"rgb.dcm", JPEG, 14}};
    for (Object[] c : cases)
    {
      String what = c[0] + " " + c[1];
      BLOB b = copy(TestData.blob((String) c[0]), (String) c[1], false);
      DicomObj o = TestData.parse(b);
      assertEquals(what, c[1], ts(o));
      // Element 0 is the zero-based offset of frame 1's first fragment; null would mean no
      // compressed fragment.
      long[] frag = o.getCompressedImage(1);
      assertNotNull(what, frag);
      byte[] head = b.getBytes(frag[0] + 1, 4);
      // For RLE, the first header byte is the segment count, one per byte of a pixel: 1 × 16 / 8 =
      // 2 for gray16, 3 × 8 / 8 = 3 for rgb. JPEG and JPEG 2000 streams start with a 0xFF marker
      // byte.
      assertEquals(what, RLE.equals(c[1]) ? o.getSamplesPerPixel() * o.getBitsAllocated() / 8 : 0xFF,
                   RLE.equals(c[1]) ? head[0] : head[0] & 0xff);
      if (!RLE.equals(c[1]))
        assertEquals(what, JPEG.equals(c[1]) ? 0xD8 : 0x4F, head[1] & 0xff);
      // Decoding the copy back must match the source within the row's tolerance.
      assertTrue(what, maxDiff(pixels(TestData.blob((String) c[0]), false), pixels(b, false)) <= (Integer) c[2]);
    }
  }

  @Test
  public void multiFrameSourcesKeepEveryFrame() throws Exception
  {
    byte[] orig = pixels(TestData.blob("mf.dcm"), false);
    // Three frames of 256 bytes each.
    assertEquals(3 * 256, orig.length);
    // The RLE version of the same frames decodes to identical bytes.
    assertArrayEquals(orig, pixels(TestData.blob("mf-rle.dcm"), false));
    for (String ts : new String[] {RLE, J2K, EVRBE})
    {
      BLOB c = copy(TestData.blob("mf.dcm"), ts, false);
      assertEquals(3, TestData.parse(c).getNumberOfFrames());
      assertArrayEquals(ts, orig, pixels(c, false));
    }
    // The large form also keeps every frame.
    assertArrayEquals(orig, pixels(copy(TestData.blob("mf.dcm"), EVRBE, true), true));
  }

  @Test
  public void largeFormReadsImagesTallerThanOneStrip() throws Exception
  {
    // 4096 x 2049 8-bit: the large reader takes 8 MiB strips, so the last strip is one row
    int w = 4096, h = 2049;
    byte[] head = TestData.bytes("evrle.dcm");
    // Finds (0028,0010) with VR US and length 2 in little endian byte order; adding 8 skips tag,
    // VR and length to the value.
    int rows = indexOf(head, new byte[] {0x28, 0, 0x10, 0, 'U', 'S', 2, 0}) + 8;
    // Only the low two bytes of the four from le are copied, enough for the 2049-row value.
    System.arraycopy(le(h), 0, head, rows, 2);
    // Columns follows rows directly: 2 value bytes plus an 8-byte header puts its value 10 bytes
    // on.
    System.arraycopy(le(w), 0, head, rows + 10, 2);
    // Pixel data with VR OB has tag, VR and two reserved bytes before a 4-byte length, so pix
    // points at that length, which withPixels rewrites.
    int pix = indexOf(head, new byte[] {(byte) 0xE0, 0x7F, 0x10, 0, 'O', 'B', 0, 0}) + 8;
    byte[] px = new byte[w * h];
    for (int i = 0; i < px.length; i++)
      px[i] = (byte) (i % w + 3 * (i / w));
    assertArrayEquals(px, pixels(copy(withPixels(head, pix, px), EVRBE, true), true));
    // the same size with 12 bits allocated: two samples packed in three bytes, strips placed by it
    head = TestData.bytes("ct12.dcm");
    rows = indexOf(head, new byte[] {0x28, 0, 0x10, 0, 'U', 'S', 2, 0}) + 8;
    System.arraycopy(le(h), 0, head, rows, 2);
    System.arraycopy(le(w), 0, head, rows + 10, 2);
    // (0028,0100) is set to 12, so the source holds packed 12-bit samples.
    head[indexOf(head, new byte[] {0x28, 0, 0, 1, 'U', 'S', 2, 0}) + 8] = 12;
    pix = indexOf(head, new byte[] {(byte) 0xE0, 0x7F, 0x10, 0, 'O', 'W', 0, 0}) + 8;
    byte[] px12 = new byte[w * h * 3 / 2], px16 = new byte[w * h * 2];
    for (int i = 0; i < w * h; i += 2)
    {
      // Two neighbouring 12-bit samples; v1 wraps back to 0 after 0xFFF.
      int v0 = (i % w + 3 * (i / w)) & 0xfff, v1 = (v0 + 1) & 0xfff;
      // Packs the pair into three bytes. For v0 = 0x123 and v1 = 0x124 the bytes are 0x23, 0x41,
      // 0x12.
      px12[i / 2 * 3] = (byte) v0;
      px12[i / 2 * 3 + 1] = (byte) (v0 >> 8 | v1 << 4);
      px12[i / 2 * 3 + 2] = (byte) (v1 >> 4);
      // Expected output: each sample as a 16-bit little endian value, v0 then v1.
      System.arraycopy(le(v0 | v1 << 16), 0, px16, 2 * i, 4);
    }
    assertArrayEquals(px16, pixels(copy(withPixels(head, pix, px12), EVRBE, true), true));
  }

  @Test
  public void largeFormKeepsEachPixelsFourSamplesApart() throws Exception
  {
    // rgb.dcm as ARGB, all four samples of pixel i equal to i: each copied pixel must be i, i, i
    byte[] head = TestData.bytes("rgb.dcm");
    // (0028,0002) set to 4 samples per pixel.
    head[indexOf(head, new byte[] {0x28, 0, 2, 0, 'U', 'S', 2, 0}) + 8] = 4;
    // The photometric value is overwritten in place with the four characters ARGB.
    System.arraycopy("ARGB".getBytes(), 0, head, indexOf(head, new byte[] {0x28, 0, 4, 0, 'C', 'S', 4, 0}) + 8, 4);
    int pix = indexOf(head, new byte[] {(byte) 0xE0, 0x7F, 0x10, 0, 'O', 'B', 0, 0}) + 8;
    byte[] px = new byte[16 * 16 * 4], rgb = new byte[16 * 16 * 3];
    // 16 × 16 pixels, so i / 4 runs from 0 to 255 and fits one byte per pixel.
    for (int i = 0; i < px.length; i++)
      px[i] = (byte) (i / 4);
    for (int i = 0; i < rgb.length; i++)
      rgb[i] = (byte) (i / 3);
    // The large form must emit three samples per pixel, each equal to that pixel's index.
    assertArrayEquals(rgb, pixels(copy(withPixels(head, pix, px), EVRLE, true), true));
  }

  @Test
  public void monochrome1JpegIsInvertedLikeTheOtherSyntaxes() throws Exception
  {
    // gray16.dcm (16 x 16) compressed losslessly, as MONOCHROME1: every path gives the inverted MONOCHROME2
    byte[] orig = pixels(copy(TestData.blob("gray16.dcm"), EVRLE, false), false), inv = new byte[orig.length];
    for (int i = 0; i < orig.length; i++)
      inv[i] = (byte) ~orig[i];
    for (String name : new String[] {"jpeg-ll-gray16.dcm", "j2k-gray16.dcm"})
    {
      byte[] dcm = TestData.bytes(name);
      // indexOf finds the start of the 11-character string; offset 10 is its final '2', which
      // becomes '1'.
      dcm[indexOf(dcm, "MONOCHROME2".getBytes()) + 10] = '1';
      for (boolean large : new boolean[] {false, true})
      {
        BLOB c = copy(new BLOB(dcm), EVRLE, large);
        assertEquals(name + " large=" + large, 2, TestData.parse(c).getPhotometricInterpretation());
        assertArrayEquals(name + " large=" + large, inv, pixels(c, large));
      }
    }
    // scaled down by the large form, which samples every other pixel of every other row
    byte[] dcm = TestData.bytes("j2k-gray16.dcm");
    dcm[indexOf(dcm, "MONOCHROME2".getBytes()) + 10] = '1';
    // Instead of a UID, the syntax argument is a processing command whose fixed scale is half the
    // 16 × 16 source.
    BLOB c = copy(new BLOB(dcm), "fileformat=dicm, compressionFormat=raw, fixedScale=8 8", true);
    assertEquals(2, TestData.parse(c).getPhotometricInterpretation());
    byte[] half = pixels(c, true);
    for (int y = 0; y < 8; y++)
      for (int x = 0; x < 8; x++)
        for (int k = 0; k < 2; k++)
          assertEquals(x + "," + y, inv[((2 * y + 1) * 16 + 2 * x + 1) * 2 + k], half[(y * 8 + x) * 2 + k]);
  }

  /** head up to the pixel data's length field at pix, then px as the pixel data */
  static BLOB withPixels(byte[] head, int pix, byte[] px) throws Exception
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // Keeps the header up to, not including, the pixel data length field.
    b.write(head, 0, pix);
    // A 4-byte little endian length followed by the pixels completes the element.
    b.write(le(px.length));
    b.write(px);
    return new BLOB(b.toByteArray());
  }

  static byte[] le(int v)
  {
    // Little endian order: 2049 gives 01 08 00 00.
    return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
  }

  static int indexOf(byte[] a, byte[] key)
  {
    // The labelled continue restarts the outer scan at the next start position on the first
    // mismatching byte; the result is the first match, or -1.
    outer:
    for (int i = 0; i + key.length <= a.length; i++)
    {
      for (int j = 0; j < key.length; j++)
        if (a[i + j] != key[j])
          continue outer;
      return i;
    }
    return -1;
  }
}
