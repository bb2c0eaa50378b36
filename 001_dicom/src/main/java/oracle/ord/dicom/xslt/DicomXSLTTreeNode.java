/*
 * A named element in the XSLT output tree with children kept in insertion order. Builders append
 * children with addLastChild and check getLastChild to reuse a sibling of the same name. printNode
 * writes the element, recurses into the children in order, then closes it.
 */
package oracle.ord.dicom.xslt;

import java.io.IOException;
import java.util.Vector;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.DicomUtil;

/**
 * node for the XSLT tree
 */
class DicomXSLTTreeNode
{
  private String             m_nodeName;
  private Vector<DicomXSLTTreeNode> m_children;

  /**
   * constructor
   */
  DicomXSLTTreeNode(String nodeName)
  {
    // A blank name is rejected because the name is written out as an element name.
    DicomUtil.assertNullOrSpaces(nodeName,
      "Tree node name", DicomException.DICOM_EXCEPTION_XSLT_GENERATE);

    m_nodeName = nodeName;
    m_children = new Vector<DicomXSLTTreeNode>();
  }

  /**
   * return name of node
   */
  String getNodeName()
  {
    return m_nodeName;
  }

  /**
   * return children of node
   */
  Vector getChildren()
  {
    return m_children;
  }

  DicomXSLTTreeNode getLastChild()
  {
    // Returns null for a node with no children, which tells callers to create a new child rather
    // than reuse one.
    if (m_children.isEmpty())
    {
      return null;
    }
    else
    {
      return m_children.get(m_children.size() - 1);
    }
  }

  void addLastChild(DicomXSLTTreeNode child)
  {
    m_children.add(child);
  }

  /**
   * recursively print tree from this node (inclusive)
   */
  void printNode(DicomXSLTWriter writer, boolean withSchema) throws IOException
  {
    writer.writeElement(m_nodeName);

    for (int i = 0; i < m_children.size(); ++i)
    {
      DicomXSLTTreeNode child = m_children.get(i);
      child.printNode(writer, withSchema);
    }

    writer.writeEndElement(m_nodeName);
  }

}
