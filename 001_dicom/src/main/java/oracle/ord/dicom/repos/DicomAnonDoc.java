/*
 * Holds the de-identification rules of one anonymity document: a three-slot array of global
 * actions chosen by rule type, and a locator path group in which each path carries the action for
 * one attribute. Rules are added one at a time while the document is loaded, then read back
 * through getAnonAction and getAttrRules.
 */
package oracle.ord.dicom.repos;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;

/**
 * Anonymity document: per-attribute rules (locator paths carrying an action) and the global
 * rules for private (10), undefined standard (11) and undefined private (12) attributes.
 */
public class DicomAnonDoc extends DicomDoc
{
  public static final int RULE_PRIVATE = 10;
  public static final int RULE_UNDEF_PRV = 12;

  /**
   * Slot index is the rule type minus 10, so types 10, 11 and 12 land in slots 0, 1 and 2.
   */
  private DicomAttrAction[] m_globalRules = new DicomAttrAction[3];
  private DicomLocatorPathGroup m_rules = new DicomLocatorPathGroup();

  public DicomAnonDoc(int docId, String docName, int docTypeId)
  {
    super(docId, docName, docTypeId);
  }

  private static int ruleIndex(int ruleTypeId)
  {
    // Any type outside 10..12 would index outside the array, so it fails here with a runtime
    // exception instead.
    if (ruleTypeId < RULE_PRIVATE || ruleTypeId > RULE_UNDEF_PRV)
      throw new DicomRuntimeException("Bad anonymity rule type: " + ruleTypeId, DicomException.DICOM_EX_REPOS_BAD_RULE_TYPE);
    return ruleTypeId - RULE_PRIVATE;
  }

  public void addGlobalRule(int ruleTypeId, DicomAttrAction a)
  {
    m_globalRules[ruleIndex(ruleTypeId)] = a;
  }

  /** null when the rule is not set */
  public DicomAttrAction getAnonAction(int ruleTypeId)
  {
    return m_globalRules[ruleIndex(ruleTypeId)];
  }

  public void addAttrRule(String tag, DicomAttrAction a) throws DicomException
  {
    DicomLocatorPath lp = DicomLocatorPath.createLocatorPath(tag, false);
    lp.setAction(a);
    // Paths are appended to the group without checking for duplicates, so adding the same tag
    // twice keeps both rules.
    m_rules.broaden(lp);
  }

  public DicomLocatorPathGroup getAttrRules()
  {
    return m_rules;
  }
}
