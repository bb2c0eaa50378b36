// Stand-in for the outside XML parser's node type: the common interface of every node an XMLDocument makes.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public interface XMLNode extends Node
{
  default Node selectSingleNode(String xpath, final NSResolver r) throws XSLException
  {
    XPath xp = XPathFactory.newDefaultInstance().newXPath();
    xp.setNamespaceContext(new NamespaceContext()
    {
      public String getNamespaceURI(String prefix)
      {
        String uri = r.resolveNamespacePrefix(prefix);
        return uri == null ? XMLConstants.NULL_NS_URI : uri;
      }
      public String getPrefix(String uri) { return null; }
      public java.util.Iterator<String> getPrefixes(String uri) { return null; }
    });
    try
    {
      return (Node) xp.evaluate(xpath, this, XPathConstants.NODE);
    }
    catch (XPathExpressionException e)
    {
      throw new XSLException(e.getMessage(), e);
    }
  }

  default String getText()
  {
    return getTextContent();
  }

  default void print(Writer out) throws IOException
  {
    print(out, null);
    out.flush();
  }

  default void print(OutputStream out) throws IOException
  {
    print(null, out);
    out.flush();
  }

  private void print(Writer chars, OutputStream bytes) throws IOException
  {
    Document doc = this instanceof Document ? (Document) this : getOwnerDocument();
    DOMImplementationLS ls = (DOMImplementationLS) doc.getImplementation();
    LSSerializer s = ls.createLSSerializer();
    if (!(this instanceof Document))
      s.getDomConfig().setParameter("xml-declaration", false);
    LSOutput o = ls.createLSOutput();
    o.setCharacterStream(chars);
    o.setByteStream(bytes);
    o.setEncoding("UTF-8");
    if (!s.write(this, o))
      throw new IOException("cannot serialize " + getNodeName());
  }
}
