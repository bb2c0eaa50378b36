// Stand-in for the outside XML parser's DOM element.
package oracle.xml.parser.v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements XMLNode
{
  XMLElement(CoreDocumentImpl doc, String name)
  {
    super(doc, name);
  }

  XMLElement(CoreDocumentImpl doc, String ns, String qname)
  {
    super(doc, ns, qname);
  }

  /** The direct element children with this local name in namespace ns. */
  public NodeList getChildrenByTagName(String name, String ns)
  {
    final List<Node> found = new ArrayList<Node>();
    for (Node n = getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == ELEMENT_NODE && name.equals(n.getLocalName()) && Objects.equals(ns, n.getNamespaceURI()))
        found.add(n);
    return new NodeList()
    {
      public Node item(int i) { return i < found.size() ? found.get(i) : null; }
      public int getLength() { return found.size(); }
    };
  }
}
