package oracle.ord.dicom.repos;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;

/**
 * Public view of the loaded data model: a singleton over the package-private getters of
 * DicomRepos, usable at class-load time without a database.
 */
public class DicomContext
{
  /**
   * The context holds no state. Every getter asks DicomRepos.getRepos() at call time, so it
   * reflects whatever repository is current then.
   */
  private static final DicomContext s_context = new DicomContext();

  private DicomContext()
  {
  }

  public static DicomContext getContext()
  {
    return s_context;
  }

  public DicomLocatorPathGroup getStoredTagList()
  {
    return DicomRepos.getRepos().getStoredTagList();
  }

  public DicomLocatorPathGroup getMandatoryTagList()
  {
    return DicomRepos.getRepos().getMandatoryTagList();
  }

  /** null for an unknown name */
  public DicomMappingDoc getMappingDocument(String docName)
  {
    return DicomRepos.getRepos().getMappingDocument(docName);
  }

  public DicomAnonDoc getAnonDocument(String docName)
  {
    DicomAnonDoc doc = DicomRepos.getRepos().getAnonDocument(docName);
    // An unknown mapping document gives null, but an unknown anonymity document throws. The
    // document name becomes the message.
    if (doc == null)
      throw new DicomRuntimeException(docName, DicomException.DICOM_EXCEPTION_ANONYMITY_DOC_NONEXIST);
    return doc;
  }

  /** null when the dictionary has no entry for the tag */
  public DicomDictAttr getDictAttr(DicomAttrTag tag)
  {
    // Looked up by the tag's definer name and its hex form.
    return DicomRepos.getRepos().getDictAttr(tag.getDefinerName(), tag.getAttrTagInHex());
  }

  public DicomPref getRuntimePref()
  {
    return DicomPref.getRuntimePref();
  }

  /**
   * The DicomDt code of a datatype element name such as "PERSON_NAME", or 0 for any other name.
   * The mid-tier model has no vr-dt map, so there the DicomDt names answer.
   */
  public int getVRNum(String dtName) throws DicomException
  {
    if (!DicomRepos.isMidTier())
      return DicomRepos.getRepos().getVRNum(dtName);
    // Mid-tier only: scans the codes AE through UT and compares each lookupDtName exactly, case
    // included. The first match wins.
    for (int i = DicomDt.AE; i <= DicomDt.UT; i++)
    {
      if (DicomDt.lookupDtName(i).equals(dtName))
        return i;
    }
    return 0;
  }

  public DicomDict getDictionary()
  {
    return DicomRepos.getRepos().getDictionary();
  }

  public DicomUidDoc getUidDocument()
  {
    return DicomRepos.getRepos().getUidDocument();
  }
}
