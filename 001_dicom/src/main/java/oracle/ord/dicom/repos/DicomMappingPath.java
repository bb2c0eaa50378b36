/*
 * Records one mapping entry: the attribute's locator path, the relative XML path it maps to, and
 * integer flags. The constructor parses the tag string at once, so a malformed tag fails with
 * DicomException when the entry is built, not when it is used. Each getter reports its flag as
 * true only when the stored int is exactly 1.
 */
package oracle.ord.dicom.repos;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

/**
 * One mapped path of a mapping document: the attribute's locator path, the relative XML path it
 * maps to, and the flags of what the generated element carries.
 */
public class DicomMappingPath
{
  private static LazyLogger s_logger =
    new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomMappingPath"));

  private DicomLocatorPath m_tag;
  private String m_relPath;
  private int m_occurs;
  private int m_notEmpty;
  private int m_writeTag;
  private int m_writeDefiner;
  private int m_writeName;
  private int m_writeRawValue;

  public DicomMappingPath(String attrTag, String relPath, int occurs, int notEmpty,
    int writeTag, int writeDefiner, int writeName, int writeRawValue) throws DicomException
  {
    // Parsed with the same false argument that DicomAnonDoc passes for its attribute rules.
    m_tag = DicomLocatorPath.createLocatorPath(attrTag, false);
    m_relPath = relPath;
    m_occurs = occurs;
    m_notEmpty = notEmpty;
    m_writeTag = writeTag;
    m_writeDefiner = writeDefiner;
    m_writeName = writeName;
    m_writeRawValue = writeRawValue;
  }

  public DicomLocatorPath getTag() { return m_tag; }
  public String getPath() { return m_relPath; }
  /**
   * Any value other than 1, including 0, 2 or -1, reads as false.
   */
  public boolean getOccurs() { return m_occurs == 1; }
  public boolean getNotEmpty() { return m_notEmpty == 1; }
  public boolean getWriteTag() { return m_writeTag == 1; }
  public boolean getWriteDefiner() { return m_writeDefiner == 1; }
  public boolean getWriteName() { return m_writeName == 1; }

  void print()
  {
    // The concatenation sits inside force(), so the string is only built when the Lazy value is
    // forced.
    s_logger.finest(new Lazy<String>() { public String force() {
      return "tag: " + m_tag + " path: " + m_relPath + " occurs: " + m_occurs
        + " notEmpty: " + m_notEmpty + " writeTag: " + m_writeTag + " writeDefiner: "
        + m_writeDefiner + " writeName: " + m_writeName + " writeRawValue: " + m_writeRawValue; }});
  }
}
