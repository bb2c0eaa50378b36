/*
 * Exercises DicomAnonymousAdapter end to end: two extra anonymity documents are inserted into the
 * repository tables before any test runs, then each test builds a de-identified copy with
 * makeAnonymous, compares its parsed values with the source's after the expected edits, and checks
 * isAnonymous on source and copy. The anon helper gathers the adapter's one-element out-arrays
 * into an Out record. Method 0 and method 1, BFILE sources, a source cut short inside its pixel
 * data and an unknown document name are covered.
 */
package oracle.ord.dicom.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.TestData;
import oracle.ord.dicom.obj.DicomObj;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * De-identification through the adapter. private.dcm is evrle.dcm plus an undefined standard attribute
 * (0018,1030) and an undefined private block (0011,0010 "OTHER 2.0" / 0011,1001).
 */
public class DicomAnonymousTest
{
  /**
   * Handed to every call through the sop array; the tests expect the copy's 00080018 to equal it.
   */
  private static final String UID = "1.2.826.0.1.3680043.2.1143.77";

  /** Result of one makeAnonymous call. */
  static class Out
  {
    int rc;
    BLOB dcm = new BLOB();
    CLOB xml = new CLOB();
    BLOB ext = new BLOB();
    /**
     * One-slot arrays serve as out-parameters; sop starts as UID, the others start null, so a
     * value found afterwards was written by the call.
     */
    String[] series = {null}, study = {null}, sop = {UID}, sopClass = {null}, err = {null};
  }

  @BeforeClass
  public static void addAnonymityDocuments() throws Exception
  {
    // before the model is loaded: keep_an.xml keeps private attributes (rule 10 none), removes undefined
    // standard ones and has rules inside a sequence item and an empty replacement; item_an.xml empties items
    try (Statement s = new OracleDriver().defaultConnection().createStatement())
    {
      s.execute("INSERT INTO ORDDATA.ORDDCM_DOCS (DOC_ID, DOC_NAME, DOC_TYPE_ID) VALUES (90, 'keep_an.xml', 24)");
      s.execute("INSERT INTO ORDDATA.ORDDCM_DOCS (DOC_ID, DOC_NAME, DOC_TYPE_ID) VALUES (91, 'item_an.xml', 24)");
      s.execute("INSERT INTO ORDDATA.ORDDCM_ANON_RULES_USR VALUES (90, 10, 1, NULL), (90, 11, 2, NULL), (91, 11, 1, NULL)");
      // Action 3 with a value replaces (00081155 in item 1 becomes 1.2.3) and with NULL empties
      // (00081030 becomes ""), while action 1 leaves 00100010 as it was despite its 'X', as the
      // keep_an.xml test expects.
      s.execute("INSERT INTO ORDDATA.ORDDCM_ANON_ATTRS_USR (DOC_ID, TAG, ANON_ACTION_TYPE_ID, ANON_VALUE) VALUES "
                + "(90, '00081140.00081155', 3, '1.2.3'), (90, '00081030', 3, NULL), (90, '00100010', 1, 'X'), "
                + "(91, '00081140', 2, NULL)");
    }
  }

  static Out anon(int method, BLOB src, CLOB xml, BLOB ext, String doc)
  {
    Out o = new Out();
    // The return code is stored, not asserted, so each caller checks it itself, using err as the
    // failure message.
    o.rc = DicomAnonymousAdapter.makeAnonymous(method, src, xml, ext, doc, new BLOB[] {o.dcm}, new CLOB[] {o.xml},
                                               o.series, o.study, o.sop, o.sopClass, new BLOB[] {o.ext}, o.err);
    return o;
  }

  static Integer isAnon(int method, BLOB src, CLOB xml, BLOB ext, String doc)
  {
    Integer[] r = {null};
    String[] err = {null};
    // The call must return 0; the result is 1 for an anonymous object and 0 otherwise, as the
    // tests expect.
    assertEquals(err[0], 0, DicomAnonymousAdapter.isAnonymous(method, src, xml, ext, doc, r, err));
    return r[0];
  }

  static byte[] bytes(BLOB b) throws Exception
  {
    // BLOB positions start at 1, and the int cast limits this to lengths that fit an int.
    return b.getBytes(1, (int) b.length());
  }

  static Map<String, String> values(BLOB dcm) throws Exception
  {
    // Keys drop the 0002 meta group, so top-level entries look like 00100010#.
    return TestData.values(TestData.parse(dcm).extractMetadata(), false);
  }

  @Test
  public void makesAnonymousCopyByTheDocumentRules() throws Exception
  {
    BLOB src = TestData.blob("private.dcm");
    Out o = anon(0, src, null, null, "ordcman.xml");
    assertEquals(o.err[0], 0, o.rc);
    Map<String, String> want = values(src);
    // Each must exist in the source (remove returns non-null) and be absent from the copy.
    for (String removed : new String[] {"00100030#", "00091010#", "00111001#", "00181030#"})
      assertNotNull(removed, want.remove(removed));
    want.put("00100020#", "ANONYMOUS");
    want.put("00080018#", UID);
    Map<String, String> got = values(o.dcm);
    // Stripping one trailing ANONYMOUS must leave exactly ANONYMOUS, so the name is
    // ANONYMOUSANONYMOUS; its value is then copied into want so the map comparison does not test
    // it twice.
    assertEquals("ANONYMOUS", got.get("00100010#").replaceAll("ANONYMOUS$", ""));
    want.put("00100010#", got.get("00100010#"));
    assertEquals(want, got);
    // the file meta group length counts the meta elements that follow it
    ByteBuffer b = ByteBuffer.wrap(bytes(o.dcm)).order(ByteOrder.LITTLE_ENDIAN);
    // After the 128-byte preamble and 4-byte marker, the group length element spans 132..143 with
    // its 4-byte value at 140, so the scan starts at 144.
    int p = 144;
    while (b.getShort(p) == 2)
    {
      String vr = new String(new byte[] {b.get(p + 4), b.get(p + 5)});
      // For the listed VRs, 2 reserved bytes precede a 4-byte length at p+8, so the element spans
      // 12 + length; for others a 2-byte length at p+6 gives 8 + length.
      p += "OB OW OF SQ UT UN".contains(vr) ? 12 + b.getInt(p + 8) : 8 + b.getShort(p + 6);
    }
    // The stored length must equal the bytes from 144 up to the first element outside group 0002.
    assertEquals(p - 144, b.getInt(140));

    assertEquals(Integer.valueOf(0), isAnon(0, src, null, null, "ordcman.xml"));
    // The source is not anonymous under ordcman.xml; the copy is.
    assertEquals(Integer.valueOf(1), isAnon(0, o.dcm, null, null, "ordcman.xml"));

    // the BFILE forms give the same copy and answer
    BFILE f = TestData.bfile("private.dcm");
    Out fo = new Out();
    fo.rc = DicomAnonymousAdapter.makeAnonymous(0, f, null, null, "ordcman.xml", new BLOB[] {fo.dcm},
                                                new CLOB[] {fo.xml}, fo.series, fo.study, fo.sop, fo.sopClass,
                                                new BLOB[] {fo.ext}, fo.err);
    assertEquals(fo.err[0], 0, fo.rc);
    // The BFILE source must give a copy byte-identical to the BLOB one.
    assertArrayEquals(bytes(o.dcm), bytes(fo.dcm));
    Integer[] r = {null};
    assertEquals(0, DicomAnonymousAdapter.isAnonymous(0, f, null, null, "ordcman.xml", r, fo.err));
    assertEquals(Integer.valueOf(0), r[0]);
  }

  @Test
  public void method1ReturnsMetadataAndUidsOfTheCopy() throws Exception
  {
    Out o = anon(1, TestData.blob("private.dcm"), null, null, "ordcman.xml");
    assertEquals(o.err[0], 0, o.rc);
    DicomObj copy = TestData.parse(o.dcm);
    assertEquals(UID, o.sop[0]);
    // With method 1 the UID out-parameters are filled, and each must match what parsing the copy
    // yields.
    assertEquals(copy.getSOPInstanceUID(), o.sop[0]);
    assertEquals(copy.getSOPClassUID(), o.sopClass[0]);
    assertEquals(copy.getStudyInstanceUID(), o.study[0]);
    assertEquals(copy.getSeriesInstanceUID(), o.series[0]);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document xml = f.newDocumentBuilder().parse(new InputSource(new StringReader(TestData.text(o.xml))));
    // values, offsets and lengths describe the copy
    assertEquals(TestData.values(copy.extractMetadata(), true), TestData.values(xml, true));

    // the copy read back through its metadata and extension blob: the pixel data is found at the offsets
    assertEquals(Integer.valueOf(1), isAnon(1, o.dcm, o.xml, o.ext, "ordcman.xml"));
    Out again = anon(1, o.dcm, o.xml, o.ext, "ordcman.xml");
    assertEquals(again.err[0], 0, again.rc);
    // Anonymizing the copy again through its own metadata must reproduce it byte for byte, which
    // only holds if the recorded offsets are exact.
    assertArrayEquals(bytes(o.dcm), bytes(again.dcm));
  }

  /**
   * The 60-second limit makes a copy that never finishes on the short source fail rather than
   * hang.
   */
  @Test(timeout = 60000)
  public void method1OnASourceCutShortInItsPixelDataCopiesWhatIsThereAndPads() throws Exception
  {
    // gray16.dcm whose pixel data says 20000 bytes (more than one copy chunk), but the file ends after 512 of them
    byte[] in = TestData.bytes("gray16.dcm");
    // The length field sits 516 bytes from the end, just before the 512 value bytes; setting it to
    // 20000 leaves 20000 - 512 = 19488 bytes promised but absent.
    ByteBuffer.wrap(in).order(ByteOrder.LITTLE_ENDIAN).putInt(in.length - 516, 20000);
    BLOB src = new BLOB(in);
    CLOB[] xml = {new CLOB()};
    BLOB[] ext = {new BLOB()};
    String[] err = {null};
    // Method 1 stores metadata and an extension blob that anon then reads, so the copy follows the
    // recorded length, not the end of the file.
    assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(1, src, "ALL", "ordcmmp.xml", xml, new String[1],
                 new String[1], new String[1], new String[1], ext, err));
    // written through the stored metadata: the 512 bytes that are there, then zeros up to the stated length
    Out o = anon(1, src, xml[0], ext[0], "ordcman.xml");
    assertEquals(o.err[0], 0, o.rc);
    byte[] out = bytes(o.dcm);
    // At out.length - 20004 sits the length field of the final 20000-byte value; its bytes 0..511
    // must match the source's tail.
    assertEquals(20000, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt(out.length - 20004));
    assertArrayEquals(Arrays.copyOfRange(in, in.length - 512, in.length),
                      Arrays.copyOfRange(out, out.length - 20000, out.length - 19488));
    assertArrayEquals(new byte[19488], Arrays.copyOfRange(out, out.length - 19488, out.length));
  }

  @Test
  public void appliesNoneReplaceInItemsEmptyReplaceAndItemRules() throws Exception
  {
    BLOB src = TestData.blob("private.dcm");
    Out o = anon(0, src, null, null, "keep_an.xml");
    assertEquals(o.err[0], 0, o.rc);
    Map<String, String> want = values(src);
    // Only the undefined standard 00181030 is dropped by the type 11 rule; private attributes
    // stay.
    want.remove("00181030#");
    want.put("00081140/1/00081155#", "1.2.3");
    want.put("00081030#", "");
    want.put("00080018#", UID);
    assertEquals(want, values(o.dcm));
    assertEquals(Integer.valueOf(1), isAnon(0, o.dcm, null, null, "keep_an.xml"));
    // private attributes kept: not anonymous for ordcman.xml
    assertEquals(Integer.valueOf(0), isAnon(0, o.dcm, null, null, "ordcman.xml"));

    Out items = anon(0, src, null, null, "item_an.xml");
    assertEquals(items.err[0], 0, items.rc);
    Map<String, String> v = values(items.dcm);
    // Under item_an.xml, 00081150 in item 1 is gone while private 00091010 still holds its value.
    assertNull(v.get("00081140/1/00081150#"));
    assertEquals("private value", v.get("00091010#"));
    assertEquals(Integer.valueOf(1), isAnon(0, items.dcm, null, null, "item_an.xml"));
  }

  @Test
  public void unknownDocumentIsAnError() throws Exception
  {
    Out o = anon(0, TestData.blob("evrle.dcm"), null, null, "nosuch.xml");
    // The adapter returns 53251 and err holds only the document name, the message
    // DicomContext.getAnonDocument raises for an unknown name.
    assertEquals(53251, o.rc);
    assertEquals("nosuch.xml", o.err[0]);
    Integer[] r = {null};
    assertEquals(53251, DicomAnonymousAdapter.isAnonymous(0, TestData.blob("evrle.dcm"), null, null, "nosuch.xml", r, o.err));
    // r stays null because the call fails before it gives an answer.
    assertNull(r[0]);
  }
}
