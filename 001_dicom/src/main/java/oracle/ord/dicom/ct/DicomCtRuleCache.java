package oracle.ord.dicom.ct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomPref;

/**
 * The constraint rules of the data model. A rule is a named tree of predicates, read from
 * ORDDCM_CT_RULES_USR (name -> root predicate) and ORDDCM_CT_PREDS_USR (the predicates; children
 * point to their parent and are ordered by POS). Operators: AND, OR, NOT over the children;
 * EXIST, NOT_EMPTY and EQ (a value equals OPERAND) on LOCATOR_PATH; RULE evaluates REF_RULE.
 */
public class DicomCtRuleCache
{
  /** Validation messages are logged here, with the parameters {rule name, SOP instance UID}. */
  static final String CT_LOGGER = "oracle.ord.dicom.ct";
  // held here: the log manager keeps loggers only weakly, and the handler lives on this one
  private static final Logger s_ctLogger = Logger.getLogger(CT_LOGGER);

  /**
   * One cache per process: loadConstraints replaces the rules for every caller.
   */
  private static final DicomCtRuleCache s_cache = new DicomCtRuleCache();

  private Connection m_conn;
  private String m_user;
  private HashMap<String, Pred> m_rules = new HashMap<String, Pred>();
  private Handler m_handler;

  static class Pred
  {
    String m_op;
    String m_path;
    String m_operand;
    String m_refRule;
    String m_message;
    String m_msgType;
    List<Pred> m_children = new ArrayList<Pred>();
    private DicomLocatorPath m_lp;

    /** Parsed on first use, so one bad rule does not break the model load. */
    DicomLocatorPath getLocatorPath() throws DicomException
    {
      if (m_lp == null)
        m_lp = DicomLocatorPath.createLocatorPath(m_path, false);
      return m_lp;
    }
  }

  private DicomCtRuleCache()
  {
  }

  public static DicomCtRuleCache getRuleCache()
  {
    return s_cache;
  }

  public void setUser(String user)
  {
    m_user = user;
  }

  public void loadConstraints(Connection c) throws DicomException
  {
    m_conn = c;
    // Cleared first, so a failed load leaves no rules rather than old ones.
    m_rules.clear();
    try (Statement stmt = c.createStatement())
    {
      HashMap<Integer, Pred> preds = new HashMap<Integer, Pred>();
      ArrayList<int[]> links = new ArrayList<int[]>();
      ResultSet rs = stmt.executeQuery("select PRED_ID, PARENT_ID, OP, LOCATOR_PATH, OPERAND,"
        + " REF_RULE, MESSAGE, MSG_TYPE from ORDDATA.ORDDCM_CT_PREDS_USR order by POS");
      while (rs.next())
      {
        Pred p = new Pred();
        // Trimmed and upper-cased, so evaluation can match the operator names exactly.
        p.m_op = rs.getString("OP").trim().toUpperCase();
        p.m_path = rs.getString("LOCATOR_PATH");
        p.m_operand = rs.getString("OPERAND");
        p.m_refRule = rs.getString("REF_RULE");
        p.m_message = rs.getString("MESSAGE");
        p.m_msgType = rs.getString("MSG_TYPE");
        preds.put(rs.getInt("PRED_ID"), p);
        // Links are resolved only after all rows are read, since a child may come before its
        // parent in POS order.
        links.add(new int[] { rs.getInt("PRED_ID"), rs.getInt("PARENT_ID") });
      }
      rs.close();
      // rows come in POS order, so each child list ends up ordered by POS
      for (int[] link : links)
      {
        // PARENT_ID 0 marks a root. JDBC getInt also returns 0 for SQL NULL.
        if (link[1] != 0)
          preds.get(link[1]).m_children.add(preds.get(link[0]));
      }
      rs = stmt.executeQuery("select RULE_NAME, PRED_ID from ORDDATA.ORDDCM_CT_RULES_USR");
      while (rs.next())
        m_rules.put(rs.getString("RULE_NAME"), preds.get(rs.getInt("PRED_ID")));
      rs.close();
    }
    catch (SQLException e)
    {
      throw new DicomException("load constraints - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
    }
  }

  static Level toLevel(int loggingLevel)
  {
    switch (loggingLevel)
    {
      // DEBUG logs everything, CONFORMANCE from INFO, ERROR only SEVERE, NONE nothing; any other
      // value logs from WARNING.
      case DicomPref.DICOM_LOGGING_LEVEL_DEBUG: return Level.ALL;
      case DicomPref.DICOM_LOGGING_LEVEL_CONFORMANCE: return Level.INFO;
      case DicomPref.DICOM_LOGGING_LEVEL_ERROR: return Level.SEVERE;
      case DicomPref.DICOM_LOGGING_LEVEL_NONE: return Level.OFF;
      default: return Level.WARNING;
    }
  }

  /** installs (replacing an earlier one) the handler that writes into ORDDCM_CT_VLD_MSGS */
  public void setLogHandler()
  {
    // The old handler is removed, so repeated calls do not write each message twice.
    if (m_handler != null)
      s_ctLogger.removeHandler(m_handler);
    m_handler = new Handler()
    {
      public void publish(LogRecord r)
      {
        Object[] params = r.getParameters();
        // Applies the handler's level and filter.
        if (!isLoggable(r))
          return;
        Level l = r.getLevel();
        // SEVERE and above is "error", WARNING is "warning", anything lower is "info".
        String msgType = l.intValue() >= Level.SEVERE.intValue() ? "error"
          : l.intValue() >= Level.WARNING.intValue() ? "warning" : "info";
        // Uses the connection of the last loadConstraints, so that call must come first.
        try (PreparedStatement ps = m_conn.prepareStatement("insert into ORDDATA.ORDDCM_CT_VLD_MSGS"
          + " (SOP_INSTANCE_UID, RULE_NAME, MESSAGE, MSG_TYPE, MSG_TIME, USER_NAME)"
          + " values (?, ?, ?, ?, ?, ?)"))
        {
          // The parameters are {rule name, SOP instance UID}; the UID goes into the first column.
          ps.setString(1, (String)params[1]);
          ps.setString(2, (String)params[0]);
          ps.setString(3, r.getMessage());
          ps.setString(4, msgType);
          ps.setTimestamp(5, new Timestamp(r.getMillis()));
          ps.setString(6, m_user);
          ps.executeUpdate();
        }
        catch (SQLException e)
        {
          // Handler.publish cannot throw checked exceptions, so a failed insert comes out of the
          // logging call unchecked.
          throw new DicomRuntimeException("cannot write the validation message", e, DicomException.DICOM_EX_CT_LOG_WRITE_ERR);
        }
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
    Level level = toLevel(DicomPref.getRuntimePref().getLoggingLevel());
    m_handler.setLevel(level);
    // The logger level is set too, so records below it are dropped before reaching any handler.
    s_ctLogger.setLevel(level);
    s_ctLogger.addHandler(m_handler);
  }

  Pred getRule(String rule) throws DicomException
  {
    Pred p = m_rules.get(rule);
    if (p == null)
      throw new DicomException(rule, DicomException.DICOM_EX_CT_RULE_NOT_FOUND);
    return p;
  }

  /** every locator path the rule's predicates name, following referenced rules */
  public DicomLocatorPathGroup getRequiredTagList(String rule) throws DicomException
  {
    DicomLocatorPathGroup group = new DicomLocatorPathGroup();
    collectPaths(getRule(rule), group, 0);
    return group;
  }

  private void collectPaths(Pred p, DicomLocatorPathGroup group, int depth) throws DicomException
  {
    if (p.m_path != null)
      group.broaden(p.getLocatorPath());
    if (p.m_refRule != null)
    {
      // Depth counts only rule references, not child nesting. A cycle of rules ends here with an
      // error instead of running until the stack overflows.
      if (depth >= DicomPref.getRuntimePref().getMaxRecursionDepth())
        throw new DicomException(p.m_refRule, DicomException.DICOM_EX_CT_RECURSION_TOO_DEEP);
      collectPaths(getRule(p.m_refRule), group, depth + 1);
    }
    // Children stay at the same depth as their parent.
    for (Pred c : p.m_children)
      collectPaths(c, group, depth);
  }

  public boolean goBinary(String rule) throws DicomException
  {
    // Binary parsing is needed when the stored tag list does not cover every path the rule reads.
    return !DicomContext.getContext().getStoredTagList().covers(getRequiredTagList(rule));
  }
}
