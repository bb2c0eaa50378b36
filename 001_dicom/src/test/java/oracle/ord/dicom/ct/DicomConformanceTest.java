/*
 * Checks rule-based conformance validation through DicomConformanceAdapter, the entry point the
 * database calls. Setup writes rule and predicate rows into the user tables over the default
 * connection, then reloads the data model so that the new rules are part of it. Each test calls
 * conformanceValidate and checks three things: the returned error code, the result flag in r[0] (1
 * when the file conforms, 0 when it does not) and the rows logged in the validation message table.
 * messages() reads those rows and deletes them, so tests call it first to start from an empty log.
 */
package oracle.ord.dicom.ct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.TreeSet;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.TestData;
import oracle.ord.dicom.adapter.DicomConformanceAdapter;
import oracle.ord.dicom.adapter.DicomGetMetaAdapter;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.junit.BeforeClass;
import org.junit.Test;

/** Conformance validation against constraint rules, through the adapter as the database called it. */
public class DicomConformanceTest
{
  /**
   * SOP instance UID carried by the test files; every logged message is keyed by it.
   */
  private static final String UID = "1.2.826.0.1.3680043.2.1143.1.1.1";
  /**
   * Message the PatientModule rule logs for nopid.dcm.
   */
  private static final String NO_PID = "Patient ID (0010,0020) is missing";
  private static Connection s_conn;

  @BeforeClass
  public static void loadModel() throws Exception
  {
    // Loads the model before any rows are inserted; the setDataModel call at the end reloads it
    // with the new rules.
    DicomRepos.getRepos().checkDataModel();
    s_conn = new OracleDriver().defaultConnection();
    // Ops = AND(OR(EQ sex F, EQ sex M), NOT(EXIST age), NOT_EMPTY name, EQ referenced class, RULE PatientModule)
    rule("Ops", 100);
    // Each predicate names its parent by id and its place under that parent by POS; a null MESSAGE
    // means a failing predicate logs nothing of its own.
    pred(100, null, 1, "AND", null, null, null, null);
    pred(101, 100, 1, "OR", null, null, null, "sex");
    pred(102, 101, 1, "EQ", "00100040", "F", null, null);
    pred(103, 101, 2, "EQ", "00100040", "M", null, null);
    pred(104, 100, 2, "NOT", null, null, null, "age");
    pred(105, 104, 1, "EXIST", "00101010", null, null, null);
    pred(106, 100, 3, "NOT_EMPTY", "00100010", null, null, "name");
    // The [*] step reads the attribute from every item of the sequence.
    pred(107, 100, 4, "EQ", "00081140[*].00081150", "1.2.840.10008.5.1.4.1.1.2", null, "ref");
    pred(108, 100, 5, "RULE", null, null, "PatientModule", "pm");
    rule("NotOps", 200);
    // NotOps fails whenever Ops holds: on evrle.dcm it logs "notops".
    pred(200, null, 1, "NOT", null, null, null, "notops");
    pred(201, 200, 1, "RULE", null, null, "Ops", null);
    rule("Female", 300);
    pred(300, null, 1, "EQ", "00100040", "F", null, "female");
    rule("Loop", 400);
    // Loop names itself, so evaluation never reaches a leaf predicate.
    pred(400, null, 1, "RULE", null, null, "Loop", null);
    DicomRepos.setDataModel("DEFAULT", "ORDSYS");
  }

  /**
   * Adds a rule row pointing at its root predicate; every rule here shares DOC_ID 7.
   */
  static void rule(String name, int pred) throws Exception
  {
    try (PreparedStatement ps = s_conn.prepareStatement(
           "insert into ORDDATA.ORDDCM_CT_RULES_USR (RULE_NAME, PRED_ID, DOC_ID) values (?, ?, 7)"))
    {
      ps.setString(1, name);
      ps.setInt(2, pred);
      ps.executeUpdate();
    }
  }

  /**
   * Adds one predicate row; MSG_TYPE is always 'warning'.
   */
  static void pred(int id, Integer parent, int pos, String op, String path, String operand, String ref, String msg)
    throws Exception
  {
    try (PreparedStatement ps = s_conn.prepareStatement("insert into ORDDATA.ORDDCM_CT_PREDS_USR (PRED_ID, PARENT_ID,"
           + " POS, OP, LOCATOR_PATH, OPERAND, REF_RULE, MESSAGE, MSG_TYPE) values (?, ?, ?, ?, ?, ?, ?, ?, 'warning')"))
    {
      // Array order matches the placeholders; setObject also binds the null parent, path, operand,
      // rule and message values.
      Object[] v = { id, parent, pos, op, path, operand, ref, msg };
      for (int i = 0; i < v.length; i++)
        ps.setObject(i + 1, v[i]);
      ps.executeUpdate();
    }
  }

  /** the logged validation messages as "uid|rule|message", emptied after reading */
  static TreeSet<String> messages() throws Exception
  {
    // A sorted set makes the comparison with set() ignore row order and duplicates.
    TreeSet<String> s = new TreeSet<String>();
    try (Statement st = s_conn.createStatement())
    {
      ResultSet rs = st.executeQuery("select SOP_INSTANCE_UID, RULE_NAME, MESSAGE from ORDDATA.ORDDCM_CT_VLD_MSGS");
      while (rs.next())
        s.add(rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3));
      // Deleting on the same connection means the next call sees only messages logged after this
      // one.
      st.executeUpdate("delete from ORDDATA.ORDDCM_CT_VLD_MSGS");
    }
    return s;
  }

  static TreeSet<String> set(String... s)
  {
    return new TreeSet<String>(Arrays.asList(s));
  }

  /**
   * Mode 0 with null XML and extension arguments validates the binary file; the result goes to
   * r[0] and any error text to err[0].
   */
  static int validate(String file, String rule, Integer[] r, String[] err) throws Exception
  {
    return DicomConformanceAdapter.conformanceValidate(0, TestData.blob(file), null, null, rule, r, err);
  }

  @Test
  public void patientModuleRule() throws Exception
  {
    Integer[] r = new Integer[1];
    String[] err = new String[1];
    messages();
    // evrle.dcm conforms: code 0, flag 1 and nothing logged.
    assertEquals(0, validate("evrle.dcm", "PatientModule", r, err));
    assertEquals(1, (int) r[0]);
    assertTrue(messages().isEmpty());

    BFILE bad = TestData.bfile("nopid.dcm");
    // The BFILE form of the call gives the same result as the BLOB form.
    assertEquals(0, DicomConformanceAdapter.conformanceValidate(0, bad, null, null, "PatientModule", r, err));
    assertEquals(0, (int) r[0]);
    assertEquals(set(UID + "|PatientModule|" + NO_PID), messages());
  }

  @Test
  public void unknownRule() throws Exception
  {
    Integer[] r = new Integer[1];
    String[] err = new String[1];
    // An unknown rule name returns this error code, names the rule in err[0] and leaves r[0]
    // unset.
    assertEquals(53252, validate("evrle.dcm", "NoSuchRule", r, err));
    assertTrue(err[0], err[0].contains("NoSuchRule"));
    assertNull(r[0]);
  }

  @Test
  public void metadataRouteAgreesWithBinary() throws Exception
  {
    for (String file : new String[] { "evrle.dcm", "nopid.dcm" })
    {
      CLOB[] xml = { new CLOB() };
      BLOB[] ext = { new BLOB() };
      String[] err = new String[1];
      // Mode 1 exports the metadata XML and the extension blob, which the second validation reads.
      assertEquals(err[0], 0, DicomGetMetaAdapter.getDicomProperties(1, TestData.blob(file), "ALL", "ordcmmp.xml", xml,
                   new String[1], new String[1], new String[1], new String[1], ext, err));
      Integer[] binary = new Integer[1];
      Integer[] meta = new Integer[1];
      assertEquals(0, validate(file, "PatientModule", binary, err));
      // no binary source: the answer can only come from the XML document and the extension blob
      assertEquals(err[0], 0, DicomConformanceAdapter.conformanceValidate(1, (BLOB) null, xml[0], ext[0],
                                                                          "PatientModule", meta, err));
      // Both routes must give the same flag for the conforming file and for the one without a
      // patient ID.
      assertEquals(binary[0], meta[0]);
    }
  }

  @Test
  public void operatorsAndReferencedRules() throws Exception
  {
    Integer[] r = new Integer[1];
    String[] err = new String[1];
    messages();
    assertEquals(0, validate("evrle.dcm", "Ops", r, err));
    assertEquals(1, (int) r[0]);
    assertEquals(0, validate("evrle.dcm", "Female", r, err));
    assertEquals(0, (int) r[0]);
    assertEquals(0, validate("evrle.dcm", "NotOps", r, err));
    assertEquals(0, (int) r[0]);
    // evrle.dcm passes Ops, so NotOps fails; it also fails Female, which shows the patient is not
    // "F".
    assertEquals(set(UID + "|Female|female", UID + "|NotOps|notops"), messages());

    assertEquals(0, validate("nopid.dcm", "Ops", r, err));
    assertEquals(0, (int) r[0]);
    // On nopid.dcm only the RULE predicate fails: PatientModule logs its own message under its own
    // name and Ops logs "pm".
    assertEquals(set(UID + "|PatientModule|" + NO_PID, UID + "|Ops|pm"), messages());
  }

  @Test
  public void selfReferenceStopsAtRecursionDepth() throws Exception
  {
    Integer[] r = new Integer[1];
    String[] err = new String[1];
    // The self-reference ends in this error code, with the rule name in err[0].
    assertEquals(53802, validate("evrle.dcm", "Loop", r, err));
    assertTrue(err[0], err[0].contains("Loop"));
  }
}
