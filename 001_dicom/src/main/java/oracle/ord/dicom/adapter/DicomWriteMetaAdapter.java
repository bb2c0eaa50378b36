/*
 * Builds a DICOM object in a destination BLOB from a source BLOB or BFILE, optionally replacing
 * its metadata with an XML document held in a CLOB. Each public entry point checks the data model,
 * parses the source into a DicomObj, opens seekable streams over the source and passes everything
 * to the private generic writeMetadata. That method merges the XML and source metadata and decides
 * whether the pixel data must be re-encoded. It then either writes the object directly or runs
 * DcmCvtCore.Convert. Results come back through one-element arrays: dcmobj gets the written BLOB,
 * errorMsg any error text, and for meth 1 the UID arrays, extradata and extblob get the metadata
 * read back from the result.
 */
package oracle.ord.dicom.adapter;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.img.DcmCvtCore;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.io.SeekableInputStream;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.ExtBlobOutputStream;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;

public class DicomWriteMetaAdapter extends DicomAdapter {

  /**
   * Wraps the JDK logger so that finest can also take a Lazy message, whose text is built in
   * force().
   */
  private static LazyLogger s_logger = new LazyLogger(Logger
      .getLogger("oracle.ord.dicom.adapter.DicomWriteMetaAdapter"));

  /**
   * Buffer size hint of 256 * 1024 = 262144 bytes, passed to every BLOB input and output stream
   * opened in this class; BfileInputStream takes no hint.
   */
  private static final int BLOB_BUFFER_HINT = 256 * 1024;

  /**
   * Creates a DICOM object from the source blob, optionally overwriting its
   * metadata with the given XML document.
   * 
   * @param blob Source image blob
   * @param dcmobj Output DICOM object
   * @param metadata Metadata document for the dicom image, may be null
   * @param errorMsg Receives the error message, if any
   * @return the status code
   */
  public static int createDicomImage(final BLOB blob, final BLOB[] dcmobj,
      final CLOB metadata, final String[] errorMsg) {
    try {
      DicomRepos.getRepos().checkDataModel();
      // srcObj stays null when the source does not parse as DICOM. The shared writeMetadata then
      // needs non-null metadata, throwing a DicomAssertion otherwise, and it always converts
      // because there is no source object to compare against.
      DicomObj srcObj = null;
      try {
        srcObj = createDicomObject(blob);
        s_logger.finest("Got the DicomObj from Blob");
      } catch (final Throwable e) {
        // if exception occurred, certainly not a dicom format object
      }
      // A second, raw read of the source goes to the converter as src; no in stream is passed, so
      // the destination keeps whatever binary data it already has.
      BlobInputStream src = null;
      try {
        src = new BlobInputStream(blob, BLOB_BUFFER_HINT);
      } catch (final IOException e) {
        throw new DicomException("cannot create bfile input stream", e,
            DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      // meth 0 skips the read-back at the end, which is why the UID, extradata and extblob
      // arguments can all be passed as null.
      final int res = writeMetadata(0, srcObj, src, null, dcmobj, metadata, null,
          null, null, null, null, null, errorMsg, new String("createDicom"));
      // the shared writeMetadata returns a status on failure too, so this closes on both paths
      src.close();
      return res;
    } catch (final Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
  }

  /**
   * BFILE counterpart of the BLOB createDicomImage above, with the same tolerance for a source
   * that is not DICOM.
   */
  public static int createDicomImage(final BFILE bfile, final BLOB[] dcmobj,
      final CLOB metadata, final String[] errorMsg) {
    try {
      DicomRepos.getRepos().checkDataModel();
      DicomObj srcObj = null;
      try {
        srcObj = createDicomObject(bfile);
        s_logger.finest("Got the DicomObj from BFile");
      } catch (final Throwable e) {
        // if exception occurred, certainly not a dicom format object
      }
      BfileInputStream src = null;
      try {
        src = new BfileInputStream(bfile);
      } catch (final IOException e) {
        throw new DicomException("cannot create bfile input stream", e,
            DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      final int res = writeMetadata(0, srcObj, src, null, dcmobj, metadata, null,
          null, null, null, null, null, errorMsg, new String("createDicom"));
      // the shared writeMetadata returns a status on failure too, so this closes on both paths
      src.close();
      return res;
    } catch (final Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
  }

  /**
   * Unlike createDicomImage, the source must parse as DICOM: a failure in createDicomObject or
   * readExtensionBlob is not caught locally and ends in runErrorHandle. extsoruce is read into the
   * parsed object before the merge.
   */
  public static int writeMetadata(final int meth, final BLOB source,
      final BLOB extsoruce, final BLOB[] dcmobj, final CLOB metadata,
      final CLOB[] extradata, final String[] seriesInstanceUID,
      final String[] studyInstUID, final String[] sopInstUID,
      final String[] sopClassUID, final BLOB[] extblob, final String[] errorMsg) {
    try {
      DicomRepos.getRepos().checkDataModel();
      DicomObj srcObj = null;
      srcObj = createDicomObject(source);
      srcObj.readExtensionBlob(extsoruce);
      s_logger.finest("Got the DicomObj from Blob");
      BlobInputStream src = null;
      BlobInputStream in = null;
      try {
        // Two separate stream objects over the same BLOB: src feeds the converter, and in becomes
        // the destination's binary data stream when it has none. This way the converter and the
        // writer do not read through one stream object.
        src = new BlobInputStream(source, BLOB_BUFFER_HINT);
        in = new BlobInputStream(source, BLOB_BUFFER_HINT);
      } catch (final IOException e) {
        throw new DicomException("cannot create bfile input stream", e,
            DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      final int res = writeMetadata(meth, srcObj, src, in, dcmobj, metadata,
          extradata, seriesInstanceUID, studyInstUID, sopInstUID, sopClassUID,
          extblob, errorMsg, new String("writeMetadata"));
      // the shared writeMetadata returns a status on failure too, so this closes on both paths
      src.close();
      in.close();
      return res;
    } catch (final Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
  }

  /**
   * BFILE counterpart of the BLOB writeMetadata above, with the same requirement that the source
   * parse as DICOM.
   */
  public static int writeMetadata(final int meth, final BFILE source,
      final BLOB extsoruce, final BLOB[] dcmobj, final CLOB metadata,
      final CLOB[] extradata, final String[] seriesInstanceUID,
      final String[] studyInstUID, final String[] sopInstUID,
      final String[] sopClassUID, final BLOB[] extblob, final String[] errorMsg) {
    try {
      DicomRepos.getRepos().checkDataModel();
      DicomObj srcObj = null;
      srcObj = createDicomObject(source);
      srcObj.readExtensionBlob(extsoruce);
      s_logger.finest("Got the DicomObj from BFile");
      BfileInputStream src = null;
      BfileInputStream in = null;
      try {
        src = new BfileInputStream(source);
        in = new BfileInputStream(source);
      } catch (final IOException e) {
        throw new DicomException("cannot create bfile input stream", e,
            DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      final int res = writeMetadata(meth, srcObj, src, in, dcmobj, metadata,
          extradata, seriesInstanceUID, studyInstUID, sopInstUID, sopClassUID,
          extblob, errorMsg, new String("writeMetadata"));
      // the shared writeMetadata returns a status on failure too, so this closes on both paths
      src.close();
      in.close();
      return res;
    } catch (final Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
  }

  /**
   * The bound T requires both SeekableStream and SeekableInputStream, so BlobInputStream and
   * BfileInputStream can each be passed. src goes to DcmCvtCore.Convert, in goes to a
   * DicomInputStream, and op names the calling operation for the converter.
   */
  private static <T extends SeekableStream & SeekableInputStream> int writeMetadata(
      final int meth, final DicomObj srcObj, final T src, final T in,
      final BLOB[] dcmobj, final CLOB metadata, final CLOB[] extradata,
      final String[] seriesInstanceUID, final String[] studyInstUID,
      final String[] sopInstUID, final String[] sopClassUID,
      final BLOB[] extblob, final String[] errorMsg, final String op) {
    final int status = 0;
    // Cleared up front so that a successful call leaves an empty message rather than stale text.
    errorMsg[0] = "";
    try {
      DicomRepos.getRepos().checkDataModel();
      DicomObj dstObj = null;
      // With XML metadata, the XML object becomes the destination and supplementWith fills its
      // gaps from the source. Without XML, the source object is rewritten in place, which is
      // allowed only when a new SOP Instance UID is supplied.
      if (metadata != null) {
        s_logger.finest("WriteMeta: overwrite source metadata with XML input.");
        final DicomObj xmlObj = createDicomObject(metadata);
        if (srcObj == null) {
          dstObj = xmlObj;
        } else {
          dstObj = xmlObj;
          // fill in what the XML leaves out from the source object
          dstObj.supplementWith(srcObj);
        }
      } else if (srcObj == null) {
        s_logger
            .severe("incorrect code path, no source dicom object and no destination metadata");
        throw new DicomAssertion(
            "incorrect code path, invoking writeMetadata with null arguments",
            DicomException.DICOM_EXCEPTION_ASSERTION);
      } else {
        dstObj = srcObj;
        if (sopInstUID == null || sopInstUID[0] == null) {
          s_logger
              .severe("incorrect code path, invoking writeMetadata with null arguments");
          throw new DicomAssertion(
              "incorrect code path, invoking writeMetadata with null arguments",
              DicomException.DICOM_EXCEPTION_ASSERTION);
        }
      }
      // Applied after every branch, so a supplied UID overrides the one from the XML or the
      // source.
      if (sopInstUID != null && sopInstUID[0] != null) {
        final DicomDtUI dcmUI = (DicomDtUI) DicomDt.create(DicomDt.UI);
        dcmUI.read(sopInstUID[0]);
        dstObj.setSOPInstanceUID(dcmUI);
      }
      String srcSopClass = null;
      srcSopClass = dstObj.getSOPClassUID();
      String srcSopInst = null;
      srcSopInst = dstObj.getSOPInstanceUID();
      boolean needConvert = false;
      boolean scalechange = false;
      boolean reset_inputStream = false;
      int frmchange = 0;
      // needConvert chooses between writing the object as is and re-encoding the pixels; frmchange
      // and scalechange record a frame-count or dimension difference.
      if (srcObj == null) {
        needConvert = true;
      } else {
        final String srcTransSyn = srcObj.getTransferSyntaxUID()
            .getAsString(0);
        final String dstTransSyn = dstObj.getTransferSyntaxUID().getAsString(0);
        // The codec comparison runs only when at least one side uses a transfer syntax other than
        // DEFLATED_LE_TS_UID and LE_TS_UID. Example: source LE_TS_UID with destination
        // DEFLATED_LE_TS_UID skips it even if the codecs differ.
        if (!DicomDtUI.DEFLATED_LE_TS_UID.equals(srcTransSyn)
            && !DicomDtUI.LE_TS_UID.equals(srcTransSyn)
            || !DicomDtUI.DEFLATED_LE_TS_UID.equals(dstTransSyn)
            && !DicomDtUI.LE_TS_UID.equals(dstTransSyn)) {
          needConvert |= dstObj.getCompressionCodec() != srcObj
              .getCompressionCodec();
        }
        // conversion may also be needed if samplesperpixel or
        // photometricinterpretation is different in xml and dcm obj
        if (!needConvert) {
          // Each pixel-format attribute forces conversion only when both objects contain it and
          // the values differ. An attribute missing on either side is no reason to convert, and
          // once needConvert is true the later checks are skipped.
          needConvert |= dstObj.contains(DicomAttrTag.SAMPLES_PER_PIXEL, true)
              && srcObj.contains(DicomAttrTag.SAMPLES_PER_PIXEL, true)
              && dstObj.getSamplesPerPixel() != srcObj.getSamplesPerPixel();
        }
        if (!needConvert) {
          needConvert |= dstObj.contains(
              DicomAttrTag.PHOTOMETRIC_INTERPRETATION, true)
              && srcObj.contains(DicomAttrTag.PHOTOMETRIC_INTERPRETATION, true)
              && dstObj.getPhotometricInterpretation() != srcObj
                  .getPhotometricInterpretation();
        }
        if (!needConvert) {
          needConvert |= dstObj.contains(DicomAttrTag.BITS_ALLOCATED, true)
              && srcObj.contains(DicomAttrTag.BITS_ALLOCATED, true)
              && dstObj.getBitsAllocated() != srcObj.getBitsAllocated();
        }
        if (!needConvert) {
          needConvert |= dstObj.contains(DicomAttrTag.BITS_STORED, true)
              && srcObj.contains(DicomAttrTag.BITS_STORED, true)
              && dstObj.getBitsStored() != srcObj.getBitsStored();
        }
        if (!needConvert) {
          needConvert |= dstObj.contains(DicomAttrTag.HIGH_BIT, true)
              && srcObj.contains(DicomAttrTag.HIGH_BIT, true)
              && dstObj.getHighBit() != srcObj.getHighBit();
        }
        // A frame count difference alone does not force conversion; the direct-write branch below
        // puts the source count back into the destination.
        if (dstObj.contains(DicomAttrTag.NUMBER_OF_FRAMES, true)
            && srcObj.contains(DicomAttrTag.NUMBER_OF_FRAMES, true)
            && dstObj.getNumberOfFrames() != srcObj.getNumberOfFrames()) {
          frmchange = 1;
        }
        // && binds tighter than ||, so this means rows differ or columns differ, each only when
        // both objects have the attribute. Either case also sets scalechange so the converter
        // receives fixedScale.
        if (dstObj.contains(DicomAttrTag.ROWS, true)
            && srcObj.contains(DicomAttrTag.ROWS, true)
            && dstObj.getRows() != srcObj.getRows()
            || dstObj.contains(DicomAttrTag.COLUMNS, true)
            && srcObj.contains(DicomAttrTag.COLUMNS, true)
            && dstObj.getColumns() != srcObj.getColumns()) {
          needConvert = true;
          scalechange = true;
        }
        // When either side uses this transfer syntax UID, matching syntaxes leave needConvert as
        // the checks above set it, and differing ones force conversion.
        if (srcTransSyn.equals("1.2.840.10008.1.2")
            || dstTransSyn.equals("1.2.840.10008.1.2")) {
          if (srcTransSyn.equals(dstTransSyn)) {
            needConvert |= false;
          } else {
            needConvert = true;
          }
        }
      }
      ExtBlobOutputStream out = null;
      try {
        // dcmobj[0] must already hold the destination BLOB; the stream's BLOB is stored back into
        // dcmobj[0] after writing.
        out = new ExtBlobOutputStream(dcmobj[0], BLOB_BUFFER_HINT);
        // attach the source binary data when the destination has none
        if (in != null && dstObj.getBinaryDataInputStream() == null) {
          dstObj.setInputStream(new DicomInputStream(in));
        }
      } catch (final IOException e) {
        throw new DicomException("cannot create blob input/output stream", e,
            DicomException.DICOM_EXCEPTION_IO_CREATE);
      }
      // Effectively final copy so the anonymous Lazy can capture it, because needConvert is
      // reassigned above.
      final boolean needConvertCopy = needConvert;
      s_logger.finest(new Lazy<String>() {
        @Override
        public String force() {
          return "needConvert is " + needConvertCopy;
        }
      });
      if (!needConvert) {
        if (frmchange != 0) {
          // frmchange can only be 1 when srcObj is non-null, so reading the source frame count
          // here does not meet a null source.
          final int numofframes = srcObj.getNumberOfFrames();
          final DicomAttrValue frmsAttr = new DicomAttrValue(
              DicomAttrTag.NUMBER_OF_FRAMES);
          frmsAttr.addChild(String.valueOf(numofframes));
          dstObj.addUnique(frmsAttr, true);
        }
        dstObj.write(new DicomOutputStream(out), null);
      } else {
        // otherwise use dcmconvert to convert source dicom into
        // destination representation
        String compressionFormat;
        // Maps the destination's compression codec number to the converter's compressionFormat
        // name; any codec not listed falls back to jpeg.
        switch (dstObj.getCompressionCodec()) {
        case 3001:
        case 3002:
        case 3003:
        case 3004:
        case 3005:
        case 3006: {
          compressionFormat = "jpeg";
          break;
        }
        case 3007:
        case 3008: {
          compressionFormat = "jpeg2000";
          break;
        }
        case 3100: {
          compressionFormat = "mpeg";
          break;
        }
        case 3200: {
          compressionFormat = "dicomrle";
          break;
        }
        case 3203: {
          compressionFormat = "deflate";
          break;
        }
        case 3000:
        case 3201:
        case 3202: {
          compressionFormat = "raw";
          break;
        }
        default: {
          compressionFormat = "jpeg";
          break;
        }
        }
        // Example: a 5-frame source whose rows change to 256 and columns to 512, with destination
        // codec 3200, gives "fileformat=dicm, compressionFormat=dicomrle, frame=all,
        // fixedScale=256 512".
        String params = "fileformat=dicm";
        params += ", compressionFormat=" + compressionFormat;
        // frame=all is added only for a parsed source with more than one frame, so XML-only input
        // never requests it.
        if (srcObj != null && srcObj.getNumberOfFrames() > 1) {
          params += ", frame=all";
        }
        // request explicit scaling when the image dimensions changed
        if (scalechange) {
          params += ", fixedScale=" + dstObj.getRows() + " "
              + dstObj.getColumns();
        }
        final String paramsCopy = params;
        s_logger.finest(new Lazy<String>() {
          @Override
          public String force() {
            return "command = " + paramsCopy;
          }
        });
        DcmCvtCore.Convert(src, srcObj, out, dstObj, params, null, op);
      }
      dstObj.close();
      // dcmobj[0] is replaced with the BLOB held by the output stream, and the meth 1 read-back
      // below reopens that BLOB.
      dcmobj[0] = (BLOB) out.getBlob();
      // meth 1 fills sopInstUID, sopClassUID, studyInstUID, seriesInstanceUID, extradata[0] and
      // extblob[0]. All these arrays must then be non-null with at least one element, and
      // extradata[0] and extblob[0] must hold writable LOBs.
      if (meth == 1) {
        // re-open the written destination so its metadata can be read back
        s_logger.finest("ORDDicom method");
        try {
          dstObj.setInputStream(new DicomInputStream(new BlobInputStream(
              dcmobj[0], BLOB_BUFFER_HINT)));
        } catch (final IOException e) {
          throw new DicomException("cannot create destination output stream", e,
              DicomException.DICOM_EXCEPTION_IO_CREATE);
        }
        try {
          // The UIDs come from the written result, not from the inputs, so they reflect any
          // override and conversion above.
          sopInstUID[0] = dstObj.getSOPInstanceUID();
          sopClassUID[0] = dstObj.getSOPClassUID();
          studyInstUID[0] = dstObj.getStudyInstanceUID();
          seriesInstanceUID[0] = dstObj.getSeriesInstanceUID();
          dstObj.setDefaultTagList(DicomContext.getContext().getStoredTagList());
          final Document metadoc = dstObj.convertToDocument();
          // writeXMLDoc takes an XMLDocument, so any other Document implementation is reported as
          // an assertion failure.
          if (!(metadoc instanceof XMLDocument)) {
            throw new DicomAssertion(
                "the extracted metadata document is not XMLDocument",
                DicomException.DICOM_EXCEPTION_ASSERTION);
          }
          writeXMLDoc(extradata[0], (XMLDocument) metadoc);
          // write out the extension blob
          dstObj.writeExtensionBlob(extblob[0]);
        } finally {
          // closes the read-back stream
          dstObj.close();
        }
      }
      s_logger.finest("The destination DICOM object has been written.");
      // status is the constant 0; every failure leaves through the catch below instead.
      return status;
    } catch (final Throwable e) {
      // Any Throwable, including the DicomAssertion cases above, becomes a status and message
      // through runErrorHandle rather than propagating to the caller.
      return runErrorHandle(e, errorMsg);
    }
  }
}
