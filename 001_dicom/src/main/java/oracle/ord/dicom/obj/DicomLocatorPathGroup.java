package oracle.ord.dicom.obj;

import java.util.ArrayList;
import java.util.List;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;

/**
 * A list of locator paths selecting the attributes to keep (tag lists) or to act on (anonymity
 * rules). A one-step path without item number covers the whole attribute with all its items; a
 * leading '*' step matches at this level and in every nested item.
 */
public class DicomLocatorPathGroup
{
  /**
   * Subclasses may read this list and replace it; getChildGroup installs a freshly built list the
   * same way.
   */
  protected List<DicomLocatorPath> m_path = new ArrayList<DicomLocatorPath>();
  /**
   * Once set by clearStopTag, getStopTag answers null for good; nothing resets it.
   */
  private boolean m_no_stop_tag = false;

  public DicomLocatorPathGroup()
  {
  }

  /**
   * Paths are kept in the order added and duplicates are not removed, so this always returns true.
   */
  public boolean broaden(DicomLocatorPath path)
  {
    return m_path.add(path);
  }

  /** a new group with the paths of both, or the all-attributes group if either covers all */
  public static DicomLocatorPathGroup merge(DicomLocatorPathGroup a, DicomLocatorPathGroup b)
  {
    // Either side selecting everything makes the result the shared all-attributes group. The new
    // group holds the same path objects as a and b. It starts without the clearStopTag flag,
    // whatever was set on a or b.
    if (a.coversAll() || b.coversAll())
      return DicomAllAttrLPG.getInstance();
    DicomLocatorPathGroup g = new DicomLocatorPathGroup();
    g.m_path.addAll(a.getAllPaths());
    g.m_path.addAll(b.getAllPaths());
    return g;
  }

  /** is the attribute (or something below it) needed by a path starting at this level */
  public boolean references(DicomAttrTag tag)
  {
    // Compared through static tags, so the tag's own numbering does not decide the match.
    DicomAttrTag stag = tag.getStaticTag();
    for (DicomLocatorPath p : m_path)
    {
      if (references(p, stag))
        return true;
    }
    return false;
  }

  private static boolean references(DicomLocatorPath p, DicomAttrTag stag)
  {
    DicomAttrTag first = p.getFirstAttrTag();
    // A leading '*' step may match inside any item, so every container attribute is needed.
    // Otherwise the rest of the path is tried at this level.
    if (first.isMagicTag())
      return stag.isContainerType() || references(p.getTrailingPath(), stag);
    // The definer tag of a private first step is referenced too, so it is kept along with the
    // attribute.
    return first.getStaticTag().equals(stag) || stag.equals(first.getPrivateDefinerTag());
  }

  /** does the first step of the path take in the tag (an attribute or a sequence item) */
  private static boolean firstCovers(DicomLocatorPath p, DicomAttrTag tag)
  {
    DicomAttrTag first = p.getFirstAttrTag();
    // A one-step static path takes in every instance of its tag, whatever numbering the tag
    // carries. Any other first step decides through its own covers.
    if (p.isSimpleTag() && first.isStaticTag())
      return first.equals(tag.getStaticTag());
    return first.covers(tag);
  }

  /** is the tag or item wholly or partly selected */
  public boolean covers(DicomAttrTag tag)
  {
    for (DicomLocatorPath p : m_path)
    {
      if (covers(p, tag))
        return true;
    }
    return false;
  }

  private static boolean covers(DicomLocatorPath p, DicomAttrTag tag)
  {
    if (p.getFirstAttrTag().isMagicTag())
      return tag.isContainerType() || covers(p.getTrailingPath(), tag);
    return firstCovers(p, tag);
  }

  /** is everything the path selects also selected by this group */
  public boolean covers(DicomLocatorPath path)
  {
    if (coversAll())
      return true;
    for (DicomLocatorPath p : getAllPaths())
    {
      if (pathCovers(p, path))
        return true;
    }
    return false;
  }

  /**
   * p is a '*' path: q is covered if p's remainder covers it here, or if p covers q's remainder
   * one level down. The second case applies only while q still has steps.
   */
  private static boolean pathCovers(DicomLocatorPath p, DicomLocatorPath q)
  {
    boolean p_magic = p.getFirstAttrTag().isMagicTag();
    boolean q_magic = q.getFirstAttrTag().isMagicTag();
    if (p_magic && q_magic)
      return pathCovers(p.getTrailingPath(), q.getTrailingPath());
    if (p_magic)
      return pathCovers(p.getTrailingPath(), q) ||
        (!q.isSimpleTag() && pathCovers(p, q.getTrailingPath()));
    // A plain p cannot cover a '*' q, because q also reaches depths p does not.
    if (q_magic)
      return false;
    // A one-step p takes the whole attribute with everything below it, so q's depth does not
    // matter. A deeper p selects only part of the attribute, so it cannot cover a one-step q.
    if (p.isSimpleTag())
      return firstCovers(p, q.getFirstAttrTag());
    if (q.isSimpleTag())
      return false;
    return p.getFirstAttrTag().covers(q.getFirstAttrTag()) &&
      pathCovers(p.getTrailingPath(), q.getTrailingPath());
  }

  public boolean covers(DicomLocatorPathGroup g)
  {
    if (coversAll())
      return true;
    if (g.coversAll())
      return false;
    // Each path of g must be covered by a single path of this group. A path that is covered only
    // by several paths together does not count.
    for (DicomLocatorPath q : g.getAllPaths())
    {
      if (!covers(q))
        return false;
    }
    return true;
  }

  /**
   * False for a plain group. A group that answers true is treated as selecting every attribute by
   * merge and covers.
   */
  public boolean coversAll()
  {
    return false;
  }

  /**
   * The paths that apply inside the given sequence item: the all-attributes group when a path
   * ends at the item, the empty group when none applies.
   */
  public DicomLocatorPathGroup getChildGroup(DicomAttrTag item_tag)
  {
    List<DicomLocatorPath> child = new ArrayList<DicomLocatorPath>();
    for (DicomLocatorPath p : m_path)
    {
      // A one-step path covering the item selects all of it. The scan stops there, and the paths
      // collected so far are dropped.
      if (collectChild(p, item_tag, child))
        return DicomAllAttrLPG.getInstance();
    }
    // No applicable path gives the shared empty group rather than a new empty one.
    if (child.isEmpty())
      return DicomEmptyLPG.getInstance();
    DicomLocatorPathGroup g = new DicomLocatorPathGroup();
    g.m_path = child;
    return g;
  }

  private static boolean collectChild(DicomLocatorPath p, DicomAttrTag item_tag,
                                      List<DicomLocatorPath> child)
  {
    // A '*' path is passed down unchanged so it keeps matching at deeper levels. Its remainder is
    // also applied to this item.
    if (p.getFirstAttrTag().isMagicTag())
    {
      child.add(p);
      return collectChild(p.getTrailingPath(), item_tag, child);
    }
    if (!firstCovers(p, item_tag))
      return false;
    if (p.isSimpleTag())
      return true;
    child.add(p.getTrailingPath());
    return false;
  }

  /** the one-step path (also after a leading '*') for the tag: an equal one first, else one covering it */
  public DicomLocatorPath fetchPath(DicomAttrTag tag)
  {
    DicomLocatorPath found = null;
    for (DicomLocatorPath p : m_path)
    {
      // Leading '*' steps are skipped, so "*.X" answers for X as well.
      while (p.getFirstAttrTag().isMagicTag())
        p = p.getTrailingPath();
      if (!p.isSimpleTag())
        continue;
      // An equal path wins even after a covering one was found; otherwise the first covering path
      // in list order is kept.
      if (p.getFirstAttrTag().equals(tag))
        return p;
      if (found == null && firstCovers(p, tag))
        found = p;
    }
    return found;
  }

  /** the tag following the largest first step, null when a path may match at any depth or is private */
  public DicomAttrTag getStopTag()
  {
    if (m_no_stop_tag || m_path.isEmpty())
      return null;
    DicomAttrTag max = null;
    for (DicomLocatorPath p : m_path)
    {
      DicomAttrTag tag = p.getFirstAttrTag().getStaticTag();
      // An odd group number is private. One '*' or private first step makes the whole group have
      // no stop tag.
      if (tag.isMagicTag() || tag.getGroupNum() % 2 == 1)
        return null;
      if (max == null || tag.compareTo(max) > 0)
        max = tag;
    }
    // Example: the largest first step 0010,0020 gives 00100021. Setting bit 32 before printing
    // keeps the leading zeros for the last-8-digit cut. Group FFFE element FFFF gives FFFF0000.
    long next = Long.parseLong(max.getAttrTagInHex(), 16) + 1;
    String hex = Long.toHexString(0x100000000L | next);
    return DicomAttrTagFactory.createStdAttrTag(hex.substring(hex.length() - 8));
  }

  public void clearStopTag()
  {
    m_no_stop_tag = true;
  }

  public boolean isEmpty()
  {
    return m_path.isEmpty();
  }

  public int origSize()
  {
    return m_path.size();
  }

  /**
   * The live list, not a copy: changes through it change the group.
   */
  public List<DicomLocatorPath> getAllPaths()
  {
    return m_path;
  }

  public String toString()
  {
    return m_path.toString();
  }
}
