package oracle.ord.dicom.xslt;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;

/**
 * class DicomXSLTTreeRoot represents the root node/ancestor of the tree.
 */
class DicomXSLTTreeRoot extends DicomXSLTTreeNode
{
  private static Logger s_logger =
    Logger.getLogger(DicomXSLTTreeRoot.class.getName());

  private String m_namespace;
  private String m_unmappedRootName;

  private Hashtable m_unmappedXPaths;
  private String m_unmappedXPathPrefix;

  private String m_unmappedToMappedTags;

  /**
   * constructor
   */
  DicomXSLTTreeRoot(String nodeName, String ns, String unmappedRootName,
                   String xPathPrefix)
  {
    super(nodeName);
    m_namespace = ns;
    m_unmappedXPathPrefix = xPathPrefix;
    m_unmappedXPaths = null;
    m_unmappedToMappedTags = null;
    m_unmappedRootName = unmappedRootName;
  }

  /**
   * set unmapped xpath after all mapped nodes inserted in tree.
   */
  void setUnmappedXPaths(Hashtable xPaths)
  {
    m_unmappedXPaths = xPaths;
  }

  void setUnmappedToMappedTags(String unmappedToMappedTags)
  {
    m_unmappedToMappedTags = unmappedToMappedTags;
  }

  /**
   * Method: recursively print mapped and unmapped.
   * All mapped nodes are printed under the root node. The unmapped
   * section is printed unless $option is 'MAPPED'; if the unmapped root
   * name is not empty, the unmapped fields are placed under a node with
   * that name, otherwise right under the root.
   * With schema, the root carries an xsi:schemaLocation attribute built
   * from the namespace.
   */
  void printNode(DicomXSLTWriter writer, boolean withSchema) throws IOException
  {
    s_logger.finest("DicomXSLTTreeRoot printNode");

    /* Print all mapped nodes */

    writer.writeVariable("unmappedToMapped", "xs:string*",
                                  m_unmappedToMappedTags);

    writer.writeElement(getNodeName());

    if (withSchema)
    {
      writer.writeAttribute("xsi:schemaLocation", null,
                       m_namespace + " " + m_namespace);
    }

    s_logger.finest("DicomXSLTTreeRoot printNode: writing mapped section");

    Vector children = getChildren();
    for (int i = 0; i < children.size(); ++i)
    {
      DicomXSLTTreeNode child = (DicomXSLTTreeNode)children.get(i);
      child.printNode(writer, withSchema);
    }

    /* Print unmapped nodes */

    s_logger.finest("DicomXSLTTreeRoot printNode: writing unmapped section");

    writer.writeIf("$option!='MAPPED'");

    if (!DicomUtil.isNullOrSpaces(m_unmappedRootName))
    {
      writer.writeElement(m_unmappedRootName);
    }

    DicomContext context = DicomContext.getContext();
    DicomAttrTag tag = null;
    String xPath = null;

    // Called before setUnmappedXPaths, this would throw because the table is still null.
    Enumeration paths = m_unmappedXPaths.keys();
    while (paths.hasMoreElements())
    {
      s_logger.finest("DicomXSLTTreeRoot printNode: unmapped section is from " +
                  "mapped section");

      // Each key is a locator path; the element is written for its last tag.
      DicomLocatorPath key = (DicomLocatorPath)paths.nextElement();
      tag = key.convertToAttrTags().lastElement();

      String tagHex = tag.getAttrTagInHex();

      xPath = (String)m_unmappedXPaths.get(key);

      // get dictionary information for unmapped tag
      DicomDictAttr daInfo = context.getDictAttr(tag);

      // The dictionary entry is used with no null check, so every key must have one.
      writer.writeElement(daInfo.getDatatypeName());
      writer.writeAttribute("tag", null, tagHex);
      writer.writeAttribute("definer", null, daInfo.getDefinerName());
      writer.writeAttribute("name", null, daInfo.getName());

      // The dictionary id keeps this variable name apart from the leaf variables, which use an
      // index instead.
      String unmappedTag = "tag" + tagHex + "_" + daInfo.getDaId();

      writer.writeVariable(unmappedTag, xPath);
      writer.writeApplyTemplates("$" + unmappedTag + "/node()", "copy");
      writer.writeEndElement(daInfo.getDatatypeName());
    }

    s_logger.finest("DicomXSLTTreeRoot printNode: unmapped section is from " +
                "unmapped section");

    // 'ALL' copies every unmapped node and 'STANDARD' only those with definer 'DICOM'; 'MAPPED'
    // skips this whole section because of the enclosing if.
    writer.writeIf("$option='ALL'");
    printForEach(writer, false);
    writer.writeEndIf();

    writer.writeIf("$option='STANDARD'");
    printForEach(writer, true);
    writer.writeEndIf();

    if (!DicomUtil.isNullOrSpaces(m_unmappedRootName))
    {
      writer.writeEndElement(m_unmappedRootName);
    }
    writer.writeEndIf();

    writer.writeEndElement(getNodeName());
  }

  private void printForEach(DicomXSLTWriter writer, final boolean bStdTagsOnly)
    throws IOException
  {

    String forEach = m_unmappedXPathPrefix + "node()";
    if (bStdTagsOnly)
    {
      forEach += "[@definer='DICOM']";
    }
    writer.writeForEach(forEach);

    writer.writeVariable("tag", "@tag");

    // Skips nodes whose tag already appears in the mapped section, so they are not written twice.
    // A plain substring test on the space-separated list.
    writer.writeIf("fn:not(fn:contains($unmappedToMapped, xs:string($tag)))");
    writer.writeApplyTemplates(".", "copy");
    writer.writeEndIf();

    writer.writeEndForEach();
  }
}
