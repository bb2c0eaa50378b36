/*
 * Represents a path of attribute tags, one per step, that can reach into sequence items, parsed
 * from or rendered to the text form. createLocatorPath splits the text on unescaped dots and turns
 * each step into a plain, private-definer or item/field tag via parseStep. The other methods read
 * or rewrite the step list: first and last tag, trailing path, wildcard item replacement,
 * dictionary ids. The optional action rides along with the path. toString caches the joined text,
 * which equals and hashCode depend on.
 */
package oracle.ord.dicom.obj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomDictAttr;
import oracle.ord.dicom.util.DicomUtil;

/**
 * A path to attributes, possibly inside sequence items. Text form:
 * step ('.' step)*, step = ggggeeee ['(' definer ')'] ['[' n | '*' ']'] ['#' Field], or '*' alone
 * for "at this level or in any nested item". Definer characters \ . ( ) [ ] # are escaped with \.
 * A step without item number on a sequence inside the path stands for its first item; the last
 * step addresses the whole attribute. Equality and hash go by the canonical text.
 */
public class DicomLocatorPath
{
  /**
   * Escape and special characters are passed to DicomUtil when splitting on dots and reading
   * definers.
   */
  public static final Character ESCAPE_CHAR = Character.valueOf('\\');
  public static final Set<Character> SPECIAL_CHARS = Collections.unmodifiableSet(
    new HashSet<Character>(Arrays.asList('\\', '.', '(', ')', '[', ']', '#')));

  private final List<DicomAttrTag> m_tags;
  private DicomAttrAction m_action;
  /**
   * Cached text form, built once by toString; the tag list is not changed afterwards, so the cache
   * stays valid.
   */
  private String m_str = null;

  private DicomLocatorPath(List<DicomAttrTag> tags, DicomAttrAction action)
  {
    m_tags = tags;
    m_action = action;
  }

  public static DicomLocatorPath createLocatorPath(DicomAttrTag tag)
  {
    List<DicomAttrTag> tags = new ArrayList<DicomAttrTag>(1);
    tags.add(tag);
    return new DicomLocatorPath(tags, null);
  }

  /**
   * Parses the text form. No macro parameter syntax is defined, so allow_macro has no effect.
   */
  public static DicomLocatorPath createLocatorPath(String path, boolean allow_macro)
    throws DicomException
  {
    if (path == null || path.length() == 0)
      throw new DicomException("Empty locator path", DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
    List<DicomAttrTag> tags = new ArrayList<DicomAttrTag>();
    String rest = path;
    while (true)
    {
      int dot = DicomUtil.indexOfUnescaped(rest, '.', ESCAPE_CHAR, SPECIAL_CHARS);
      // Only the final step gets last=true, which allows a #Field and forbids a trailing '*'. For
      // a two-step path the first step is parsed with last=false.
      tags.add(parseStep(dot < 0 ? rest : rest.substring(0, dot), path, dot < 0));
      if (dot < 0)
        break;
      rest = rest.substring(dot + 1);
    }
    return new DicomLocatorPath(tags, null);
  }

  private static DicomAttrTag parseStep(String step, String path, boolean last)
    throws DicomException
  {
    // '*' makes the magic tag, and it must be followed by another step.
    if (step.equals("*"))
    {
      if (last)
        throw new DicomException("Any-depth step at the end of locator path " + path, DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
      return DicomAttrTag.MAGIC_ATTR_TAG;
    }
    // The first 8 characters are the tag; anything shorter is rejected.
    if (step.length() < 8)
      throw new DicomException("Invalid locator path " + path, DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
    String rest = step.substring(8);
    String definer = null, item = null, field = null;
    if (rest.startsWith("("))
    {
      // end is found within rest without its '(', so the definer is rest from 1 to end+1, and rest
      // then skips past the ')'.
      int end = DicomUtil.indexOfUnescaped(rest.substring(1), ')', ESCAPE_CHAR, SPECIAL_CHARS);
      if (end < 0)
        throw new DicomException("Invalid definer in locator path " + path, DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
      definer = DicomUtil.unescape(rest.substring(1, end + 1), ESCAPE_CHAR, SPECIAL_CHARS);
      rest = rest.substring(end + 2);
    }
    if (rest.startsWith("["))
    {
      // Item brackets are searched without unescaping, unlike the definer.
      int end = rest.indexOf(']');
      if (end < 0)
        throw new DicomException("Invalid item number in locator path " + path, DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
      item = rest.substring(1, end);
      rest = rest.substring(end + 1);
    }
    // '#' on a step other than the last is left in rest and so rejected as invalid.
    if (rest.startsWith("#") && last)
    {
      field = rest.substring(1);
      rest = "";
    }
    if (rest.length() > 0)
      throw new DicomException("Invalid locator path " + path, DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);

    DicomAttrTag tag = (definer == null) ?
      DicomAttrTagFactory.createStdAttrTag(step.substring(0, 8)) :
      DicomAttrTagFactory.createDicomAttrTag(step.substring(0, 8), definer);
    // A step with neither item nor field stays a plain tag; otherwise it is wrapped in a
    // UserAttrTag.
    if (item == null && field == null)
      return tag;

    UserAttrTag utag = new UserAttrTag(tag);
    if (item != null)
    {
      int n = UserAttrTag.WILD_CARD_NUM;
      try
      {
        // "*" keeps the wildcard number; a non-number becomes 0 and, like any number below 1,
        // fails the check below.
        if (!item.equals("*"))
          n = Integer.parseInt(item);
      }
      catch (NumberFormatException e)
      {
        n = 0;
      }
      if (n < 1 && n != UserAttrTag.WILD_CARD_NUM)
        throw new DicomException("Invalid item number in locator path " + path, DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
      utag.setItemNum(n);
    }
    if (field != null)
    {
      try
      {
        // The field text must match a TAG_FIELD constant exactly, case included.
        utag.setField(UserAttrTag.TAG_FIELD.valueOf(field));
      }
      catch (IllegalArgumentException e)
      {
        throw new DicomException("Invalid field in locator path " + path, DicomException.DICOM_EXCEPTION_BAD_LOCATOR_PATH);
      }
    }
    return utag;
  }

  /** the VR of the attribute the path ends at */
  public static String getLocatorPathMacroType(String path) throws DicomException
  {
    // allow_macro has no effect, so this parses the path like any other and looks up the VR of its
    // last tag's data type.
    return DicomDt.lookupVR(createLocatorPath(path, true).getTailAttrTag().getDataType());
  }

  public DicomAttrTag getFirstAttrTag()
  {
    return m_tags.get(0);
  }

  public DicomAttrTag getTailAttrTag()
  {
    return m_tags.get(m_tags.size() - 1);
  }

  /** the path without its first step (keeping the action), null for a one-step path */
  public DicomLocatorPath getTrailingPath()
  {
    if (m_tags.size() == 1)
      return null;
    // The sublist is a view on this path's list, so both paths share the same tag storage.
    return new DicomLocatorPath(m_tags.subList(1, m_tags.size()), m_action);
  }

  public boolean isSimpleTag()
  {
    return m_tags.size() == 1;
  }

  /** the same path with every [*] step replaced by item 1 */
  public DicomLocatorPath toFirstPath()
  {
    // The list is copied only at the first wildcard step, so a path without one returns this
    // unchanged.
    List<DicomAttrTag> tags = null;
    for (int i = 0; i < m_tags.size(); i++)
    {
      DicomAttrTag tag = m_tags.get(i);
      if (tag.isWildCard())
      {
        if (tags == null)
          tags = new ArrayList<DicomAttrTag>(m_tags);
        UserAttrTag utag = new UserAttrTag(tag);
        utag.setItemNum(1);
        tags.set(i, utag);
      }
    }
    return (tags == null) ? this : new DicomLocatorPath(tags, m_action);
  }

  public Vector<DicomAttrTag> convertToAttrTags()
  {
    return new Vector<DicomAttrTag>(m_tags);
  }

  /** dictionary daId of each step; a step missing from the dictionary is an error */
  public List<Integer> getDaIds()
  {
    List<Integer> ids = new ArrayList<Integer>(m_tags.size());
    for (DicomAttrTag tag : m_tags)
    {
      // Any-depth steps have no dictionary entry and are skipped, so the list can be shorter than
      // the step count.
      if (tag.isMagicTag())
        continue;
      DicomDictAttr attr = DicomContext.getContext().getDictAttr(tag);
      if (attr == null)
        throw new DicomRuntimeException("Attribute not in dictionary: " + tag, DicomException.DICOM_EX_REPOS_TAG_NOT_IN_DICT);
      ids.add(Integer.valueOf(attr.getDaId()));
    }
    return ids;
  }

  public DicomAttrAction getAction()
  {
    return m_action;
  }

  public void setAction(DicomAttrAction action)
  {
    m_action = action;
  }

  @Override
  public String toString()
  {
    // The action is not part of the text, so paths that differ only in action are equal and hash
    // alike.
    if (m_str == null)
    {
      StringBuilder sb = new StringBuilder();
      for (DicomAttrTag tag : m_tags)
      {
        if (sb.length() > 0)
          sb.append('.');
        sb.append(tag.toString());
      }
      m_str = sb.toString();
    }
    return m_str;
  }

  @Override
  public boolean equals(Object o)
  {
    return (o instanceof DicomLocatorPath) && toString().equals(o.toString());
  }

  @Override
  public int hashCode()
  {
    return toString().hashCode();
  }
}
