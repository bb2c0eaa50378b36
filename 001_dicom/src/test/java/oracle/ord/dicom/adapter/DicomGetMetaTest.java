/*
 * Drives DicomGetMetaAdapter.getDicomProperties with sample DICOM sources from TestData, passed as
 * BLOBs or BFILEs. Each call writes its XML into a one-element CLOB array, and its UIDs, extension
 * BLOB and error text into other one-element arrays. A return of 0 is success; any other return
 * pairs a code with text in err[0], which the assertions also use as their failure message.
 * Results are parsed back with DicomAdapter.getXMLDoc and read through TestData.topValues, keyed
 * by eight-digit hex tag. The cases cover full and mapped modes with the default and a sample
 * mapping document, a tag-list overload, and rebuilding an object from the XML plus the extension
 * BLOB.
 */
package oracle.ord.dicom.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static oracle.ord.dicom.TestData.MD_NS;
import static oracle.ord.dicom.TestData.SAMPLE_NS;
import static oracle.ord.dicom.TestData.bfile;
import static oracle.ord.dicom.TestData.text;
import static oracle.ord.dicom.TestData.topValues;

import java.util.Map;

import oracle.ord.dicom.TestData;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.junit.Test;
import org.w3c.dom.Element;

/** Metadata extraction as the database called it: DicomGetMetaAdapter.getDicomProperties. */
public class DicomGetMetaTest
{
  @Test
  public void allWithDefaultDocGivesFullMetadataUidsAndExtensionBlobReadBackOnXmlRoute() throws Exception
  {
    BLOB src = TestData.blob("evrle.dcm");
    // Starts with text that is not XML, so the later parse succeeds only if the adapter's output
    // wholly replaces this content.
    CLOB[] xml = {new CLOB("stale content that is longer than nothing")};
    // Out-parameters: the adapter fills element 0 of each.
    String[] series = new String[1], study = new String[1], inst = new String[1], cls = new String[1];
    BLOB[] ext = {new BLOB()};
    String[] err = new String[1];
    // The leading 1 asks for the UID and extension outputs; the calls below that pass 0 give null
    // for all of those arrays.
    assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(1, src, "ALL", "ordcmmp.xml", xml, series,
                                                                  study, inst, cls, ext, err));
    assertEquals("1.2.826.0.1.3680043.2.1143.3", series[0]);
    assertEquals("1.2.826.0.1.3680043.2.1143.2", study[0]);
    assertEquals("1.2.826.0.1.3680043.2.1143.1.1.1", inst[0]);
    assertEquals("1.2.840.10008.5.1.4.1.1.7", cls[0]);
    // The extension BLOB is filled alongside the XML, and the object is rebuilt from both further
    // on.
    assertTrue(ext[0].length() > 0);

    XMLDocument doc = DicomAdapter.getXMLDoc(xml[0], "metadata");
    assertEquals(MD_NS, doc.getDocumentElement().getNamespaceURI());
    assertEquals("DICOM_OBJECT", doc.getDocumentElement().getLocalName());
    Map<String, String> v = topValues(doc.getDocumentElement());
    assertEquals("private value", v.get("00091010"));
    assertEquals("PID12345", v.get("00100020"));
    // In full mode, the sequence tag 00081140 and the pixel data tag are both listed at top level.
    assertTrue(v.containsKey("00081140") && v.containsKey("7FE00010"));

    // method 1: the object comes from the XML and the extension BLOB, not from the binary
    BLOB copy = new BLOB();
    // The binary source is null, so the object can only come from xml[0] and ext[0]; copy ends up
    // with as many bytes as the extension BLOB.
    DicomObj fromXml = DicomAdapter.createDicomObject(1, (BLOB) null, xml[0], ext[0], copy,
                                                      DicomAllAttrLPG.getInstance(), false);
    DicomObj fromBin = TestData.parse(TestData.blob("evrle.dcm"));
    assertEquals(inst[0], fromXml.getSOPInstanceUID());
    assertEquals(16, fromXml.getRows());
    // The rebuilt object's pixel data value matches the one from parsing the file directly, so the
    // XML route keeps that value.
    assertEquals(fromBin.getPixelData(), fromXml.getPixelData());
    assertEquals(ext[0].length(), copy.length());
    // a document that is not XML is refused
    try
    {
      DicomAdapter.getXMLDoc(new CLOB("not xml"), "test doc");
      fail();
    }
    catch (DicomException e)
    {
      // A parse failure surfaces as a DicomException carrying this code, not as a return value.
      assertEquals(53924, e.getErrorCode());
    }
  }

  @Test
  public void mappedModeWithOtherDocGivesOnlyMappedAttributesInItsLayout() throws Exception
  {
    CLOB[] xml = {new CLOB("")};
    String[] err = new String[1];
    // A BFILE source works here too, and with the flag at 0 the UID and extension arrays may be
    // null.
    assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(0, bfile("evrle.dcm"), "mapped", "sample_map.xml",
                                                                  xml, null, null, null, null, null, err));
    Element root = DicomAdapter.getXMLDoc(xml[0], "mapped").getDocumentElement();
    assertEquals(SAMPLE_NS, root.getNamespaceURI());
    assertEquals("DICOM_SAMPLE", root.getLocalName());
    // Only the MAPPED section is written in mapped mode; there is no unmapped sibling.
    assertEquals(1, root.getChildNodes().getLength());
    Element mapped = (Element) root.getFirstChild();
    assertEquals("MAPPED", mapped.getLocalName());
    assertEquals("PID12345", mapped.getElementsByTagNameNS(SAMPLE_NS, "ID").item(0).getTextContent());
    assertEquals("1.2.826.0.1.3680043.2.1143.9.9",
                 mapped.getElementsByTagNameNS(SAMPLE_NS, "REFERENCED_SOP_INSTANCE_UID").item(0).getTextContent());
    // The definer attribute comes through onto the mapped element.
    assertEquals("ACME 1.1", ((Element) mapped.getElementsByTagNameNS(SAMPLE_NS, "SCAN_LABEL").item(0))
                               .getAttribute("definer"));
  }

  @Test
  public void otherDocWithAllModeAddsTheUnmappedSectionAndDefaultDocInMappedModeStaysInItsLayout() throws Exception
  {
    CLOB[] xml = {new CLOB("")};
    String[] err = new String[1];
    // The same mapping document in ALL mode adds an UNMAPPED section after the mapped one.
    assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(0, TestData.blob("evrle.dcm"), "ALL",
                              "sample_map.xml", xml, null, null, null, null, null, err));
    Element root = DicomAdapter.getXMLDoc(xml[0], "all").getDocumentElement();
    Element unmapped = (Element) root.getElementsByTagNameNS(SAMPLE_NS, "UNMAPPED").item(0);
    assertNotNull(unmapped);
    String s = text(xml[0]);
    assertTrue(s.contains("tag=\"00080008\""));
    // a mapped tag is not repeated in the unmapped section
    assertFalse(s.replaceFirst("tag=\"00100020\"", "").contains("tag=\"00100020\""));

    // "mapped" with the default document: its stylesheet over the mapped tags plus the mandatory ones
    assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(0, bfile("evrle.dcm"), "mapped", "ordcmmp.xml",
                                                                  xml, null, null, null, null, null, err));
    XMLDocument doc = DicomAdapter.getXMLDoc(xml[0], "mapped default");
    assertEquals(MD_NS, doc.getDocumentElement().getNamespaceURI());
    // The schema location attribute is bound to the XML Schema instance namespace, so the prefix
    // is declared.
    assertEquals("http://www.w3.org/2001/XMLSchema-instance",
                 doc.getDocumentElement().getAttributeNode("xsi:schemaLocation").getNamespaceURI());
    Map<String, String> v = topValues(doc.getDocumentElement());
    assertTrue(v.containsKey("00080018"));
    // In mapped mode with the default document, attributes outside that document's mapping are
    // left out, even though 00100020 is present in full mode.
    assertNull(v.get("00100020"));
  }

  @Test
  public void tagListGivesListedAndMandatoryAttributesAndRefusesMalformedTags() throws Exception
  {
    CLOB[] xml = {new CLOB("")};
    String[] err = new String[1];
    // Four-argument overload: source, tag list, output CLOB, error. Entries are colon-separated;
    // the second is a dot-joined pair, and its top-level tag 00081140 appears in the result.
    assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(TestData.blob("evrle.dcm"),
                                                                  "00100020:00081140.00081155", xml, err));
    Map<String, String> v = topValues(DicomAdapter.getXMLDoc(xml[0], "tags").getDocumentElement());
    assertEquals("PID12345", v.get("00100020"));
    assertTrue(v.containsKey("00081140"));
    // These attributes are added although not listed, so a tag list never drops them.
    assertTrue(v.containsKey("00080018") && v.containsKey("0020000D") && v.containsKey("00020010"));
    assertFalse(v.containsKey("00100010"));
    assertFalse(v.containsKey("00091010"));


    // A non-hex digit in a tag gives 53406 and names the bad tag in the message.
    assertEquals(53406, DicomGetMetaAdapter.getDicomProperties(TestData.blob("evrle.dcm"), "0010001G", xml, err));
    assertEquals("Invalid attribute tag <0010001G>", err[0]);
    // An empty entry between two colons gives 53820, with the inner code 53822 embedded in the
    // message.
    assertEquals(53820, DicomGetMetaAdapter.getDicomProperties(bfile("evrle.dcm"), "00100010::0010", xml, err));
    assertTrue(err[0], err[0].contains("<53822>"));
  }
}
