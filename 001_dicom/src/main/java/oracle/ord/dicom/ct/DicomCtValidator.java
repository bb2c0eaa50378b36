/*
 * Checks one DICOM object against a predicate tree and returns whether the object satisfies it;
 * the tree is looked up once by rule name. validate stores the object and its SOP instance UID in
 * fields that the recursive eval reads, so one instance serves one object at a time. eval walks
 * the tree depth first, and each false node with a message logs it with the rule name and the UID.
 */
package oracle.ord.dicom.ct;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomPref;

/**
 * Evaluates one constraint rule of DicomCtRuleCache against a DICOM object. A false predicate
 * that has a MESSAGE logs it on "oracle.ord.dicom.ct" at the level of its MSG_TYPE.
 */
public class DicomCtValidator
{
  private static Logger s_ctLogger = Logger.getLogger(DicomCtRuleCache.CT_LOGGER);

  private String m_rule;
  private DicomCtRuleCache.Pred m_root;
  private DicomObj m_obj;
  private String m_uid;

  public DicomCtValidator(String rule) throws DicomException
  {
    m_rule = rule;
    m_root = DicomCtRuleCache.getRuleCache().getRule(rule);
  }

  public boolean validate(DicomObj obj) throws DicomException
  {
    m_obj = obj;
    m_uid = obj.getSOPInstanceUID();
    return eval(m_root, m_rule, 0);
  }

  private boolean eval(DicomCtRuleCache.Pred p, String rule, int depth) throws DicomException
  {
    boolean r;
    if (p.m_op.equals("AND"))
    {
      r = true;
      // Every child is evaluated even after one is false, so each failing child that has a message
      // gets logged.
      for (DicomCtRuleCache.Pred c : p.m_children)
        r &= eval(c, rule, depth);
    }
    else if (p.m_op.equals("OR"))
    {
      r = false;
      // Stops at the first true child, so later children are neither evaluated nor logged.
      for (int i = 0; i < p.m_children.size() && !r; i++)
        r = eval(p.m_children.get(i), rule, depth);
    }
    else if (p.m_op.equals("NOT"))
      r = !eval(p.m_children.get(0), rule, depth);
    else if (p.m_op.equals("EXIST"))
      r = m_obj.contains(p.getLocatorPath(), false);
    else if (p.m_op.equals("NOT_EMPTY"))
      r = m_obj.notEmpty(p.getLocatorPath(), false);
    else if (p.m_op.equals("EQ"))
    {
      List<String> values = m_obj.getAllAttrStringValues(p.getLocatorPath());
      r = false;
      // A missing or empty attribute leaves EQ false unless the runtime preference asks for an
      // exception instead.
      if (values == null || values.isEmpty())
      {
        if (DicomPref.getRuntimePref().shouldThrowCtNullAttrExp())
          throw new DicomException(p.m_path, DicomException.DICOM_EX_CT_ATTR_NOT_FOUND);
      }
      else
      {
        for (String v : values)
          r |= v != null && v.trim().equals(p.m_operand);
      }
    }
    else if (p.m_op.equals("RULE"))
    {
      // Only RULE hops raise depth; with a maximum of 2, two references are followed and a third
      // throws.
      if (depth >= DicomPref.getRuntimePref().getMaxRecursionDepth())
        throw new DicomException(p.m_refRule, DicomException.DICOM_EX_CT_RECURSION_TOO_DEEP);
      // The referenced rule's name is passed down, so messages inside it name that rule.
      r = eval(DicomCtRuleCache.getRuleCache().getRule(p.m_refRule), p.m_refRule, depth + 1);
    }
    else
      throw new DicomException("unknown constraint operator: " + p.m_op, DicomException.DICOM_EXCEPTION_CT_INVALID_INPUT);

    if (!r && p.m_message != null)
      s_ctLogger.log(toLevel(p.m_msgType), p.m_message, new Object[] { rule, m_uid });
    return r;
  }

  private static Level toLevel(String msgType)
  {
    if ("error".equalsIgnoreCase(msgType))
      return Level.SEVERE;
    if ("warning".equalsIgnoreCase(msgType))
      return Level.WARNING;
    return Level.INFO;
  }
}
