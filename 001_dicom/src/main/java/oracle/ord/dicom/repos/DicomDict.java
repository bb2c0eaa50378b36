package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.util.LazyLogger;

/**
 * The attribute dictionary (standard and private entries) as a singleton. Simple entries are
 * keyed by definer and upper-case tag; wildcard and range entries are searched in turn.
 */
public class DicomDict
{
  private static LazyLogger s_logger =
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomDict"));

  /**
   * A single shared instance. clear() empties it for every user.
   */
  private static DicomDict s_dict = new DicomDict();

  /**
   * Insertion ordered. A replaced entry keeps the position of the one it replaced, which print
   * follows.
   */
  private LinkedHashMap<String, DicomDictAttr> m_simple = new LinkedHashMap<String, DicomDictAttr>();
  private List<DicomDictAttr> m_wildcards = new ArrayList<DicomDictAttr>();
  private List<DicomDictAttrRange> m_ranges = new ArrayList<DicomDictAttrRange>();

  private DicomDict()
  {
  }

  public static DicomDict getDicomDict()
  {
    return s_dict;
  }

  public static void clear()
  {
    s_dict.m_simple.clear();
    s_dict.m_wildcards.clear();
    s_dict.m_ranges.clear();
  }

  private static String key(String definerName, String tag)
  {
    // Example: a tag "7fe00010" gives the key part "7FE00010". Locale.US keeps the folding the
    // same under any default locale.
    return definerName + "|" + tag.toUpperCase(Locale.US);
  }

  /**
   * A later simple entry with the same definer and tag replaces the earlier one; a non-range
   * entry without a tag is skipped.
   */
  public void add(DicomDictAttr a)
  {
    // Range entries are tested first, so a range entry never lands in the wildcard list.
    if (a instanceof DicomDictAttrRange)
      m_ranges.add((DicomDictAttrRange) a);
    else if (a.getIsWildcard())
      m_wildcards.add(a);
    else if (a.getDictTag() != null)
      m_simple.put(key(a.getDefinerName(), a.getDictTag()), a);
  }

  public int size()
  {
    return m_simple.size() + m_wildcards.size() + m_ranges.size();
  }

  /**
   * Returns the entry for the tag (8 hex digits) of the definer; with no entry, a group length
   * tag gives GRP_LEN, a private creator tag gives PRV_DEF, any other tag null.
   */
  public DicomDictAttr getDictAttr(String definerName, String tagHex)
  {
    // Lookup order is simple, then wildcards in add order, then ranges in add order. The first
    // match wins.
    String tag = tagHex.toUpperCase(Locale.US);
    DicomDictAttr attr = m_simple.get(key(definerName, tag));
    if (attr != null)
      return attr;
    for (DicomDictAttr w : m_wildcards)
    {
      if (w.matches(tag, definerName))
        return w;
    }
    for (DicomDictAttrRange r : m_ranges)
    {
      // A range entry must also have exactly the same definer name.
      if (definerName.equals(r.getDefinerName()) && r.contains(tag, definerName))
        return r;
    }
    // Reached only without a dictionary entry. tagHex must hold at least 8 hex digits here, or the
    // substring or parse throws.
    int group = Integer.parseInt(tag.substring(0, 4), 16);
    int element = Integer.parseInt(tag.substring(4, 8), 16);
    // Element 0000 of any group, e.g. 0009,0000, is a group length.
    if (element == 0)
      return DicomDictAttr.GRP_LEN;
    // In an odd group, elements 0010 through 00FF are private creators, e.g. 0011,0010.
    if ((group & 1) == 1 && element >= 0x0010 && element <= 0x00FF)
      return DicomDictAttr.PRV_DEF;
    return null;
  }

  public Set<DicomAttrTag> getAllStdSimpleAttrTags()
  {
    return getAllSimpleAttrTags(true);
  }

  public Set<DicomAttrTag> getAllPrvSimpleAttrTags()
  {
    return getAllSimpleAttrTags(false);
  }

  private Set<DicomAttrTag> getAllSimpleAttrTags(boolean standard)
  {
    // Sorted by the tag ordering; equal tags collapse into one.
    Set<DicomAttrTag> tags = new TreeSet<DicomAttrTag>();
    for (DicomDictAttr a : m_simple.values())
    {
      if (a.isSimpleTag() && a.isStandard() == standard)
        tags.add(a.createDicomAttrTag());
    }
    return tags;
  }

  public void print(PrintWriter out)
  {
    for (DicomDictAttr a : m_simple.values())
      a.print(out);
    for (DicomDictAttr a : m_wildcards)
      a.print(out);
    for (DicomDictAttr a : m_ranges)
      a.print(out);
  }

  public void print()
  {
    s_logger.finest("Dictionary size: " + size());
    for (DicomDictAttr a : m_simple.values())
      a.print();
    for (DicomDictAttr a : m_wildcards)
      a.print();
    for (DicomDictAttr a : m_ranges)
      a.print();
  }
}
