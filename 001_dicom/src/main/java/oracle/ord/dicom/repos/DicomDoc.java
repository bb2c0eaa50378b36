package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLAttr;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

/**
 *  Base class for repository XML documents - has a lot of common functionality used
 */
public class DicomDoc
{
  private static LazyLogger s_logger =
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomDoc"));

  /**
   *  Common document namespace definitions
   */
  public static final String NS_SD =
      "http://xmlns.oracle.com/ord/dicom/standardDictionary_1_0";
  public static final String NS_PV =
      "http://xmlns.oracle.com/ord/dicom/privateDictionary_1_0";
  public static final String NS_PF =
      "http://xmlns.oracle.com/ord/dicom/preference_1_0";
  public static final String NS_UI =
      "http://xmlns.oracle.com/ord/dicom/UIDdefinition_1_0";
  public static final String NS_DT =
      "http://xmlns.oracle.com/ord/dicom/datatype_1_0";

  /**
   *  XML Schema file names
   */
  public static final String SCHEMA_SD = "ordcmsd.xsd";
  public static final String SCHEMA_PV = "ordcmpv.xsd";
  public static final String SCHEMA_PF = "ordcmpf.xsd";
  public static final String SCHEMA_UI = "ordcmui.xsd";
  public static final String SCHEMA_RDT = "ordcmrdt.xsd";

  /**
   *  XML Document names
   */
  public static final String DOC_SD = "ordcmsd.xml";
  public static final String DOC_PV = "ordcmpv.xml";
  public static final String DOC_PF = "ordcmpf.xml";
  public static final String DOC_UI = "ordcmui.xml";

  // document types
  public static final int DOCTYPE_ID_SD = 21;
  public static final int DOCTYPE_ID_PV = 22;
  public static final int DOCTYPE_ID_MP = 23;
  public static final int DOCTYPE_ID_AN = 24;
  public static final int DOCTYPE_ID_PF = 25;
  public static final int DOCTYPE_ID_UI = 26;
  public static final int DOCTYPE_ID_CT = 27;
  public static final int DOCTYPE_ID_STL = 28;

  private static DicomDocHelper s_docHelper = new DicomDocHelper();

  // ID of this document
  private int m_docId;
  // Name of this document
  private String m_docName = null;
  // Id for type of the document
  private int m_docTypeId;
  // Name of XML document to parse
  private String m_xmlDocName = null;
  // Namespace URI
  private String m_docNamespace = null;
  // XMLDocument instance for this document
  private XMLDocument m_xmlDoc = null;

  /**
   * This constructor leaves the doc id at 0 and accepts only the SD, PV, PF and UI types, since it
   * is meant for documents that are parsed from XML.
   */
  public DicomDoc(String uid, String ns, int type)
  {
    m_docName = uid;
    m_xmlDocName = uid;
    m_docNamespace = ns;

    // Any other type, including MP, AN, CT and STL, is rejected here with code 53122.
    if ((type == DOCTYPE_ID_SD) || (type == DOCTYPE_ID_PV)
        || (type == DOCTYPE_ID_PF) || (type == DOCTYPE_ID_UI))
      m_docTypeId = type;
    else
      throw new DicomRuntimeException("Unsupported" + type,
        DicomException.DICOM_EX_REPOS_BAD_DOC_TYPE_ID);
  }

  /**
   * This constructor sets no XML document name or namespace, so processDocument would look up a
   * null name.
   */
  public DicomDoc(int id, String uid, int type)
  {
    m_docId = id;
    m_docName = uid;

    if ((type == DOCTYPE_ID_SD) || (type == DOCTYPE_ID_PV)
        || (type == DOCTYPE_ID_MP) || (type == DOCTYPE_ID_PF)
        || (type == DOCTYPE_ID_AN) || (type == DOCTYPE_ID_CT)
        || (type == DOCTYPE_ID_UI) || (type == DOCTYPE_ID_STL))

      m_docTypeId = type;
    else
      throw new DicomRuntimeException("Bad docTypeId" + type,
        DicomException.DICOM_EX_REPOS_BAD_DOC_TYPE_ID);
  }

  // get methods

  public int getDocId()
  {
    return m_docId;
  }

  public String getDocName()
  {
    return m_docName;
  }

  public int getDocType()
  {
    return m_docTypeId;
  }

  public String getXmlDocName()
  {
    return m_xmlDocName;
  }

  public String getDocNamespace()
  {
    return m_docNamespace;
  }

  public XMLDocument getXMLDoc()
  {
    return m_xmlDoc;
  }

  // set methods

  /**
   * @see #getXMLDoc
   */
  protected void setXMLDoc(XMLDocument doc)
  {
    m_xmlDoc = doc;
  }

  protected void parse()
  {
    throw new DicomRuntimeException("Subclasses must implement this method",
      DicomException.DICOM_EXCEPTION_INTERNAL);
  }

  public void processDocument()
  {
    // The parsed DOM is held only while parse runs and is cleared afterwards so it is not
    // retained.
    setXMLDoc(getDOMDocument());

    if (getXMLDoc() == null)
      throw new DicomRuntimeException("Got Null parsed doc: "
          + getXmlDocName(), DicomException.DICOM_EXCEPTION_INTERNAL);

    try
    {
      // Any exception from a subclass's parse is wrapped with code 53990; the base parse always
      // throws.
      parse();
    }
    catch (Exception e)
    {
      throw new DicomRuntimeException("Document Parsing failed: ",
        e, DicomException.DICOM_EXCEPTION_INTERNAL);
    }

    // Skipped if parse throws, so after a failure the DOM stays referenced until the next call.
    setXMLDoc(null);
  }

  protected XMLDocument getDOMDocument()
  {
    try
    {
      // The message is built lazily, so the string concatenation happens only when finest logging
      // is on.
      s_logger.finest(new Lazy<String>() {
        public String force() {
          return "getDOMDocument(): " + getXmlDocName();
        }
      });

      return s_docHelper.getDOMDocument(getXmlDocName());
    }
    catch (Exception e)
    {
      s_logger.finest(new Lazy<String>() {
        public String force() {
          return "Parsing failed for: " + getXmlDocName();
        }
      });
      // The cause is folded into the message text rather than chained, so its stack trace is lost.
      throw new DicomRuntimeException("Parsing failed for: " + getXmlDocName()
          + e.getMessage(), DicomException.DICOM_EXCEPTION_INTERNAL);
    }
  }

  /**
   * Helper method to get the value of the text node described by XPath. Uses
   * the supplied node for namespace resolving and context.
   * 
   * @param node the XML node containing
   * @param xpath the XPath to the desired text node
   * @return the String value of the desired text node.
   * @throws XSLException if an XSLT error occurs
   */
  String getTextNodeValue(XMLElement node, final String xpath, NSResolver nsr)
    throws XSLException
  {
    // A null node yields null rather than an exception, unlike the name-based overload below.
    if (null == node)
      return null;

    XMLNode textNode =
      (XMLNode) node.selectSingleNode(xpath + "/text()", nsr);

    if (null == textNode)
    {
      s_logger.finest(new Lazy<String>() {
        public String force() {
          return xpath + ": is null";
        }
      });
      return null;
    }

    // Only the first matching text node is used, and surrounding whitespace is trimmed.
    return textNode.getNodeValue().trim();
  }

  /**
   * Helper method to get the value of the text node described by local name in
   * namespace.
   * 
   * @param node the XML node containing tag specified
   * @param namespace the namespace of the tag
   * @param name the local name of the tag
   * @return the String value of the desired text node
   */
  String getTextNodeValue(XMLElement node, String name, String namespace)
  {
    NodeList nouOrDaList = node.getChildrenByTagName(name, namespace);
    String groupName = null;

    // Only the first matching child counts; further children with the same name are ignored. Null
    // is returned when none exist.
    if (nouOrDaList != null && nouOrDaList.item(0) != null)
    {
      XMLElement nouOrDaEle = (XMLElement) nouOrDaList.item(0);
      groupName = nouOrDaEle.getText().trim();
    }

    return groupName;
  }

  /**
   * Helper method to get the value of an attribute with {@code attrName}
   * for an element.
   * @param node
   *   an XMLElement object whose attributes are being probed
   * @param attrName
   *   the name of the attribute whose value is returned
   * @return
   *   a trimmed String or NULL reference
   */
  String getAttributeValue(XMLElement node, String attrName)
  {
    // A missing attribute gives null; a present one is trimmed, so all-blank text gives an empty
    // string.
    XMLAttr xmlAttr = (XMLAttr) node.getAttributeNode(attrName);
    String retStr = null;

    if (xmlAttr != null)
      retStr = xmlAttr.getValue().trim();

    return retStr;
  }

  // helper methods for asserts and repository consistency checks
  /**
   * Throws an exception if the specified {@code value}
   * ({@code null} or empty) is encountered.
   * @param value
   *   a String that should be non-{@code null} and non-empty 
   * @param str
   *   a String describing the attribute represented by value  
   */
  public static void checkNull(String value, String str)
  {
    // A value of only whitespace counts as empty and fails, like null.
    if (value != null && value.trim().length() != 0) return;
    throw new DicomRuntimeException(str + " :Null or zero length",
      DicomException.DICOM_EXCEPTION_NULL_VALUE);
  }
  
  /**
   * Throws an exception if the specified {@code value} is {@code null}.
   * @param value
   *   an object that should be non-{@code null}
   * @param str
   *   a String describing the attribute represented by the value
   */
  public static void checkNull(Object value, String str)
  {
    if (value == null)
      throw new DicomRuntimeException(str + " :Null",
        DicomException.DICOM_EXCEPTION_NULL_VALUE);
  }

  /**
   * Throws an exception if the specified {@code map} is
   * {@code null} or empty.
   * @param map
   *   a HashMap object that should be non-{@code null} and non-empty 
   * @param name
   *   the name of the map for the message
   */
  public static void assertMap(HashMap map, String name)
  {
    // Both null and an empty map fail, with the caller-supplied name in the message.
    if (map == null || map.size() == 0)
      throw new DicomAssertion(name + " map is null or empty",
        DicomException.DICOM_EX_REPOS_ASSERTION);
  }

  /** 
   * Throws an exception if the specified {@code map} is
   * {@code null} or empty.
   * @param map
   *   a Map object that should be non-{@code null} and non-empty 
   * @param name
   *   the name of the map for the message
   */
  public static void assertMap(Map map, String name)
  {
    if (map == null || map.size() == 0)
      throw new DicomAssertion(name + " map is null or empty",
        DicomException.DICOM_EX_REPOS_ASSERTION);
  }

  /**
   * Throws an exception if the specified {@code list} is
   * {@code null} or empty.
   * @param list
   *   a List object that should be non-{@code null} and non-empty 
   * @param name
   *   the name of the value for the message
   */
  public static void assertList(List list, String name)
  {
    if (list == null || list.size() == 0)
      throw new DicomAssertion(name + " list is null or empty",
        DicomException.DICOM_EX_REPOS_ASSERTION);
  }

  /**
   * Throws an exception if the specified {@code str} is
   * {@code null} or empty.
   * @param str
   *   a String object that should be non-{@code null} and non-empty 
   * @param name
   *   the name of the value for the message
   */
  public static void assertStr(String str, String name)
  {
    // Unlike checkNull this throws DicomAssertion with code 53126, marking an internal consistency
    // failure rather than bad input.
    if (str == null || str.trim().length() == 0)
      throw new DicomAssertion(name + " returned null or zero length",
        DicomException.DICOM_EX_REPOS_ASSERTION);
  }

  /**
   * Used to output document information.
   * @param out
   *   the {@code PrintWriter} for output
   */
  void print(PrintWriter out)
  {
    out.println(getDocName() + ", " + getDocType() + ", " + getXmlDocName()
        + ", " + getDocNamespace());
  }

  /**
   * Used to output document information using logging.
   */
  void print()
  {
    s_logger.finest("printing DicomDoc: " + getDocId());
    s_logger.finest("docName: " + getDocName());
    s_logger.finest("docType: " + getDocType());
  }

  protected class myNSResolver implements NSResolver
  {
    public String resolveNamespacePrefix(String prefix)
    {
      // Only the dt prefix resolves; every other prefix returns null. A null prefix would throw
      // here.
      if (prefix.equals("dt"))
        return NS_DT;
      else
        return null;
    }
  }
}
