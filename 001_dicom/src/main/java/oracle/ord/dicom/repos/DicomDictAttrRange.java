package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

/**
 * Represents a DICOM dictionary entry for a range tag.
 */
public class DicomDictAttrRange extends DicomDictAttr
{
  private static Logger s_logger =
      Logger.getLogger("oracle.ord.dicom.repos.DicomDictAttrRange");

  // Specifies the starting tag for the range attribute
  private String m_startTag = null;
  // Specifies the ending tag for the range attribute
  private String m_endTag = null;

  /**
   * Initializes a DICOM attribute using the values provided.
   * 
   * @param tag
   * @param definerName
   * @param id
   * @param daId
   * @param name
   * @param vr
   * @param vm
   * @param isRetired
   * @param isWildcard
   * @param definerUid
   * @param datatypeName
   * @param startTag specifies the start tag for this range
   * @param endTag specifies the end tag for this range
   */
  public DicomDictAttrRange(String tag, String definerName, int id, int daId,
      String name, int vr, String vm, int isRetired, int isWildcard,
      String definerUid, String datatypeName, String startTag,
      String endTag)
  {
    // The base constructor has already run with the tag argument, which must be null for a valid
    // range.
    super(tag, definerName, id, daId, name, vr, vm, isRetired, isWildcard,
      definerUid, datatypeName);

    setStartTag(startTag);
    setEndTag(endTag);
    // A range entry must have a null tag and both bounds set; otherwise construction fails here
    // rather than at the first lookup.
    if (!isRangeTag())
      throw new DicomRuntimeException("Invalid range tag: ",
        DicomException.DICOM_EX_REPOS_INVALID_RANGE_TAG);
  }

  /**
   * Initializes a DICOM attribute using the values provided.
   * 
   * @param tag
   * @param definerName
   * @param id
   * @param daId
   * @param name
   * @param vr
   * @param vm
   * @param isRetired
   * @param isWildcard
   * @param definerUid
   * @param datatypeName
   * @param startTag specifies the start tag for this range
   * @param endTag specifies the end tag for this range
   */
  public DicomDictAttrRange(String tag, String definerName, int id, int daId,
    String name, int vr, String vm, boolean isRetired, boolean isWildcard,
    String definerUid, String datatypeName, String startTag, String endTag)
  {
    super(tag, definerName, id, daId, name, vr, vm, isRetired, isWildcard,
      definerUid, datatypeName);

    setStartTag(startTag);
    setEndTag(endTag);
    // A range entry must have a null tag and both bounds set; otherwise construction fails here
    // rather than at the first lookup.
    if (!isRangeTag())
      throw new DicomRuntimeException("Invalid range tag: ",
        DicomException.DICOM_EX_REPOS_INVALID_RANGE_TAG);
  }

  /**
   * Used to determine if this dictionary attribute is a proper range tag.
   * 
   * @return true if tag is a range tag, false otherwise
   */
  boolean isRangeTag()
  {
    // A null tag is what distinguishes a range entry from a simple or wildcard one in this
    // hierarchy.
    if ((getDictTag() == null) && (getStartTag() != null)
        && (getEndTag() != null))
    {
      return true;
    }

    return false;
  }

  /**
   * Used to determine if specified tag and definer matches range parsed. Checks
   * inclusion of tag in range [start, end].
   * 
   * @param tag tag to check the inclusion of
   * @param definerName definer of tag
   * 
   * @return true if tag and definer match the parsed range; otherwise this
   *         attribute does not cover the parsed tag and returned value is false
   */
  boolean contains(String tag, String definerName)
  {
    if (tag == null)
    {
      throw new DicomRuntimeException("Null tag argument",
          DicomException.DICOM_EXCEPTION_NULL_VALUE);
    }
    // Rechecked because the tag, start and end are all needed below and the range rule is what
    // guarantees them.
    if (!isRangeTag())
    { // must be a range tag
      throw new DicomAssertion("Invalid range tag", DicomException.DICOM_EX_REPOS_ASSERTION);
    }

    // All three tags are built with the caller's definer so compareTo orders them consistently.
    DicomAttrTag start =
      DicomAttrTagFactory.createDicomAttrTag(getStartTag(), definerName);
    DicomAttrTag end =
      DicomAttrTagFactory.createDicomAttrTag(getEndTag(), definerName);
    DicomAttrTag checkTag =
      DicomAttrTagFactory.createDicomAttrTag(tag, definerName);

    // Both bounds are inclusive: a tag equal to the start or to the end is contained.
    if ((start.compareTo(checkTag) <= 0) && (checkTag.compareTo(end) <= 0))
      return true;
    else
      return false;
  }

  // get methods

  /**
   * @see #setStartTag(String)
   */
  public String getStartTag()
  {
    return m_startTag;
  }

  /**
   * @see #setEndTag(String)
   */
  public String getEndTag()
  {
    return m_endTag;
  }

  // set methods
  private void setStartTag(String tag)
  {
    m_startTag = tag;
  }

  private void setEndTag(String tag)
  {
    m_endTag = tag;
  }


  /**
   * Converts this dictionary attribute into public presentation
   * 
   * @return public attribute of this dictionary attribute
   */
  @Override
  public DicomAttrTag createDicomAttrTag()
  {
    // A range is presented by its start tag, so callers see one concrete tag for the whole range.
    return DicomAttrTagFactory.createDicomAttrTag(getStartTag(), getDefinerName());
  }
  
  /**
   * Output the static information to the specified {@code PrintWriter}.
   * 
   * <p> In particular, this method prints the {@code startTag},
   * {@code endTag}, {@code definerName}, {@code name}, 
   * {@code vr}, {@code vm}, {@code isRetired},
   * {@code isWildcard}, {@code definerUid}, and
   * {@code datatypeName}.
   * 
   * @param out 
   *    the {@code PrintWriter} to write information to
   */
  @Override
  void print(PrintWriter out)
  {
    // The tag slot is replaced by start and end, so this line has one more field than the base
    // print.
    out.print(getStartTag() + ", " + getEndTag() + ", ");
    out.print(getDefinerName() + ", ");
    out.print(getName() + ", ");
    out.print(getVR() + ", ");
    out.print(getVM() + ", ");
    out.print((getIsRetired() ? 1 : 0) + ", ");
    out.print((getIsWildcard() ? 1 : 0) + ", ");
    out.print(getDefinerUID() + ", ");
    out.println(getDatatypeName());
  }

  /**
   * Output the attributes to the log-stream.
   * 
   * <p> In particular, this method prints the {@code startTag},
   * {@code endTag}, {@code definerName}, {@code id},
   * {@code daId}, {@code name}, {@code vr}, {@code vm},
   * {@code isRetired}, {@code isWildcard}, {@code definerUid}, 
   * and {@code datatypeName}.
   * 
   * @see #setStartTag(String)
   * @see #setEndTag(String)
   * @see #setDefinerName(String)
   * @see #setName(String)
   * @see #setVR(int)
   * @see #setVM(String)
   * @see #setIsRetired(boolean)
   * @see #setIsWildcard(boolean)
   * @see #setName(String)
   * @see #setDefinerUID(String)
   * @see #setDatatypeName(String)
   */
  @Override
  void print()
  {
    s_logger.finest("startTag: " + getStartTag());
    s_logger.finest("endTag: " + getEndTag());
    s_logger.finest("definer: " + getDefinerName());
    s_logger.finest("id: " + getId());
    s_logger.finest("daId: " + getDaId());
    s_logger.finest("NAME: " + getName());
    s_logger.finest("VR: " + getVR());
    s_logger.finest("VM: " + getVM());
    s_logger.finest("isRetired: " + (getIsRetired() ? 1 : 0));
    s_logger.finest("isWildcard: " + (getIsWildcard() ? 1 : 0));
    s_logger.finest("DefinerUID: " + getDefinerUID());
    s_logger.finest("datatypeName: " + getDatatypeName());
  }
}
