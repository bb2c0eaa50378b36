package oracle.ord.dicom.xslt;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.repos.DicomMappingDoc;
import oracle.ord.dicom.repos.DicomMappingPath;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.LazyLogger;

/**
 * class DicomXSLTGen provides methods to create XSLT document from source
 * and destination mapping documents, and print the result.
 */
public class DicomXSLTGen
{
  private static LazyLogger s_logger =
    new LazyLogger( Logger.getLogger(DicomXSLTGen.class.getName()));

  /**
   * The same assertion code is passed to every DicomUtil assert in this class, so failures raised
   * here share one code.
   */
  private static final int ASSERT_CODE = DicomException.DICOM_EXCEPTION_XSLT_GENERATE;

  /**
   * Prefix bound to the source namespace in the stylesheet header; every source XPath built here
   * uses it, and DicomXSLTTreeLeaf.getLastNodeName searches for the literal "n1:", so the two must
   * change together.
   */
  private static final String NSPREFIX = "n1";

  private String m_namespace1;     /* namespace of source mapping doc */
  private String m_rootName1;      /* root name of source mapping doc */

  private String m_namespace2;     /* namespace of dest mapping doc */
  private DicomXSLTTreeRoot m_xsltTreeRoot;


  /**
   * constructor: build the XSLT tree structure from source to dest mapping doc.
   */

  public DicomXSLTGen(DicomMappingDoc mdSource, DicomMappingDoc mdDest)
  {
    DicomUtil.assertNull(mdSource,"source mapping doc", ASSERT_CODE);
    DicomUtil.assertNull(mdDest,"dest mapping doc", ASSERT_CODE);

    m_namespace1 = mdSource.getNamespace();
    DicomUtil.assertNullOrSpaces(m_namespace1,
             "source mapping doc namespace", ASSERT_CODE);
    
    m_rootName1 = mdSource.getRootName();
    DicomUtil.assertNullOrSpaces(m_rootName1,
             "source mapping doc root name", ASSERT_CODE);

    m_namespace2 = mdDest.getNamespace();

    Hashtable htXPaths;
    // Mapped source paths, keyed by locator path, become ready-made XPaths; destination tags found
    // here reuse them, and the rest are built from tag paths in createXSLTTree.
    htXPaths = addNsToPath(mdSource.getMappedRootName(),
                           mdSource.getMappedPathObjs(), NSPREFIX);

    String unmappedXPathPrefix = "";
    String unmappedRootName = mdSource.getUnmappedRootName();
    if (!DicomUtil.isNullOrSpaces(unmappedRootName))
    {
      // Left empty when the source has no unmapped root, so unmapped XPaths and the for-each
      // select start at the template's context node.
      unmappedXPathPrefix = NSPREFIX + ":" + unmappedRootName + "/";
    }
    // The tree is built once here; printXSLT only walks it and does not rebuild it.
    m_xsltTreeRoot = createXSLTTree(htXPaths,
                                    unmappedXPathPrefix,
                                    mdDest);
  }

  /**
   * public method to print the XSLT tree to a stream; the writer is
   * closed afterwards.
   */
  public void printXSLT(PrintWriter writer) throws IOException
  {
    DicomUtil.assertNull(writer,"print writer", ASSERT_CODE);

    DicomXSLTWriter xsltWriter = new DicomXSLTWriter(writer);

    xsltWriter.writeXSLTHeader(m_namespace1, m_namespace2, NSPREFIX);
    xsltWriter.writeParam("option", "ALL");
    xsltWriter.writeCopyTemplate();
    xsltWriter.writeTemplate(NSPREFIX  + ":" + m_rootName1);
    // Schema attributes (xsi:nil, xsi:schemaLocation) are written only when the destination has a
    // namespace.
    m_xsltTreeRoot.printNode(xsltWriter, !DicomUtil.isNullOrSpaces(m_namespace2));
    xsltWriter.writeEndTemplate();
    xsltWriter.writeEndStylesheet();

    // The caller's writer is closed here, so one writer serves for a single call.
    writer.close();
  }

  /**
   * private method to find out if a tag path needs context position
   * information added to its related XPath.
   * In DICOM, a tag path can uniquely decide the name/definer/tag/content
   * of a field, unless there are possibly multiple items for a container
   * (an item number > 1 or container type tag).  For uniqueness, we need to
   * add position information to XPath for such fields.
   */
  private boolean needPositionXPath(List<DicomAttrTag> tagPath)
  {
    ListIterator it = tagPath.listIterator();
    while (it.hasNext())
    {
      DicomAttrTag tag = (DicomAttrTag)it.next();
      // Wildcard tags never force a position XPath, even when they have an item number above 1 or
      // a container type.
      if (!tag.isWildCard() &&
          (tag.getItemNum() > 1 || tag.isContainerType()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * private method to construct the string value of XPath for a list of
   * unmapped tags.
   * Ex: n1:ITEM[@tag=xs:hexBinary('00101010') and @definer='DICOM' and (@number='2')]
   */
  private String getXPathForUnmapped(List<DicomAttrTag> tagPath)
  {
    StringBuilder xpath = new StringBuilder();
    DicomDictAttr dicomDictAttr = null;

    DicomAttrTag tagAttr = null;
    String tagName = null;
    String number = null;
    ListIterator it = tagPath.listIterator();
    while (it.hasNext())
    {
      tagAttr = (DicomAttrTag)it.next();
      tagName = tagAttr.getAttrTagInHex();

      dicomDictAttr = DicomContext.getContext().getDictAttr(tagAttr);
      DicomUtil.assertNull(dicomDictAttr,
                           "Dictionary attribute for tag " + tagName,
                           ASSERT_CODE);

      String suffixPath = tagAttr.getFieldXPathSuffix(NSPREFIX + ":");

      number = "";
      // Wildcard and container tags get no number predicate and so match every item.
      if (!tagAttr.isWildCard() && !tagAttr.isContainerType())
      {
        int itemNum = tagAttr.getItemNum();
        // Item 1 also matches an element with no number attribute, so a field holding a single
        // item is still selected.
        if (itemNum == 1)
        {
          number = " and (not(@number) or @number='" + itemNum + "')";
        }
        else
        {
          number = " and (@number='" + itemNum + "')";
        }
      }

      xpath.append(NSPREFIX  + ":" + dicomDictAttr.getDatatypeName() +
                   "[@tag=xs:hexBinary('" + tagName + "')" +
                        " and @definer='" + dicomDictAttr.getDefinerName() +
                   "'" + number +
                   "]" + suffixPath);
    }

    /* if the last tag is ITEM (from implicit items in the container),
     * the last ITEM node needs to be removed, otherwise, the ITEM node
     * as the last node would contain the contents of all children nodes;
     * similarly, if the last node is terminated by '/', remove the '/'.
     */
    return postProcessPath(xpath);
  }

  /**
   * private method to construct the string value of position XPath for
   * an unmapped tag path.
   * A position XPath selects field based on its context position.
   */
  private String getXPathForUnmappedPos(List<DicomAttrTag> tagPath)
  {
    StringBuilder xpath = new StringBuilder();
    DicomDictAttr dicomDictAttr = null;

    DicomAttrTag tagAttr = null;
    String tagName = null;
    ListIterator it = tagPath.listIterator();
    while (it.hasNext())
    {
      tagAttr = (DicomAttrTag)it.next();
      tagName = tagAttr.getAttrTagInHex();

      dicomDictAttr = DicomContext.getContext().getDictAttr(tagAttr);
      DicomUtil.assertNull(dicomDictAttr,
                           "Dictionary attribute for tag " + tagName,
                           ASSERT_CODE);

      String suffixPath = tagAttr.getFieldXPathSuffixPos(NSPREFIX + ":");
      // The position form places the item selector before the tag predicate instead of comparing
      // the number attribute.
      String itemPath = tagAttr.getItemXPathSuffix(NSPREFIX + ":");

      xpath.append(NSPREFIX  + ":" + dicomDictAttr.getDatatypeName() +
                   itemPath +
                   "[@tag=xs:hexBinary('" + tagName + "')" +
                        " and @definer='" + dicomDictAttr.getDefinerName() + "'"+
                   "]" + suffixPath);
    }

    /* if the last tag is ITEM (from implicit items in the container),
     * the last ITEM node needs to be removed, otherwise, the ITEM node
     * as the last node would contain the contents of all children nodes;
     * similarly, if the last node is terminated by '/', remove the '/'.
     */
    return postProcessPath(xpath);
  }

  /* if the last tag is ITEM (from implicit items in the container),
   * the last ITEM node needs to be removed, otherwise, the ITEM node
   * as the last node would contain the contents of all children nodes;
   * similarly, if the last node is terminated by '/', remove the '/'.
   */
  private String postProcessPath(StringBuilder xpath)
  {
    String lastNodeITEM = "/" + NSPREFIX  + ":" + "ITEM"
                        + "/";
    final int lastNodeLen = lastNodeITEM.length();
    final int pathLen = xpath.length();
    // True only when the path ends with "/n1:ITEM/"; for example ".../n1:SEQUENCE[...]/n1:ITEM/"
    // loses its last 9 characters. A path that does not contain that text gives -1, which cannot
    // equal a length difference of 0 or more.
    final boolean isLastNodeITEM =
      xpath.lastIndexOf(lastNodeITEM) == (pathLen - lastNodeLen);
    final boolean isLastNodeSlash =
      xpath.lastIndexOf("/") == (pathLen - 1);
    // The ITEM check comes first because that ending also ends in '/', and only one trim is
    // applied.
    if (isLastNodeITEM)
    {
      return xpath.substring(0, xpath.length() - lastNodeLen).toString();
    }
    else if (isLastNodeSlash)
    {
      return xpath.substring(0, xpath.length() - 1).toString();
    }
    return xpath.toString();
  }

  /**
   * private method to add NS prefix to Hashtable of path objects for all
   * mapped tag paths.
   * It converts all DicomMappingPath objects into strings and places
   * them into a hash table.  The key of the table is the DicomLocatorPath
   * object, and the value is the path string prefixed with the root name
   * (if any) and with the namespace prefix inserted after every '/'.
   */
  private Hashtable<DicomLocatorPath, String> addNsToPath(String rootName,
           Hashtable<DicomLocatorPath, DicomMappingPath> htPathObjs, String namespace)
  {
    Hashtable<DicomLocatorPath, String> ret = new Hashtable<DicomLocatorPath, String>();

    // A null table or prefix gives an empty table, so every destination tag is then treated as
    // unmapped.
    if (htPathObjs == null || namespace == null)
    {
      return ret;
    }

    namespace += ":";

    // attach rootname prefix; without a root the first node still needs the namespace prefix
    String pathPrefix = namespace;
    if (!DicomUtil.isNullOrSpaces(rootName))
    {
      pathPrefix = namespace + rootName + "/";
    }

    Enumeration tagPaths = htPathObjs.keys();
    DicomLocatorPath key = null;
    while (tagPaths.hasMoreElements())
    {
      key = (DicomLocatorPath)tagPaths.nextElement();
      DicomMappingPath mapPathAttr = htPathObjs.get(key);
      StringBuffer tagPath = new StringBuffer(pathPrefix + mapPathAttr.getPath());

      // attach namespace prefix to every node following a '/'
      int index = tagPath.indexOf("/");
      // The loop runs only while a '/' is found at an index above 0, so a '/' at position 0 and
      // every '/' after it get no prefix. Each search starts past the inserted prefix. For example
      // "n1:A/B" becomes "n1:A/n1:B"; the path prefix supplies "n1:" for the first node.
      while (index > 0)
      {
        tagPath.insert(index + 1, namespace);
        index = tagPath.indexOf("/", index + 1);
      }

      ret.put(key, tagPath.toString());
    }

    return ret;
  }

  /**
   * private method to build the XSLT tree for the destination mapping doc.
   */
  private DicomXSLTTreeRoot createXSLTTree(Hashtable<DicomLocatorPath,String>
                                             htXPaths, String unmappedXPathPrefix,
                                           DicomMappingDoc mdDest)
  {
    DicomXSLTTreeRoot root =
      new DicomXSLTTreeRoot(mdDest.getRootName(), mdDest.getNamespace(),
                           mdDest.getUnmappedRootName(), unmappedXPathPrefix);

    DicomXSLTTreeNode currNode = root;

    // create mapped folder node
    String mappedRootName = mdDest.getMappedRootName();
    if (!DicomUtil.isNullOrSpaces(mappedRootName))
    {
       currNode = new DicomXSLTTreeNode(mappedRootName);
       root.addLastChild(currNode);
    }

    // Space-separated hex tags that have no mapped source path but are written into the mapped
    // section; the root later uses them to leave these tags out of the unmapped copy.
    String unmappedToMappedTags = "";

    DicomContext context = DicomContext.getContext();

    // create mapped section
    Vector destTagPaths = mdDest.getMappedTags();
    DicomUtil.assertNull( destTagPaths, "dest mapping tag vector", ASSERT_CODE);

    Hashtable desthtPathObjs = mdDest.getMappedPathObjs();
    DicomUtil.assertNull(desthtPathObjs, "dest mapping path objects", ASSERT_CODE);

    // Leaves are built in the order of the destination's mapped tags, and iTag gives each leaf's
    // XSLT variable a unique name.
    for (int iTag = 0; iTag < destTagPaths.size(); iTag++)
    {
      // destTag is a locator path
      DicomLocatorPath destTag = (DicomLocatorPath)destTagPaths.get(iTag);

      List tagPath = destTag.convertToAttrTags();

      DicomUtil.assertNull(tagPath,
                           "invalid  locator path in mapping document:" +
                           destTag, ASSERT_CODE);
      DicomUtil.assertZero(tagPath.size(),
                           "invalid  locator path in mapping document:" +
                           destTag, ASSERT_CODE);

      // get last dicom tag (no null check necessary)
      DicomAttrTag itemName = ((DicomAttrTag) tagPath.get(tagPath.size() - 1));

      DicomDictAttr dicomDictAttr =  context.getDictAttr(itemName);
      DicomUtil.assertNull(dicomDictAttr,
                           "Dictionary attribute for tag "
                           + itemName, ASSERT_CODE);

      DicomMappingPath nodePathObj =
        (DicomMappingPath) desthtPathObjs.get(destTag);
      DicomUtil.assertNull(nodePathObj,
                           "Path object for tag "
                           + destTag, ASSERT_CODE);

      String nodePathStr = nodePathObj.getPath();
      // split with a limit of 0 drops trailing empty strings, so a trailing '/' adds no empty node
      // name.
      String [] nodeNames = nodePathStr.split("/", 0);

      DicomUtil.assertNull(nodeNames,
                           "Splitted node names "
                           , ASSERT_CODE);

      DicomUtil.assertZero(nodeNames.length,
                           "Splitted node names array length "
                           , ASSERT_CODE);

      // Each node of the form "element name/field range", for
      // example "PATIENT_NAME/LAST_NAME" or "INSTANCE_CREATION_DATE"
      //
      // XSLT Process:
      // 1. Create/traverse hierarchical structure for each node in
      //    current tag
      // 2. Create a leaf node with xpath for the tag/definer

      // step 1: for each node but last, if a node already exists
      //         at the same place, skip, else create a new node
      DicomXSLTTreeNode parentNode = currNode;
      // Only the last child is compared, so shared parents merge only when the tags that share
      // them are next to each other; otherwise a second node with the same name is created.
      for (int iNode = 0; iNode < nodeNames.length - 1; iNode++)
      {
        // if sharing same parent with last, skip; else create new node
        DicomXSLTTreeNode childNode = parentNode.getLastChild();
        if (childNode == null || !childNode.getNodeName().equals(
                nodeNames[iNode]))
        {
          childNode = new DicomXSLTTreeNode(nodeNames[iNode]);
          parentNode.addLastChild(childNode);
        }
        parentNode = childNode;
      }

      // step 2: add a leaf node for current mapped tag
      String xPath = htXPaths.get(destTag);
      String xPathPos = null;
      if (xPath == null)
      {
        // No mapped source path exists, so the value is read from the unmapped section of the
        // source.
        xPath = unmappedXPathPrefix + getXPathForUnmapped(tagPath);
        if (this.needPositionXPath(tagPath))
        {
          xPathPos = unmappedXPathPrefix + getXPathForUnmappedPos(tagPath);
        }
        // Only simple static tags are recorded, so just these are held out of the unmapped copy.
        if (destTag.isSimpleTag() && itemName.isStaticTag())
        {
          // accumulate tags in unmappedToMappedTags list
          unmappedToMappedTags += itemName.getAttrTagInHex() + " ";
        }
      }
      else
      {
        // remove it from the hash table of paths
        htXPaths.remove(destTag);
      }

      parentNode.addLastChild(new DicomXSLTTreeLeaf(iTag,
                                       nodeNames[nodeNames.length - 1],
                                       itemName.getAttrTagInHex(),
                                       dicomDictAttr.getDefinerName(),
                                       dicomDictAttr.getName(),
                                       xPath, xPathPos,
                                       nodePathObj.getOccurs(),
                                       nodePathObj.getNotEmpty(),
                                       nodePathObj.getWriteTag(),
                                       nodePathObj.getWriteDefiner(),
                                       nodePathObj.getWriteName()));
    }

    // The source paths left over are written into the unmapped section.
    root.setUnmappedXPaths(htXPaths);
    root.setUnmappedToMappedTags(unmappedToMappedTags);
    return root;
  }
}
