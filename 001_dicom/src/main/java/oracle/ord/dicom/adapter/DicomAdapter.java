package oracle.ord.dicom.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomSaxHandler;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.InputSource;

/**
 * DicomAdapter is a base class used by
 * <ul>
 *      <li> DicomAnonymousAdapter
 *      <li> DicomConformanceAdapter
 * </ul>
 *
 * DicomAdapter includes methods
 * <ol> 
 * <li> to integrate metadata-based functionalities with DicomRepository
 * <li> to create an DicomObj based on the specified input DICOM object 
 * <li> to parse an XML document
 * <li> to collect runtime stack trace and map the exception to an error code
 * </ol> 
 */

public class DicomAdapter
{
  /**
   * Logging goes through LazyLogger, and the Lazy callbacks below build their messages only when
   * the finest or severe level is actually emitted.
   */
  private static LazyLogger s_log = new LazyLogger(
     Logger.getLogger("oracle.ord.dicom.adapter.DicomAdapter"));

  /**
   * The parser and handler are created once and then reused across calls. They are shared static
   * state with no locking, so two calls that parse a CLOB at the same time would work on the same
   * instances.
   */
  private static SAXParser saxParser = null;
  private static DicomSaxHandler saxHandler = null;

  /**
   * Check whether the tags already stored is having all the tags
   * for the required ones and hence can avoid from looking for the dicom
   * object in the binary form.
   * @param requiredTagList  list of required tags that are required to be
   *                         present in the resultant DicomObj
   * @return true if already the extracted tags has all the required tags
   */
  static boolean isStoredTagsEnough(
    DicomLocatorPathGroup requiredTagList)
  {
  //the tags stored with the metadata
    DicomLocatorPathGroup dlpg = DicomContext.getContext().getStoredTagList();
    // True only when the tags kept with the stored metadata include every tag in requiredTagList.
    // In that case the XML document alone can feed the DicomObj and the binary source never has to
    // be read.
    return dlpg.covers(requiredTagList);
  }

  /**
   * merge tags which are implicitly needed for doing a given task for 
   * any given DicomObj with the existing requiredTaglist
   * @param groupToCheck list of required tags for doing some job
   * @return merge tags which are implicitly needed for doing a given task for 
   * any given DicomObj with the existing requiredTaglist.
   */
  static DicomLocatorPathGroup addMandatoryTags(
    DicomLocatorPathGroup groupToCheck)
  {
    // The context supplies the mandatory list, which is merged into the caller's list so a partial
    // DicomObj still carries the tags every task depends on.
    DicomLocatorPathGroup dlpg =
      DicomContext.getContext().getMandatoryTagList();
    return DicomLocatorPathGroup.merge(groupToCheck, dlpg);
  }

  /**
   * Creates a DicomObj from a source DICOM object. The DicomObj supports
   * on-demand parsing of the source DICOM object. 
   *  @param method      the extraction method flag
   *  @param srcBlob     a BLOB buffer storing a DICOM object
   *  @param xmlDoc      CLOB buffer storing an XMLDocument object
   *  @param srcBinary   BLOB buffer storing the extension blob for xmlDoc
   *  @param destExtBlob BLOB buffer receiving a copy of the extension blob
   *  @param requiredTagList  list of required tags that are required to be
   *                         present in the resultant DicomObj
   * @throws DicomException 
   * @throws SQLException 
   *  @return a DicomObj representing the input DICOM object
   */
  static DicomObj createDicomObject(int method,
                                  BLOB srcBlob,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  BLOB destExtBlob,
                                  DicomLocatorPathGroup requiredTagList)
      throws DicomException, SQLException
  {
    // Without an XML document the binary source is the only source, so goBinary stays true. With
    // one, the binary is read only if the stored tags fall short of requiredTagList.
    boolean goBinary = true;
    if (xmlDoc != null)
    {
      // This overload works out goBinary from the stored tag list. Callers that already know the
      // answer, such as the conformance validator, call the seven-argument form directly.
      goBinary = !isStoredTagsEnough(requiredTagList);
    }

    return createDicomObject(
                    method, 
                    srcBlob,
                    xmlDoc,
                    srcBinary,
                    destExtBlob,
                    requiredTagList,
                    goBinary);
  }

  /**
   * Creates a DicomObj from a source DICOM object. The DicomObj supports
   * on-demand parsing of the source DICOM object. 
   *  @param method      the extraction method flag
   *  @param srcBlob     a BLOB buffer storing a DICOM object
   *  @param xmlDoc      CLOB buffer storing an XMLDocument object
   *  @param srcBinary   BLOB buffer storing the extension blob for xmlDoc
   *  @param destExtBlob BLOB buffer receiving a copy of the extension blob
   *  @return a DicomObj representing the input DICOM object
   */
  static DicomObj createDicomObject(
                                  int method,
                                  BLOB srcBlob,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  BLOB destExtBlob,
                                  DicomLocatorPathGroup requiredTagList,
                                  boolean goBinary)
      throws DicomException, SQLException
  {

    // The binary source is parsed when method is 0, when there is no XML document, or when
    // goBinary is set. Any other method value takes the metadata route as long as an XML document
    // exists and goBinary is false.
    DicomObj srcObj = null;

    // Not use an MetaData-based approach
    if (method == 0 
          || xmlDoc == null || goBinary)
    {
      /* Extracting the attributes from the binary. */
      s_log.finest("Extracting the attributes from the binary.");
      srcObj = createDicomObject(srcBlob, 
                                 requiredTagList);
    }
    else
    {
      // Get the attributes from the xml document
      s_log.finest("Getting the attributes from the XML document.");
      // On the XML route the DicomObj is built from the parsed document. Data the document lacks
      // comes from the extension blob read next, so srcBinary has to belong to the same object as
      // xmlDoc.
      srcObj = createDicomObject(
                        xmlDoc,
                        requiredTagList);
      // Unlike the BFILE overload, srcBinary is not checked for null before this read.
      srcObj.readExtensionBlob(srcBinary);

      if (destExtBlob != null)
      {
        // destExtBlob gets a copy of srcBinary only on the XML route. On the binary route the
        // destination extension blob is left untouched here.
        DicomUtil.copyBlob(srcBinary, destExtBlob);
      }
    }

    return srcObj;
  }

  /**
   * Creates a DicomObj from a source DICOM object. The DicomObj supports
   * on-demand parsing of the source DICOM object. 
   *  @param method      the extraction method flag
   *  @param srcBfile     a BFILE buffer storing a DICOM object
   *  @param xmlDoc      CLOB buffer storing an XMLDocument object
   *  @param srcBinary   BLOB buffer storing the extension blob for xmlDoc
   *  @param destExtBlob BLOB buffer receiving a copy of the extension blob
   *  @param requiredTagList  list of required tags that are required to be
   *                         present in the resultant DicomObj
   * @throws DicomException 
   * @throws SQLException 
   *  @return a DicomObj representing the input DICOM object
   */
  static DicomObj createDicomObject(int method,
                                  BFILE srcBfile,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  BLOB destExtBlob,
                                  DicomLocatorPathGroup requiredTagList)
      throws DicomException, SQLException
  {
    // This works the same way as the BLOB overload. goBinary is true unless an XML document exists
    // and its stored tags cover requiredTagList.
    boolean goBinary = true;
    if (xmlDoc != null)
    {
      goBinary = !isStoredTagsEnough(requiredTagList);
    }

    return createDicomObject(
                    method, 
                    srcBfile,
                    xmlDoc,
                    srcBinary,
                    destExtBlob,
                    requiredTagList,
                    goBinary);
  }

  /**
   * Creates a DicomObj from a source DICOM object. The DicomObj supports
   * on-demand parsing of the source DICOM object. 
   *  @param method      the extraction method flag
   *  @param srcBfile     a BFILE buffer storing a DICOM object
   *  @param xmlDoc      CLOB buffer storing an XMLDocument object
   *  @param srcBinary   BLOB buffer storing the extension blob for xmlDoc
   *  @param destExtBlob BLOB buffer receiving a copy of the extension blob
   *  @return a DicomObj representing the input DICOM object
   */
  static DicomObj createDicomObject(
                                  int method,
                                  BFILE srcBfile,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  BLOB destExtBlob,
                                  DicomLocatorPathGroup requiredTagList,
                                  boolean goBinary)
      throws DicomException, SQLException
  {

    DicomObj srcObj = null;
    // Not use an MetaData-based approach
    if (method == 0 || xmlDoc == null || goBinary)
    {
      // extracting the attributes from the binary
      s_log.finest("Extracting the attributes from the binary.");
      // The source is read from the BFILE. Everything else follows the BLOB overload.
      srcObj = createDicomObject(srcBfile, 
                                 requiredTagList);
    }
    else
    {
      // Get the attributes from the xml document
      s_log.finest("Getting the attributes from the XML document.");
      srcObj = createDicomObject(
                        xmlDoc,
                        requiredTagList);
      // The extension blob is read only when one is supplied. The XML route can therefore run with
      // a null srcBinary.
      if (srcBinary != null)
      {
        srcObj.readExtensionBlob(srcBinary);
      }

      if (destExtBlob != null)
      {
        DicomUtil.copyBlob(srcBinary, destExtBlob);
      }
    }

    return srcObj;
  }

  /**
   * Create a DicomObj from the binary BLOB containing 
   *    a document instance.
   *  @param srcBlob BLOB that contains a document instance
   *                 in slow or fast format
   *  @return a DICOM object
   *  @throws DicomException              
   */
  static DicomObj createDicomObject(
                                BLOB srcBlob)
    throws DicomException
  {
    // Passing the all-attribute group means every tag is kept, with no filtering by required tags.
    return createDicomObject(srcBlob, DicomAllAttrLPG.getInstance());
  }

  /**
   * Create a DicomObj from the binary BLOB containing 
   *    a document instance.
   *  @param srcBlob BLOB that contains a document instance
   *                 in slow or fast format
   *  @param requiredTagList required tags list
   *  @return a DICOM object
   *  @throws DicomException              
   */
  static DicomObj createDicomObject(
                              BLOB srcBlob,
                              DicomLocatorPathGroup requiredTagList)
    throws DicomException
  {
    try {
      // The stream wraps the BLOB, and parsing starts right away. The tag list has to be set
      // before parseInputStream so the parse knows which tags to keep.
      BlobInputStream srcInStr = new BlobInputStream(srcBlob);
      DicomObj srcObj = new
        DicomObj(new DicomInputStream(srcInStr));

      srcObj.setDefaultTagList(requiredTagList);
      srcObj.parseInputStream();
      return srcObj;
    }
    catch (IOException ioe)
    {
      // 53904 marks a stream or I/O failure and 53910 marks a database failure. getErrorCode also
      // maps every SQLException to 53910.
      throw new DicomException(
                       "cannot create blob input stream", ioe,
                       DicomException.DICOM_EXCEPTION_IO_CREATE);
    }
    catch (SQLException sqle)
    {
      throw new DicomException(
                       "cannot create blob input stream", sqle,
                       DicomException.DICOM_EXCEPTION_SQL);
    }
  }

  /**
   * Create a DicomObj from a BFILE containing a document instance.
   *  @param srcBfile BFILE in slow or fast format
   *  @return a DICOM object
   *  @throws DicomException              
   */
  static DicomObj createDicomObject(
                                BFILE srcBfile)
    throws DicomException
  {
    return createDicomObject (srcBfile, DicomAllAttrLPG.getInstance());
  }

  /**
   * Create a DicomObj from a BFILE containing a document instance.
   *  @param srcBfile BFILE in slow or fast format
   *  @param requiredTagList required tags list
   *  @return a DICOM object
   *  @throws DicomException              
   */
  static DicomObj createDicomObject(
                              BFILE srcBfile,
                              DicomLocatorPathGroup requiredTagList)
    throws DicomException
  {
    try {
      BfileInputStream srcInStr = new BfileInputStream(srcBfile);
      // The DicomObj keeps this stream, so later reads of binary data come from the same BFILE.
      DicomObj srcObj = new DicomObj(new DicomInputStream(srcInStr));

      srcObj.setDefaultTagList(requiredTagList);
      srcObj.parseInputStream();
      return srcObj;
    }
    catch (IOException ioe)
    {
      throw new DicomException(
                       "cannot create bfile input stream", ioe,
                       DicomException.DICOM_EXCEPTION_IO_CREATE);
    }
    catch (SQLException sqle)
    {
      throw new DicomException(
                       "cannot create bfile input stream", sqle,
                       DicomException.DICOM_EXCEPTION_SQL);
    }
  }

  /**
   * Create a DicomObj with all attributes from the CLOB storing the
   *  XML document instance of a DICOM object
   *  @param metaCLOB CLOB that stores an XMLDocument instance
   *  @return a DICOM object
   *  @throws DicomException
   */
  static DicomObj createDicomObject(
                                final CLOB metaCLOB)
    throws DicomException
  {
    return createDicomObject(metaCLOB, DicomAllAttrLPG.getInstance());
  }

  /**
   * Create a DicomObj holding the required tags from the CLOB storing
   *  the XML document instance of a DICOM object
   *  @param metaCLOB CLOB that stores a document instance
   *  @param requiredTagList required tags list
   *  @return a DICOM object
   *  @throws DicomException
   */
  static DicomObj createDicomObject(
                                final CLOB metaCLOB,
                                DicomLocatorPathGroup requiredTagList)
    throws DicomException
  {
    try {

      // An empty DicomObj is filled by the SAX handler while the CLOB's XML is parsed.
      DicomObj obj = new DicomObj();
      InputSource source =
          new InputSource(metaCLOB.getCharacterStream());

      // The shared handler is reset before reuse so no state from an earlier parse carries into
      // this one.
      if (saxHandler == null)
      {
        saxHandler = new DicomSaxHandler();
      }
      else
      {
        saxHandler.reset();
      }
      saxHandler.setDicomObj(obj);
      saxHandler.setRequiredTagList(requiredTagList);
       // A final copy of the list is taken so the anonymous Lazy class can read it.
       final DicomLocatorPathGroup lst = requiredTagList;
       s_log.finest( new Lazy<String>() {
           public String force() {
               return "The required tag list is: " + lst;
          }
       });

      // The shared SAX parser is created the first time it is needed and reset on every later use.
      if (saxParser == null)
      {
        saxParser = SAXParserFactory.newInstance().newSAXParser();
      }
      else
      {
        saxParser.reset();
      }
      saxParser.parse(source, saxHandler);
      // The handler's object is returned rather than obj, in case the handler replaced it during
      // the parse.
      final DicomObj result = saxHandler.getDicomObj();
      s_log.finest(new Lazy<String>() {
         public String force() {
           return "The size of the DicomObj is " + result.size();
         }
      });
      return result;
    }
    catch( Exception err )
    {
      // Any failure while parsing or setting up, including a failure to read the CLOB, is reported
      // as 53924.
      throw new DicomException(
        "Failed to parse the document. ",
        err, DicomException.DICOM_EXCEPTION_XML_METADATA);
    }
  }

  /**
   * Get  the XMLDocument in the CLOB.
   *  @param clob the CLOB that saves the XMLDocument
   *  @param xmlDocDesc the description string for this xml doc
   *  @return the XMLDocument in the CLOB
   *  @throws DicomException : clob is null or parse exception
   */
  public static XMLDocument getXMLDoc(final CLOB clob, final String xmlDocDesc)
    throws DicomException
  {
    // A null CLOB is treated as an internal assertion failure, code 53599, and not as a parse
    // error.
    if (clob == null)
    {
      s_log.severe(new Lazy<String>() {
           public String force() {
              return "clob is null when try to get xml document " 
                                 + xmlDocDesc;
          }
       });
      throw new DicomAssertion(
        "clob is null when try to get xml document " + xmlDocDesc,
               DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    try
    {
      DOMParser parser = new DOMParser();
      // Whitespace is dropped, so text nodes made only of indentation do not show up in the DOM.
      parser.setValidationMode(1);
      parser.setPreserveWhitespace( false );
      parser.parse(clob.getCharacterStream());
      return parser.getDocument();
    }
    catch (Exception e)
    {
      s_log.log(Level.SEVERE, "fail to parse metadata", e);
      // The message names the document using the caller's description.
      throw new DicomException(
        "Invalid " + xmlDocDesc, e, DicomException.DICOM_EXCEPTION_XML_METADATA);
    }
  }

  /**
   * write the XMLDocument into the CLOB. The CLOB is truncated before
   *   the document is written.
   * @param clob the CLOB to save the XMLDocument
   * @param doc the XMLDocument to save into the CLOB
   * @throws IOException
   * @throws SQLException
   */
  public static void writeXMLDoc(CLOB clob, XMLDocument doc)
    throws SQLException, IOException
  {
    if (clob == null)
    {
      s_log.severe("clob is null when try to write xml document");
      throw new DicomAssertion(
        "clob is null when try to write xml document",
       DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    if (doc == null)
    {
      s_log.severe("xml document is null when try to write xml document");
      throw new DicomAssertion(
        "xml document is null when try to write xml document",
        DicomException.DICOM_EXCEPTION_ASSERTION);
    }

    // The CLOB is truncated first so that a document shorter than the old content leaves no stale
    // trailing characters.
    clob.truncate(0);
    Writer writer =
      clob.setCharacterStream(1); //position 1 in JDBC is the first position

    doc.print(writer);
    // Closing the writer pushes the buffered characters into the CLOB. Without the close, the tail
    // of the document can be lost.
    writer.close();
  }

  /**
   * Connect to default database using default connection.
   * @return the Connection object
   * @throws SQLException if fails in creating a connection
   */
  static Connection connect() throws SQLException
  {
    // The kprb URL gives the server-side default connection of the session running this code. It
    // does not open a network connection.
    return DriverManager.getConnection("jdbc:oracle:kprb:");
  }

  /**
   * This turns a caught Throwable into the numeric code returned to the caller and puts a message
   * into msg[0]. It returns 0 only when the error carries code 0.
   */
  static int runErrorHandle(Throwable err, String[] msg)
  {
    // errCode is always 0 at this point, so the early return below never runs.
    int errCode = 0;

    if (errCode != 0)
    {
      msg[0] = "";
      return errCode;
    }
    Throwable cause = err;
    // A cause with code 53111 anywhere in the chain takes precedence, so that failure is the one
    // logged and reported.
    cause = checkModelLoadException(err);
    s_log.log(Level.SEVERE, "runtime error caught", cause);

    errCode = getErrorCode(cause);

    // codes above 735 pass their message back and are mapped
    if (errCode > 735)
    {
      msg[0] = cause.getMessage();
      int newErrCode = DicomException.getMappedVal(errCode);
      if (errCode != newErrCode)
      {
       msg[0] = msg[0] + ", error <" + errCode + ">"; 
      }
      errCode = newErrCode;
    }
    return errCode;
  }

  static Throwable checkModelLoadException(Throwable err)
  {
    // if the excpetion is caused by ModelLoadException, the root cause
    // should be the ModelLoadException. traverse the cause chain and return
    // it.
    Throwable cause = err;
    // The walk follows getCause links until it reaches null. If no cause has code 53111, the
    // original throwable is returned.
    while (cause != null)
    {
      if (getErrorCode(cause) == DicomException.DICOM_EX_REPOS_NOT_LOADED)
      {
        return cause;
      }
      cause = cause.getCause();
    }
    return err;
  }

  /**
   * Known exception types report their own code. Any SQLException becomes 53910, and every other
   * Throwable falls back to 53990.
   */
  static int getErrorCode(Throwable e)
  {
    if (e instanceof DicomRuntimeException)
    {
      return ((DicomRuntimeException)e).getErrorCode();
    }
    else if (e instanceof DicomException)
    {
      return ((DicomException)e).getErrorCode();
    }
    else if (e instanceof DicomAssertion)
    {
      return ((DicomAssertion)e).getErrorCode();
    }
    else if (e instanceof SQLException)
    {
      return DicomException.DICOM_EXCEPTION_SQL;
    }

    else if (e instanceof ImgException)
    {
      return ((ImgException)e).getErrorCode();
    }
    else if (e instanceof RuntimeImgException)
    {
      return ((RuntimeImgException)e).getErrorCode();
    }
    
    return DicomException.DICOM_EXCEPTION_INTERNAL;
  }

  /**
   * The trace is printed into memory and returned as a string. flush() is required, because
   * without it PrintWriter's buffer could leave the string incomplete.
   */
  static String getStackTrace(Throwable err)
  {
    ByteArrayOutputStream byteStr = new ByteArrayOutputStream();
    PrintWriter str = new PrintWriter(byteStr);
    err.printStackTrace(str);
    str.flush();
    return byteStr.toString();
  }

}
