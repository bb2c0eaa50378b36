/*
 * Turns one mapped destination field into XSLT. printNode first binds a variable to the source
 * XPath. When a position XPath was also given, it adds a choose that uses the position XPath only
 * if the plain variable selects nothing. It then delegates to printElement, which writes the
 * element with its optional definer, tag and name attributes, an optional xsi:nil test, and an
 * apply-templates in "copy" mode. All of this state is set once in the constructor and only read
 * afterwards.
 */
package oracle.ord.dicom.xslt;

import java.io.IOException;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.DicomUtil;

/**
 * class DicomXSLTTreeLeaf represent a leaf node for a mapped field
 * in the XML document tree
 */
class DicomXSLTTreeLeaf extends DicomXSLTTreeNode
{
  private static final int ASSERT_CODE = DicomException.DICOM_EXCEPTION_XSLT_GENERATE;

  private int      m_index;
  private String   m_tag;
  private String   m_definer;
  private String   m_name;
  private String   m_xpath;
  private String   m_xpathPos;
  private boolean  m_occurs;
  private boolean  m_notEmpty;
  private boolean  m_writeTag;
  private boolean  m_writeDefiner;
  private boolean  m_writeName;

  /**
   * constructor
   */
  DicomXSLTTreeLeaf(int index, String nodeName, String tag, String definer,
                    String name, String xpath, String xpathPos, boolean occurs,
                    boolean notEmpty, boolean writeTag, boolean writeDefiner,
                    boolean writeName)
  {
    super(nodeName);
    DicomUtil.assertNullOrSpaces(tag, "Tree leaf tag", ASSERT_CODE);
    DicomUtil.assertNullOrSpaces(definer, "Tree leaf definer", ASSERT_CODE);
    DicomUtil.assertNullOrSpaces(name, "Tree leaf name", ASSERT_CODE);
    DicomUtil.assertNullOrSpaces(xpath, "Tree leaf xpath", ASSERT_CODE);

    m_index = index;
    m_tag = tag;
    m_occurs = occurs;
    m_notEmpty = notEmpty;
    m_writeTag = writeTag;
    m_writeDefiner = writeDefiner;
    m_writeName = writeName;
    m_definer = definer;
    m_name = name;
    m_xpath = xpath;
    m_xpathPos = xpathPos;
  }

  /**
   * print the mapped field node and checks the "occurs" attribute and
   * whether to include schema instance attributes.
   * If a position XPath exists, it is used when the plain XPath selects
   * nothing.
   */
  void printNode(DicomXSLTWriter writer, boolean withSchema) throws IOException
  {
    // For example, tag "00100010" with index 3 gives "tag00100010_3". The index keeps two leaves
    // that share a tag from declaring the same variable name, as long as their indexes differ.
    String tag = "tag" + m_tag + "_" +  m_index;

    writer.writeVariable(tag, m_xpath);

    if (m_xpathPos != null)
    {
      String tagPos = tag + "_p";
      writer.writeChoose();
      // The position variable is declared only inside this when branch, so its XPath is evaluated
      // only when the plain one selected nothing.
      writer.writeWhen("fn:empty($" + tag + ")");
      writer.writeVariable(tagPos, m_xpathPos);
      printElement(writer, withSchema, tagPos);
      writer.writeEndWhen();
      writer.writeOtherwise();
      printElement(writer, withSchema, tag);
      writer.writeEndOtherwise();
      writer.writeEndChoose();
    }
    else
    {
      printElement(writer, withSchema, tag);
    }
  }

  /**
   * print a leaf node in an element
   */
  private void printElement(DicomXSLTWriter writer, boolean withSchema, String tag)
    throws IOException
  {
    // With occurs false, the whole element is wrapped in an if, so nothing is written when the
    // source selects no node. The matching writeEndIf near the end of this method must stay in
    // step with this one.
    if (!m_occurs)
    {
      writer.writeIf("fn:exists($" + tag + ")");
    }

    // if the last node of the xpath is an ITEM, copy the node itself;
    // otherwise, copy its children
    final boolean hasNoChildren = m_xpath.lastIndexOf("ITEM") >
                                  m_xpath.lastIndexOf('/');

    writer.writeElement(getNodeName());

    if (m_writeDefiner)
    {
      writer.writeAttribute("definer", null, m_definer);
    }
    if (m_writeTag)
    {
      writer.writeAttribute("tag", null, m_tag);
    }
    if (m_writeName)
    {
      writer.writeAttribute("name", null, m_name);
    }

    // The nil check runs only when the field may be empty and the output carries schema
    // attributes.
    if (!m_notEmpty && withSchema)
    {
      String nodeName = getLastNodeName(m_xpath);

      boolean isContainer = false;
      // For these four node names only the absence of child nodes counts as empty. Every other
      // node is also empty when its string value is ''.
      if ("ITEM".equals(nodeName))
      {
        isContainer = true;
      }
      else if ("SEQUENCE".equals(nodeName))
      {
        isContainer = true;
      }
      else if ("PERSON_NAME".equals(nodeName))
      {
        isContainer = true;
      }
      else if ("AGE_STRING".equals(nodeName))
      {
        isContainer = true;
      }

      if (isContainer)
      {
        writer.writeIf("fn:empty($" + tag + "/node())");
      }
      else
      {
        writer.writeIf("fn:empty($" + tag + "/node()) or " +
                       "fn:data($" + tag + ") = ''");
      }
      // The attribute is written inside the if, so xsi:nil="true" appears only when that emptiness
      // test holds.
      writer.writeAttribute("xsi:nil", "xs:boolean", "true");
      writer.writeEndIf();
    }

    // hasNoChildren is true when "ITEM" occurs after the last '/' in m_xpath, as in
    // "n1:A/n1:ITEM[...]". In that case the selected node itself is copied; otherwise only its
    // children are. The test always looks at m_xpath, even when tag names the position variable.
    if (hasNoChildren)
    {
      writer.writeApplyTemplates("$" + tag, "copy");
    }
    else
    {
      writer.writeApplyTemplates("$" + tag + "/node()", "copy");
    }

    writer.writeEndElement(getNodeName());

    if (!m_occurs)
    {
      writer.writeEndIf();
    }
  }

  private String getLastNodeName(String xpathName)
  {
    if (xpathName == null)
    {
      return null;
    }

    // Returns the text between the last "n1:" and the next '[', or the end of the string if there
    // is no '['. For example, "n1:A/n1:PERSON_NAME[@tag=...]" yields "PERSON_NAME"; the 3 skips
    // the "n1:" prefix.
    int lastPrefixInd = xpathName.lastIndexOf("n1:");
    int firstBrkInd = xpathName.indexOf("[", lastPrefixInd);

    if (firstBrkInd < 0)
    {
      firstBrkInd = xpathName.length();
    }

    return xpathName.substring(lastPrefixInd + 3, firstBrkInd);
  }
}
