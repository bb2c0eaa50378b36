package oracle.ord.dicom.attr;

import java.io.IOException;

import java.util.concurrent.ConcurrentHashMap;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;

import org.w3c.dom.Element;

/**
 * Makes the static attribute tags and caches them by number and definer.
 */
public class DicomAttrTagFactory
{
  /**
   * The key and the value are equal by number and definer; the value is the one instance handed
   * out.
   */
  private static final ConcurrentHashMap<DicomAttrTag, DicomAttrTag> s_cache =
    new ConcurrentHashMap<DicomAttrTag, DicomAttrTag>();

  static
  {
    resetDataModel();
  }

  private DicomAttrTagFactory()
  {
  }

  /** drops the cached tags and the dictionary data of the constants */
  public static void resetDataModel()
  {
    s_cache.clear();
    for (DicomAttrTag t : DicomAttrTag.s_constants)
    {
      // The constants stay in the cache, so == tests such as isMagicTag keep working. Their
      // dictionary data is dropped so it is looked up again in the new model.
      t.m_type = 0;
      t.m_dict_attr = null;
      s_cache.put(t, t);
    }
  }

  static DicomAttrTag getTag(int tag_num, String definer)
  {
    DicomAttrTag tag = new DicomAttrTag(tag_num, definer);
    // putIfAbsent makes concurrent callers get one instance; the new tag is dropped if an equal
    // one is cached.
    DicomAttrTag cached = s_cache.putIfAbsent(tag, tag);
    return (cached == null) ? tag : cached;
  }

  /**
   * Reads group and element from the stream. A private data element takes the value of its
   * creator in the stream's current scope as definer.
   */
  public static DicomAttrTag createDicomAttrTag(DicomInputStream in)
    throws IOException, DicomException
  {
    int group = in.readUnsignedShort();
    int element = in.readUnsignedShort();
    int tag_num = (group << 16) | element;
    String definer = null;
    if ((group & 1) == 1 && element >= 0x1000)
    {
      // Example: (0029,1008) looks up creator (0029,0010).
      DicomAttrTag creator = getTag((tag_num & 0xFFFF0000) | (element >>> 8),
                                    DicomAttrTag.PRV_DEFINER);
      DicomDataSet scope = in.getCurScope();
      // With no creator in scope the definer stays null, which gives the default (empty) definer.
      if (scope != null && scope.contains(creator, false))
        definer = scope.getAttrStringValue(creator);
    }
    return getTag(tag_num, definer);
  }

  /** from the tag and optional definer attributes of a metadata element */
  public static DicomAttrTag createDicomAttrTag(DicomMetadataDocument doc, Element elem)
    throws DicomException
  {
    String definer = elem.hasAttribute("definer") ? elem.getAttribute("definer") : null;
    return createDicomAttrTag(elem.getAttribute("tag"), definer);
  }

  /** hex8 is ggggeeee; a null definer gives the default one ("DICOM" for even groups) */
  public static DicomAttrTag createDicomAttrTag(String hex8, String definer)
  {
    if (hex8 == null || hex8.length() != 8)
      throw new DicomRuntimeException("Invalid attribute tag <" + hex8 + ">", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
    int tag_num = 0;
    for (int i = 0; i < 8; i++)
    {
      int d = Character.digit(hex8.charAt(i), 16);
      if (d < 0)
        throw new DicomRuntimeException("Invalid attribute tag <" + hex8 + ">", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
      // Example: "0020000D" gives 0x0020000D. "FFFEE000" gives a negative int, which the unsigned
      // shifts elsewhere handle.
      tag_num = (tag_num << 4) | d;
    }
    return getTag(tag_num, definer);
  }

  public static DicomAttrTag createStdAttrTag(String hex8)
  {
    return createDicomAttrTag(hex8, null);
  }
}
