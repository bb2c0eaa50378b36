package oracle.ord.dicom;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Test inputs: the DICOM files under src/test/resources/dcm as BLOBs and BFILEs, parsed the way the adapters parse
 * them, and the walks that read values out of the metadata XML.
 */
public final class TestData
{
  public static final String MD_NS = "http://xmlns.oracle.com/ord/dicom/metadata_1_0";
  public static final String SAMPLE_NS = "urn:example:dicom:sample_map";

  public static byte[] bytes(String name) throws Exception
  {
    // A missing resource gives a null stream, and the test fails with NullPointerException.
    try (InputStream is = TestData.class.getResourceAsStream("/dcm/" + name))
    {
      return is.readAllBytes();
    }
  }

  public static BLOB blob(String name) throws Exception
  {
    return new BLOB(bytes(name));
  }

  public static BFILE bfile(String name) throws Exception
  {
    // Requires the resource to be a plain file, not an entry inside a jar.
    return new BFILE(new File(TestData.class.getResource("/dcm/" + name).toURI()));
  }

  public static String text(CLOB c) throws Exception
  {
    // CLOB positions start at 1; the int cast limits this to 2 GB of text.
    return c.getSubString(1, (int) c.length());
  }

  public static DicomObj parse(BLOB b) throws Exception
  {
    DicomObj obj = new DicomObj(new DicomInputStream(new BlobInputStream(b)));
    // The all-attributes tag list makes every attribute get parsed, as the comparisons need.
    obj.setDefaultTagList(DicomAllAttrLPG.getInstance());
    obj.parseInputStream();
    return obj;
  }

  /** tag -> text of the children of e that carry a tag attribute (first one of each tag). */
  public static Map<String, String> topValues(Element e)
  {
    Map<String, String> m = new TreeMap<String, String>();
    // Looks only at direct children; later elements with an already seen tag are ignored.
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && !((Element) n).getAttribute("tag").isEmpty()
          && !m.containsKey(((Element) n).getAttribute("tag")))
        m.put(((Element) n).getAttribute("tag"), n.getTextContent());
    return m;
  }

  /**
   * tag#number (inside items: parent tag/item number/...) -> text of every element of the metadata XML but the meta
   * group's; with withOffset, of the meta group's too, each followed by @offset+length.
   */
  public static Map<String, String> values(Document doc, boolean withOffset)
  {
    Map<String, String> m = new TreeMap<String, String>();
    collect(doc.getDocumentElement(), "", m, withOffset);
    return m;
  }

  private static void collect(Element e, String prefix, Map<String, String> m, boolean withOffset)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (!(n instanceof Element))
        continue;
      Element c = (Element) n;
      String tag = c.getAttribute("tag");
      // Example: number 1 inside sequence 00081140 prefixes "00081140/1/". An element without a
      // number attribute gets an empty one, hence keys like "00100030#".
      if (c.getLocalName().equals("ITEM"))
        collect(c, prefix + "/" + c.getAttribute("number") + "/", m, withOffset);
      else if (c.getLocalName().equals("SEQUENCE"))
        collect(c, prefix + tag, m, withOffset);
      else if (!tag.isEmpty() && (withOffset || !tag.startsWith("0002")))
        m.put(prefix + tag + "#" + c.getAttribute("number"),
              c.getTextContent() + (withOffset ? "@" + c.getAttribute("offset") + "+" + c.getAttribute("length") : ""));
    }
  }
}
