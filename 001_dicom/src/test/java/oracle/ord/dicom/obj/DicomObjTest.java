package oracle.ord.dicom.obj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static oracle.ord.dicom.TestData.values;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import oracle.ord.dicom.TestData;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Parse, XML export and write-back of DICOM files on the bundled data model. */
public class DicomObjTest
{
  @BeforeClass
  public static void loadModel() throws Exception
  {
    DicomRepos.setDataModel();
  }

  @Test
  public void parsesEveryTransferSyntaxToTheSameMetadata() throws Exception
  {
    Map<String, String> first = null;
    for (String f : new String[] {"evrle.dcm", "ivrle.dcm", "evrbe.dcm", "deflate.dcm"})
    {
      DicomObj obj = TestData.parse(TestData.blob(f));
      assertEquals(f, "1.2.826.0.1.3680043.2.1143.1.1.1", obj.getSOPInstanceUID());
      assertEquals(f, "1.2.840.10008.5.1.4.1.1.7", obj.getSOPClassUID());
      assertEquals(f, "1.2.826.0.1.3680043.2.1143.2", obj.getStudyInstanceUID());
      assertEquals(16, obj.getRows());
      assertEquals(16, obj.getColumns());
      Map<String, String> v = values(obj.extractMetadata(), false);
      assertEquals(f, "Doe^John", v.get("00100010#").replaceAll("^DoeJohn", ""));
      assertEquals(f, "private value", v.get("00091010#"));
      assertEquals(f, "1.2.826.0.1.3680043.2.1143.9.9", v.get("00081140/1/00081155#"));
      assertEquals(f, "PRIMARY", v.get("00080008#2"));
      if (first == null)
        first = v;
      else
        assertEquals(f, first, v);
    }
  }

  @Test
  public void writesBackFromXml() throws Exception
  {
    Document doc = TestData.parse(TestData.blob("evrle.dcm")).extractMetadata();
    DicomObj fromXml = new DicomObj(doc);
    fromXml.parseMetadataDoc();
    BLOB out = new BLOB();
    fromXml.writeToBlob(out);
    DicomObj back = TestData.parse(out);
    assertEquals(values(doc, false), values(back.extractMetadata(), false));
    assertEquals(fromXml.getTransferSyntaxUID().getAsString(0), back.getTransferSyntaxUID().getAsString(0));
  }

  @Test
  public void writesBackFromBinaryWithSameBody() throws Exception
  {
    byte[] in = TestData.bytes("ivrle.dcm");
    BLOB out = new BLOB();
    TestData.parse(new BLOB(in)).writeToBlob(out);
    byte[] back = out.getBytes(1, (int) out.length());
    // the meta group is rewritten (its length is recomputed): the body and the pixels stay as they were
    assertTrue(Arrays.equals(Arrays.copyOfRange(in, in.length - 500, in.length),
                             Arrays.copyOfRange(back, back.length - 500, back.length)));
    assertEquals(values(TestData.parse(new BLOB(in)).extractMetadata(), false),
                 values(TestData.parse(out).extractMetadata(), false));
  }

  @Test
  public void keepsZeroLengthValuesThroughParseAndWrite() throws Exception
  {
    // an empty DA, TM and IS can't be read as values: the read goes on (IGNORED_EXP_LIST has PARSE_ERR),
    // they stay present with no value, and both write paths keep them
    DicomObj obj = TestData.parse(TestData.blob("empty.dcm"));
    BLOB binary = new BLOB(), fromXml = new BLOB();
    obj.writeToBlob(binary);
    DicomObj xmlObj = new DicomObj(obj.extractMetadata());
    xmlObj.parseMetadataDoc();
    xmlObj.writeToBlob(fromXml);
    for (DicomObj o : new DicomObj[] {obj, TestData.parse(binary), TestData.parse(fromXml)})
    {
      Map<String, String> v = values(o.extractMetadata(), false);
      for (String tag : new String[] {"00080020#", "00080030#", "00200013#"})
        assertEquals(tag, "", v.get(tag));
      assertEquals("PID12345", v.get("00100020#"));
    }
  }

  @Test
  public void dumpWritesDictionaryUidsAndPreferences() throws Exception
  {
    File f = File.createTempFile("dump", ".txt");
    f.deleteOnExit();
    DicomRepos.getRepos().dump(f.getPath());
    String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
    assertTrue(text.contains("Patient's Name"));
    assertTrue(text.contains("1.2.840.10008.1.2.1.99"));
    assertTrue(text.contains("CONFORMANCE_LEVEL") || text.contains("mostConform"));
  }

  @Test
  public void refusesFilesThatAreNotDicomOrCutShort() throws Exception
  {
    byte[] in = TestData.bytes("evrle.dcm");
    try
    {
      TestData.parse(new BLOB("not a DICOM file, only text and more text to fill a preamble of 132 bytes....................................................".getBytes()));
      fail();
    }
    catch (DicomException e)
    {
      assertEquals(53434, e.getErrorCode());
    }
    try
    {
      TestData.parse(new BLOB(Arrays.copyOf(in, 60)));
      fail();
    }
    catch (DicomException e)
    {
      assertEquals(53434, e.getErrorCode());
    }
    try
    {
      // cut inside the patient name value
      TestData.parse(new BLOB(Arrays.copyOf(in, 636)));
      fail();
    }
    catch (DicomException e)
    {
      assertEquals(53480, e.getErrorCode());
    }
    // cut between a tag and its VR: the parse ends at the last whole attribute
    DicomObj obj = TestData.parse(new BLOB(Arrays.copyOf(in, 628)));
    Map<String, String> v = values(obj.extractMetadata(), false);
    assertEquals("private value", v.get("00091010#"));
    assertNull(v.get("00100010#"));
    assertFalse(v.isEmpty());
  }

  @Test
  public void readsEveryValueOfAWildcardPath() throws Exception
  {
    DicomObj obj = TestData.parse(TestData.blob("evrle.dcm"));
    assertEquals(Arrays.asList("ORIGINAL", "PRIMARY"),
                 obj.getAllAttrStringValues(DicomLocatorPath.createLocatorPath("00080008[*]", false)));
    assertEquals(Arrays.asList("ORIGINAL", "PRIMARY"),
                 obj.getAllAttrStringValues(DicomLocatorPath.createLocatorPath("00080008", false)));
  }

  @Test
  public void readsOnAfterAnOddLengthValue() throws Exception
  {
    // the patient ID declared and stored with 7 bytes (no pad byte): the next attributes still read
    String in = new String(TestData.bytes("evrle.dcm"), "ISO-8859-1");
    assertTrue(in.contains("LO\u0008\u0000PID12345"));
    in = in.replace("LO\u0008\u0000PID12345", "LO\u0007\u0000PID1234");
    Map<String, String> v = values(TestData.parse(new BLOB(in.getBytes("ISO-8859-1"))).extractMetadata(), false);
    assertEquals("PID1234", v.get("00100020#"));
    assertEquals("1970-01-01", v.get("00100030#"));
    assertEquals("M", v.get("00100040#"));
    assertEquals("1.2.826.0.1.3680043.2.1143.2", v.get("0020000D#"));
  }

  @Test
  public void writesBackEmptySequencesAndNameListsFromXml() throws Exception
  {
    // the referenced image sequence without items, and two patient names
    Document doc = TestData.parse(TestData.blob("evrle.dcm")).extractMetadata();
    NodeList seqs = doc.getElementsByTagNameNS(TestData.MD_NS, "SEQUENCE");
    assertEquals(1, seqs.getLength());
    Element seq = (Element) seqs.item(0);
    while (seq.getFirstChild() != null)
      seq.removeChild(seq.getFirstChild());
    Element name = (Element) doc.getElementsByTagNameNS(TestData.MD_NS, "PERSON_NAME").item(0);
    Element name2 = (Element) name.cloneNode(true);
    name.setAttribute("number", "1");
    name2.setAttribute("number", "2");
    name2.getElementsByTagNameNS(TestData.MD_NS, "VALUE").item(0).setTextContent("Roe^Jane");
    name.getParentNode().insertBefore(name2, name.getNextSibling());
    DicomObj fromXml = new DicomObj(doc);
    fromXml.parseMetadataDoc();
    BLOB out = new BLOB();
    fromXml.writeToBlob(out);
    Document back = TestData.parse(out).extractMetadata();
    Map<String, String> v = values(back, false);
    assertEquals("Roe^Jane", v.get("00100010#2").replaceAll("^RoeJane", ""));
    assertEquals("Doe^John", v.get("00100010#1").replaceAll("^DoeJohn", ""));
    assertEquals("PID12345", v.get("00100020#"));
    assertNull(v.get("00081140/1/00081155#"));
    seqs = back.getElementsByTagNameNS(TestData.MD_NS, "SEQUENCE");
    assertEquals(1, seqs.getLength());
    assertEquals("00081140", ((Element) seqs.item(0)).getAttribute("tag"));
  }
}
