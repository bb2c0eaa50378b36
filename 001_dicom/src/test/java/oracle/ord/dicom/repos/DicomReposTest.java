/*
 * Exercises the static DicomRepos entry points that PL/SQL calls on the database host, using the
 * default connection. Setup records whether the DEFAULT model was loaded, then loads it as the
 * adapters do. Small JDBC helpers insert rows, read one column into a sorted set and build
 * ORD_STR_LIST arrays. Several tests insert documents or work rows and then call setDataModel
 * before checking results, so that the reloaded model includes the new rows. The tests cover model
 * load status, tag value checks, tag lists recorded as dictionary ids, coverage against a stored
 * tag list, and zip extraction and writing.
 */
package oracle.ord.dicom.repos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import oracle.jdbc.OracleDriver;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The repository's PL/SQL-facing calls on the database host (the DB model, loaded as the adapters load it). */
public class DicomReposTest
{
  /**
   * Read before checkDataModel runs, so a test can show that the model was not loaded earlier.
   */
  private static int s_loadedBefore;
  private static Connection s_conn;

  /**
   * Gives each test new directories that are removed after it.
   */
  @Rule
  public TemporaryFolder m_tmp = new TemporaryFolder();

  @BeforeClass
  public static void loadModel() throws Exception
  {
    // Returns 0 or 1; checked against 0 in checkDataModelLoadsThroughHost.
    s_loadedBefore = DicomRepos.isModelLoaded_java("DEFAULT", null);
    DicomRepos.getRepos().checkDataModel();
    s_conn = new OracleDriver().defaultConnection();
  }

  static void update(String sql, Object... params) throws Exception
  {
    // Binds params in order with setObject, so nulls and mixed types pass unchanged.
    try (PreparedStatement ps = s_conn.prepareStatement(sql))
    {
      for (int i = 0; i < params.length; i++)
        ps.setObject(i + 1, params[i]);
      ps.executeUpdate();
    }
  }

  /**
   * Runs a query with one bound parameter and collects its first column; the sorted set drops
   * duplicates.
   */
  static TreeSet<String> column(String sql, Object param) throws Exception
  {
    TreeSet<String> s = new TreeSet<String>();
    try (PreparedStatement ps = s_conn.prepareStatement(sql))
    {
      ps.setObject(1, param);
      try (ResultSet rs = ps.executeQuery())
      {
        while (rs.next())
          s.add(rs.getString(1));
      }
    }
    return s;
  }

  static ARRAY strList(String... s) throws Exception
  {
    // Binds the Java strings as the database collection type ORDSYS.ORD_STR_LIST.
    return new ARRAY(ArrayDescriptor.createDescriptor("ORDSYS.ORD_STR_LIST", s_conn), s_conn, s);
  }

  @Test
  public void checkDataModelLoadsThroughHost() throws Exception
  {
    assertEquals(0, s_loadedBefore);
    // After checkDataModel the model reads as loaded and the dictionary resolves 00100010.
    assertEquals(1, DicomRepos.isModelLoaded_java("DEFAULT", null));
    assertEquals("Patient's Name", DicomRepos.getRepos().getDictAttr("DICOM", "00100010").getName());
  }

  @Test
  public void tagValueValidity()
  {
    assertEquals(1, DicomRepos.isTagValueValid("00080020", "2024-01-15"));
    // A date that does not exist gives 0, as does a tag missing from the dictionary.
    assertEquals(0, DicomRepos.isTagValueValid("00080020", "2024-02-30"));
    assertEquals(0, DicomRepos.isTagValueValid("12345678", "x"));
  }

  @Test
  public void attrTagsRecordDictionaryIds() throws Exception
  {
    String[] err = new String[1];
    // The two-step path "00081140.00081150" records both tags, so three tags give three dictionary
    // ids for document 501.
    assertEquals(0, DicomRepos.processAttrTags(strList("00100010", "00081140.00081150"), 501, err));
    String refs = "select DA_ID from ORDDATA.ORDDCM_CT_DAREFS_WRK where DOC_ID = ?";
    TreeSet<String> ids = new TreeSet<String>();
    for (String tag : new String[] { "00100010", "00081140", "00081150" })
      ids.addAll(column("select d.DA_ID from ORDDATA.ORDDCM_DICT_ATTRS_USR d join ORDDATA.ORDDCM_STD_ATTRS_USR s"
                        + " on d.SA_ID = s.SA_ID where s.TAG = ?", tag));
    assertEquals(3, ids.size());
    assertEquals(ids, column(refs, 501));

    // An unknown tag returns this error code with the tag in err[0], and no row is kept even for
    // the known 00100020.
    assertEquals(53013, DicomRepos.processAttrTags(strList("00100020", "12345678"), 502, err));
    assertEquals("12345678", err[0]);
    assertTrue(column(refs, 502).isEmpty());
  }

  @Test
  public void coverageAgainstStoredTagList() throws Exception
  {
    // A mapping document whose two paths map 00100010 and 00100030.
    update("insert into ORDDATA.ORDDCM_DOCS (DOC_ID, DOC_NAME, DOC_TYPE_ID, DOC_CONTENT) values (?, ?, ?, ?)",
           900, "test_map.xml", 23, "<MAPPING_DOCUMENT/>");
    update("insert into ORDDATA.ORDDCM_MAPPING_DOCS_USR (DOC_ID, ROOT_TAG, METADATA_NS) values (?, ?, ?)",
           900, "ROOT", "urn:test");
    String path = "insert into ORDDATA.ORDDCM_MAPPED_PATHS_USR (MPID, ATTR_TAG, DOC_ID, REL_PATH) values (?, ?, ?, ?)";
    update(path, 900, "00100010", 900, "NAME");
    update(path, 901, "00100030", 900, "BIRTH_DATE");
    String wrk = "insert into ORDDATA.ORDDCM_CT_LOCATORPATHS_WRK (DOC_ID, LOCATOR_PATH) values (?, ?)";
    // Work document 601 uses only 00100010; document 602 also uses 00100040.
    update(wrk, 601, "00100010");
    update(wrk, 602, "00100010");
    update(wrk, 602, "00100040");
    DicomRepos.setDataModel("DEFAULT", "ORDSYS");

    Integer[] r = new Integer[1];
    String[] err = new String[1];
    // With no stored tag list loaded, both checks return NOT_DETERMINED; an unknown mapping name
    // returns 53250 with the name in err[0].
    assertEquals(0, DicomRepos.isCovered_MP("test_map.xml", r, err));
    assertEquals(DicomRepos.COVERED_TYPE.NOT_DETERMINED.intValue(), (int) r[0]);
    assertEquals(53250, DicomRepos.isCovered_MP("nosuch.xml", r, err));
    assertEquals(DicomRepos.COVERED_TYPE.NOT_DETERMINED.intValue(), (int) r[0]);
    assertEquals("nosuch.xml", err[0]);
    assertEquals(0, DicomRepos.isCovered_CT(602, r, err));
    assertEquals(DicomRepos.COVERED_TYPE.NOT_DETERMINED.intValue(), (int) r[0]);

    // a stored tag list document: 00100010 and the mandatory tags
    update("insert into ORDDATA.ORDDCM_DOCS (DOC_ID, DOC_NAME, DOC_TYPE_ID, DOC_CONTENT) values (?, ?, ?, ?)",
           901, "test_stl.xml", 28, "<STORED_TAG_LIST/>");
    update("insert into ORDDATA.ORDDCM_STORED_TAGS_USR (ATTR_TAG, DOC_ID) values (?, ?)", "00100010", 901);
    DicomRepos.setDataModel("DEFAULT", "ORDSYS");

    // Now 00100030 of the mapping is outside the list and is reported. Document 601 is covered,
    // and 00100040 leaves 602 uncovered.
    assertEquals(0, DicomRepos.isCovered_MP("test_map.xml", r, err));
    assertEquals(DicomRepos.COVERED_TYPE.NOT_COVERED.intValue(), (int) r[0]);
    assertEquals("00100030", err[0]);
    assertEquals(0, DicomRepos.isCovered_CT(601, r, err));
    assertEquals(DicomRepos.COVERED_TYPE.COVERED.intValue(), (int) r[0]);
    assertEquals(0, DicomRepos.isCovered_CT(602, r, err));
    assertEquals(DicomRepos.COVERED_TYPE.NOT_COVERED.intValue(), (int) r[0]);
    assertEquals("00100040", err[0]);
  }

  @Test
  public void unzipExtractsAndRejectsEntriesOutsideTheDirectory() throws Exception
  {
    File dir = m_tmp.newFolder("in");
    zip(new File(dir, "ok.zip"), "a.xml", "<a/>", "b.xml", "<b/>");
    ARRAY[] names = new ARRAY[1];
    String[] err = new String[1];
    // Entries are extracted into the directory and their names returned in archive order.
    assertEquals(0, DicomRepos.unzipFile(dir.getPath(), "ok.zip", names, err));
    assertArrayEquals(new String[] { "a.xml", "b.xml" }, (String[]) names[0].getArray());
    assertEquals("<b/>", new String(Files.readAllBytes(new File(dir, "b.xml").toPath()), StandardCharsets.UTF_8));

    zip(new File(dir, "bad.zip"), "c.xml", "<c/>", "../evil.xml", "<e/>");
    // An entry that climbs out of the directory gives 53031 with its name in err[0]. The names
    // array is left null, c.xml from the same archive is not left behind, and nothing is written
    // to the parent directory.
    assertEquals(53031, DicomRepos.unzipFile(dir.getPath(), "bad.zip", names, err));
    assertTrue(err[0].contains("../evil.xml"));
    assertNull(names[0]);
    assertFalse(new File(dir, "c.xml").exists());
    assertFalse(new File(dir.getParentFile(), "evil.xml").exists());
  }

  /**
   * Writes an archive from alternating name and text arguments, so the count must be even; each
   * text is stored as UTF-8.
   */
  static void zip(File f, String... nameText) throws Exception
  {
    try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(f)))
    {
      for (int i = 0; i < nameText.length; i += 2)
      {
        zo.putNextEntry(new ZipEntry(nameText[i]));
        zo.write(nameText[i + 1].getBytes(StandardCharsets.UTF_8));
        zo.closeEntry();
      }
    }
  }

  @Test
  public void writeZipHoldsManifestAndTheDocumentsAsked() throws Exception
  {
    File dir = m_tmp.newFolder("out");
    String[] err = new String[1];
    BLOB manifest = new BLOB("<MANIFEST/>".getBytes(StandardCharsets.UTF_8));
    // Writes the manifest plus the documents with ORACLE_INSTALL equal to ORACLE_DOC.
    assertEquals(0, DicomRepos.writeZipFile(dir.getPath(), "docs.zip", manifest, "ORDSYS", DicomRepos.ORACLE_DOC, err));
    TreeSet<String> expected = column("select DOC_NAME from ORDDATA.ORDDCM_DOCS where ORACLE_INSTALL = ?",
                                      DicomRepos.ORACLE_DOC);
    // The manifest is stored under the fixed name ordcmmft.xml.
    expected.add("ordcmmft.xml");
    TreeMap<String, String> entries = new TreeMap<String, String>();
    try (ZipFile z = new ZipFile(new File(dir, "docs.zip")))
    {
      for (ZipEntry e : Collections.list(z.entries()))
        entries.put(e.getName(), new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
      // The manifest must be the first entry.
      assertEquals("ordcmmft.xml", z.entries().nextElement().getName());
    }
    assertEquals(expected, entries.navigableKeySet());
    assertEquals("<MANIFEST/>", entries.get("ordcmmft.xml"));
    // Document entries hold DOC_CONTENT as stored.
    assertEquals(column("select DOC_CONTENT from ORDDATA.ORDDCM_DOCS where DOC_NAME = ?", "ordcmsd.xml").first(),
                 entries.get("ordcmsd.xml"));

    // a read error while copying a LOB into the zip is returned, and no zip is left
    BLOB unreadable = new BLOB()
    {
      public InputStream getBinaryStream() throws SQLException
      {
        throw new SQLException("read failed");
      }
    };
    assertEquals(53031, DicomRepos.writeZipFile(dir.getPath(), "bad.zip", unreadable, "ORDSYS", DicomRepos.ORACLE_DOC, err));
    // The failed write returns 53031 and leaves no partial archive.
    assertFalse(new File(dir, "bad.zip").exists());
  }
}
