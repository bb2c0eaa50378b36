// Stand-in for the outside XML parser's DOM parser: a namespace-aware JAXP parse imported into a new XMLDocument.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.xml.parser.schema.XMLSchema;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DOMParser
{
  private boolean m_preserveWhitespace = true;
  private ErrorHandler m_errorHandler;
  private XMLDocument m_doc;

  /** No bundled document is read with a schema (mode 3, with setXMLSchema), so modes change nothing. */
  public void setValidationMode(int mode)
  {
  }

  public void setPreserveWhitespace(boolean preserve)
  {
    m_preserveWhitespace = preserve;
  }

  public void setErrorHandler(ErrorHandler handler)
  {
    m_errorHandler = handler;
  }

  /**
   * The schema is ignored and no validation happens, whereas the real parser validates against it
   * in schema validation mode.
   */
  public void setXMLSchema(XMLSchema schema)
  {
  }

  public void parse(InputStream in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public void parse(Reader in) throws SAXException, IOException
  {
    parse(new InputSource(in));
  }

  public XMLDocument getDocument()
  {
    return m_doc;
  }

  private void parse(InputSource in) throws SAXException, IOException
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(true);
    Document src;
    try
    {
      DocumentBuilder db = dbf.newDocumentBuilder();
      db.setErrorHandler(m_errorHandler);
      src = db.parse(in);
    }
    catch (ParserConfigurationException e)
    {
      throw new SAXException(e);
    }
    XMLDocument doc = new XMLDocument();
    for (Node n = src.getFirstChild(); n != null; n = n.getNextSibling())
      doc.appendChild(doc.importNode(n, true));
    if (!m_preserveWhitespace)
      dropWhitespace(doc);
    m_doc = doc;
  }

  private static void dropWhitespace(Node parent)
  {
    Node n = parent.getFirstChild();
    while (n != null)
    {
      Node next = n.getNextSibling();
      if (n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
        parent.removeChild(n);
      else
        dropWhitespace(n);
      n = next;
    }
  }
}
