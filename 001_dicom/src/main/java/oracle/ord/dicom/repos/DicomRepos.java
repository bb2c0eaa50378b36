/*
 * Holds the process-wide DICOM data model in one singleton and serves the PL/SQL entry points that
 * read or check it. loadRepos fills the instance from ORDDATA repository tables in a fixed order:
 * VR and data-type maps, the document list, dictionaries, mapping documents, the stored tag list,
 * anonymity rules, UID definitions, preferences and then constraints. setDataModel() without a
 * model name instead loads from resource documents and sets the static mid-tier flag, after which
 * the database-only methods throw. The static entry points return an error code and pass their
 * text or results back through one-element arrays. The zip helpers write and read document
 * archives in a server directory, and the coverage checks test locator paths against the loaded
 * stored tag list.
 */
package oracle.ord.dicom.repos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import oracle.ord.dicom.attr.DicomAttrAction;
import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.ct.DicomCtRuleCache;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.xdb.XMLType;

// (internal)
public class DicomRepos
{
 // Constants [[
   public static final int TAG_NOT_IN_DICT = 53013;
 // ]] Constants
 
 // State Location [[
  private int errorCode;
  /**
   * Set by setDataModelPrv, and only after loadRepos has returned without an exception.
   */
  private String  m_modelName;
  /**
   * Stored tag list that isCovered tests paths against. After clear() it is the DicomAllAttrLPG
   * instance. loadRepos replaces it with the user's stored tags merged with s_mandatoryTagList
   * only when an STL-type document is registered.
   */
  private DicomLocatorPathGroup m_STL_locPathGroup;
  /**
   * Documents keyed by name. loadRepos fills it from ORDDCM_DOCS_USR, and loadRepos_midTier fills
   * it with the four resource documents. getSTLDocument scans it by document type, not by name.
   */
  private HashMap<String, DicomDoc> m_dicomDocs;
  /**
   * clear() calls DicomDict.clear() and then fetches DicomDict.getDicomDict() again, so this
   * reference is refreshed at the start of every load.
   */
  private DicomDict m_dict;
  /**
   * Mapping documents keyed by name. Their mapped paths are attached in a later loadRepos step,
   * which looks the documents up here.
   */
  private HashMap<String, DicomMappingDoc> m_mappingDocs;
  /**
   * Anonymity documents keyed by name. Each one is created from the first anonymity rule row that
   * carries its name.
   */
  private HashMap<String, DicomAnonDoc> m_anonDocs;
  /**
   * Maps VR to data-type name. isVrDtMapLoaded treats a non-empty map as "model loaded", so
   * emptying it makes checkDataModel reload.
   */
  private HashMap<String, String> m_vrDtMap;
  /**
   * Maps VR to VR number, used for each dictionary attribute. A VR that is missing from this map
   * gets DicomDictAttr.NULL_VR.
   */
  private HashMap<String,Integer> m_vrVrNumMap;
  /**
   * Maps data-type name to VR number. getVRNum reads it.
   */
  private HashMap<String,Integer> m_dtVrNumMap;
  /**
   * UID definitions document. clear() sets it to null; it is then built from the first UID row in
   * loadRepos, or directly in loadRepos_midTier.
   */
  private DicomUidDoc m_uidDoc;
  /**
   * Connection used by every repository query. When it is null, the loaders open the driver's
   * default connection. Every path that sets it also turns auto-commit off, so nothing written
   * here is committed by this class.
   */
  private Connection  m_conn;
  // ]] State Location

  // Public Inner Classes [[
    public enum COVERED_TYPE
    {
      /**
       * Integer codes handed to callers through p_isCovered[0]: 0 means not covered, 1 covered and
       * 2 undetermined. Callers must use intValue() rather than ordinal().
       */
      NOT_COVERED(0),
      COVERED(1),
      NOT_DETERMINED(2);
      COVERED_TYPE(int int_val) { this.int_val = int_val; }
      public int intValue() { return int_val; }
      private final int int_val;
    }
  // ]] Public Inner Classes

  // Hacks, etc. [[
  
  private static final int BUFFER_SIZE = 32768;
  /**
   * Entry name that writeZipFile uses for the manifest BLOB, which is always the first entry in
   * the archive.
   */
  private final static String MFT_NAME = "ordcmmft.xml";
  private static LazyLogger s_logger;
  /**
   * Values for writeZipFile's p_docType. USER_DOC selects rows with installed_by_oracle = 0 and
   * ORACLE_DOC rows with 1. ALL_DOC, like any other value, selects both.
   */
  public static final int USER_DOC = 0;
  public static final int ORACLE_DOC = 1;
  public static final int ALL_DOC = 2;

  // Singleton: cloning is not allowed
  public Object clone() throws CloneNotSupportedException
  {
    throw new CloneNotSupportedException();
  }

  // ]] Hacks, etc.

  // State [[
  private static DicomRepos s_dicomRepos;
  // Mandatory tags, always merged into the stored tag list
  private static DicomLocatorPathGroup s_mandatoryTagList;
  /**
   * True after setDataModel() has loaded the model from resource documents. Database-backed
   * methods such as unzipFile, isCovered and getMappingDocument then throw. setDataModel(true)
   * clears it before reloading.
   */
  private static boolean s_midTier = false;
  /**
   * Set by setDataModel(modelName, userName) before the load. loadRepos passes it to the
   * constraint rule cache, and getUser returns it.
   */
  private static String s_userName;
  // ]] State

  // Static Ctor [[
  static
  {
    // The logger is created first because the catch at the end of this block logs through it.
    s_logger = new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomRepos"));
    // The only instance, returned by getRepos. The constructor is private and clone() refuses to
    // copy it.
    s_dicomRepos = new DicomRepos();
    // Mandatory paths that loadRepos merges into any user stored tag list. These header and
    // identifying UID tags therefore count as covered even when the user's list leaves them out.
    s_mandatoryTagList = new DicomLocatorPathGroup();
    try
    {
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.HEADER_LENGTH));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.TRANSFER_SYNTAX_UID));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.SPECIFIC_CHARACTER_SET));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.SOP_CLASS_UID));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.SOP_INSTANCE_UID));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.STUDY_INSTANCE_UID));
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath(DicomAttrTag.SERIES_INSTANCE_UID));
      // Unlike the entries above, this one is built from a tag string with the flag false, the
      // same form loadRepos and processAttrTags use for repository tag strings.
      s_mandatoryTagList.broaden(DicomLocatorPath.createLocatorPath("00081120", false));
    }
    catch (Exception e)
    {
      // A failure here is only logged. s_mandatoryTagList keeps whatever paths were added before
      // the error, and class initialization still completes.
      s_logger.log(Level.WARNING, "exception when intializing the mandatory tag list", e);
    }
  }
  // ]] Static Ctor

  // Tools [[
  public static boolean isMidTier() { return s_midTier; }
  private static void setMidTierFlag() { s_midTier = true; }
  private static void clearMidTierFlag() { s_midTier = false; }

  /**
   * Resets the model before each load. It resets the tag and data-type factories, clears and
   * re-fetches the dictionary, empties the name-keyed maps and drops the UID document. The stored
   * tag list falls back to DicomAllAttrLPG.getInstance() until loadRepos installs a user list.
   */
  private void clear()
  {
  
    DicomAttrTagFactory.resetDataModel();
    DicomDtUI.resetDataModel();
    m_STL_locPathGroup = DicomAllAttrLPG.getInstance();
    m_dicomDocs.clear();
    DicomDict.clear();
    m_dict = DicomDict.getDicomDict();
    m_mappingDocs.clear();
    m_vrDtMap.clear();
    m_vrVrNumMap.clear();
    m_anonDocs.clear();
    m_uidDoc = null;
  }

  private Connection getConnection() { return m_conn; }
  // ]] Tools

  // Public [[
    public static DicomRepos getRepos() { return s_dicomRepos; }
    
    /**
     * The connection is stored before auto-commit is switched off, so m_conn is already replaced
     * if that call fails. Any failure, including a null argument, becomes a DicomRuntimeException
     * with the SQL error code.
     */
    public void setConnection(Connection c)
    {
      try
      {
        m_conn = c;
        m_conn.setAutoCommit(false);
      }
      catch(Exception e)
      {
        throw new DicomRuntimeException("DB Connection error: " + e.getMessage(), e, DicomException.DICOM_EXCEPTION_SQL);
      }
    }
    
    /**
     * Returns the name last passed to setDataModel(modelName, userName), or null if that was never
     * called. It throws in mid-tier mode.
     */
    public String getUser()
    {
      if (isMidTier())
        throw new DicomRuntimeException("user not supported for miditer", DicomException.DICOM_EXCEPTION_INTERNAL);
      return s_userName;
    }
  // ]] Public

  // Ctor [[
  private DicomRepos()
  {
    // Runs once, from the static initializer. It builds empty maps and leaves the mid-tier flag
    // clear, so database mode is the starting state until setDataModel() is called.
    m_modelName = null;
    m_STL_locPathGroup = DicomAllAttrLPG.getInstance();

    m_dicomDocs = new HashMap<String, DicomDoc>();
    m_dict = DicomDict.getDicomDict();
    m_mappingDocs = new HashMap<String, DicomMappingDoc>();
    m_anonDocs = new HashMap<String, DicomAnonDoc>();
    m_vrDtMap = new HashMap<String, String>();
    m_vrVrNumMap = new HashMap<String, Integer>();
    m_dtVrNumMap = new HashMap<String, Integer>();
    m_uidDoc = null;
    clearMidTierFlag();
  }
  // ]] Ctor

  // PL/SQL API Commands [[

  // [[ unzipFile
  public static int unzipFile(String p_dirPath, final String p_zipName, ARRAY[] p_names, String[] p_errorText)
  {
    // Extracts every entry of the zip p_zipName, found in p_dirPath, into that same directory. The
    // entry names go back as an ORDSYS.ORD_STR_LIST array in p_names[0]. The return code is NONE
    // on success, DICOM_EX_REPOS_READZIP when extraction fails, or INTERNAL when only closing
    // fails, and p_errorText[0] then holds the message. A null directory or zip name is rejected
    // by checkNull before the output slots are reset.
    s_logger.finest("Enter unzipFile ");
    if (isMidTier())
      throw new DicomRuntimeException("unzipFile is not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    DicomDoc.checkNull(p_dirPath, "dirPath");
    DicomDoc.checkNull(p_zipName, "zipName");
    // Output slots are reset up front, so a successful call leaves an empty error text and a
    // failed one leaves p_names[0] null.
    int errorCode = DicomException.DICOM_EXCEPTION_NONE;
    p_errorText[0] = "";
    p_names[0] = null;
    ZipInputStream zin = null;
    BufferedOutputStream fdOut = null;
    // Each file created for an entry is recorded here so the catch block can try to delete every
    // extracted file when a later entry, or the array creation, fails.
    ArrayList<File> filesToCleanup = new ArrayList<File>();
    ArrayList<String> fileEntries = new ArrayList<String>();

    Throwable tmp = null;
    try
    {
      File zf = new File(p_dirPath, p_zipName);
      // The base directory is made canonical so the containment test below compares fully resolved
      // paths. Each entry is resolved the same way before the test.
      File baseDir = new File(p_dirPath).getCanonicalFile();
      zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zf)));
      ZipEntry entry;
      byte[] buffer = new byte[BUFFER_SIZE];
      int size;
      while ((entry = zin.getNextEntry()) != null)
      {
        final ZipEntry entryForLog = entry;
        s_logger.finest(new Lazy<String>() { public String force() {
          return "Processing: " + entryForLog.getName();
        } });
        File tFile = new File(p_dirPath, entry.getName());
        // An entry is checked before anything is written. With base /d, "sub/a.dcm" resolves to
        // /d/sub/a.dcm, whose ancestor /d matches. "../a.dcm" resolves to /a.dcm and raises an
        // IOException, which becomes READZIP. A rejected entry is not added to the cleanup list.
        if (!isInsideDir(baseDir, tFile.getCanonicalFile()))
          throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
        // Names are kept in archive order and become the array elements in that same order.
        fileEntries.add(entry.getName());
        filesToCleanup.add(tFile);

        fdOut = new BufferedOutputStream(new FileOutputStream(tFile));
        // Copies the current entry in chunks of up to BUFFER_SIZE (32768) bytes until read returns
        // -1 at the end of that entry, not at the end of the archive.
        while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1)
          fdOut.write(buffer, 0, size);
        fdOut.flush();
        fdOut.close();
        zin.closeEntry();
      }
      s_logger.finest("before create String[]");
      String[] tmpArray = fileEntries.toArray(new String[fileEntries.size()]);
      s_logger.finest("before create array descriptor");
      // The SQL array is built only after all entries are written, using the repository
      // connection. A failure here also triggers deletion of every extracted file.
      ArrayDescriptor ad = ArrayDescriptor.createDescriptor("ORDSYS.ORD_STR_LIST", getRepos().m_conn);
      s_logger.finest("before create assign to output param ");
      p_names[0] = new ARRAY(ad, getRepos().m_conn, tmpArray);
    }
    catch (Throwable t)
    {
      // The throwable is kept so the finally block can turn it into READZIP with its message.
      // Failures while deleting files are only logged.
      tmp = t;
      // On error, delete the files extracted so far
      try
      {
        for (final File tFile: filesToCleanup)
        {
          s_logger.finest(new Lazy<String>() { public String force() {
            return "delete file: " + tFile.getName();
          } });
          // A false return from delete is only logged, so some extracted files can remain after an
          // error.
          if (!tFile.delete())
          {
            s_logger.finest(new Lazy<String>() { public String force() {
              return "delete file returned false: " + tFile.getName();
            } });
          }
        }
      }
      catch(final Throwable t2)
      {
        s_logger.log(Level.WARNING, "error deleting file : ", t2);
      }
    }
    finally
    {
      s_logger.finest("in finally");
      // Any extraction failure, including an Error, is reported as READZIP and logged at SEVERE.
      if (tmp != null)
      {
        errorCode = DicomException.DICOM_EX_REPOS_READZIP;
        p_errorText[0] = tmp.getMessage();
        s_logger.log(Level.SEVERE, p_errorText[0], tmp);
      }
      try
      {
        if (zin != null)
          zin.close();
        if (fdOut != null)
          fdOut.close();
      }
      catch(final Throwable t)
      {
        s_logger.log(Level.SEVERE, "error during cleanup ", t);
        // A close failure sets INTERNAL only when extraction succeeded, so the first failure's
        // code and text are the ones reported.
        if (tmp == null)
        {
          errorCode = DicomException.DICOM_EXCEPTION_INTERNAL;
          p_errorText[0] = t.getMessage();
        }
      }
    }
    s_logger.finest("Leave unzipFile ");
    return errorCode;
  }

  /**
   * Walks upward from the parent of p_file and returns true only when some ancestor equals p_dir.
   * Both arguments are passed in canonical form. A p_file equal to p_dir returns false because the
   * walk starts at its parent.
   */
  private static boolean isInsideDir(File p_dir, File p_file)
  {
    for (File f = p_file.getParentFile(); f != null; f = f.getParentFile())
    {
      if (f.equals(p_dir))
        return true;
    }
    return false;
  }

  private void writeZipEntry(final ZipOutputStream p_zout, final String p_name, final BLOB p_blob) throws Throwable, SQLException, ZipException, IOException
  {
    // Adds one entry named p_name and copies the whole BLOB into it through a 32768-byte buffer. A
    // copy failure is held until the BLOB stream and the entry are closed, then rethrown. A close
    // failure is thrown only when the copy succeeded. The caller owns p_zout and closes it.
    s_logger.finest("Enter: writeZipEntry()");
    s_logger.finest(new Lazy<String>() { public String force() {
      return "Adding: " + p_name;
    } });
    InputStream blobInputStream = null;
    Throwable ex = null;
    try
    {
      // The entry header is written before the BLOB stream is opened. A failure here still reaches
      // closeEntry in the finally block.
      p_zout.putNextEntry(new ZipEntry(p_name));
      blobInputStream = p_blob.getBinaryStream();
      byte[] buffer = new byte[BUFFER_SIZE];
      int nread;
      while ((nread = blobInputStream.read(buffer)) != -1)
        p_zout.write(buffer, 0, nread);
      p_zout.flush();
    }
    catch(final Throwable t)
    {
      s_logger.finest(new Lazy<String>() { public String force() {
        return "Error during writeZipEntry: " + t.getMessage();
      } });
      ex = t;
    }
    finally
    {
      try
      {
        if (blobInputStream != null)
          blobInputStream.close();
        if (p_zout != null)
          p_zout.closeEntry();
      }
      catch(final Throwable ex2)
      {
        s_logger.finest(new Lazy<String>() { public String force() {
          return "error in finally: " + ex2.getMessage();
        } });
        if (ex == null)
          throw ex2;
      }
    }
    // The original copy failure is rethrown only after the stream and the entry are closed.
    if (ex != null)
      throw ex;
    s_logger.finest("Leave: writeZipEntry()");
  }
  // ]] unzipFile

  // [[ writeZipFile
  public static int writeZipFile(final String p_dirName, final String p_zipName, final BLOB p_manifestBlob, final String p_userName, final int p_docType, String[] p_errorText)
  {
    // Writes a zip named p_zipName in p_dirName. The manifest BLOB comes first as ordcmmft.xml,
    // then one entry per repository document chosen by p_docType, named after the document and
    // filled with its content. It returns NONE, WRITEZIP on failure (with the zip deleted), or
    // INTERNAL when only closing failed. p_userName is only logged.
    s_logger.finest(new Lazy<String>() { public String force() {
      return "Enter writeZipFile " + p_userName;
    } });
    if (isMidTier())
      throw new DicomRuntimeException("writeZipFile is not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    DicomDoc.checkNull(p_dirName, "dirPath");
    DicomDoc.checkNull(p_zipName, "zipName");
    DicomDoc.checkNull(p_manifestBlob, "manifest lob");
    int errorCode = DicomException.DICOM_EXCEPTION_NONE;
    p_errorText[0] = "";
    ZipOutputStream fdOutZip = null;
    File zipFile = null;
    Throwable ex = null;
    oracle.jdbc.OracleResultSet rs = null;
    oracle.jdbc.OraclePreparedStatement stmt = null;
    try
    {
      zipFile = new File(p_dirName, p_zipName);
      s_logger.finest(new Lazy<String>() { public String force() {
        return "After create file: " + p_dirName + "/" + p_zipName;
      } });
      fdOutZip = new ZipOutputStream(new FileOutputStream(zipFile));
      s_logger.finest("After zipOutputStream");
      getRepos().writeZipEntry(fdOutZip, MFT_NAME, p_manifestBlob);
      s_logger.finest("After writeZipEntry() for manifest");
      // Each document's content is fetched through ord_dicom_admin.getDocumentContent as XMLType.
      // The WHERE clause added below chooses documents by their installed_by_oracle flag.
      final String rawStmt = "select t.doc_name docName "
                  + " ,ordsys.ord_dicom_admin.getDocumentContent(t.doc_name) data "
                  + " from orddata.orddcm_documents t ";
      String sqlStmt;
      // Example: p_docType 0 appends "= 0", 1 appends "= 1", and 2, like any other value such as
      // 7, appends "IN (0, 1)".
      if (p_docType == USER_DOC)
        sqlStmt = rawStmt + " where t.installed_by_oracle  = 0";
      else if (p_docType == ORACLE_DOC)
        sqlStmt = rawStmt + " where t.installed_by_oracle  = 1";
      else
        sqlStmt = rawStmt + " where t.installed_by_oracle  IN (0, 1)";

      final String sqlStmtForLog = sqlStmt;
      s_logger.finest(new Lazy<String>() { public String force() {
        return "sqlStmt: " + sqlStmtForLog;
      } });
      // The query runs on the repository connection. Each row's XMLType is turned into a BLOB and
      // streamed into its own entry.
      stmt = (oracle.jdbc.OraclePreparedStatement) getRepos().m_conn.prepareCall(sqlStmt);
      rs = (oracle.jdbc.OracleResultSet) stmt.executeQuery(sqlStmt);
      while (rs.next())
      {
        final String docName = rs.getString("docName");
        final XMLType xt = (XMLType) rs.getObject("data");
        s_logger.finest(new Lazy<String>() { public String force() {
          return "writing zipentry for : " + docName;
        } });
        final BLOB blob = xt.getBlobVal(873);
        // Each document becomes an entry named after it. ZipOutputStream rejects a repeated entry
        // name with a ZipException, which fails the whole archive.
        getRepos().writeZipEntry(fdOutZip, docName, blob);
      }
    }
    catch (Throwable tt)
    {
      // Any failure, whether in the manifest, the query or a document entry, is kept for the
      // finally block, which reports WRITEZIP.
      ex = tt;
    }
    finally
    {
      if (ex != null)
      {
        errorCode = DicomException.DICOM_EX_REPOS_WRITEZIP;
        p_errorText[0] = ex.getMessage();
        s_logger.log(Level.SEVERE, ex.getMessage(), ex);
      }
      try
      {
        // The archive is deleted only when an error was recorded, and a false return from delete
        // is only logged. After that, the result set, the statement and the zip stream are closed
        // in that order.
        if ((ex != null) && (zipFile != null) && !zipFile.delete())
        {
          s_logger.finest("Cleanup due to error");
          final String zipNameForLog = p_zipName;
          s_logger.finest(new Lazy<String>() { public String force() {
            return "zipFile: " + zipNameForLog + " could not be deleted";
          } });
        }
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
        if (fdOutZip != null)
          fdOutZip.close();
      }
      catch(final Throwable tt)
      {
        s_logger.log(Level.SEVERE, p_errorText[0], tt);
        // As in unzipFile, a cleanup failure changes the code to INTERNAL only when the main work
        // succeeded.
        if (ex == null)
        {
          errorCode = DicomException.DICOM_EXCEPTION_INTERNAL;
          p_errorText[0] = tt.getMessage();
        }
      }
      final int errorCodeForLog = errorCode;
      s_logger.finest(new Lazy<String>() { public String force() {
        return "After finally, Return values: errorCode " + errorCodeForLog + " errorText: " + p_errorText[0];
      } });
    }
    s_logger.finest("Leave writeZipFile() ");
    return errorCode;
  }
  // ]] writeZipFile
  
  void insert_DaIds(ArrayList<Integer> p_daIds, int p_docId)
  {
    // Records, for document p_docId, each distinct non-null dictionary attribute id in
    // ORDDCM_CT_DAREFS_WRK. It runs one anonymous PL/SQL block with one INSERT per id. Duplicates
    // collapse through the HashSet, so [5, 5, 7] gives two inserts, and an empty list runs
    // nothing. Rows are not committed here. An SQL failure closes the statement and becomes a
    // DicomRuntimeException with the CT code.
    if (p_daIds.size() > 0)
    {
      // Make unique
      HashSet<Integer> hSet = new HashSet<Integer>(p_daIds);
      final StringBuffer sb = new StringBuffer("begin \n");
      for (final Integer daId: hSet)
      {
        // A null id, which the HashSet keeps at most once, is skipped and produces no insert.
        if (daId == null)
          continue;
        sb.append("insert into ORDDATA.ORDDCM_CT_DAREFS_WRK (DA_ID, DOC_ID) ");
        sb.append("values (");
        sb.append(daId.intValue());
        sb.append(", ");
        sb.append(p_docId);
        sb.append("); \n");
      }
      sb.append("end; \n");
      s_logger.finest(new Lazy<String>() { public String force() {
        return "Inserting into ORDDATA.ORDDCM_CT_DAREFS_WRK: \n" + sb.toString();
      } });
      CallableStatement stmt = null;
      try
      {
        // The block runs on the repository connection, whose auto-commit is off, so the inserts
        // stay in the caller's transaction.
        stmt = getRepos().getConnection().prepareCall(sb.toString());
        stmt.execute();
        stmt.close();
      }
      catch (SQLException ex)
      {
        try
        {
          if (stmt != null)
            stmt.close();
        }
        catch (SQLException ex2)
        {
          s_logger.log(Level.SEVERE, "error during cleanup ", ex2);
        }
        throw new DicomRuntimeException("failed to insert the dictionary dependency information", ex, DicomException.DICOM_EXCEPTION_CT);
      }
    }
  }

  // [[ processAttrTags
  public static int processAttrTags(final ARRAY p_attrTags, int p_docId, String[] p_errorText)
  {
    // Parses each locator path string in the SQL array p_attrTags, gathers the dictionary
    // attribute ids they reference and stores them for p_docId through insert_DaIds. Ids are
    // inserted only after every path has parsed, so one bad tag means nothing is inserted.
    // checkDataModel runs first and either loads the model or throws NOT_LOADED, which is reported
    // through the return code.
    s_logger.finest("Enter: processAttrTags() ");

    // p_errorText[0] is written only on failure; a successful call leaves it as the caller passed
    // it.
    int errorCode = DicomException.DICOM_EXCEPTION_NONE;
    ArrayList<Integer> daIds = new ArrayList<Integer>();
    String tmpTag = null;
    try
    {
      getRepos().checkDataModel();
      final String[] attrTags = (String[])p_attrTags.getArray();
      // An empty array becomes an INTERNAL error. Because no tag has been read yet, p_errorText[0]
      // is set to null.
      if (attrTags.length <= 0)
        throw new DicomRuntimeException("Empty locator paths", DicomException.DICOM_EXCEPTION_INTERNAL);
      for (int i = 0; i < attrTags.length; i++)
      {
        // tmpTag follows the current string so the handlers below can report the failing path
        // instead of the exception message.
        tmpTag = attrTags[i];
        final String tmpTagForLog = tmpTag;
        s_logger.finest(new Lazy<String>() { public String force() {
          return "processing: " + tmpTagForLog;
        } });
        DicomLocatorPath locPath = DicomLocatorPath.createLocatorPath(attrTags[i], false);
        // DaIds
        try
        {
          daIds.addAll(locPath.getDaIds());
        }
        catch(final DicomRuntimeException ex)
        {
          s_logger.finest(new Lazy<String>() { public String force() {
            return "Cannot find attr in dict:" + ex.getMessage();
          } });
          // Rethrown unchanged so the outer handler can map its code to TAG_NOT_IN_DICT.
          throw ex;
        }
      }
      getRepos().insert_DaIds(daIds, p_docId);
      s_logger.finest("Leave: processAttrTags() ");
    }
    catch(final SQLException ex)
    {
      // Failures reading the SQL array report the driver's vendor error code and message.
      errorCode = ex.getErrorCode();
      p_errorText[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, p_errorText[0], ex);
    }
    catch(final DicomRuntimeException ex)
    {
      errorCode = ex.getErrorCode();
      final int errorCodeForLog = errorCode;
      s_logger.finest(new Lazy<String>() { public String force() {
        return "in processAttrTags: DicomRuntimeException: " + errorCodeForLog;
      } });
      // Example: if the third tag "xyz" fails with INVALID_VALUE, the method returns
      // TAG_NOT_IN_DICT and p_errorText[0] is "xyz". Other codes, including an insert failure from
      // insert_DaIds, keep their own code, and the text is then the last tag processed.
      if ((errorCode == DicomException.DICOM_EX_REPOS_TAG_NOT_IN_DICT) ||
          (errorCode == DicomException.DICOM_EXCEPTION_ATTR_TAG_DEFINER) ||
          (errorCode == DicomException.DICOM_EXCEPTION_INVALID_VALUE))
      {
        s_logger.finest("remapping code to 53013");
        errorCode = TAG_NOT_IN_DICT;
      }
      p_errorText[0] = tmpTag;
      s_logger.log(Level.SEVERE, p_errorText[0], ex);
    }
    catch(final DicomException ex)
    {
      // For checked DicomExceptions, only INVALID_VALUE is remapped to TAG_NOT_IN_DICT.
      errorCode = ex.getErrorCode();
      final int errorCodeForLog = errorCode;
      s_logger.finest(new Lazy<String>() { public String force() {
        return "in processAttrTags: DicomException:" + errorCodeForLog;
      } });
      if (errorCode == DicomException.DICOM_EXCEPTION_INVALID_VALUE) {
        s_logger.finest("remapping code to 53013");
        errorCode = TAG_NOT_IN_DICT;
      }
      p_errorText[0] = tmpTag;
      s_logger.log(Level.SEVERE, p_errorText[0], ex);
    }
    return errorCode;
  }
  // ]] processAttrTags

  // [[ isCovered (Locator Path)
  public COVERED_TYPE isCovered(DicomLocatorPath p_lPath)
  {
    // Classifies one locator path. It returns NOT_DETERMINED when no STL document is registered,
    // and otherwise COVERED or NOT_COVERED from the stored tag list's covers test. The mid-tier
    // check is outside the try, so that case throws. A DicomRuntimeException inside becomes
    // NOT_DETERMINED and is logged.
    s_logger.finest("Enter isCovered(DicomLocatorPath) ");
    if (isMidTier())
      throw new DicomRuntimeException("isCovered() is not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    COVERED_TYPE retVal;
    try
    {
      if (getRepos().getSTLDocument() == null)
      {
        retVal = COVERED_TYPE.NOT_DETERMINED;
        s_logger.finest("No STL exists, return NOT_DETERMINED");
      }
      else
      {
        if ((getRepos().getStoredTagList()).covers(p_lPath))
        {
          retVal = COVERED_TYPE.COVERED; 
          s_logger.finest("loc path is COVERED");
        }
        else
        {
          retVal = COVERED_TYPE.NOT_COVERED; 
          s_logger.finest("loc path is NOT COVERED");
        }
      }
    }
     catch(final DicomRuntimeException ex)
    {
      retVal = COVERED_TYPE.NOT_DETERMINED; 
      s_logger.log(Level.SEVERE, "error during isCovered() ", ex);
    }
    final COVERED_TYPE retValForLog = retVal;
    s_logger.finest(new Lazy<String>() { public String force() {
      return "Return values: isCovered: " + retValForLog;
    } });
    s_logger.finest("Leave isCovered(DicomLocatorPath) ");
    return retVal;
  }
  // ]]

  // [[ isCovered (MP)
  public static int isCovered_MP(String p_docName, Integer[] p_isCovered, String[] p_errorText)
  {
    // Checks every mapped path of the mapping document p_docName against the stored tag list. The
    // return value is an error code; the coverage code goes in p_isCovered[0], and the first
    // uncovered path, or the error message, goes in p_errorText[0].
    s_logger.finest("Enter isCovered_MP() ");
    if (isMidTier())
      throw new DicomRuntimeException("isCovered_MP() is not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    int errorCode = DicomException.DICOM_EXCEPTION_NONE;
    p_isCovered[0] = COVERED_TYPE.NOT_DETERMINED.intValue();
    p_errorText[0] = "";
    int iRet = 0;
    COVERED_TYPE retVal = COVERED_TYPE.NOT_DETERMINED;
    try
    {
      // The mapping document is fetched before the stored-tag-list check. An unknown name is
      // reported as 53250.
      DicomMappingDoc tmpDoc = getRepos().getMappingDocument(p_docName);
      if (tmpDoc == null)
        throw new DicomRuntimeException(p_docName, DicomException.DICOM_EXCEPTION_MAPPING_DOC_NONEXIST);
      Vector<DicomLocatorPath> tmp = tmpDoc.getMappedTags();
      // With no STL document, or with a mapping document that has no paths, the result is 2
      // (undetermined), not covered.
      if (getRepos().getSTLDocument() == null)
      {
        // no STL exists
        s_logger.finest("No STL exists");
        retVal = COVERED_TYPE.NOT_DETERMINED;
      }
      else if (tmp.isEmpty())
      {
        final String docNameForLog = p_docName;
        s_logger.finest(new Lazy<String>() { public String force() {
          return "mapping doc: " + docNameForLog + " has no mapped paths";
        } });
        retVal = COVERED_TYPE.NOT_DETERMINED;
      }
      else
      {
        DicomRepos.getRepos().getStoredTagList();
        DicomLocatorPath tmpLPath = null;
        Iterator i = tmp.iterator();
        // The loop stops at the first NOT_COVERED path. Otherwise the result is that of the last
        // path checked. Example: covered, undetermined, covered gives COVERED (1). Covered, then
        // path B not covered, gives 0 with B's text.
        while (i.hasNext())
        {
          tmpLPath = (DicomLocatorPath)i.next();
          retVal = getRepos().isCovered(tmpLPath);
          if (retVal == COVERED_TYPE.NOT_COVERED)
          {
            p_errorText[0] = tmpLPath.toString();
            break;
          }
        }
      }
    }
     catch(final DicomRuntimeException ex)
    {
      // Any runtime failure, including an unknown document name, gives code 2 together with the
      // exception's code and message.
      retVal = COVERED_TYPE.NOT_DETERMINED;
      errorCode = ex.getErrorCode();
      p_errorText[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, p_errorText[0], ex);
    }
    p_isCovered[0] = retVal.intValue();
    final Integer[] isCoveredForLog = p_isCovered;
    s_logger.finest(new Lazy<String>() { public String force() {
      return "Return values: isCovered: " + isCoveredForLog[0] + " errorText: " + p_errorText[0];
    } });
    s_logger.finest("Leave isCovered_MP() ");
    return errorCode;
  }
  // ]]
  
  // [[ isCovered (CT)
  public static int isCovered_CT(int p_docId, Integer[] p_isCovered, String[] p_errorText)
  {
    // Checks the locator paths recorded for document p_docId in ORDDCM_CT_LOCATORPATHS_WRK against
    // the stored tag list. Codes and texts are reported as in isCovered_MP.
    s_logger.finest("Enter isCovered_CT() ");
    if (isMidTier())
      throw new DicomRuntimeException("isCovered_CT() - not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    int errorCode = DicomException.DICOM_EXCEPTION_NONE;
    p_isCovered[0] = COVERED_TYPE.NOT_DETERMINED.intValue();
    p_errorText[0] = "";
    int iRet = 0;
    COVERED_TYPE retVal = COVERED_TYPE.NOT_DETERMINED;
    oracle.jdbc.OraclePreparedStatement stmt = null;
    oracle.jdbc.OracleResultSet rs = null;
    try
    {
      // The query runs before the STL check, so SQL errors are reported even when no STL document
      // exists.
      stmt =  (oracle.jdbc.OraclePreparedStatement) getRepos().m_conn.prepareCall("select locator_path, has_macro_param from " +
        "ORDDATA.ORDDCM_CT_LOCATORPATHS_WRK " +
        " where doc_id = ? ");
      stmt.setInt(1, p_docId);
      rs = (oracle.jdbc.OracleResultSet) stmt.executeQuery();
      if (getRepos().getSTLDocument() == null)
      {
        // no STL exists
        s_logger.finest("No STL exists");
        retVal = COVERED_TYPE.NOT_DETERMINED;
      }
      else if (rs.next() == false)
      {
        retVal = COVERED_TYPE.COVERED;
      }
      else
      {
        do
        {
          final String locatorPath = rs.getString("LOCATOR_PATH");
          // Rows flagged HAS_MACRO_PARAM = 1 are skipped. Example: rows (p1, 0) and (p2, 1) check
          // only p1 and return its result. If every row is skipped, retVal keeps its starting
          // NOT_DETERMINED.
          if (rs.getInt("HAS_MACRO_PARAM") != 1)
          {
            retVal = getRepos().isCovered(DicomLocatorPath.createLocatorPath(locatorPath, false));
            if (retVal == COVERED_TYPE.NOT_COVERED)
            {
              p_errorText[0] = locatorPath;
              break;
            }
          }
        } while (rs.next());
      }
      // These are closed again in finally. By the JDBC contract, closing an already closed result
      // set or statement does nothing.
      rs.close();
      stmt.close();
    }
     catch(final DicomRuntimeException ex)
    {
      retVal = COVERED_TYPE.NOT_DETERMINED;
      errorCode = ex.getErrorCode();
      p_errorText[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, p_errorText[0], ex);
    }
    catch(final SQLException ex)
    {
      retVal = COVERED_TYPE.NOT_DETERMINED;
      errorCode = ex.getErrorCode();
      p_errorText[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, p_errorText[0], ex);
    }
    catch(final DicomException ex)
    {
      // All three catch blocks report in the same way: code 2 plus the exception's own code and
      // message.
      retVal = COVERED_TYPE.NOT_DETERMINED;
      errorCode = ex.getErrorCode();
      p_errorText[0] = ex.getMessage();
      s_logger.log(Level.SEVERE, p_errorText[0], ex);
    }
    finally
    {
      try
      {
        if (rs != null)
          rs.close();
        if (stmt != null)
          stmt.close();
      }
      catch(final SQLException ex)
      {
        s_logger.log(Level.SEVERE, "error during cleanup ", ex);
      }
    }
    p_isCovered[0] = retVal.intValue();
    final Integer[] isCoveredForLog = p_isCovered;
    s_logger.finest(new Lazy<String>() { public String force() {
      return "Return values: isCovered: " + isCoveredForLog[0] + " errorText: " + p_errorText[0];
    } });
    s_logger.finest("Leave isCovered_CT() ");
    return errorCode;
  }
  // ]] isCovered (CT)

  // [[ setDataModel
  public static void setDataModel() throws DicomException
  {
    // Without a reload request, a repeat call does nothing once a mid-tier model with a VR-DT map
    // is present.
    setDataModel(false);
  }
  
  public static void setDataModel(boolean p_reloadIfLoaded) throws DicomException
  {
    // When reloading, the flag is cleared first so the early return below is skipped and the load
    // runs again.
    if (p_reloadIfLoaded)
      clearMidTierFlag();
    else if (isMidTier() && getRepos().isVrDtMapLoaded())
      return;
    s_logger.finest("setDataModel(): enter");
    // Checks the standard dictionary resource (ordcmsd.xml) before any state changes. With a
    // reload request, the flag has already been cleared at this point.
    if (!DicomDocHelper.resourceExists(DicomDoc.DOC_SD))
      throw new DicomRuntimeException("Cannot setDataModel: ordcmsd.xml not found", DicomException.DICOM_EXCEPTION_INTERNAL);

    // The flag must be set before loading because loadRepos_midTier refuses to run without it.
    setMidTierFlag();
    // Load repos
    try
    {
      getRepos().loadRepos_midTier();
    }
    catch(final DicomException ex)
    {
      // On failure, the flag is cleared and the repository emptied, so a failed load leaves
      // database mode with an empty model.
      clearMidTierFlag();
      getRepos().clear();
      throw new DicomRuntimeException("Error loading repository", ex, DicomException.DICOM_EXCEPTION_INTERNAL);
    }
    s_logger.finest("setDataModel(): exit");
  }

  public static void setDataModel(String modelName, String userName) throws DicomException
  {
    // The user name is stored before the load because loadRepos passes it to the constraint rule
    // cache.
    s_userName = userName;
    getRepos().setDataModelPrv(modelName);
  }
  // ]] setDataModel

  // [[ isModelLoaded_java
  public static int isModelLoaded_java(String modelName, String userName) throws DicomException
  {
    // Both arguments are ignored, and the database is not queried. It returns 1 exactly when the
    // VR-DT map is non-empty.
    if (getRepos().isVrDtMapLoaded())
      return 1;
    else
      return 0;
  }

  public static int isTagValueValid(final String tagName, final String tagValue)
  {
    // Returns 1 when tagValue parses as the data type named by the macro type of locator path
    // tagName, following getLocatorPathMacroType, then lookupDt, then create, then read. Any
    // Throwable at any step, such as an unknown tag or a malformed value, returns 0 and is logged
    // at FINE.
    s_logger.finest(new Lazy<String>() { public String force() {
      return "Checking (tag, value) : (" + tagName + ", " + tagValue + ")";
    } });
    try
    {
      String macroType = DicomLocatorPath.getLocatorPathMacroType(tagName);
      DicomDt dicomDt = DicomDt.create(DicomDt.lookupDt(macroType));
      dicomDt.read(tagValue);
    }
    catch (final Throwable t)
    {
      s_logger.fine(new Lazy<String>() { public String force() {
        return "The tag (" + tagName + ") value (" + tagValue + ") is not valid:" + t.getMessage();
      } });
      return 0;
    }
    return 1;
  }
  // ]] isModelLoaded_java

  // ]] PL/SQL API Commands

  // Load Repos [[
  private void loadRepos_midTier() throws DicomException
  {
    // Loads the model from four resource documents: the standard dictionary, the private
    // dictionary, UIDs and preferences. All four are registered in m_dicomDocs before any is
    // processed, and the standard dictionary is processed first. No mapping, anonymity or stored
    // tag data is loaded, and their getters throw in this mode.
    if (!isMidTier())
      throw new DicomRuntimeException("Cannot loadRepos():midtier flag not set", DicomException.DICOM_EXCEPTION_INTERNAL);
    DicomStdDictDoc stdDictDoc;
    DicomPrvDictDoc prvDictDoc;
    // Drops any model loaded earlier, so the documents below start from empty maps and dictionary.
    clear();

    // 1. Create Dictionary documents
    stdDictDoc = new DicomStdDictDoc(DicomDoc.DOC_SD, DicomDoc.NS_SD);
    m_dicomDocs.put(DicomDoc.DOC_SD, stdDictDoc);
    prvDictDoc = new DicomPrvDictDoc(DicomDoc.DOC_PV, DicomDoc.NS_PV);
    m_dicomDocs.put(DicomDoc.DOC_PV, prvDictDoc);
    m_uidDoc = new DicomUidDoc(DicomDoc.DOC_UI, DicomDoc.NS_UI);
    m_dicomDocs.put(DicomDoc.DOC_UI, m_uidDoc);
    DicomPrefDoc prefDoc = new DicomPrefDoc(DicomDoc.DOC_PF, DicomDoc.NS_PF);
    m_dicomDocs.put(DicomDoc.DOC_PF, prefDoc);

    stdDictDoc.processDocument();
    prvDictDoc.processDocument();
    m_uidDoc.processDocument();
    prefDoc.processDocument();
  }
  // ]] Load Repos

  // Java Model [[
  private void setDataModelPrv(String p_modelName) throws DicomException
  {
    // The model name is recorded only after loadRepos succeeds; a failed load keeps the previous
    // name.
    loadRepos();
    m_modelName = p_modelName;     
  }

  private void loadJavaModel()
  {
    // Runs the database procedure ord_dicom.setDataModel on the repository connection, opening the
    // default connection when none is set. A failure to open the connection raises
    // DICOM_EXCEPTION_SQL, and a failure of the call raises DICOM_EX_REPOS_LOAD.
    CallableStatement stmt = null;
    DicomRuntimeException ex = null;
    s_logger.finest("Enter Java: loadJavaModel");
    try
    {    
      if( m_conn == null)	 
      {
        m_conn = new oracle.jdbc.OracleDriver().defaultConnection();
        m_conn.setAutoCommit(false);
      }
    }  
    catch(Exception e)
    {
      throw new DicomRuntimeException("DB Connection error: " + e.getMessage(), e, DicomException.DICOM_EXCEPTION_SQL);
    }

    try
    {
      stmt =  m_conn.prepareCall("BEGIN " +
                                  " ord_dicom.setDataModel; " +
                                  " END; ");
      s_logger.finest(new Lazy<String>() { public String force() {
        return "sqlStr: BEGIN  ord_dicom.setDataModel;  END; ";
      } });
      stmt.execute();
    }
    catch(Exception e)
    {
      ex = new DicomRuntimeException("DB Connection error: " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
      throw ex;
    }
    finally
    {
      s_logger.finest("in finally");
      try
      {
        if( stmt != null)
          stmt.close();
      }
      catch(Exception e)
      {
        // A failure to close rethrows the call's own error if there was one; otherwise it raises a
        // new LOAD error.
        if ( ex == null )
          ex = new DicomRuntimeException("Got error closing stmt - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
    }
    s_logger.finest("Leave loadJavaModel");
  }

  private boolean isVrDtMapLoaded()
  {
    // Used as the "model loaded" test. It turns true once the VR-DT query has returned at least
    // one row, and clear() makes it false again.
    if (m_vrDtMap.isEmpty())
      return false;
    else
      return true;
  }
  
  public void checkDataModel()
  {
    // When the VR-DT map is empty, asks the database whether the standard dictionary document is
    // installed. If it is, loadJavaModel runs; if not, NOT_LOADED is thrown. The map is not
    // re-checked after loadJavaModel.
    s_logger.finest("Enter checkDataModelLoaded()");  
    if (!isVrDtMapLoaded())
    {
      boolean isLoaded = isModelLoaded_sql();
      if (isLoaded)
        loadJavaModel();
      else
        throw new DicomRuntimeException("DataModel is not loaded", DicomException.DICOM_EX_REPOS_NOT_LOADED);
    }
    s_logger.finest("Leave checkDataModelLoaded()");
  }

  private boolean isModelLoaded_sql()
  {
    // Returns true when ORDDCM_DOCUMENTS has a row named DicomDoc.DOC_SD. count takes the "select
    // 1" value of the last row, so no rows gives false and one or more rows give true. Query
    // errors are logged and make it return false; only a close failure throws.
    PreparedStatement stmt = null;
    String sqlStr = null;
    ResultSet rs = null;
    DicomRuntimeException ex = null;
    boolean retVal = true;
    int count = 0;
    s_logger.finest("Enter Java: isModelLoaded_sql");  
    try
    {    
      if( m_conn == null)     
      {
        m_conn = new oracle.jdbc.OracleDriver().defaultConnection();
        m_conn.setAutoCommit(false);
      }
    }  
    catch(Exception e)
    {
      throw new DicomRuntimeException("DB Connection error: " + e.getMessage(), e, DicomException.DICOM_EXCEPTION_SQL);
    }  
    try
    {  
      sqlStr = " select 1 "
               + " from orddata.orddcm_documents "
               + " where doc_name = ? ";
      final String sqlStrForLog = sqlStr;
      s_logger.finest(new Lazy<String>() { public String force() {
        return "sqlStr: " + sqlStrForLog;
      } });
      stmt =  m_conn.prepareStatement(sqlStr);
      stmt.setString(1, DicomDoc.DOC_SD);
      rs = stmt.executeQuery();
      while(rs.next())
      { 
        count = rs.getInt(1);
      }
      rs.close();
      if(count == 1)
      {
        retVal = true;
        s_logger.finest("Leave isModelLoaded_sql: return true");
      }
      else
      {
        retVal = false;
        s_logger.finest("Leave isModelLoaded_sql:return false");
      }
      
    }
    catch(SQLException e)
    {
      ex = new DicomRuntimeException("isModelLoaded_sql: " +
                                      e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
      s_logger.finest(new Lazy<String>() { public String force() {
        return "SQLException: " + e.getMessage();
      } });
    }
    catch(Exception e)
    {
      ex = new DicomRuntimeException("isModelLoaded_sql: " +
                                      e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
      s_logger.finest(new Lazy<String>() { public String force() {
        return "Exception: " + e.getMessage();
      } });
    }
    finally
    {
      s_logger.finest("in finally");
      try
      {
        if(rs != null)
          rs.close();
        if(stmt != null)
          stmt.close();
      }
      catch(Exception e)
      {
        if(ex == null)
        {
          ex = new DicomRuntimeException("Got error closing stmt or result set - " +
                                          e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        }
        throw ex;
      }
    }
    // Any error recorded by the catch blocks makes the result false rather than an exception.
    if (ex == null)
      return retVal;
    s_logger.finest("Returning default value false");
    s_logger.finest("Leave isModelLoaded_sql");
    return false;
  }
  // ]] Java Model

  // [[ dump 
  /**
   * Dump the data model to a file.
   * @param fileName the name of the file to write the data model to.
   */
  public void dump(String fileName)
  {
    // Writes the dictionary, the UID document and the runtime preferences, in that order, to
    // fileName. It does nothing when no documents are loaded. The writer is closed on both success
    // and failure, and a failure is rethrown with the file name.
    if (m_dicomDocs.isEmpty())
    {
      s_logger.finest("DataModel is empty or not loaded");
      return;
    }

    PrintWriter printWriter = null;
    try
    {
      printWriter =
        new PrintWriter(new BufferedWriter( new FileWriter(fileName)));
      (getDictionary()).print(printWriter);
      this.getUidDocument().print(printWriter);
      DicomPref.getRuntimePref().print(printWriter);        
      printWriter.flush();
      printWriter.close();
    }
    catch (Exception e)
    {
      if (printWriter != null)
        printWriter.close();
      s_logger.finest("Exception occurred in dump() ");
      throw new DicomRuntimeException("Could not dump to file: " + fileName, e, DicomException.DICOM_EXCEPTION_INTERNAL);
    }
  }

  void print()
  {
    String docName;
    // Prints every registered document, then the dictionary, the UID document and the preferences.
    // Mapping document names are logged only in database mode, since mid-tier loads none.
    for (Object docObj : m_dicomDocs.keySet())
    {
      docName = (String)docObj;
      m_dicomDocs.get(docName).print();
    }
    s_logger.finest("Std Dict size: " + m_dict.size());
    this.getDictionary().print();
    this.getUidDocument().print();
    DicomPref.getRuntimePref().print();
    if (!isMidTier())
    {
      Iterator iterator = m_mappingDocs.keySet().iterator();
      while (iterator.hasNext())
      {
        String key = (String)iterator.next();
        s_logger.finest("mapping doc name: " + key);
      }
    }
  }
  // ]] dump

  // [[ getXXX 

  DicomDict getDictionary()
  {
    return m_dict;
  }

  DicomDictAttr getDictAttr(String dictName, String saTag)
  {
    // Delegates to the dictionary's lookup by dictionary name and tag string.
    return m_dict.getDictAttr(dictName, saTag);
  }

  DicomLocatorPathGroup getStoredTagList()
  {
    return m_STL_locPathGroup;
  }

  DicomLocatorPathGroup getMandatoryTagList()
  {
    // Returns the shared static group itself, so any change to it affects every later merge in
    // loadRepos.
    return s_mandatoryTagList;
  }

  DicomMappingDoc getMappingDocument(String p_mDocName)
  {
    // Returns the mapping document of that name, or null with a warning when it is unknown.
    // isCovered_MP turns that null into MAPPING_DOC_NONEXIST. It throws in mid-tier mode.
    if (isMidTier())
      throw new DicomRuntimeException("Mapping document is not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    DicomDoc.assertStr(p_mDocName, "docName");
    DicomDoc.assertMap(m_mappingDocs, "m_mappingDocs");
    if (m_mappingDocs.containsKey(p_mDocName))
      return m_mappingDocs.get(p_mDocName);
    else
    {
      final String p_mDocNameForLog = p_mDocName;
      s_logger.warning(new Lazy<String>() { public String force() {
        return "Mapping doc not found:" + p_mDocNameForLog;
      } });
      return null;
    }
  }

  DicomAnonDoc getAnonDocument(String docName)
  {
    // Same lookup for anonymity documents, returning null with a warning when the name is unknown.
    // It throws in mid-tier mode.
    if (isMidTier())
      throw new DicomRuntimeException("Anonymity document is not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    DicomDoc.checkNull(docName, "docName");
    DicomDoc.assertMap(m_anonDocs, "m_anonDocs");
    if (m_anonDocs.containsKey(docName))
      return m_anonDocs.get(docName);
    else
    {
      final String docNameForLog = docName;
      s_logger.warning(new Lazy<String>() { public String force() {
        return "Anon doc not found:" + docNameForLog;
      } });
      return null;
    }
  }

  DicomUidDoc getUidDocument() { return m_uidDoc; }
  /**
   * Returns the live map, not a copy.
   */
  HashMap getDocuments() { return m_dicomDocs; }
  
  //this method does not look at the names of the docs. It only checks for
  //the type of the doc in the data model
  DicomDoc getSTLDocument()
  {
    // Returns the first STL-type document found while iterating the HashMap, or null when the map
    // is empty or has none. The iteration order is unspecified, so if several STL documents are
    // loaded, which one is returned is not defined. It throws in mid-tier mode.
    s_logger.finest("in getSTLDocument()");
    if (isMidTier())
      throw new DicomRuntimeException("STORED_TAG_LIST document is not supported on mid-tier", DicomException.DICOM_EXCEPTION_INTERNAL);
    if ((getDocuments() == null) || ((getDocuments()).isEmpty()))
    {
      s_logger.finest("Repos is not loaded: docs hashmap is null");
      s_logger.finest("in getSTLDocument(): returning null");
      return null;
    }
    for (Object docName : m_dicomDocs.keySet())
    {
      DicomDoc tmpDoc = m_dicomDocs.get((String)docName);
      // 28 is the stored tag list document type
      if( ( tmpDoc.getDocType() ) == DicomDoc.DOCTYPE_ID_STL)
      {
         s_logger.finest("STL doc found, return instance");
        return tmpDoc;
      }
    }
    s_logger.finest("STL doc not found, return null");
    return null;
  }

  int getVRNum(String dtName) throws DicomException
  {
    // Returns the VR number for data-type name dtName, or 0 when the name is absent or maps to
    // null. A null name is rejected by checkNull.
    DicomDoc.checkNull(dtName, "dtName");
    DicomDoc.assertMap(m_dtVrNumMap, "m_dtVrNumMap");
    if (m_dtVrNumMap.containsKey(dtName))
    {
      Integer tmp = m_dtVrNumMap.get(dtName);
      if (tmp != null)
        return tmp.intValue();
    }
    return 0;
  }
  // ]] getXXX

  public boolean existsUserSTLDoc()
  {
    DicomDoc tmpDoc;
    s_logger.finest("in existsUserSTLDoc");
    // loadRepos uses this to decide whether to read stored tags. The answer depends on the
    // document list being loaded first.
    if ((tmpDoc = getSTLDocument()) != null)
    {
      final DicomDoc tmpDocForLog = tmpDoc;
      s_logger.finest(new Lazy<String>() { public String force() {
        return "DocName: " + tmpDocForLog.getDocName();
      } });
      s_logger.finest("in existsUserSTLDoc: returning true");
      return true;
    }
    else
    {
      s_logger.finest("in existsUserSTLDoc: returning false");
      return false;
    }
  }
  
  private void loadRepos() throws DicomException 
  {
    // Performs the full database load. clear() runs first, then one Statement is reused for every
    // query. Each step has its own handlers: SQL errors become REPOS_SQL and others REPOS_LOAD,
    // labelled by step. The first failing step stops the rest and leaves a partly filled model.
    // The order matters because later steps look up what earlier ones loaded.
    String sqlStr = null;
    Statement stmt = null;
    ResultSet rs = null;
    DicomException ex = null;

    // clear() runs before the connection is opened, so even a connection failure leaves an empty
    // model.
    clear();
    try
    {    
      if(m_conn == null)
      {
        m_conn = new oracle.jdbc.OracleDriver().defaultConnection();
        m_conn.setAutoCommit(false);
      }
      stmt =  m_conn.createStatement();
    }  
    catch(Exception e)
    {
      // A connection or statement failure is a checked DicomException with the SQL code, raised
      // before any query runs.
      throw new DicomException("DB Connection error: " + e.getMessage(), e, DicomException.DICOM_EXCEPTION_SQL);
    }
    try
    {
      try
      {    
          // Load  VR - DT table :
          sqlStr = "select VR_NUM,"
                 + " VR"
                 + " , DT"
                 + " from orddata.orddcm_vr_dt_map";
          
          rs = stmt.executeQuery(sqlStr);
          while(rs.next())
          {
            // If a VR appears in several rows, the last row's data type and number win. The
            // data-type-to-number map is keyed by DT in the same way.
            m_vrDtMap.put(rs.getString("VR"), rs.getString("DT"));
            m_dtVrNumMap.put(rs.getString("DT"), new Integer(rs.getInt("VR_NUM")) );
            m_vrVrNumMap.put( rs.getString("VR"), new Integer(rs.getInt("VR_NUM"))); 
          }
          rs.close();
                    
          final int hashMapSize = m_vrDtMap.size();
          s_logger.finest(new Lazy<String>() { public String force() {
            return "m_vrDtMap.size()" + hashMapSize;
          } });
          final int vrVrNumMapSize = m_vrVrNumMap.size();
          s_logger.finest(new Lazy<String>() { public String force() {
            return "m_vrVrNumMap.size()" + vrVrNumMapSize;
          } });
      }
      catch(SQLException e)
      {
        ex = new DicomException("load vr-dt: " +
                                  e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load vr-dt - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }

      // Load  Doc names and their types     
      try
      {
        // Registers every user-visible document with its id, name and type. getSTLDocument and
        // existsUserSTLDoc depend on this step.
        sqlStr = "select doc_id"
                 + " ,doc_name"
                 + " ,doc_type_id"
                 + " from orddata.orddcm_docs_usr ";
        rs = stmt.executeQuery(sqlStr);
        int tmpDocId = 0, tmpDocTypeId;
        String tmpDocName;
        DicomDoc tmpDoc;
        while(rs.next())
        {
          tmpDocId = rs.getInt("doc_id");
          tmpDocName = rs.getString("doc_name");
          tmpDocTypeId = rs.getInt("doc_type_id");
          tmpDoc = new DicomDoc(tmpDocId, tmpDocName, tmpDocTypeId);
          m_dicomDocs.put(tmpDocName, tmpDoc);
        }
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("load doc names and types - " +
                                  e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load doc names and types - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
     
      // load standard dictionary
      try
      {
        // Joins each dictionary attribute to its standard attribute by SA_ID. The VR maps loaded
        // above must already be filled.
        sqlStr = "select"
                 + " oda.DA_ID DA_ID "
                 + " ,osa.SA_ID SA_ID"
                 + " ,osa.TAG TAG "
                 + " ,osa.NAME NAME"
                 + " ,osa.VR VR "
                 + " ,osa.VM VM "
                 + " ,osa.ISRETIRED ISRETIRED"
                 + " ,osa.ISWILDCARD ISWILDCARD"
                 + " ,osa.DEFINER_NAME DEFINER_NAME"
                 + " ,osa.DEFINER_UID DEFINER_UID"
                 + " from ORDDATA.ORDDCM_DICT_ATTRS_USR oda"
                 + " ,ORDDATA.ORDDCM_STD_ATTRS_USR osa "
                 + " where oda.SA_ID = osa.SA_ID ";
        rs = stmt.executeQuery(sqlStr);
        String tmp = null;
        DicomDictAttr attr = null;     
        Integer vrNum;
        String dt;
        while( rs.next() )
        {
          // Example: a VR of "XX" that is missing from the maps gives a null data type and the VR
          // number DicomDictAttr.NULL_VR.
          dt = m_vrDtMap.get( rs.getString("VR"));
          vrNum = m_vrVrNumMap.get( rs.getString("VR"));
          if (vrNum == null)
            vrNum = new Integer(DicomDictAttr.NULL_VR);
          attr = new DicomDictAttr(
                                   rs.getString( "TAG" ),
                                   rs.getString( "DEFINER_NAME" ),
                                   rs.getInt( "SA_ID" ),
                                   rs.getInt( "DA_ID" ),
                                   rs.getString( "NAME" ),
                                   vrNum.intValue(),
                                   rs.getString( "VM" ),
                                   rs.getInt( "ISRETIRED" ),
                                   rs.getInt( "ISWILDCARD" ),
                                   rs.getString( "DEFINER_UID" ),
                                   dt
                                   );
          m_dict.add(attr);
        }
        rs.close();      
        final int std_dict_size = m_dict.size();
        s_logger.finest(new Lazy<String>() { public String force() {
          return "Std dict size: " + std_dict_size;
        } });
      }
      catch(SQLException e)
      {
        ex = new DicomException("load std attrs - " +
                                  e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load std attrs - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
            
      s_logger.finest("After loading standard dictionary");
      // Load  Mapping Docs :
      try
      {
        // Reads mapping documents with their XSLT serialized as a CLOB, one DicomMappingDoc per
        // document name.
        sqlStr = "select docs.DOC_ID DOC_ID"
                 + " ,docs.DOC_NAME DOC_NAME"
                 + " ,docs.DOC_TYPE_ID DOC_TYPE_ID"
                 + " ,mdocs.ROOT_TAG  ROOT_TAG"
                 + " ,mdocs.METADATA_NS METADATA_NS"
                 + " ,mdocs.MAPPED_ELEM MAPPED_ELEM"
                 + " ,mdocs.UNMAPPED_ELEM UNMAPPED_ELEM"
                 + " , xmlserialize(document mdocs.XSLT as clob) XSLTClob"
                 + " from ORDDATA.ORDDCM_DOCS_USR docs"
                 + " ,ORDDATA.ORDDCM_MAPPING_DOCS_USR mdocs "
                 + " where docs.DOC_ID = mdocs.DOC_ID ";
        rs = stmt.executeQuery(sqlStr);
        DicomMappingDoc dicomMDoc = null;
        Clob clob = null;
        while( rs.next() )
        {
          clob = rs.getClob("XSLTClob");
          dicomMDoc = new DicomMappingDoc(
                                           rs.getInt( "DOC_ID" ), 
                                           rs.getString( "DOC_NAME" ), 
                                           rs.getInt( "DOC_TYPE_ID" ), 
                                           rs.getString( "METADATA_NS" ), 
                                           rs.getString( "ROOT_TAG" ), 
                                           rs.getString( "MAPPED_ELEM" ),
                                           rs.getString( "UNMAPPED_ELEM" ),
                                           clob);
          m_mappingDocs.put(dicomMDoc.getDocName(), dicomMDoc);
        }
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("load mapping docs - " +
                                  e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load mapping docs - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
      s_logger.finest("After loading mapping document");
     
      // load mapped paths
      try
      {
        // Ordering by mpid makes each mapping document receive its paths in ascending mpid order.
        sqlStr = "select docs.DOC_ID DOC_ID"
                 + " ,docs.DOC_NAME DOC_NAME"
                 + " ,mpaths.ATTR_TAG ATTR_TAG"
                 + " ,mpaths.REL_PATH REL_PATH"
                 + " ,mpaths.OCCURS OCCURS"
                 + " ,mpaths.NOT_EMPTY NOT_EMPTY"
                 + " ,mpaths.WRITE_TAG WRITE_TAG"
                 + " ,mpaths.WRITE_DEFINER WRITE_DEFINER"
                 + " ,mpaths.WRITE_NAME WRITE_NAME"
                 + " ,mpaths.WRITE_RAW_VALUE WRITE_RAW_VALUE"
                 + " from ORDDATA.ORDDCM_DOCS_USR docs"
                 + " ,ORDDATA.ORDDCM_MAPPED_PATHS_USR mpaths "
                 + " where docs.DOC_ID = mpaths.DOC_ID"
                 + " order by mpaths.mpid asc";
        rs = stmt.executeQuery(sqlStr);
        String docNameForKey = null;
        DicomMappingPath mPath = null;
        DicomMappingDoc tDoc = null;
        while( rs.next() )
        {
          mPath = new DicomMappingPath(
                                       rs.getString( "ATTR_TAG" ),
                                       rs.getString( "REL_PATH" ), 
                                       rs.getInt( "OCCURS" ),
                                       rs.getInt( "NOT_EMPTY" ),
                                       rs.getInt( "WRITE_TAG" ), 
                                       rs.getInt( "WRITE_DEFINER" ),
                                       rs.getInt( "WRITE_NAME" ),
                                       rs.getInt( "WRITE_RAW_VALUE" )
                                       );        
          docNameForKey = rs.getString( "DOC_NAME" );
          // The document was put in m_mappingDocs by the previous step and is looked up by name.
          tDoc = m_mappingDocs.get(docNameForKey);
          // The message suppliers read the current row again and fall back to an empty string if
          // the result set cannot be read when the message is built.
          final ResultSet rsForLog = rs; 
          s_logger.finest(new Lazy<String>() { public String force() {
            String attrTagVal = "";
            try
            {    
              attrTagVal = rsForLog.getString( "ATTR_TAG" );
            }
            catch(Throwable t)
            {
              attrTagVal = "";
            }
            return "Attribute Tag: " + attrTagVal;
          } });
          s_logger.finest(new Lazy<String>() { public String force() {
            String relPathVal = "";
            try
            {
              relPathVal = rsForLog.getString( "REL_PATH" );
            }
            catch(Throwable t)
            {
              relPathVal = "";
            }
            return "Relative Path: " + relPathVal;
          } });
          tDoc.addMappingPath(mPath);
        }
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("load mapped paths - " +
                                  e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load mapped paths - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
      s_logger.finest("After loading mapped paths");
      // Load private dictionaries 
      try
      {
        // Joins dictionary attributes to private attributes by PA_ID. Each row becomes a single
        // attribute or a tag range.
        sqlStr = "select oda.DA_ID DA_ID "
                 + " ,opa.PA_ID PA_ID"
                 + " ,opa.TAG TAG "
                 + " ,opa.NAME NAME"
                 + " ,opa.VR VR "
                 + " ,opa.VM VM "
                 + " ,opa.ISRETIRED ISRETIRED"
                 + " ,opa.ISWILDCARD ISWILDCARD"
                 + " ,opa.DEFINER_NAME DEFINER_NAME"
                 + " ,opa.DEFINER_UID DEFINER_UID"
                 + " ,opa.START_TAG START_TAG"
                 + " ,opa.END_TAG END_TAG"
                 + " from ORDDATA.ORDDCM_DICT_ATTRS_USR oda"
                 + " ,ORDDATA.ORDDCM_PRV_ATTRS_USR opa "
                 + " where oda.PA_ID = opa.PA_ID ";
        rs = stmt.executeQuery(sqlStr);        
        DicomDictAttr attr = null;
        DicomDictAttrRange attrRange = null;
        String dt;
        Integer vrNum;
        while( rs.next() )
        {
          dt = m_vrDtMap.get( rs.getString("VR"));
          vrNum = m_vrVrNumMap.get( rs.getString("VR"));
          if (vrNum == null)
            vrNum = new Integer(DicomDictAttr.NULL_VR);
          // A row with a TAG becomes one attribute. A row without one becomes a range attribute
          // bounded by START_TAG and END_TAG, with a null tag.
          if( rs.getString("TAG") != null )
          {
            attr = new DicomDictAttr(
                                     rs.getString( "TAG" ),
                                     rs.getString( "DEFINER_NAME" ),
                                     rs.getInt( "PA_ID" ),
                                     rs.getInt( "DA_ID" ),
                                     rs.getString( "NAME" ),
                                     vrNum.intValue(),
                                     rs.getString( "VM" ),
                                     rs.getInt( "ISRETIRED" ),
                                     rs.getInt( "ISWILDCARD" ),
                                     rs.getString( "DEFINER_UID" ),
                                     dt
                                     );   
            m_dict.add(attr);
          }
          else
          {
            attrRange = new DicomDictAttrRange(
                                               rs.getString( "TAG" ),
                                               rs.getString( "DEFINER_NAME" ),
                                               rs.getInt( "PA_ID" ),
                                               rs.getInt( "DA_ID" ),
                                               rs.getString( "NAME" ),
                                               vrNum.intValue(),
                                               rs.getString( "VM" ),
                                               rs.getInt( "ISRETIRED" ),
                                               rs.getInt( "ISWILDCARD" ),
                                               rs.getString( "DEFINER_UID" ),
                                               dt,
                                               rs.getString( "START_TAG" ),
                                               rs.getString( "END_TAG" )
                                               );
            m_dict.add(attrRange);
          }
        }
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("load prv dictionaries - " +
                                  e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load prv dictionaries - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
      s_logger.finest("After loading private dictionaries");
      //Load Stored Tags List (STL)
      if(existsUserSTLDoc())
      {
        s_logger.finest("Before loading stored tags ");
       
        // A fresh group is broadened with each distinct stored tag and then merged with
        // s_mandatoryTagList. Example: a user list holding one tag ends up covering that tag plus
        // every mandatory path.
        m_STL_locPathGroup = new DicomLocatorPathGroup();
        try
        {
          sqlStr = "select distinct  odtag.ATTR_TAG ATTR_TAG"
                   + " from ORDDATA.ORDDCM_STORED_TAGS_USR odtag";
          rs = stmt.executeQuery(sqlStr);
          DicomLocatorPath locPath = null;
          while( rs.next() ) 
          {
            locPath = DicomLocatorPath.createLocatorPath( rs.getString( "ATTR_TAG" ), false );
            m_STL_locPathGroup.broaden(locPath);
          }
          m_STL_locPathGroup = DicomLocatorPathGroup.merge( m_STL_locPathGroup, s_mandatoryTagList );
        }
        catch(SQLException e)
        {
          ex = new DicomException("Load stored tags - " +
                                    e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
          throw ex;
        }
        catch(Exception e)
        {
          ex = new DicomException("Load stored tags - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
          throw ex;
        }
        s_logger.finest("After loading stored tags ");
      }
      else
      {
        s_logger.finest("No user-defined stored tag list found");
      }
           
      try
      {
        // Load anon rules
        sqlStr = "select  odoc.DOC_NAME DOC_NAME"
                 + ", odoc.DOC_TYPE_ID DOC_TYPE_ID"
                 + ", odoc.DOC_ID DOC_ID"
                 + ", oanr.RULE_TYPE_ID RULE_TYPE_ID"
                 + ", oanr.ANON_ACTION_TYPE_ID ANON_ACTION_TYPE_ID"
                 + ", oanr.ANON_VALUE ANON_VALUE"
                 + " from ORDDATA.ORDDCM_DOCS_USR odoc"
                 + ", ORDDATA.ORDDCM_ANON_RULES_USR oanr"
                 + " where odoc.DOC_ID = oanr.DOC_ID";
        rs = stmt.executeQuery(sqlStr);
        String docNameForKey = null;
        DicomAnonDoc aDoc = null;
        DicomAttrAction rule = null;
        while( rs.next() )
        {
          docNameForKey = rs.getString("DOC_NAME");
          if (!m_anonDocs.containsKey(docNameForKey) )
          {
            aDoc = new DicomAnonDoc(
                                    rs.getInt("DOC_ID"),
                                    rs.getString("DOC_NAME"),
                                    rs.getInt("DOC_TYPE_ID")
                                    );
            m_anonDocs.put(aDoc.getDocName(), aDoc);
          }
          aDoc = m_anonDocs.get(docNameForKey);
          rule = DicomAttrAction.createAction(
                                              rs.getInt("ANON_ACTION_TYPE_ID"),
                                              rs.getString("ANON_VALUE")
                                              );
          aDoc.addGlobalRule(rs.getInt("RULE_TYPE_ID"), rule);
        }
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("Load anon docs - " +
                                  e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load anon docs - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
      s_logger.finest("After loading anon rules ");
      // Load anon attrs
      try
      {
        // Per-attribute anonymity actions, added to documents created in the rule step above,
        // which must run first.
        sqlStr = "select  odoc.DOC_NAME DOC_NAME"
                 + " ,odoc.DOC_ID DOC_ID"
                 + ", oana.TAG TAG"
                 + ", oana.ANON_ACTION_TYPE_ID ANON_ACTION_TYPE_ID"
                 + ", oana.ANON_VALUE ANON_VALUE"
                 + ", oana.TAG_DESC TAG_DESC"
                 + " from ORDDATA.ORDDCM_DOCS_USR odoc"
                 + ", ORDDATA.ORDDCM_ANON_ATTRS_USR oana"
                 + " where odoc.DOC_ID = oana.DOC_ID";
        rs = stmt.executeQuery(sqlStr);
        String docNameForKey;
        DicomAnonDoc tmpDoc;
        while(rs.next())
        {
          docNameForKey = rs.getString("DOC_NAME");
          tmpDoc = m_anonDocs.get(docNameForKey);
          try
          {
            tmpDoc.addAttrRule(rs.getString("TAG"),
                        DicomAttrAction.createAction(
                                    rs.getInt("ANON_ACTION_TYPE_ID"),
                                    rs.getString("ANON_VALUE")
                                    ) );
          }
          catch( DicomRuntimeException e )
          {
            // An unsupported action is rethrown with the document name as its message, so the
            // error identifies the document. Other errors pass through unchanged, and the outer
            // handler wraps both as REPOS_LOAD.
            if(e.getErrorCode() == DicomException.DICOM_EX_REPOS_UNSUPPORTED_ANON_ACTION)
            {
              throw new DicomRuntimeException(docNameForKey, DicomException.DICOM_EX_REPOS_UNSUPPORTED_ANON_ACTION);
            }
            throw e;
          }
        }//end while  
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("load anon attrs - " +
                              e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load anon attrs - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
      
      s_logger.finest("After loading anon attrs ");
      // Load uid defs
      try
      {
        // The SQL decode turns classification strings into 1 to 6 and content types into 1 to 4.
        // Any other string becomes NULL, which getInt reads as 0.
        sqlStr = "select  odoc.DOC_ID DOC_ID "
                 + ",odoc.DOC_NAME DOC_NAME "
                 + ",odoc.DOC_TYPE_ID DOC_TYPE_ID "
                 + ",ouid.DICOM_UID DICOM_UID "
                 + ",ouid.NAME NAME "
                 + ",decode(ouid.CLASSIFICATION, 'transferSyntax', 1,                               'storageClass',   2,                               'frameOfRef',     3,                               'ldapOID',        4,                               'entityID',       5,                               'other',          6) CLASSIFICATION "
                 + ",ouid.ISLE ISLE"
                 + " ,ouid.ISEVR ISEVR"
                 + " ,ouid.ISCOMPRESSED ISCOMPRESSED"
                 + " ,ouid.ISRETIRED  ISRETIRED"
                 + " ,decode(ouid.CONTENTTYPE, 'image',    1,                            'waveform', 2,                            'report',   3,                            'other',    4 ) CONTENTTYPE"
                 + " ,ouid.UID_DESC   UID_DESC"
                 + " from ORDDATA.ORDDCM_DOCS_USR odoc, ORDDATA.ORDDCM_UID_DEFS_USR ouid"
                 + " where odoc.DOC_ID = ouid.DOC_ID";
        rs = stmt.executeQuery(sqlStr);
        while(rs.next())
        {
          // Only the first row creates the UID document, using that row's id and name. Every later
          // row adds to the same document whatever its DOC_ID.
          if( m_uidDoc == null )
          {
            m_uidDoc = new DicomUidDoc(
                                       rs.getInt("DOC_ID"),
                                       rs.getString("DOC_NAME"),
                                       rs.getInt("DOC_TYPE_ID")
                                       );
          }
          DicomUidDef uid = new DicomUidDef(
                                     rs.getString("DICOM_UID"),
                                     rs.getString("NAME"),
                                     rs.getInt("CLASSIFICATION"),
                                     rs.getInt("ISLE"),
                                     rs.getInt("ISEVR"),
                                     rs.getInt("ISCOMPRESSED"),
                                     rs.getInt("ISRETIRED"),
                                     rs.getInt("CONTENTTYPE"),
                                     rs.getString("UID_DESC")
                                     );
          m_uidDoc.add(uid);                              
        }
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("load uid defs - " +
                                e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load uid defs - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
      s_logger.finest("After loading uids ");
      // Load runTime Preferences
      try
      {
        // Runtime preferences are written into the shared DicomPref.getRuntimePref() object, one
        // NAME/VALUE pair per row.
        sqlStr = "select "
                  + "  doc.DOC_NAME DOC_NAME "
                  + ",doc.DOC_TYPE_ID DOC_TYPE_ID "
                  + ",rtpref.NAME  NAME "
                  + ",rtpref.VALUE VALUE"
                  + " from ORDDATA.ORDDCM_DOCS_USR doc"
                  + ", ORDDATA.ORDDCM_RT_PREF_PARAMS_USR rtpref"
                  + " where doc.DOC_ID = rtpref.DOC_ID";
        rs = stmt.executeQuery(sqlStr);
        while(rs.next())
        {
          DicomPref.getRuntimePref().setPrefParam(
                                                  rs.getString("NAME"),
                                                  rs.getString("VALUE")
                                                  );
        }
        rs.close();
      }
      catch(SQLException e)
      {
        ex = new DicomException("load runtime prefs - " +
                                   e.getMessage(), e, DicomException.DICOM_EX_REPOS_SQL);
        throw ex;
      }
      catch(Exception e)
      {
        ex = new DicomException("load runtime prefs - " + e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        throw ex;
      }
      s_logger.finest("After loading runtime preferences ");
      s_logger.finest("Before loading constraints ");
      // Constraints load last, into the shared rule cache, on the same connection. The user is set
      // before loadConstraints is called.
      DicomCtRuleCache rc = DicomCtRuleCache.getRuleCache();
      rc.setUser(s_userName);
      rc.loadConstraints(m_conn);
      rc.setLogHandler();
      s_logger.finest("after loading constraints ");
    }
    finally
    {
      try
      {
        // The statement and the last result set are closed. If closing fails, the first recorded
        // step error is thrown if there was one; otherwise a new LOAD error is thrown.
        if(rs != null)
          rs.close();
        if(stmt != null)
          stmt.close();
      }
      catch(Exception e)
      {
        if(ex == null)
        {
          ex = new DicomException("Got error closing stmt or result set - " +
                                    e.getMessage(), e, DicomException.DICOM_EX_REPOS_LOAD);
        }
        throw ex;
      }
    }
  }
  // ]] Load Repos
}
