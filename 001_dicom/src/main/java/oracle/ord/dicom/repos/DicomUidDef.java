/*
 * Holds one UID definition: the UID string, a name, a description, numeric classification and
 * content-type codes, and four flags for little endian, explicit VR, compression and retirement.
 * One constructor turns XML-style text values into these codes through the two nested enums. The
 * other takes the codes and 0/1 flags directly. After construction the fields are exposed only
 * through getters. The two print methods render the same nine fields, either as a comma-separated
 * row or as a log record.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;

public class DicomUidDef
{
  /**
   * Maps each classification name accepted by the text constructor to its numeric code; valueOf is
   * case-sensitive, so "storageClass" resolves to 2 but "StorageClass" is rejected.
   */
  enum S_CLASSIFICATION
    { transferSyntax(CLASSIFICATION_TRANSFERSYNTAX), storageClass(CLASSIFICATION_STORAGECLASS), frameOfRef(CLASSIFICATION_FRAMEOFREF), ldapOID(CLASSIFICATION_LDAPOID),
      entityID(CLASSIFICATION_ENTITYID), other(CLASSIFICATION_OTHER);
      private int m_id;
      S_CLASSIFICATION(int id) {m_id = id;}
      int getId() {return m_id;}
    }
  
  /**
   * Same name-to-code mapping for content types, e.g. "waveform" gives 2.
   */
  enum S_CONTENTTYPE
  { image(CONTENTTYPE_IMAGE), waveform(CONTENTTYPE_WAVEFORM), report(CONTENTTYPE_REPORT), other(CONTENTTYPE_OTHER);
    private int m_id;
    S_CONTENTTYPE(int id) {m_id = id;}
    int getId() {return m_id;} 
  }

  /**
   * Numeric classification codes, as stored in m_classification and returned by getClassification.
   */
  public static final int CLASSIFICATION_TRANSFERSYNTAX = 1;
  public static final int CLASSIFICATION_STORAGECLASS = 2;
  public static final int CLASSIFICATION_FRAMEOFREF = 3;
  public static final int CLASSIFICATION_LDAPOID = 4;
  public static final int CLASSIFICATION_ENTITYID = 5;
  public static final int CLASSIFICATION_OTHER = 6;

  public static final int CONTENTTYPE_IMAGE = 1;
  public static final int CONTENTTYPE_WAVEFORM = 2;
  public static final int CONTENTTYPE_REPORT = 3;
  public static final int CONTENTTYPE_OTHER = 4;


  private static Logger s_logger =
    Logger.getLogger("oracle.ord.dicom.repos.DicomUidDef");
  private String m_dicomUid = null;
  private String m_name = null;
  private int m_classification = 0;
  private String m_uidDesc = null;
  /**
   * These defaults matter only for the text constructor when an attribute is absent: image
   * content, little endian, explicit VR, compressed, not retired. The int constructor overwrites
   * every one of them.
   */
  private int m_contentType = CONTENTTYPE_IMAGE;
  private boolean m_isLE = true;
  private boolean m_isEVR = true;
  private boolean m_isCompressed = true;
  private boolean m_isRetired = false;

  /**
   * Builds from string values. UID and name must be non-null, classification must name an enum
   * constant, and the remaining values are optional.
   */
  public DicomUidDef(
    String dicomUid,
    String name,
    String classification,
    String isLE,
    String isEVR,
    String isCompressed,
    String isRetired,
    String contentType,
    String uidDesc)
  {
    DicomDoc.checkNull(dicomUid, "dicomUid");
    DicomDoc.checkNull(name, "name");

    m_dicomUid = dicomUid;
    m_name = name;

    m_uidDesc = uidDesc;

    // A null flag keeps the field default; otherwise Boolean.parseBoolean yields true only for
    // "true" in any letter case, so "yes" or "1" becomes false.
    if(isLE != null)
      m_isLE = Boolean.parseBoolean(isLE);
    if(isEVR != null)
      m_isEVR = Boolean.parseBoolean(isEVR);
    if(isCompressed != null)
      m_isCompressed = Boolean.parseBoolean(isCompressed);
    if(isRetired != null)
      m_isRetired = Boolean.parseBoolean(isRetired);

    // Enum.valueOf throws IllegalArgumentException for an unknown name and NullPointerException
    // for null; both become DicomRuntimeException, so a missing or misspelled classification fails
    // construction.
    try {
    m_classification = S_CLASSIFICATION.valueOf(classification).getId();
    } catch (IllegalArgumentException e) {
      throw new DicomRuntimeException("unmapped value @classfication: " +
                                      classification,DicomException.DICOM_EX_REPOS_ASSERTION);
    } catch (NullPointerException e) {
      throw new DicomRuntimeException("null value - @classification ",
                                        DicomException.DICOM_EX_REPOS_ASSERTION);
    }
    try {
      // contentType is optional: null leaves the image default, while an unknown name fails
      // construction.
      if(contentType != null)
        m_contentType = S_CONTENTTYPE.valueOf(contentType).getId();
    } catch (IllegalArgumentException e) {
        throw new DicomRuntimeException("unmapped value @contentType: " +
                                      contentType,DicomException.DICOM_EXCEPTION_INTERNAL);
    } catch (NullPointerException e) {
        throw new DicomRuntimeException("null value @contentType: ",
                                       DicomException.DT_NULL_VALUE);
    }
  }

  /**
   * Builds from numeric codes; classification and contentType are stored as given, without range
   * checks.
   */
  public DicomUidDef(
    String dicomUid,
    String name,
    int classification,
    int isLE,
    int isEVR,
    int isCompressed,
    int isRetired,
    int contentType,
    String uidDesc)
  {
    DicomDoc.checkNull(dicomUid, "dicomUid");
    DicomDoc.checkNull(name, "name");

    m_dicomUid = dicomUid;
    // Only this constructor trims the name, so " CT " is stored as "CT" here but kept unchanged by
    // the text constructor.
    m_name = name.trim();
    m_classification = classification;
    m_contentType = contentType;
    m_uidDesc = uidDesc;

    // A flag is true only for exactly 1; 0, 2 and -1 all give false.
    m_isLE = (isLE == 1);
    m_isEVR = (isEVR == 1);
    m_isCompressed = (isCompressed == 1);
    m_isRetired = (isRetired == 1);
  }

  public String getDicomUid() { return m_dicomUid; }
  public String getName() { return m_name; }

  public int getClassification() { return m_classification; }
  public int  getContentType() { return m_contentType; }
  public String getUidDesc() { return m_uidDesc; }

  public boolean isLE(){ return m_isLE; }
  public boolean isEVR(){ return m_isEVR; }
  public boolean isCompressed(){ return m_isCompressed; }
  public boolean isRetired(){ return m_isRetired; }

  /**
   * Writes one row in the column order of the DicomUidDoc header, with flags as 1 or 0; a null
   * description appears as "null".
   */
  public void print(PrintWriter writer)
  {
    writer.println(getDicomUid() + ", " + getName() +
                    ", " + getUidDesc() + ", " + getClassification() +
                    ", " + getContentType() + ", " + (isLE() ? 1: 0) +
                    ", " + (isEVR() ? 1: 0) + ", " + (isCompressed() ? 1: 0) +
                    ", " + (isRetired() ? 1 : 0));
  }

  /**
   * Same nine fields as a single FINEST log record instead of a row.
   */
  public void print()
  {
     s_logger.finest(
        "uid: "+ getDicomUid() +
        " Name: " + getName() + " descr: " + getUidDesc() + " classification: " + getClassification() +
        " contentType: " + getContentType() + 
        " isLE: " + (isLE()?1:0) + " isEVR: " + (isEVR()?1:0) + 
        " isCompressed: " + (isCompressed()?1:0) + 
        " isRetired: " + (isRetired()?1:0));
   }
}
