package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAnonymousCore;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * The anonymization entry points report results through single-element arrays and a status code.
 * Errors are never thrown to the caller. They are mapped by runErrorHandle and the message goes in
 * errorMsg[0].
 */
public class DicomAnonymousAdapter extends DicomAdapter
{
  private static LazyLogger s_logger = new LazyLogger(
 Logger.getLogger("oracle.ord.dicom.adapter.DicomAnonymousAdapter"));

  /**
   * Perform anonymization on the embedded DICOM object according
   *   to the selected anonymity level.
   *  @param method the extraction method flag
   *  @param blob BLOB buffer storing the source DICOM object
   *  @param xmlDoc the source XMLDocument object
   *  @param srcBinary extension blob of the source DICOM object
   *  @param anonLevel the anonymity level
   *  @param destBlob BLOB buffer storing the destination DICOM object
   *  @param destXml the destination XMLDocument object
   *  @param seriesUID returns the series instance UID
   *  @param studyUID returns the study instance UID
   *  @param sopInstanceUID SOP instance UID to set; returns the resulting one
   *  @param sopClassUID returns the SOP class UID
   *  @param destExtBlob extension blob of the destination DICOM object
   *  @param errorMsg a template to return the error message
   *  @return 0 if successful
   */

  public static int makeAnonymous(int method,
                                  BLOB blob,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  String anonLevel,
                                  BLOB[] destBlob,
                                  CLOB[] destXml,
                                  String[] seriesUID,
                                  String[] studyUID,
                                  String[] sopInstanceUID,
                                  String[] sopClassUID,
                                  BLOB[] destExtBlob,
                                  String[] errorMsg)
  {
    int retval = 0;
    // errorMsg[0] is cleared first so a successful call returns an empty message. The caller has
    // to pass arrays with at least one element.
    errorMsg[0] = "";
    try {

      // first thing in every call is to see if the data model is correct
      DicomRepos.getRepos().checkDataModel();

      // Passing the all-attribute group means every tag is wanted, so any XML document that does
      // not cover them all pushes the read to the binary route.
      DicomObj srcObj = createDicomObject(
                        method,
                        blob, 
                        xmlDoc,
                        srcBinary,
                        destExtBlob[0],
                        DicomAllAttrLPG.getInstance());
      //
      // Check if we have the inputstream.
      //
      try {
        // A DicomObj built from XML has no binary stream. Writing the anonymized object needs the
        // pixel and other binary data, so the stream is opened on the source BLOB here.
        if (srcObj.getBinaryDataInputStream() == null)
        {
          BlobInputStream srcInStr = new BlobInputStream(blob);
          DicomInputStream dis = new DicomInputStream(srcInStr);
          dis.setDicomObj(srcObj);

          // When the transfer syntax equals this UID, the stream is wrapped in an inflating reader
          // before it is handed to the DicomObj.
          String s = srcObj.getTransferSyntaxUID().getAsString(0);
          if (DicomDtUI.DEFLATED_LE_TS_UID.equals(s))
          {
            dis = DicomInputStream.createInflaterInputStream(dis, true);
          }
          srcObj.setInputStream(dis);
        }
      }
      catch (IOException ioe)
      {
        throw new DicomException(
                         "cannot create blob input stream", ioe,
                         DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      s_logger.finest("Got the DicomObj");

      // The caller's sopInstanceUID[0] is set on the object before anonymization. On the method 1
      // path, the array gets back the value present after anonymization.
      final DicomDtUI srcSopUid = new DicomDtUI();
      srcSopUid.read(sopInstanceUID[0]);
      srcObj.setSOPInstanceUID(srcSopUid);

      DicomAnonymousCore core = new DicomAnonymousCore(anonLevel);
      // false means the object is actually anonymized. isAnonymous passes true to run a check
      // only.
      core.makeAnonymous(srcObj, false);

      s_logger.finest(new Lazy<String>() {
         public String force() {
           return "Make Anonymous for obj " + srcSopUid + "  Done!";
         }
      });
      // the returned UIDs are not used here
      srcObj.getSOPClassUID();
      srcObj.getSOPInstanceUID();

      // Method 1 writes the DICOM blob, returns the UIDs, and also regenerates the XML metadata
      // and extension blob. Any other method writes only the blob.
      if (method == 1)
      {
        s_logger.finest("ORDDicom method");
        srcObj.writeToBlob(destBlob[0]);
        sopClassUID[0] = srcObj.getSOPClassUID();
        studyUID[0] = srcObj.getStudyInstanceUID();
        sopInstanceUID[0] = srcObj.getSOPInstanceUID();
        seriesUID[0] = srcObj.getSeriesInstanceUID();

        // The stored tag list is set before the conversion so the new XML holds the same tags that
        // isStoredTagsEnough later tests against.
        srcObj.setDefaultTagList(DicomContext.getContext().getStoredTagList());
        Document document = srcObj.convertToDocument();

        if ( !(document instanceof XMLDocument))
        {
          throw new DicomAssertion(
                         "the extracted metadata document is not XMLDocument",
                         DicomException.DICOM_EXCEPTION_ASSERTION);
        }
        // writeXMLDoc truncates destXml[0] first, so the old metadata is fully replaced.
        writeXMLDoc(destXml[0], (XMLDocument)document);
        srcObj.writeExtensionBlob(destExtBlob[0]);
      }
      else
      {
        s_logger.finest("Relational method");
        srcObj.writeToBlob(destBlob[0]);
      }
      s_logger.finest("The destination DICOM object has been written.");
    }
    catch(Throwable err)
    {
      // Every failure, including Errors, is caught and turned into a code, so the method itself
      // never throws.
      retval = DicomAdapter.runErrorHandle(err, errorMsg);
    }
    return retval;
  }

 public static int makeAnonymous(int method,
                                  BFILE bfile,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  String anonLevel,
                                  BLOB[] destBlob,
                                  CLOB[] destXml,
                                  String[] seriesUID,
                                  String[] studyUID,
                                  String[] sopInstanceUID,
                                  String[] sopClassUID,
                                  BLOB[] destExtBlob,
                                  String[] errorMsg)
  {
    int retval = 0;
    errorMsg[0] = "";
    try {

      // first thing in every call is to see if the data model is correct
      DicomRepos.getRepos().checkDataModel();

      DicomObj srcObj = createDicomObject(
                        method,
                        bfile, 
                        xmlDoc,
                        srcBinary,
                        destExtBlob[0],
                        DicomAllAttrLPG.getInstance());
      //
      // Check if we have the inputstream. 
      //
      try {
        // This is the same as the BLOB overload. XML-built objects get a binary stream opened on
        // the BFILE so the output can be written.
        if (srcObj.getBinaryDataInputStream() == null)
        {
          BfileInputStream srcInStr = new BfileInputStream(bfile);
          DicomInputStream dis = new DicomInputStream(srcInStr);
          dis.setDicomObj(srcObj);

          String s = srcObj.getTransferSyntaxUID().getAsString(0);
          if (DicomDtUI.DEFLATED_LE_TS_UID.equals(s))
          {
             dis = DicomInputStream.createInflaterInputStream(dis, true);
          }
          srcObj.setInputStream(dis);
        }
      }
      catch (IOException ioe)
      {
        throw new DicomException(
                         "cannot create bfile input stream", ioe,
                         DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      s_logger.finest("Got the DicomObj");

      DicomDtUI srcSopUid = new DicomDtUI();
      // As in the BLOB overload, the caller's UID is applied before anonymization.
      srcSopUid.read(sopInstanceUID[0]);
      srcObj.setSOPInstanceUID(srcSopUid);

      DicomAnonymousCore core = new DicomAnonymousCore(anonLevel);
      core.makeAnonymous(srcObj, false);

      s_logger.finest("Make Anonymous Done!");
      // the returned UIDs are not used here
      srcObj.getSOPClassUID();
      srcObj.getSOPInstanceUID();

      if (method == 1)
      {
        s_logger.finest("ORDDicom method");
        srcObj.writeToBlob(destBlob[0]);
        sopClassUID[0] = srcObj.getSOPClassUID();
        studyUID[0] = srcObj.getStudyInstanceUID();
        sopInstanceUID[0] = srcObj.getSOPInstanceUID();
        seriesUID[0] = srcObj.getSeriesInstanceUID();

        srcObj.setDefaultTagList(DicomContext.getContext().getStoredTagList());
        Document document = srcObj.convertToDocument();

        if ( !(document instanceof XMLDocument))
        {
          throw new DicomAssertion(
                         "the extracted metadata document is not XMLDocument",
                         DicomException.DICOM_EXCEPTION_ASSERTION);
        }
        writeXMLDoc(destXml[0], (XMLDocument)document);
        srcObj.writeExtensionBlob(destExtBlob[0]);
      }
      else
      {
        s_logger.finest("Relational method");
        srcObj.writeToBlob(destBlob[0]);
      }
      s_logger.finest("The destination DICOM object has been written.");
    }
    catch(Throwable err)
    {
      retval = DicomAdapter.runErrorHandle(err, errorMsg);
    }
    return retval;
  }

  /**
   * Check if a profile is applied to the embedded DICOM object
   *  @param method the extraction method flag
   *  @param blob BLOB buffer storing the embedded DICOM object
   *  @param xmlDoc the embedded XMLDocument object
   *  @param srcBinary extension blob of the embedded DICOM object
   *  @param anonLevel the anonymity level
   *  @param destInt the integer representing the result
   *  @param errorMsg a template to return the error message
   *  @return 0 if successful
   */

  public static int isAnonymous(int method,
                                  BLOB blob,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  String anonLevel,
                                  Integer[] destInt,
                                  String[] errorMsg)
  {
    int retval = 0;
    errorMsg[0] = "";
    boolean isTrue = false;
    try {
      // first thing in every call is to see if the data model is correct
      DicomRepos.getRepos().checkDataModel();

      // destExtBlob is null, so nothing is copied. The check only reads.
      DicomObj srcObj = createDicomObject(
                        method,
                        blob, 
                        xmlDoc,
                        srcBinary,
                        null,
                        DicomAllAttrLPG.getInstance());

      s_logger.finest("Got the DicomObj");

      DicomAnonymousCore core = new DicomAnonymousCore(anonLevel);
      // true makes makeAnonymous a check only, returning whether the profile already holds.
      isTrue = core.makeAnonymous(srcObj, true);
      s_logger.finest("Check isAnonymous Done!");
    }
    catch(Throwable err)
    {
      // On error destInt[0] is left unset, and only the mapped code reports the failure.
      return DicomAdapter.runErrorHandle(err, errorMsg);
    }
    // The result is written only after a successful check: 1 if the profile holds, otherwise 0.
    if (isTrue)
    {
      destInt[0] = new Integer(1);
    }
    else
    {
      destInt[0] = new Integer(0);
    }

    return retval;
  }

  /**
   * Check if a profile is applied to the embedded DICOM object
   *  @param method the extraction method flag
   *  @param bfile BFILE buffer storing the embedded DICOM object
   *  @param xmlDoc the embedded XMLDocument object
   *  @param srcBinary extension blob of the embedded DICOM object
   *  @param anonLevel the anonymity level
   *  @param destInt the integer representing the result
   *  @param errorMsg a template to return the error message
   *  @return 0 if successful
   */

  public static int isAnonymous(int method,
                                  BFILE bfile,
                                  CLOB xmlDoc,
                                  BLOB srcBinary,
                                  String anonLevel,
                                  Integer[] destInt,
                                  String[] errorMsg)
  {
    int retval = 0;
    errorMsg[0] = "";
    boolean isTrue = false;
    try {
      // first thing in every call is to see if the data model is correct
      DicomRepos.getRepos().checkDataModel();

      // This is the BFILE form of the check. No extension blob is copied.
      DicomObj srcObj = createDicomObject(
                        method,
                        bfile, 
                        xmlDoc,
                        srcBinary,
                        null,
                        DicomAllAttrLPG.getInstance());

      s_logger.finest("Got the DicomObj");

      DicomAnonymousCore core = new DicomAnonymousCore(anonLevel);
      isTrue = core.makeAnonymous(srcObj, true);
      s_logger.finest("Check isAnonymous Done!");
    }
    catch(Throwable err)
    {
      return DicomAdapter.runErrorHandle(err, errorMsg);
    }
    if (isTrue)
    {
      destInt[0] = new Integer(1);
    }
    else
    {
      destInt[0] = new Integer(0);
    }

    return retval;
  }


}
