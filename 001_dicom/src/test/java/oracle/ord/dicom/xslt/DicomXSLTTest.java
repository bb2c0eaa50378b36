/*
 * Tests the stored-stylesheet transform and the generated stylesheets between the mapping
 * documents. A metadata XML is taken once from a sample DICOM blob with the ordcmmp.xml layout.
 * Each test then runs it either through DicomXSLTAdapter.transform with a stored mapping document,
 * or through a stylesheet from DicomXSLTAdapter.generate or DicomXSLTGen applied by
 * DicomXSLTransform. The helpers expect a return code of 0 and use the error text as the assert
 * message. The round-trip tests compare values keyed by tag before and after.
 */
package oracle.ord.dicom.xslt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static oracle.ord.dicom.TestData.MD_NS;
import static oracle.ord.dicom.TestData.SAMPLE_NS;
import static oracle.ord.dicom.TestData.text;
import static oracle.ord.dicom.TestData.topValues;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import oracle.ord.dicom.TestData;
import oracle.ord.dicom.adapter.DicomAdapter;
import oracle.ord.dicom.adapter.DicomGetMetaAdapter;
import oracle.ord.dicom.adapter.DicomXSLTAdapter;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomMappingDoc;
import oracle.ord.dicom.repos.DicomMappingPath;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** DicomXSLTAdapter.transform / generate over the seeded mapping documents ordcmmp.xml and sample_map.xml. */
public class DicomXSLTTest
{
  /**
   * Metadata XML of evrle.dcm in the ordcmmp.xml layout; it is set once before any test runs and
   * is only read after that.
   */
  static String s_meta;

  @BeforeClass
  public static void extract() throws Exception
  {
    // The adapters return results through one-element arrays: one slot for the output CLOB and one
    // for the error message.
    CLOB[] xml = {new CLOB("")};
    String[] err = new String[1];
    // The error text is the assert message, so a nonzero code shows the adapter's own explanation.
    assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(0, TestData.blob("evrle.dcm"), "ALL", "ordcmmp.xml",
                                                                  xml, null, null, null, null, null, err));
    s_meta = text(xml[0]);
  }

  static XMLDocument xml(String s) throws Exception
  {
    return DicomAdapter.getXMLDoc(new CLOB(s), "test document");
  }

  /**
   * Runs the stylesheet stored for mapping document doc on src with the given option and returns
   * the output text.
   */
  static String transform(String src, String doc, String option) throws Exception
  {
    CLOB[] out = {new CLOB("")};
    String[] err = new String[1];
    assertEquals(err[0], 0, DicomXSLTAdapter.transform(new CLOB(src), doc, option, out, err));
    return text(out[0]);
  }

  /**
   * The destination layout comes first and the source second: generate("sample_map.xml",
   * "ordcmmp.xml") gives a stylesheet that turns ordcmmp-layout XML into sample layout.
   */
  static String generate(String dest, String src) throws Exception
  {
    CLOB[] out = {new CLOB("")};
    String[] err = new String[1];
    assertEquals(err[0], 0, DicomXSLTAdapter.generate(dest, src, out, err));
    return text(out[0]);
  }

  static String apply(String xsl, String src) throws Exception
  {
    StringWriter sw = new StringWriter();
    // Runs the stylesheet without the adapter, always with option "ALL", and returns its output as
    // a string so it can be compared with transform's text.
    new DicomXSLTransform().transform(xml(src), xml(xsl), "ALL", "", new PrintWriter(sw));
    return sw.toString();
  }

  static Element child(Element e, String ns, String name)
  {
    // Finds the first matching element at any depth, not only direct children; when there is none,
    // item(0) gives null, which the "mapped" case relies on.
    return (Element) e.getElementsByTagNameNS(ns, name).item(0);
  }

  @Test
  public void transformRunsTheStoredStylesheetWithEachOption() throws Exception
  {
    // With "ALL", mapped values sit under MAPPED. UNMAPPED keeps both the standard tag 00080008
    // and the private 00090010, but not 00100020, because that one was mapped to ID.
    Element root = xml(transform(s_meta, "sample_map.xml", "ALL")).getDocumentElement();
    assertEquals(SAMPLE_NS, root.getNamespaceURI());
    assertEquals("DICOM_SAMPLE", root.getLocalName());
    Element mapped = child(root, SAMPLE_NS, "MAPPED");
    assertEquals("PID12345", child(mapped, SAMPLE_NS, "ID").getTextContent());
    assertEquals("1970-01-01", child(mapped, SAMPLE_NS, "BIRTH_DATE").getTextContent());
    assertEquals("Doe", child(child(mapped, SAMPLE_NS, "NAME"), MD_NS, "FAMILY").getTextContent());
    assertEquals("1.2.826.0.1.3680043.2.1143.9.9",
                 child(mapped, SAMPLE_NS, "REFERENCED_SOP_INSTANCE_UID").getTextContent());
    assertEquals("private value", child(mapped, SAMPLE_NS, "SCAN_LABEL").getTextContent());
    Map<String, String> unmapped = topValues(child(root, SAMPLE_NS, "UNMAPPED"));
    assertEquals("ORIGINAL", unmapped.get("00080008"));
    assertTrue(unmapped.containsKey("00090010"));
    assertFalse(unmapped.containsKey("00100020"));

    root = xml(transform(s_meta, "sample_map.xml", "standard")).getDocumentElement();
    // "standard" drops the private tag from UNMAPPED. Because child searches all descendants, ID
    // is still found without naming MAPPED.
    unmapped = topValues(child(root, SAMPLE_NS, "UNMAPPED"));
    assertTrue(unmapped.containsKey("00080008"));
    assertFalse(unmapped.containsKey("00090010"));
    assertEquals("PID12345", child(root, SAMPLE_NS, "ID").getTextContent());

    root = xml(transform(s_meta, "sample_map.xml", "mapped")).getDocumentElement();
    // "mapped" leaves out the UNMAPPED element entirely.
    assertNull(child(root, SAMPLE_NS, "UNMAPPED"));
    assertEquals("M", child(root, SAMPLE_NS, "SEX").getTextContent());
  }

  @Test
  public void generatedStylesheetsMapBetweenTheSeededDocumentsBothWays() throws Exception
  {
    String toSample = generate("sample_map.xml", "ordcmmp.xml");
    // The generated stylesheet must give text exactly equal to the stored stylesheet's output for
    // the same input.
    String sample = apply(toSample, s_meta);
    assertEquals(transform(s_meta, "sample_map.xml", "ALL"), sample);

    String back = apply(generate("ordcmmp.xml", "sample_map.xml"), sample);
    Element root = xml(back).getDocumentElement();
    assertEquals(MD_NS, root.getNamespaceURI());
    assertEquals("DICOM_OBJECT", root.getLocalName());
    Map<String, String> before = topValues(xml(s_meta).getDocumentElement());
    Map<String, String> after = topValues(root);
    // 00081140 is not compared as a whole; only its UID is checked, which after the round trip is
    // found under the top-level key 00081155.
    before.remove("00081140");
    for (Map.Entry<String, String> e : before.entrySet())
      assertEquals(e.getKey(), e.getValue(), after.get(e.getKey()));
    assertEquals("1.2.826.0.1.3680043.2.1143.9.9", after.get("00081155"));
  }

  @Test
  public void sourceDocumentWithoutMappedElementKeepsItsMappedValues() throws Exception
  {
    DicomRepos.getRepos().checkDataModel();
    DicomMappingDoc def = DicomContext.getContext().getMappingDocument("ordcmmp.xml");
    // A mapping document built in memory with two paths, one of them the nested tag path
    // 00081140.00081155.
    DicomMappingDoc flat = new DicomMappingDoc(90, "flat.xml", 23, "urn:flat", "FLAT", null, null, null);
    flat.addMappingPath(new DicomMappingPath("00100020", "PATIENT/ID", 0, 0, 1, 0, 1, 0));
    flat.addMappingPath(new DicomMappingPath("00081140.00081155", "REF/UID", 0, 0, 1, 0, 1, 0));
    // DicomXSLTGen takes the source layout first and the destination second, the reverse of
    // generate's argument order.
    String flatDoc = apply(print(new DicomXSLTGen(def, flat)), s_meta);
    assertEquals("PID12345", child(xml(flatDoc).getDocumentElement(), "urn:flat", "ID").getTextContent());

    // Maps the flat document back to the ordcmmp layout; both mapped values must come back under
    // their tags.
    Map<String, String> back = topValues(xml(apply(print(new DicomXSLTGen(flat, def)), flatDoc)).getDocumentElement());
    assertEquals("PID12345", back.get("00100020"));
    assertEquals("1.2.826.0.1.3680043.2.1143.9.9", back.get("00081155"));
    assertEquals("Doe^John", back.get("00100010").replaceFirst("^DoeJohn", ""));
  }

  static String print(DicomXSLTGen gen) throws Exception
  {
    StringWriter sw = new StringWriter();
    gen.printXSLT(new PrintWriter(sw));
    return sw.toString();
  }

  @Test
  public void unknownMappingDocumentAndNonXmlInputAreRefused() throws Exception
  {
    // The output CLOB is preset, so the test can show that a failed transform leaves it untouched.
    CLOB[] out = {new CLOB("previous")};
    String[] err = new String[1];
    assertEquals(53250, DicomXSLTAdapter.transform(new CLOB(s_meta), "nosuch.xml", "ALL", out, err));
    assertEquals("previous", text(out[0]));
    // Input that is not XML gives its own return code, and the message carries the inner code
    // <53924>.
    assertEquals(53920, DicomXSLTAdapter.transform(new CLOB("not xml"), "sample_map.xml", "ALL", out, err));
    assertTrue(err[0], err[0].contains("<53924>"));
    // An unknown destination document makes generate fail, with the message naming the null
    // destination document.
    assertTrue(DicomXSLTAdapter.generate("nosuch.xml", "ordcmmp.xml", out, err) != 0);
    assertTrue(err[0], err[0].contains("dest mapping doc is null"));
  }
}
