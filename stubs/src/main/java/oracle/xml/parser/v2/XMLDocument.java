// Stand-in for the outside XML parser's DOM document: a Xerces document whose factories make only XMLNode nodes.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLDocument extends DocumentImpl implements XMLNode
{
  public XMLDocument()
  {
  }

  public Element createElement(String name)
  {
    return new XMLElement(this, name);
  }

  public Element createElementNS(String ns, String qname)
  {
    return new XMLElement(this, ns, qname);
  }

  public Attr createAttribute(String name)
  {
    return new XMLAttr(this, name);
  }

  public Attr createAttributeNS(String ns, String qname)
  {
    return new XMLAttr(this, ns, qname);
  }

  public Text createTextNode(String data)
  {
    return new XMLText(this, data);
  }

  public Comment createComment(String data)
  {
    return new XMLComment(this, data);
  }

  public CDATASection createCDATASection(String data)
  {
    return new XMLCDATA(this, data);
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data)
  {
    return new XMLPI(this, target, data);
  }

  static class XMLText extends TextImpl implements XMLNode
  {
    XMLText(CoreDocumentImpl doc, String data) { super(doc, data); }
  }

  static class XMLComment extends CommentImpl implements XMLNode
  {
    XMLComment(CoreDocumentImpl doc, String data) { super(doc, data); }
  }

  static class XMLCDATA extends CDATASectionImpl implements XMLNode
  {
    XMLCDATA(CoreDocumentImpl doc, String data) { super(doc, data); }
  }

  static class XMLPI extends ProcessingInstructionImpl implements XMLNode
  {
    XMLPI(CoreDocumentImpl doc, String target, String data) { super(doc, target, data); }
  }
}
