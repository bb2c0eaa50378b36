/*
 * Copies DICOM content from a BLOB or BFILE into a destination BLOB while converting it to a
 * requested transfer syntax. The overloads differ by source type, by which converter runs
 * (DcmCvtCore.Convert or largeImageConvert), and by whether destination metadata is produced. Each
 * one checks the repository data model, builds a source DicomObj, opens an input stream over the
 * source and an ExtBlobOutputStream over destBlob[0], runs the converter, and returns the written
 * BLOB through destBlob[0]. The metadata overloads also build a destination DicomObj stamped with
 * the caller's SOP instance UID. After conversion they point it at the written BLOB, so that when
 * mode is 1 the UIDs, XML metadata and extension data come from the converted output. Success
 * returns 0; any Throwable in the main block goes to the inherited runErrorHandle, and its value
 * is returned instead.
 */
package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.img.DcmCvtCore;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

/**
 * Static entry points that copy a DICOM source into a destination BLOB, converting to the given
 * transfer syntax. Every variant reports failure through errorMsg[0] and its return value rather
 * than by throwing.
 */
public class DicomProcessCopyAdapter extends DicomAdapter
{
  /**
   * Shared by all overloads, which log only at the fine and finest levels, so their tracing shows
   * only when this logger is set that low.
   */
  static private Logger logger = Logger.getLogger("oracle.ord.dicom.adapter.DicomProcessCopyAdapter");
  
  /**
   * This is 262144 bytes, passed to every BlobInputStream and ExtBlobOutputStream built here;
   * BfileInputStream is constructed without it.
   */
  static private final int BLOB_BUFFER_HINT = 256*1024;
  
  /**
   * Copies a BLOB source with the general converter and fills only destBlob[0]. destBlob needs at
   * least one element, because destBlob[0] is both the target given to the output stream and the
   * slot that receives the converted BLOB.
   */
  static public int processCopy(int mode,
                                BLOB srcData,
                                CLOB srcMeta,
                                BLOB srcExt,
                                String transferSyntax,
                                BLOB[] destBlob,
                                String[] errorMsg)
  {
    // Never changed, so a run that reaches the end returns 0.
    int k=0;
    DicomObj srcDObj = null;
    BlobInputStream bis = null;
    ExtBlobOutputStream bos = null;
    // Cleared before the try so a value the caller left behind is never read as an error after
    // success. This needs errorMsg to hold at least one element, because that failure happens
    // outside the try and is not converted.
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      // Runs before any source parsing; if it throws, no stream is opened and the Throwable goes
      // to runErrorHandle.
      mr.checkDataModel();

      // The source object is built from the data, metadata and extension inputs together with the
      // all-attributes group instance; mode is passed through unchanged.
      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");

      try {
        bis = new BlobInputStream(srcData, BLOB_BUFFER_HINT);
        // The stream is attached only when the object has no binary stream yet; either way bis
        // itself is still given to the converter below.
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
      } catch (IOException e) {
        // The null checks show how far the block got: bis null means its constructor threw, while
        // bis set and bos null means a later step threw before bos was assigned.
        if (bis == null) throw new DicomException("cannot create blob input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // Reads through bis and the source object and writes into bos. No destination object is
      // passed, so no destination metadata is produced; the last argument labels the operation for
      // the converter.
      DcmCvtCore.Convert(bis, srcDObj, bos, null, transferSyntax, null, "processCopy");
      
      // Replaces the caller's locator with the BLOB the output stream ended up holding, which is
      // what the caller reads after return.
      destBlob[0] = (BLOB)bos.getBlob();
      
    } catch (java.lang.Throwable e) {
      // Catching Throwable means runtime exceptions and Errors from the converter also become a
      // returned status instead of propagating.
      return runErrorHandle(e, errorMsg);
    }
    
    return k;
  }

  /**
   * Same as the BLOB processCopy above, but it runs largeImageConvert, which takes no operation
   * label.
   */
  static public int processCopy_large(int mode,
                                      BLOB srcData,
                                      CLOB srcMeta,
                                      BLOB srcExt,
                                      String transferSyntax,
                                      BLOB[] destBlob,
                                      String[] errorMsg)
  {
    int k=0;
    DicomObj srcDObj = null;
    BlobInputStream bis = null;
    ExtBlobOutputStream bos = null;
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      mr.checkDataModel();

      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");

      try {
        bis = new BlobInputStream(srcData, BLOB_BUFFER_HINT);
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
      } catch (IOException e) {
        if (bis == null) throw new DicomException("cannot create blob input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // This call is the only difference from the plain BLOB copy; the stream setup and error
      // mapping above match it line for line.
      DcmCvtCore.largeImageConvert(bis, srcDObj, bos, null, transferSyntax, null);
      
      destBlob[0] = (BLOB)bos.getBlob();
      
    } catch (java.lang.Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
    
    return k;
  }
  
  /**
   * BFILE-source version of the plain copy: the input is a BfileInputStream with no buffer hint,
   * while the output is still a BLOB.
   */
  static public int processCopy(int mode,
                                BFILE srcData,
                                CLOB srcMeta,
                                BLOB srcExt,
                                String transferSyntax,
                                BLOB[] destBlob,
                                String[] errorMsg)
  {
    int k=0;
    DicomObj srcDObj = null;
    BfileInputStream bis = null;
    ExtBlobOutputStream bos = null;
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      mr.checkDataModel();

      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");
      
      try {
        bis = new BfileInputStream(srcData);
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
      } catch (IOException e) {
        // Same null tests as the BLOB overload, with the first message naming the bfile input.
        if (bis == null) throw new DicomException("cannot create bfile input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      DcmCvtCore.Convert(bis, srcDObj, bos, null, transferSyntax, null, "processCopy");
      destBlob[0] = (BLOB)bos.getBlob();
        
    } catch (java.lang.Throwable e) {
      // Logged at the finest level before the Throwable is turned into a status.
      logger.finest("Exception caught!");
      return runErrorHandle(e, errorMsg);
    }
    
    return k;
  }

  /**
   * BFILE source with largeImageConvert and no destination metadata.
   */
  static public int processCopy_large(int mode,
                                      BFILE srcData,
                                      CLOB srcMeta,
                                      BLOB srcExt,
                                      String transferSyntax,
                                      BLOB[] destBlob,
                                      String[] errorMsg)
  {
    int k=0;
    DicomObj srcDObj = null;
    BfileInputStream bis = null;
    ExtBlobOutputStream bos = null;
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      mr.checkDataModel();

      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");

      try {
        bis = new BfileInputStream(srcData);
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
      } catch (IOException e) {
        if (bis == null) throw new DicomException("cannot create bfile input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      DcmCvtCore.largeImageConvert(bis, srcDObj, bos, null, transferSyntax, null);
      destBlob[0] = (BLOB)bos.getBlob();
      
    } catch (java.lang.Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
    
    return k;
  }
  
  /**
   * Large-image overload that also builds a destination DicomObj. When mode is 1 it fills
   * sopclass, study and series and writes into the CLOB and BLOB already held in dstmeta[0] and
   * destExt[0], so those arrays need at least one element then.
   */
  static public int processCopy_large(int mode,
                                      BLOB srcData,
                                      CLOB srcMeta,
                                      BLOB srcExt,
                                      String transferSyntax,
                                      BLOB[] destBlob,
                                      CLOB destMeta,
                                      CLOB[] dstmeta,
                                      String[] series,
                                      String[] study,
                                      String instance,
                                      String[] sopclass,
                                      BLOB[] destExt,
                                      String[] errorMsg)
  {
    int k=0;
    DicomObj srcDObj = null;
    BlobInputStream bis = null;
    ExtBlobOutputStream bos = null;
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      mr.checkDataModel();

      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");
      
      DicomObj destDObj = null;
      // Caller-supplied destination metadata takes precedence. Otherwise the destination object is
      // built from the same source inputs as srcDObj, but with null in place of srcExt.
      if (destMeta != null) {
        logger.finest("The destination metadata is not null. Getting the document.");
        destDObj = createDicomObject(destMeta);
        logger.fine("Got destObj from metaData");
      } else {
        destDObj = createDicomObject(mode, srcData, srcMeta, null, null, DicomAllAttrLPG.getInstance());
        logger.finest("Got destObj from source.");
      }

      // The instance string is parsed into a UI value and set as the destination's SOP instance
      // UID before conversion, so the converter receives the new UID. A string that fails to parse
      // stops the run here, before any stream is opened.
      DicomDtUI sopuid = (DicomDtUI)DicomDt.create(DicomDt.UI);
      sopuid.read(instance);
      destDObj.setSOPInstanceUID(sopuid);

      try {
        bis = new BlobInputStream(srcData, BLOB_BUFFER_HINT);
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
        // The destination object gets its own BlobInputStream over srcData, separate from bis.
        // Because this runs after bos is assigned, an IOException here leaves both bis and bos set
        // and reaches the third, general message.
        destDObj.setInputStream(new DicomInputStream(new BlobInputStream(srcData, BLOB_BUFFER_HINT)));
      } catch (IOException e) {
        if (bis == null) throw new DicomException("cannot create blob input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // Unlike the plain copies, destDObj is passed to the converter alongside the source object.
      DcmCvtCore.largeImageConvert(bis, srcDObj, bos, destDObj, transferSyntax, null);
      destBlob[0] = (BLOB)bos.getBlob();
      
      try {
        // Points the destination object at the converted BLOB. It must follow the reassignment of
        // destBlob[0] so that the UIDs, XML and extension data below come from the output rather
        // than the source, and it runs for every mode.
        destDObj.setInputStream(new DicomInputStream(new BlobInputStream(destBlob[0], BLOB_BUFFER_HINT)));
      } catch (IOException e) {
        throw new DicomException("cannot create destination output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // extract the destination metadata as well
      if (mode == 1)
      {
        // These three out values are set only when mode is 1; other modes leave them as the caller
        // passed them.
        sopclass[0] = destDObj.getSOPClassUID();
        study[0] = destDObj.getStudyInstanceUID();
        series[0] = destDObj.getSeriesInstanceUID();

        // Set before convertToDocument is called, so the document is built with the context's
        // stored tag list as the default.
        destDObj.setDefaultTagList(DicomContext.getContext().getStoredTagList());
        Document doc = destDObj.convertToDocument();
        // The cast below needs the XMLDocument type from oracle.xml.parser.v2. Any other Document
        // raises a DicomAssertion, which the outer catch turns into an error status.
        if (!(doc instanceof XMLDocument))
          throw new DicomAssertion("the extracted metadata document is not XMLDocument", DicomException.DICOM_EXCEPTION_ASSERTION);
        writeXMLDoc(dstmeta[0], (XMLDocument)doc);
        // Runs after the XML write, so if writeXMLDoc throws, destExt[0] is left untouched.
        destDObj.writeExtensionBlob(destExt[0]);
      }
    } catch (java.lang.Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
    
    return k;
  }

  /**
   * BLOB source with the general converter plus destination metadata. It follows the same steps as
   * the large-image overload above, differing only in the converter call and its operation label.
   */
  static public int processCopy(int mode,
                                BLOB srcData,
                                CLOB srcMeta,
                                BLOB srcExt,
                                String transferSyntax,
                                BLOB[] destBlob,
                                CLOB destMeta,
                                CLOB[] dstmeta,
                                String[] series,
                                String[] study,
                                String instance,
                                String[] sopclass,
                                BLOB[] destExt,
                                String[] errorMsg)
  {
    int k=0;
    DicomObj srcDObj = null;
    BlobInputStream bis = null;
    ExtBlobOutputStream bos = null;
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      mr.checkDataModel();

      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");

      DicomObj destDObj = null;
      if (destMeta != null) {
        logger.finest("The destination metadata is not null. Getting the document.");
        destDObj = createDicomObject(destMeta);
        logger.finest("Got destObj from metaData");
      } else {
        destDObj = createDicomObject(mode, srcData, srcMeta, null, null, DicomAllAttrLPG.getInstance());
        logger.finest("Got destObj from source.");
      }

      DicomDtUI sopuid = (DicomDtUI)DicomDt.create(DicomDt.UI);
      sopuid.read(instance);
      destDObj.setSOPInstanceUID(sopuid);

      try {
        bis = new BlobInputStream(srcData, BLOB_BUFFER_HINT);
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
        // A separate stream over srcData for the destination object; bis stays with srcDObj.
        destDObj.setInputStream(new DicomInputStream(new BlobInputStream(srcData, BLOB_BUFFER_HINT)));
      } catch (IOException e) {
        if (bis == null) throw new DicomException("cannot create blob input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // The converter receives both the source and the destination objects.
      DcmCvtCore.Convert(bis, srcDObj, bos, destDObj, transferSyntax, null, "processCopy");
      destBlob[0] = (BLOB)bos.getBlob();
      
      try {
        // Without this step destDObj would still read srcData through the stream set before
        // conversion, and the metadata below would describe the source.
        destDObj.setInputStream(new DicomInputStream(new BlobInputStream(destBlob[0], BLOB_BUFFER_HINT)));
      } catch (IOException e) {
        throw new DicomException("cannot create destination output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // extract the destination metadata as well
      if (mode == 1)
      {
        sopclass[0] = destDObj.getSOPClassUID();
        study[0] = destDObj.getStudyInstanceUID();
        series[0] = destDObj.getSeriesInstanceUID();

        destDObj.setDefaultTagList(DicomContext.getContext().getStoredTagList());
        Document doc = destDObj.convertToDocument();
        if (!(doc instanceof XMLDocument))
          throw new DicomAssertion("the extracted metadata document is not XMLDocument", DicomException.DICOM_EXCEPTION_ASSERTION);
        writeXMLDoc(dstmeta[0], (XMLDocument)doc);
        destDObj.writeExtensionBlob(destExt[0]);
      }
    } catch (java.lang.Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
    
    // Reached only when nothing was thrown; when mode is not 1, destBlob[0] is the only output.
    return k;
  }

  /**
   * BFILE source with destination metadata. The UI value is made with the DicomDtUI constructor
   * instead of DicomDt.create, and both streams over the source are BfileInputStreams.
   */
  static public int processCopy(int mode,
                                BFILE srcData,
                                CLOB srcMeta,
                                BLOB srcExt,
                                String transferSyntax,
                                BLOB[] destBlob,
                                CLOB destMeta,
                                CLOB[] dstmeta,
                                String[] series,
                                String[] study,
                                String instance,
                                String[] sopclass,
                                BLOB[] destExt,
                                String[] errorMsg)
  {
    int k=0;
    DicomObj srcDObj = null;
    BfileInputStream bis = null;
    ExtBlobOutputStream bos = null;
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      mr.checkDataModel();

      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");

      DicomObj destDObj = null;
      if (destMeta != null) {
        logger.finest("The destination metadata is not null. Getting the document.");
        destDObj = createDicomObject(destMeta);
        logger.fine("Got destObj from metaData");
      } else {
        // Built from the BFILE source with no extension BLOB.
        destDObj = createDicomObject(mode, srcData, srcMeta, null, null, DicomAllAttrLPG.getInstance());
        logger.finest("Got destObj from source.");
      }

      DicomDtUI sopuid = new DicomDtUI();
      sopuid.read(instance);
      destDObj.setSOPInstanceUID(sopuid);

      try {
        bis = new BfileInputStream(srcData);
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
        // A second BfileInputStream over srcData, distinct from bis.
        destDObj.setInputStream(new DicomInputStream(new BfileInputStream(srcData)));
      } catch (IOException e) {
        if (bis == null) throw new DicomException("cannot create bfile input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      DcmCvtCore.Convert(bis, srcDObj, bos, destDObj, transferSyntax, null, "processCopy");
      
      destBlob[0] = (BLOB)bos.getBlob();
      
      try {
        // The output is a BLOB even though the source is a BFILE, so the destination is re-read
        // through BlobInputStream.
        destDObj.setInputStream(new DicomInputStream(new BlobInputStream(destBlob[0], BLOB_BUFFER_HINT)));
      } catch (IOException e) {
        throw new DicomException("cannot create destination output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // extract the destination metadata as well
      if (mode == 1)
      {
        sopclass[0] = destDObj.getSOPClassUID();
        study[0] = destDObj.getStudyInstanceUID();
        series[0] = destDObj.getSeriesInstanceUID();

        destDObj.setDefaultTagList(DicomContext.getContext().getStoredTagList());
        Document doc = destDObj.convertToDocument();
        if (!(doc instanceof XMLDocument))
          throw new DicomAssertion("the extracted metadata document is not XMLDocument", DicomException.DICOM_EXCEPTION_ASSERTION);
        // dstmeta[0] must already hold a CLOB for the XML to be written into.
        writeXMLDoc(dstmeta[0], (XMLDocument)doc);
        destDObj.writeExtensionBlob(destExt[0]);
      }
    } catch (java.lang.Throwable e) {
      // Logged at the finest level before the error is handled.
      logger.finest("Exception caught!");
      return runErrorHandle(e, errorMsg);
    }
    
    return k;
  }

  /**
   * BFILE source, largeImageConvert and destination metadata: the BFILE stream setup of the
   * previous overload combined with the large-image converter.
   */
  static public int processCopy_large(int mode,
                                      BFILE srcData,
                                      CLOB srcMeta,
                                      BLOB srcExt,
                                      String transferSyntax,
                                      BLOB[] destBlob,
                                      CLOB destMeta,
                                      CLOB[] dstmeta,
                                      String[] series,
                                      String[] study,
                                      String instance,
                                      String[] sopclass,
                                      BLOB[] destExt,
                                      String[] errorMsg)
  {
    int k=0;
    DicomObj srcDObj = null;
    BfileInputStream bis = null;
    ExtBlobOutputStream bos = null;
    errorMsg[0] = "";

    try{
      DicomRepos mr = DicomRepos.getRepos();
      mr.checkDataModel();

      srcDObj = createDicomObject(mode, srcData, srcMeta, srcExt, null, DicomAllAttrLPG.getInstance());
      logger.finest("Got the DicomObj");

      DicomObj destDObj = null;
      if (destMeta != null) {
        logger.finest("The destination metadata is not null. Getting the document.");
        destDObj = createDicomObject(destMeta);
        logger.finest("Got destObj from metaData");
      } else {
        destDObj = createDicomObject(mode, srcData, srcMeta, null, null, DicomAllAttrLPG.getInstance());
        logger.finest("Got destObj from source.");
      }

      DicomDtUI sopuid = new DicomDtUI();
      sopuid.read(instance);
      destDObj.setSOPInstanceUID(sopuid);

      try {
        bis = new BfileInputStream(srcData);
        if (srcDObj.getBinaryDataInputStream() == null)
          srcDObj.setInputStream(new DicomInputStream(bis));
        bos = new ExtBlobOutputStream(destBlob[0], BLOB_BUFFER_HINT);
        // The destination object reads the BFILE through its own stream, separate from bis.
        destDObj.setInputStream(new DicomInputStream(new BfileInputStream(srcData)));
      } catch (IOException e) {
        if (bis == null) throw new DicomException("cannot create bfile input stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        if (bos == null) throw new DicomException("cannot create blob output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
        throw new DicomException("cannot create input or output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // Same converter as the other large-image overloads, with destDObj included.
      DcmCvtCore.largeImageConvert(bis, srcDObj, bos, destDObj, transferSyntax, null);
      
      destBlob[0] = (BLOB)bos.getBlob();

      try {
        // Moves the destination object onto the written BLOB before any metadata is read from it.
        destDObj.setInputStream(new DicomInputStream(new BlobInputStream(destBlob[0], BLOB_BUFFER_HINT)));
      } catch (IOException e) {
        throw new DicomException("cannot create destination output stream", e, DicomException.DICOM_EXCEPTION_IO_CREATE);
      }

      // extract the destination metadata as well
      if (mode == 1)
      {
        // These UIDs are read from the converted output, not from srcData.
        sopclass[0] = destDObj.getSOPClassUID();
        study[0] = destDObj.getStudyInstanceUID();
        series[0] = destDObj.getSeriesInstanceUID();

        destDObj.setDefaultTagList(DicomContext.getContext().getStoredTagList());
        Document doc = destDObj.convertToDocument();
        if (!(doc instanceof XMLDocument))
          throw new DicomAssertion("the extracted metadata document is not XMLDocument", DicomException.DICOM_EXCEPTION_ASSERTION);
        writeXMLDoc(dstmeta[0], (XMLDocument)doc);
        // Extension data for the destination is written last, after the XML metadata.
        destDObj.writeExtensionBlob(destExt[0]);
      }
    } catch (java.lang.Throwable e) {
      // A failure after conversion, including in the metadata writes, still returns an error
      // status even though destBlob[0] may already hold the converted BLOB.
      return runErrorHandle(e, errorMsg);
    }
    
    return k;
  }
}
