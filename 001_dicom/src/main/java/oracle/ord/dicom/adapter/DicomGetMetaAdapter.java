package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPath;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class DicomGetMetaAdapter extends DicomAdapter
{
  private static LazyLogger s_logger = new LazyLogger(
    Logger.getLogger("oracle.ord.dicom.adapter.DicomGetMetaAdapter"));

  public DicomGetMetaAdapter()
  {
  }

  /**
   * This is the entry or the static interface to the business logic, so all exceptions are
   * caught and turned into the returned error code and the error message.
   */
  public static int getDicomProperties(int ctxIndentifier, BLOB blob, String tagMode,
                                       String mappingDoc, CLOB xmlDoc[], String seriesUID[],
                                       String studyUID[], String instanceUID[], String sopClassUID[],
                                       BLOB extensionBlob[], String[] errMsg)
  {
     try
     {
       // The data model is checked before any tag list is built or any DICOM content is read.
       DicomRepos.getRepos().checkDataModel();
       DicomLocatorPathGroup tagPathList = calculateTagList(ctxIndentifier, tagMode, mappingDoc);
       DicomObj dcmObj = createDicomObject(blob, tagPathList);
       getDicomProperties(ctxIndentifier, dcmObj, tagMode, mappingDoc, xmlDoc, seriesUID, studyUID,
                          instanceUID, sopClassUID, extensionBlob, errMsg);
       return 0;
     }
     catch (Throwable e)
     {
        // Throwable is caught so that no exception or error escapes the static interface. A return
        // of 0 means success, and any other value comes from runErrorHandle with the message in
        // errMsg[0].
        return runErrorHandle(e, errMsg);
     }
  }

  public static int getDicomProperties(int ctxIndentifier, BFILE bfile, String tagList , String mappingDoc,
                                      CLOB xmlDoc[], String seriesUID[], String studyUID[], String instanceUID[],
                                      String sopClassUID[], BLOB extensionBlob[], String[] errorMsg)
  {
    try
    {
      DicomRepos.getRepos().checkDataModel();

      DicomLocatorPathGroup tagPathList = calculateTagList(ctxIndentifier, tagList, mappingDoc);
      DicomObj dcmObj = createDicomObject(bfile, tagPathList);
      getDicomProperties(ctxIndentifier, dcmObj, tagList, mappingDoc, xmlDoc, seriesUID, studyUID, instanceUID, 
                         sopClassUID, extensionBlob, errorMsg);
      return 0;
    }
    catch (Throwable e)
    {

       return runErrorHandle(e, errorMsg);
    }
  }

/* This method works with the static interface using the BLOB interface for dicom data. Here, the tag list should be
  passed as the second argument. The static interface can't work with any other tag list.
 */
  public static int getDicomProperties(BLOB blob, String tagList , CLOB xmlDoc[], String errorMsg[])
  {
    try
    {
      DicomRepos.getRepos().checkDataModel();

      String sep =":";

/* First, build the tag list, and always include the mandatory tags, colon separated
 */
      DicomLocatorPathGroup tagPathList = DicomLocatorPathGroup.merge( new DicomLocatorPathGroup(), DicomContext.getContext().getMandatoryTagList());
      final DicomLocatorPathGroup dcmLocPath = tagPathList;

      // A null tagList throws here and comes back as an error code. An empty string yields one
      // empty tag. Consecutive colons yield empty tags in the middle, while trailing colons are
      // dropped by split.
      String tags[] = tagList.split(sep);
      for( int i=0 ; i<tags.length; i++)
      {
         DicomLocatorPath currPath = DicomLocatorPath.createLocatorPath(tags[i], false);
         dcmLocPath.broaden(currPath);
      }
      // A Lazy wrapper is used so the tag-list string is only built when finest logging is
      // enabled.
      s_logger.finest(new Lazy()
      {
        public String force()
        {
          return "The tag list is: " + " " + dcmLocPath.toString();
        }
      });

      // This part of the code is basically same as above
      DicomObj dcmObj = createDicomObject(blob, dcmLocPath);
/* This method is called from the static interface, and only does the basic look up, so passing the mandatory values
  for mapping doc and extension blob
 */
      String mappingDoc = "ordcmmp.xml";
      // Context 0 skips all extension-blob and UID handling, which is why the output arrays may be
      // null.
      int extensionInt = 0 ;
      String [] SeriesUid = null  ;
      String [] StudyUid , InstanceUid, SOPClassUid;
      StudyUid = InstanceUid = SOPClassUid = null;
      String tagMode =  "ALL";
      BLOB  extensionBlob[] = null;
      getDicomProperties(extensionInt, dcmObj, tagMode, mappingDoc, xmlDoc, SeriesUid, StudyUid, InstanceUid,
                         SOPClassUid, extensionBlob, errorMsg);
      return 0;
    }
    catch (Throwable e)
    {
       return runErrorHandle(e, errorMsg);
    }

  }

/* This method works with the static interface using the BFILE interface for dicom data. Here, the tag list should be
  passed as the second argument. The static interface can't work with any other tag list.
 */
  public static int getDicomProperties(BFILE bfile, String tagPathList , CLOB xmlDoc[], String errorMsg[])
  {
    try
    {
      DicomRepos.getRepos().checkDataModel();
/* First, build the tag list, and always include the mandatory tags, colon separated
 */
      String sep =":";

      DicomLocatorPathGroup tagPathListTmp = new DicomLocatorPathGroup();
      String tags[] = tagPathList.split(sep);
      for( int i=0 ; i<tags.length; i++)
      {
         DicomLocatorPath currPath = DicomLocatorPath.createLocatorPath(tags[i], false);
         tagPathListTmp.broaden(currPath);
      }

      // The mandatory tags are merged in after the requested ones, so they are always part of the
      // extracted set.
      final DicomLocatorPathGroup tagPathListMerged = DicomLocatorPathGroup.merge(tagPathListTmp, 
                                           DicomContext.getContext().getMandatoryTagList());

      s_logger.finest(new Lazy()
      {
        public String force()
        {
          return "The tag list is: " + " " + tagPathListMerged.toString();
        }
      });

      // This part of the code is basically same as above
      DicomObj dcmObj = createDicomObject(bfile, tagPathListMerged);
       /* This method is called from the static interface, and only does the basic look up, so passing the mandatory values
      for mapping doc and extension blob
     */
      String mappingDoc = "ordcmmp.xml";
      int extensionInt = 0 ;
      String [] SeriesUid = null  ;
      String [] StudyUid , InstanceUid, SOPClassUid;
      StudyUid = InstanceUid = SOPClassUid = null;
      String tagMode =  "ALL";
      BLOB  extensionBlob[] = null;
      getDicomProperties(extensionInt, dcmObj, tagMode, mappingDoc, xmlDoc, SeriesUid, StudyUid, InstanceUid, SOPClassUid,
                         extensionBlob, errorMsg);
      return 0;
    }
    catch (Throwable e)
    {
       return runErrorHandle(e, errorMsg);
    }
  }


  private static DicomLocatorPathGroup calculateTagList(int ctxIndentifier, String tagMode,
                                                  String mappingDoc) throws DicomException
{

  DicomLocatorPathGroup tagPathList;
  final DicomContext ctx = DicomContext.getContext();

  // Context 1 returns the stored tag list as is and ignores tagMode and mappingDoc.
  if (ctxIndentifier == 1)
  {
    s_logger.finest(new Lazy()
    {
      public String force()
      {
        return "returning the stored tag list" + ctx.getStoredTagList();
      }
    });
    return ctx.getStoredTagList();
  }
  else
  {
    // Any tagMode other than "mapped", in any case, selects every attribute. Mandatory tags are
    // merged in only on the mapped path.
    if (tagMode.equalsIgnoreCase("mapped"))
    {
      Vector tagPathListTmp = ctx.getMappingDocument(mappingDoc).getMappedTags();

      tagPathList = new DicomLocatorPathGroup();
      for (int i = 0; i < tagPathListTmp.size(); i++)
        tagPathList.broaden((DicomLocatorPath)tagPathListTmp.get(i));

      final DicomLocatorPathGroup dcmLocPath = tagPathList;
      s_logger.finest(new Lazy()
      {
        public String force()
        {
          return "returning the required tag list" + dcmLocPath;
        }
      });

      tagPathList = addMandatoryTags( tagPathList);
    }
    else
    {
      return DicomAllAttrLPG.getInstance();
    }
    return tagPathList;
  }
}


 private static void getDicomProperties(int ctxIndentifier, DicomObj dcmObj, String tagMode,
                                       String mappingDoc, CLOB xmlDoc[], String seriesUID[],
                                       String studyUID[], String instanceUID[], String sopClassUID[],
                                       BLOB extensionBlob[], String[] errMsg) throws DicomException, SQLException,
                                       IOException
 {

    try
    {
      // Callers passing 1 must supply non-null extensionBlob, seriesUID, studyUID, instanceUID and
      // sopClassUID arrays of at least one element. The static BLOB and BFILE entry points pass 0
      // and null arrays, so those arrays are only touched here.
      if (ctxIndentifier == 1)
      {
        DicomUtil.assertNull(extensionBlob[0], "OrdDicom object extension attribute", DicomException.DICOM_EXCEPTION_ASSERTION);

        dcmObj.readExtensionBlob(extensionBlob[0]);
        s_logger.finest("extractMetadata for ORDDicom object");
      }

      Document metadata = dcmObj.extractMetadata();
      DicomUtil.assertNull(metadata, "Metadata document", DicomException.DICOM_EXCEPTION_ASSERTION);
      s_logger.finest("Got the metadata document");

      if (ctxIndentifier == 1)
      {
        seriesUID[0] = dcmObj.getSeriesInstanceUID();
        studyUID[0] = dcmObj.getStudyInstanceUID();
        instanceUID[0] = dcmObj.getSOPInstanceUID();
        sopClassUID[0] = dcmObj.getSOPClassUID();
        // The extension blob is written only after metadata extraction and the UID reads have
        // succeeded.
        dcmObj.writeExtensionBlob(extensionBlob[0]);
        s_logger.finest("returning the UIDs for the ORDDicom object");
      }


      if (metadata instanceof XMLDocument)
      {
        // Only tagMode "ALL" with the default mapping document writes the extracted document
        // directly. Every other combination goes through the XSLT transform. The static entry
        // points always take the direct path.
        if (tagMode.equalsIgnoreCase("ALL") && (mappingDoc.equals("ordcmmp.xml")))
        {
          //write the complete document
          writeXMLDoc(xmlDoc[0], (XMLDocument)metadata);
        }
        else
        {
          DicomXSLTAdapter.transform((XMLDocument)metadata, mappingDoc, tagMode, xmlDoc, errMsg);
        }
      }
      else
      {
        // Metadata that is not an XMLDocument cannot be written or transformed, so it is reported
        // with code 53599.
        throw new DicomAssertion("the extracted metadata document is not XMLDocument",
                                 DicomException.DICOM_EXCEPTION_ASSERTION);
      }
    }
    finally
    {
      // closed on every path, so an error leaves no stream open
      dcmObj.close();
    }

 }
}
