/*
 * Checks the conversion rules of DcmCvtCore.Convert. convert() calls Convert the way the adapters
 * do: it reads the source BLOB through a stream alongside its parsed object and writes to an
 * ExtBlobOutputStream. Other helpers parse the result, cut raw frames out of it, or capture the
 * DicomException code of a command that must fail. The tests cover the command grammar, the choice
 * of transfer syntax when a destination object is given, copying a compressed stream unchanged,
 * and decoders that keep separate byte orders.
 */
package oracle.ord.dicom.img;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.image.Raster;
import java.util.Arrays;

import oracle.ord.dicom.TestData;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;

/** The conversion rules of DcmCvtCore: the command grammar, the choice of transfer syntax, frames and stream copies. */
public class DcmCvtCoreTest
{
  @BeforeClass
  public static void loadModel() throws Exception
  {
    // The data model must be loaded before any file is parsed.
    DicomRepos.getRepos().checkDataModel();
  }

  /** converts the test file as the adapters do */
  static BLOB convert(String name, DicomObj dst, String command) throws Exception
  {
    BLOB src = TestData.blob(name), out = new BLOB();
    ExtBlobOutputStream bos = new ExtBlobOutputStream(out, 1024);
    DcmCvtCore.Convert(new BlobInputStream(src), TestData.parse(src), bos, dst, command, null, "writeMetadata");
    return (BLOB) bos.getBlob();
  }

  static DicomObj parsed(String name, DicomObj dst, String command) throws Exception
  {
    return TestData.parse(convert(name, dst, command));
  }

  static String ts(DicomObj o) throws Exception
  {
    return o.getTransferSyntaxUID().getAsString(0);
  }

  static byte[] frame(BLOB b, int f) throws Exception
  {
    DicomObj o = TestData.parse(b);
    // getPixelData gives an offset that starts at 0 while BLOB.getBytes starts at 1, hence the +1.
    // The frame length is rows × columns × samples × bits / 8, so a 16×16 single-sample 16-bit
    // frame is 512 bytes.
    return b.getBytes(o.getPixelData(f) + 1, o.getRows() * o.getColumns() * o.getSamplesPerPixel() * o.getBitsAllocated() / 8);
  }

  /**
   * fail() throws an AssertionError that neither catch takes, so a command that converts fails the
   * test.
   */
  static int code(String name, String command)
  {
    try
    {
      convert(name, null, command);
      fail(command);
    }
    catch (DicomException e)
    {
      return e.getErrorCode();
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
    return 0;
  }

  @Test
  public void commandGrammarSelectsFramesAndScalesRowsFirst() throws Exception
  {
    BLOB two = convert("mf.dcm", null, "fileformat=dicm, compressionFormat=raw, frame=2");
    assertEquals(1, TestData.parse(two).getNumberOfFrames());
    // frame=2 gives a one-frame file whose pixels are the source's second frame.
    assertArrayEquals(frame(TestData.blob("mf.dcm"), 2), frame(two, 1));
    // keys without regard to case, commas or blanks between operators, "rows cols"
    DicomObj all = parsed("mf.dcm", null, "FileFormat=DICM compressionFormat=raw frame=all fixedScale=8 4");
    assertEquals(3, all.getNumberOfFrames());
    // fixedScale takes rows first: "8 4" gives 8 rows and 4 columns.
    assertEquals(8, all.getRows());
    assertEquals(4, all.getColumns());
    // a bare UID converts every frame
    assertEquals(3, parsed("mf.dcm", null, "1.2.840.10008.1.2.5").getNumberOfFrames());
  }

  @Test
  public void rejectsOtherOperatorsAndFrames()
  {
    assertEquals(53430, code("evrle.dcm", "fileformat=dicm, quality=5"));
    assertEquals(53406, code("evrle.dcm", "dicm"));
    // mf.dcm has three frames, so frame=4 is refused with the same code as a bare "dicm" command.
    assertEquals(53406, code("mf.dcm", "frame=4"));
  }

  @Test
  public void destinationKeepsItsOwnSyntaxOnlyWithinTheAskedFamily() throws Exception
  {
    DicomObj be = TestData.parse(TestData.blob("evrbe.dcm"));
    assertEquals("1.2.840.10008.1.2.2", ts(parsed("evrle.dcm", be, "compressionFormat=raw")));
    // A new destination object is parsed for each conversion, so none reuses one passed to an
    // earlier call.
    be = TestData.parse(TestData.blob("evrbe.dcm"));
    assertEquals("1.2.840.10008.1.2.4.90", ts(parsed("evrle.dcm", be, "compressionFormat=jpeg2000")));
    // a UID in the command wins over the destination's own
    be = TestData.parse(TestData.blob("evrbe.dcm"));
    assertEquals("1.2.840.10008.1.2.5", ts(parsed("evrle.dcm", be, "1.2.840.10008.1.2.5")));
    // without a destination object the source's own syntax counts
    assertEquals("1.2.840.10008.1.2.2", ts(parsed("evrbe.dcm", null, "compressionFormat=raw")));
  }

  @Test
  public void sameJpegSyntaxCopiesTheStreamUnlessScaled() throws Exception
  {
    BLOB src = TestData.blob("jpeg-base-rgb.dcm");
    // getCompressedImage returns the stream's offset and length; the +1 turns the offset into
    // BLOB.getBytes' 1-based position.
    long[] s = TestData.parse(src).getCompressedImage(1);
    byte[] orig = src.getBytes(s[0] + 1, (int) s[1]);
    for (String cmd : new String[] {"1.2.840.10008.1.2.4.50", "compressionFormat=jpeg fixedScale=8 8"})
    {
      BLOB b = convert("jpeg-base-rgb.dcm", null, cmd);
      long[] d = TestData.parse(b).getCompressedImage(1);
      // The bytes must match only for the bare UID command, which starts with "1"; the scaled JPEG
      // conversion must produce a different stream.
      assertEquals(cmd, cmd.startsWith("1"), Arrays.equals(orig, b.getBytes(d[0] + 1, (int) d[1])));
    }
  }

  @Test
  public void eachImageKeepsItsOwnByteOrder() throws Exception
  {
    // a big endian image is set up, then a little endian one (as in another session), before the first is decoded
    BLOB be = convert("gray16.dcm", null, "1.2.840.10008.1.2.2"), le = TestData.blob("gray16.dcm");
    OrdDicomImage beImg = (OrdDicomImage) new OrdDicomImageDecoder(new BlobInputStream(be),
      new OrdDicomDecodeParam(TestData.parse(be), 1, false)).decodeAsRenderedImage(0);
    Raster leData = new OrdDicomImageDecoder(new BlobInputStream(le),
      new OrdDicomDecodeParam(TestData.parse(le), 1, false)).decodeAsRenderedImage(0).getData();
    Raster beData = beImg.getData();
    // Both decoders must give the same 16×16 pixel values.
    assertArrayEquals(leData.getPixels(0, 0, 16, 16, (int[]) null), beData.getPixels(0, 0, 16, 16, (int[]) null));
  }
}
