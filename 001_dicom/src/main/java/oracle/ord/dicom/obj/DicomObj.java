/*
 * Holds a DICOM data set and moves it between a binary DICOM stream, an XML metadata document and
 * an extension BLOB or file. Parsing runs from the stream constructor through parseInputStream,
 * which calls parseHeader and then parseBody. parseHeader checks the 132-byte preamble and reads
 * the meta group in little-endian explicit VR. parseBody then switches the stream to the byte
 * order and VR of the transfer syntax. Writing mirrors this: write calls writeHeader, which
 * back-patches the header length, and then writeBody. While attributes are checked, checkAttr
 * records byte offsets into tables that createExtb packs into a DicomExtb and readExtb restores;
 * the image helpers use the pixel data offset to locate frames and compressed fragments.
 */
package oracle.ord.dicom.obj;

import java.io.File;
import java.io.IOException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.extb.DicomExtb;
import oracle.ord.dicom.img.DicomImageMetadataProvider;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.HashMap2;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.jai.io.BlobOutputStream;

import org.w3c.dom.Document;

/**
 * 
 * Representation of DICOM Object in the form of <code>DICOM data
 * set</code>. Attributes can be obtained by looking up its tag or
 * sequentially.
 * <p>
 * For other components see <code>oracle.ord.dicom.io</code>.
 */

public class DicomObj extends DicomDataSet implements DicomImageMetadataProvider
{
  /**
   * Cached by getSOPInstanceUID, which resets it on every call; createExtb and the
   * missing-transfer-syntax warning read this cache rather than the attribute.
   */
  private DicomDtUI m_sop_instance_uid = null;
  /**
   * Set by genDefaultTSUid, parseHeader, getTransferSyntaxUID and writeBody; parseBody refuses to
   * run while it is null.
   */
  private DicomDtUI m_transfer_syntax_uid = null;
  /**
   * Built at most once, either by createExtb or by readExtb; both return early once it is set.
   */
  private DicomExtb m_extb = null;
  private DicomMetadataDocument m_doc = null;

  //binary image payload streams
  private DicomInputStream m_is = null;
  /**
   * Replaced by write and writeToBlob, and replaced again by a deflater wrapper in writeBody when
   * the transfer syntax is deflated.
   */
  private DicomOutputStream m_os = null;
  
  /**
   * Maps each long attribute's tag to its byte length and byte offset; removeAllAttr creates and
   * clears it, and readExtb replaces it wholesale.
   */
  private HashMap2<DicomAttrTag, Long, Long> m_long_attr_tab = null;
  /**
   * Maps the first attribute seen in each newly started group to its byte length and byte offset,
   * filled by checkAttr.
   */
  private HashMap2<DicomAttrTag, Long, Long> m_attr_offset_tab = null;
  /**
   * Most messages are wrapped in Lazy, so the text is only built when force() is called.
   */
  private static LazyLogger s_log = 
             new LazyLogger(Logger.getLogger("oracle.ord.dicom.obj." + "DicomObj"));

  /**
   * Reads the average attribute count from the runtime preferences of the current DicomContext.
   */
  protected static int getAvgAttrNum() {
    return DicomContext.getContext().getRuntimePref().getAvgAttrNum();
  }

  /**
   * Binds the stream to this object in both directions but does not parse; parseInputStream must
   * be called next. The default transfer syntax is set so that code needing one works before the
   * header supplies the real value.
   */
  public DicomObj(DicomInputStream is) throws DicomException
  {
     m_is = is;
     m_is.setDicomObj(this);
     genDefaultTSUid();
  }

  
  /**
   * Only wraps the XML; the attributes are filled later by parseMetadataDoc. Unlike the stream
   * constructor, the transfer syntax cache stays null here.
   */
  public DicomObj(Document doc) throws DicomException
  {
    m_doc = new DicomMetadataDocument(doc);
    m_doc.setDicomObj(this, false);
  }


  /**
   * Blob whose length printPosition reports.
   */
  private Blob my_blob;
  /**
   * Wraps the Blob in a BlobOutputStream, writes the whole object with no append stop, then
   * flushes and closes. IOException and SQLException are mapped to distinct DicomException codes.
   */
  public void writeToBlob(final Blob b) throws DicomException {
     try {
        m_os = new DicomOutputStream(new BlobOutputStream(b));
        write(m_os, null);
        s_log.finest(new Lazy<String>() {public String force() {
        	long length;
        	// A failing length lookup is logged as -1 instead of interrupting the write.
        	try {length = b.length();} catch (Throwable t) {length = -1;}
        	return "output DICOM file length <" + length + ">";}});
        
        m_os.flush();
        m_os.close();
     }
     catch (IOException ex){
         throw new DicomException("cannot create blob output stream", ex, 
                                  DicomException.DICOM_EXCEPTION_IO_CREATE);
     } 
     catch (SQLException ex){
         throw new DicomException("cannot create blob output stream", ex, 
                                  DicomException.DICOM_EXCEPTION_SQL);
     } 
  }



   /**
    * Diagnostic only: it flushes the current output stream and logs the BLOB length next to the
    * stream length. Every exception, including a null stream, is swallowed.
    */
   @Override
   public void printPosition() {
	   try {
		   m_os.flush();
		   
		   s_log.finest(new Lazy<String>() {public String force() {
			   long blob_l, os_l;
			   try {blob_l = my_blob.length(); os_l = m_os.length();} catch (Throwable t) {blob_l = -1; os_l = -1;}
			   return "  --- BLOB <" + blob_l + "> : <" + os_l + ">";}});
	   } catch (Exception e) { }}
   

   
   /**
    * The header must be written first: writeHeader puts the meta group in little-endian explicit
    * VR, and only then does writeBody switch to the transfer syntax's encoding. A failure in the
    * trailing log call is ignored.
    */
   public void write(DicomOutputStream os, DicomAttrTag appendStop) 
	        throws DicomException {
      m_os = os;
      m_os.setDicomObj(this);
      writeHeader();
      writeBody(appendStop);
      try {
          s_log.finest(new Lazy<String>() {public String force() {
              long pointer;
              try {pointer = m_os.getFilePointer();} catch (Throwable t) {pointer = -1;}
              return "write dicom object stops at <" + pointer + ">";}});
          
      } catch (Exception ex) {}
   }

   /**
    * createExtb runs only once per object, so offset tables that change after the first call are
    * not reflected in later writes.
    */
   public void writeExtensionBlob(File file) 
                                  throws DicomException 
   {
     createExtb();
     m_extb.writeToFile(file);
   }

   /**
    * The extension data is built before the null check, so m_extb exists even when this throws for
    * a null BLOB.
    */
   public void writeExtensionBlob(Blob extb)
     throws DicomException
   {
     createExtb();
     if (extb == null) {
       throw new DicomAssertion("wrong code path, null extension BLOB", DicomException.DICOM_EXCEPTION_ASSERTION);
     }
     m_extb.writeToBlob(extb);
   }
   
   /**
    * Closes the base data set first, then the attached streams. Both streams share one try block,
    * so an IOException from the input stream skips closing the output stream and is only logged as
    * a warning.
    */
   @Override
   public void close() {
      s_log.finest("To close DicomObj");
      super.close();
      
      try {
         if (m_is != null)
            m_is.close();
         if (m_os != null)
            m_os.close();
      }
      catch (IOException ex){
         s_log.warning("cannot close attached streams");
      }
      s_log.finest("Done closing DicomObj.");
   }

   /**
    * A null attribute map means nothing was parsed. A new DicomMetadataDocument is built on every
    * call and replaces the cached m_doc.
    */
   public Document convertToDocument() throws DicomException
   {
      if (m_attrs == null) {
         throw new DicomAssertion("incorrrect code path, DICOM Object has not been parsed", 
                               DicomException.DICOM_EXCEPTION_ASSERTION);

      }
      
      m_doc = new DicomMetadataDocument(this);
      return m_doc.getXmlDoc();
   }


   /**
    * Builds a stream-less object through the no-arg constructor. It gives every standard simple
    * tag from the dictionary a sample value; any type other than STD_ONLY also adds every private
    * simple tag.
    */
   public static DicomObj createSample(int samples, ObjContentType type) throws DicomException {
      Set allTags = DicomContext.getContext().getDictionary().getAllStdSimpleAttrTags();
      DicomObj obj = new DicomObj();
      obj.addSampleAttrs(allTags.iterator(), samples);

      if (type == ObjContentType.STD_ONLY) {
         return obj;
      }
      
      s_log.finest("to add private tags");
      // Declared final so the Lazy log message can read it.
      final Set prvTags = DicomContext.getContext().getDictionary().getAllPrvSimpleAttrTags();
      s_log.finest(new Lazy<String>() {public String force() {
                         return prvTags.toString();}});
      obj.addSampleAttrs(prvTags.iterator(), samples);
      return obj;
   }


   /**
    * Returns the cached document when there is one, from the XML constructor or an earlier
    * conversion, without refreshing it. Attribute changes made after that document was built are
    * therefore not reflected.
    */
   public Document extractMetadata() throws DicomException { 
     if (m_doc == null) {
        return convertToDocument();
     }
     return m_doc.getXmlDoc();
   }

   /**
    * Returns one list of string values per path, in getAllPaths order, in an array sized by
    * pg.origSize(). The index advances on failure too, so each slot stays aligned with its path
    * and a failed path leaves null. With failOnError the first failure is thrown; otherwise it is
    * stored in errors, when that map is given, keyed by the path text. Paths with the same text
    * overwrite each other's entry.
    */
   public List<String>[] extractMetadata(DicomLocatorPathGroup pg, 
                                   boolean failOnError,
                                   Map<String, Throwable> errors) throws DicomException {
      List[] list = new ArrayList[pg.origSize()];
      int index = 0;

      for (DicomLocatorPath p: pg.getAllPaths()) {
         String pathStr = p.toString();
    	  try { 
		  list[index] = getAllAttrStringValues(p);
    	  }
      
    	  catch (DicomRuntimeException re) {
    		  // DicomRuntimeException and DicomAssertion keep their own error code; any other
    		  // Throwable is reported with the internal error code.
    		  DicomException exp = new DicomException(pathStr, re, re.getErrorCode());
    		  if (failOnError) 
    			  throw exp;
    		  list[index] = null;
    		  if (errors != null)
    			  errors.put(pathStr, exp);
    	  }
    	  catch (DicomAssertion d) {
    		  DicomException exp = new DicomException(pathStr, d, d.getErrorCode());
    		  if (failOnError) 
    			  throw exp;
    		  list[index] = null;
    		  if (errors != null)
    			  errors.put(pathStr, exp);
    	  }
    	  catch(Throwable t) {
    		  DicomException exp = new DicomException(pathStr, t, DicomException.DICOM_EXCEPTION_INTERNAL);
    		  if (failOnError) 
    			  throw exp;
    		  list[index] = null;
    		  if (errors != null)
    			  errors.put(pathStr, exp);
    	  }
		  index++;
      }
    
      return list;
   }


     /**
      * Same loop and error policy as the list variant, but each slot holds a single value from
      * getAttrStringValue. allowFailure is passed through, and the third argument is fixed to
      * false.
      */
     public String[] extractMetadata(DicomLocatorPathGroup pg, 
             					boolean allowFailure, 
             					boolean failOnError,
             					Map<String, Throwable> errors) throws DicomException {
     String[] list = new String[pg.origSize()];
     int index = 0;

     for (DicomLocatorPath p: pg.getAllPaths()) {
        String pathStr = p.toString();
   	  try { 
		  list[index] = getAttrStringValue(p, allowFailure, false);
   	  }
     
   	  catch (DicomRuntimeException re) {
   		  DicomException exp = new DicomException(pathStr, re, re.getErrorCode());
   		  if (failOnError) 
   			  throw exp;
   		  list[index] = null;
   		  if (errors != null)
   			  errors.put(pathStr, exp);
   	  }
   	  catch (DicomAssertion d) {
   		  DicomException exp = new DicomException(pathStr, d, d.getErrorCode());
   		  if (failOnError) 
   			  throw exp;
   		  list[index] = null;
   		  if (errors != null)
   			  errors.put(pathStr, exp);
   	  }
   	  catch(Throwable t) {
   		  DicomException exp = new DicomException(pathStr, t, DicomException.DICOM_EXCEPTION_INTERNAL);
   		  if (failOnError) 
   			  throw exp;
   		  list[index] = null;
   		  if (errors != null)
   			  errors.put(pathStr, exp);
   	  }
		  index++;
     }
   
     return list;
  }

     
     
     
   /**
    * Clears the attributes and both offset tables before reparsing, so the object can be parsed
    * again. The group counter is reset so that checkAttr treats the first group as new.
    * genDefaultTSUid only fills the cache if the header left it null.
    */
   public void parseInputStream() throws DicomException {
      removeAllAttr();
      m_prev_group_num = 0;
      parseHeader();
      
      genDefaultTSUid();
      parseBody();
   }


   /**
    * Needs the document attached by the XML constructor. The return value of getDicomObject is
    * discarded, so the call is made only for its effect on the document bound to this object.
    */
   public void parseMetadataDoc() throws DicomException 
   {
      s_log.finest("to parse attached DICOM metadata document");
      m_prev_group_num = 0;
      if (m_doc == null) {
         throw new DicomAssertion("No attached metadata document", DicomException.DICOM_EXCEPTION_ASSERTION);
      }
      m_doc.getDicomObject();
   }

   
   /**
    * Creates the offset tables on first use and empties them, so checkAttr always has non-null
    * tables once parsing has begun through parseInputStream.
    */
   @Override
   public void removeAllAttr() {
      if (m_long_attr_tab == null) {
         m_long_attr_tab = new HashMap2<DicomAttrTag, Long, Long>();
      }
      m_long_attr_tab.clear();
      if (m_attr_offset_tab == null) {
         m_attr_offset_tab = new HashMap2<DicomAttrTag, Long, Long>();
      }
      m_attr_offset_tab.clear();
      super.removeAllAttr();
   }
      
   
   /**
    * Looks up SOP instance UID first. If it is missing or empty, the media storage SOP instance
    * UID is used and copied into SOP instance UID through setSOPInstanceUID. If both are absent,
    * the cache is cleared and the missing attribute is reported. The returned string can then be
    * null or empty: an empty first value with no fallback returns "".
    */
   public String getSOPInstanceUID()
   {      
      m_sop_instance_uid = null;
      DicomAttrValue value = getAttrValue(DicomAttrTag.SOP_INSTANCE_UID, true);
      if (value != null) {
         m_sop_instance_uid = (DicomDtUI)value.getValue();
      }
      String uid = null;
      if (m_sop_instance_uid != null) {
         uid = m_sop_instance_uid.getAsString(0);
      }
      if (uid == null || uid.length() == 0) {// fall back to media storage UID
         value = getAttrValue(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID, true);
         if (value != null) {
            m_sop_instance_uid = (DicomDtUI)value.getValue();
         }
         if (m_sop_instance_uid != null) {
            uid = m_sop_instance_uid.getAsString(0);
         }
         if (uid != null && uid.length() != 0) {// add the missing attribute
            setSOPInstanceUID(m_sop_instance_uid);
         }
         else {
            m_sop_instance_uid = null;
            DicomException.handleRuntimeException
               ("Missing manadatory attribute 00080018(SOP instance UID)", DicomException.DICOM_EXCEPTION_MISSING_ATTR, s_log);
         }
      }
      return uid;
   }


   /**
    * An invalid UID throws before any change. The media storage copy is only rewritten when that
    * attribute already exists, while SOP instance UID is always set; overwriteWithNew leaves equal
    * values untouched.
    */
   public void setSOPInstanceUID(DicomDtUI uid)
   {
      if (!uid.isValid()) {
         throw new DicomRuntimeException("invalid SOP instance UID value", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
      }      
      DicomAttrValue value = getAttrValue(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID, true);
      if (value != null) {
         overwriteWithNew(DicomAttrTag.MEDIA_STORAGE_SOP_INSTANCE_UID, uid);
      }
      overwriteWithNew(DicomAttrTag.SOP_INSTANCE_UID, uid);
   }


   /**
    * Works like getSOPInstanceUID but on plain strings: an empty SOP class UID falls back to the
    * media storage value and copies it back, and a missing pair is reported and gives null.
    */
   public String getSOPClassUID()
   {
      String uid = getAttrStringValue(DicomAttrTag.SOP_CLASS_UID); 
      if (uid == null || uid.length() == 0) {// fall back to media storage UID
         uid = getAttrStringValue(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID); 
         if (uid != null && uid.length() != 0) {// add the missing attribute
            setSOPClassUID(uid);
         }
         else {
            uid = null;
            DicomException.handleRuntimeException
               ("00080016(SOP class UID)", DicomException.DICOM_EXCEPTION_MISSING_ATTR, s_log);
         }
      }
      return uid;
   }


   /**
    * Parses the string into a UI value. A failure to create the UI type becomes an assertion, and
    * an invalid value becomes a runtime exception before any attribute is touched.
    */
   private void setSOPClassUID(String uidStr)
   {
      DicomDtUI uid = null;

      try {
         uid = (DicomDtUI)DicomDt.create(DicomDt.UI);
         uid.read(uidStr);
      }
      catch (DicomException ex) {
         throw new DicomAssertion("cannot create UID type", DicomException.DICOM_EXCEPTION_ASSERTION);
      }

      if (uid == null || !uid.isValid()) {
         throw new DicomRuntimeException("invalid SOP class UID value", 
                                         DicomException.DICOM_EXCEPTION_INVALID_VALUE);
      }
      DicomAttrValue value = getAttrValue(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID, true);
      if (value != null) {
         overwriteWithNew(DicomAttrTag.MEDIA_STORAGE_SOP_CLASS_UID, uid);
      }
      overwriteWithNew(DicomAttrTag.SOP_CLASS_UID, uid);
   }
   

   /**
    * An empty value counts as missing: it is reported and null is returned.
    */
   public String getStudyInstanceUID()
   {
      String uid = getAttrStringValue(DicomAttrTag.STUDY_INSTANCE_UID);
      if (uid == null || uid.length() == 0) {
         uid = null;
         DicomException.handleRuntimeException
            ("0020000D(study instance UID)", DicomException.DICOM_EXCEPTION_MISSING_ATTR, s_log);
      }
      return uid;
   }


   public String getSeriesInstanceUID()
   {
      // Same rule as getStudyInstanceUID: an empty value is reported and turned into null.
      String uid = getAttrStringValue(DicomAttrTag.SERIES_INSTANCE_UID);
      if (uid == null || uid.length() == 0) {
         uid = null;
         DicomException.handleRuntimeException
            ("0020000E(series instance UID)", DicomException.DICOM_EXCEPTION_MISSING_ATTR, s_log);
      }
      return uid;
   }
   
   
   /**
    * A missing attribute or value gives the default UID without changing the cache. Otherwise the
    * cache is updated, and an unrecognised UID is reported but still returned.
    */
   public DicomDtUI getTransferSyntaxUID() 
   {
      DicomAttrValue attr = getAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID, true);
      
      if (attr == null || attr.getValue() == null) {
         s_log.warning(new Lazy<String>() { public String force() {
                     return "missing transfer syntax UID in obj <" + m_sop_instance_uid + ">";}});
         return DicomDtUI.getDefaultTSUid();
      }
      
      m_transfer_syntax_uid = (DicomDtUI)attr.getValue();

      if (!m_transfer_syntax_uid.isTransferSyntaxUID()) {
         DicomException.handleRuntimeException
               ("Unrecognized transfer syntax UID", 
                                     DicomException.DICOM_EXCEPTION_UNDEFINED_VALUE, s_log);
      }
      return m_transfer_syntax_uid;
   }



   /**
    * Reports its result as an error code and never throws. It reads the first 132 bytes in
    * little-endian explicit VR from position 0. An empty stream gives NULL_VALUE and a short read
    * gives NOT_DICOM. The marker at bytes 128-131 gives NONE and leaves the stream just after the
    * preamble.
    */
   public int readPreamble(DicomInputStream is)
   {
      byte preamble[] = new byte[132];
      long pos = 0;
      
      try {
         is.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
         is.setVRType(DicomInputStream.VR_EXPLICIT);

         is.seek(pos);
         
         long readLen = is.readFully(preamble);
         
         if (readLen == 0L) {
            return DicomException.DICOM_EXCEPTION_NULL_VALUE;
         }
         else if (readLen < preamble.length) {
            return DicomException.DICOM_EXCEPTION_NOT_DICOM;
         }
         if ((preamble[128] == 'D') &&
             (preamble[129] == 'I') &&
             (preamble[130] == 'C') &&
             (preamble[131] == 'M')) {
            return DicomException.DICOM_EXCEPTION_NONE;
         }
         // When the leading bytes match one of these fixed patterns, the stream is rewound to 0 so
         // parsing can start at the first byte, and MISSING_MAGIC is returned.
         if( (((preamble[0] == 0x02) && (preamble[1] == 0) && (preamble[3] == 0)) ||
              ((preamble[0] == 0x04) && (preamble[1] == 0)) ||
              ((preamble[0] == 0x08) && (preamble[1] == 0)) ||
              ((preamble[0] == 0x28) && (preamble[1] == 0)) )) {
            is.seek(0L);
            return DicomException.DICOM_EXCEPTION_MISSING_MAGIC;
         }
         else {
            return DicomException.DICOM_EXCEPTION_NOT_DICOM;            
         }
      }
      catch (IOException e) {
         return DicomException.DICOM_EXCEPTION_IO_READ;
      }         
   }
   

   
   /**
    * Only a non-empty BLOB is read. Every Throwable, including one from a null BLOB or from
    * readExtb, is caught, so this method always returns normally.
    */
   public void readExtensionBlob(Blob extb) throws DicomException
   {
      try {
         s_log.finest("----read extension BLOB");
         if (extb.length() > 0) {
            readExtb(extb);
         }
      }
      catch (Throwable t) {}
   }


   /**
    * Unlike the Blob variant, errors from reading the file propagate to the caller.
    */
   public void readExtensionBlob(File file) 
                                  throws DicomException 
   {
     readExtb(file);
   }


   public DicomInputStream getBinaryDataInputStream() {
      return m_is;
   }


   public DicomOutputStream getBinaryDataOutputStream() {
     return m_os;
   }


   /**
    * Only replaces the reference; unlike the constructor, it does not call setDicomObj on the new
    * stream.
    */
   public void setInputStream(DicomInputStream is) {
      m_is = is;
   }
   
   
   /**
    * Fills in only the tags this object lacks, from shallow copies of the old values; existing
    * values win. This object must not have a stream, because it takes over the old object's stream
    * so that binary offsets stay valid. A null argument is a no-op.
    */
   public void supplementWith(DicomObj oldMetadata)
      throws DicomException
   {
      if (oldMetadata == null) {
         return;
      }
      if (m_is != null) {
         throw new DicomAssertion("Overwriting metadata object has a stream component",
                                DicomException.DICOM_EXCEPTION_ASSERTION);
      }
      
      m_is = oldMetadata.m_is;
      Collection<DicomAttrValue> oldValues = oldMetadata.m_attrs.values();
      
      
      Iterator<DicomAttrValue> it = oldValues.iterator();
      
      while (it.hasNext()) {
        DicomAttrValue oldValue = it.next();
         
         final DicomAttrTag tag = oldValue.getAttrTag();         
         if (!m_attrs.containsKey(tag)) {
            s_log.finest(new Lazy<String>() { public String force() {
                        return "add tag from old, <" + tag + ">";}});            
            DicomAttrValue copiedOldValue = DicomAttrValue.shallowCopy(oldValue);
            m_attrs.put(tag, copiedOldValue);
         }
      }
   }


   /**
    * New values win: absent tags are added, comparable values are replaced only when they differ,
    * and values that cannot be compared are always replaced. The incoming object must not carry a
    * stream, because only its attribute values are taken. A null argument is a no-op.
    */
   public void overwriteWith(DicomObj newMetadata)
      throws DicomException 
   { 

      if (newMetadata == null) {
         return;
      }
      if (newMetadata.m_is != null) {
         throw new DicomAssertion("Overwriting metadata object has a stream component",
                                DicomException.DICOM_EXCEPTION_ASSERTION);
      }
      
      Collection<DicomAttrValue> newValues = newMetadata.m_attrs.values();
      Iterator<DicomAttrValue> it = newValues.iterator();

      while(it.hasNext()) {
         DicomAttrValue newValue = it.next();
         DicomAttrValue copiedNewValue = DicomAttrValue.shallowCopy(newValue);
         final DicomAttrTag tag = copiedNewValue.getAttrTag();
         s_log.finest(new Lazy<String>() { public String force() {
                     return "overwrite attribute <" + tag + ">";}});

         if (m_attrs.containsKey(tag)) {
            DicomAttrValue oldValue = m_attrs.get(tag);

            if (oldValue.canCompare(copiedNewValue) > 0) {
               if (!oldValue.equals(copiedNewValue)) {
                  m_attrs.remove(tag);
                  m_attrs.put(tag, copiedNewValue);
               }
            }
            else {
               s_log.finest ("to update non-comparable tags");
               m_attrs.remove(tag);
               m_attrs.put(tag, copiedNewValue);
            }
         }
         else {
            m_attrs.put(tag, copiedNewValue);            
         }
      }
   }



   // HELPERS ==============================================================
   public int getSamplesPerPixel() {
      // The integer attribute value is narrowed from long to int.
      return (int)getAttrIntValue(DicomAttrTag.SAMPLES_PER_PIXEL);
   }


   /**
    * This function returns a code from 1 (MONOCHROME1) to 12 (YBR_RCT)
    * for the photometric interpretation upon success.
    * It returns -2 on failure.
    */
   public int getPhotometricInterpretation()
   {
      // Lookup is an exact, case-sensitive match against the static table; a null or padded string
      // such as "RGB " finds nothing and gives -2.
      String pi = getAttrStringValue(DicomAttrTag.PHOTOMETRIC_INTERPRETATION);
      Integer intPI = m_photometric.get(pi);
      if (intPI == null) {
         return -2;
      }
      return intPI.intValue();
   }
   

   public int getRows()
   {
      return (int)getAttrIntValue(DicomAttrTag.ROWS);
   }


   public int getColumns()
   {
      return (int)getAttrIntValue(DicomAttrTag.COLUMNS);
   }


   public int getBitsAllocated() {
      return (int)getAttrIntValue(DicomAttrTag.BITS_ALLOCATED);
   }


   public int getBitsStored() {
      return (int)getAttrIntValue(DicomAttrTag.BITS_STORED);
   }


   public int getHighBit() {
      return (int)getAttrIntValue(DicomAttrTag.HIGH_BIT);
   }


   /**
    * This function returns one of the following upon success
    * <ul>
    *   <li>unsigned (2000)
    *   <li>signed (2001)
    * </ul>
    * It returns -2 on failure.
    */
   public int getPixelRepresentation() 
   {
      long pr;

      try {
         // A 0 maps to 2000, a 1 to 2001, and any other value or a DicomRuntimeException gives -2.
         pr = getAttrIntValue(DicomAttrTag.PIXEL_REPRESENTATION);
         if (pr == 0) {
            return 2000;
         }
         else if (pr == 1) {
            return 2001;
         }      
         else {
            return -2;
         }
      }
      catch (DicomRuntimeException e) {
         return -2;
      }
   }


   /**
    * This function returns the offset of the attribute <code>PixelData</code> in
    * the byte image stream. <code>-1</code> if the attribute does not exist.
    */
   public long getPixelData()
   {
      long offset = -1;
      // The offset is the one recorded on the attribute value when it was parsed.
      DicomAttrValue value = getAttrValue(DicomAttrTag.PIXEL_DATA, false);
      if (value == null) {
         return offset;
      }
      else {
         return value.getByteOffset();
      }
   }


   /**
    * This function takes a <code>frameNumber</code> parameter which ranges
    * from 1 to <code>getNumberOfFrames</code>.
    */
   public long getPixelData(int frameNumber)
   {
      int bitsAllocated = getBitsAllocated();
      int samplesPerPixel = getSamplesPerPixel();
      int rows = getRows();
      int cols = getColumns();
      long offset = getPixelData();

      if (bitsAllocated == 8) {
         // Offsets assume native uncompressed pixels packed without padding. For example, 8-bit
         // RGB 512x512 frame 3 is at start + 3*512*512*2 bytes. The product is taken in long so
         // that large frames do not overflow.
         offset += (long)samplesPerPixel*rows*cols*(frameNumber-1);
      }
      else if (bitsAllocated == 16) {
         // For 16-bit samples the same product is doubled. For example, 1 sample of 256x256 at
         // frame 2 adds 1*256*256*1*2 = 131072 bytes.
         offset += (long)samplesPerPixel*rows*cols*(frameNumber-1)*2;
      }
      else {
         // Any other bit depth returns the start offset of the pixel data unchanged, whatever
         // frame was asked for.
         s_log.finer("unsupported bitsAllocated value in dicom image");
         return offset;
      }

      return offset;
   }


   /**
    * Returns number of frames of the Dicom object.
    */
    public int getNumberOfFrames()
    {
       final int numberOfFrames; 
       // Without the attribute, the image counts as a single frame.
       if (!contains(DicomAttrTag.NUMBER_OF_FRAMES, true)) {
          numberOfFrames = 1;
       }
       else {
          numberOfFrames = (int)getAttrIntValue(DicomAttrTag.NUMBER_OF_FRAMES);
       }
       
       return numberOfFrames;
    }


   /**
    * This function checks to see if the <code>RescaleSlope</code> and
    * <code>RescaleIntercept</code> attributes exist.
    */
    public boolean mapStoredValues()
    {
       // Both attributes must be present; one alone gives false.
       return ((contains(DicomAttrTag.RESCALE_SLOPE, true)) && 
               (contains(DicomAttrTag.RESCALE_INTERCEPT, true)));
    }


   /**
    * Returns the double value of the attribute RescaleSlope.
    */
    public double getStoredValueMappingSlope()
    {
       return getAttrDoubleValue(DicomAttrTag.RESCALE_SLOPE);
    }


   /**
    * Return the double value of the attribute <code>RescaleIntercept</code>.
    */
    public double getStoredValueMappingIntercept()
    {
       return getAttrDoubleValue(DicomAttrTag.RESCALE_INTERCEPT);
    }


   /**
    * This function returns <code>true</code> if the attributes {@link
    * DicomAttrTag#WINDOW_CENTER} (0028,1050) and {@link
    * DicomAttrTag#WINDOW_WIDTH} (0028,1051) exist in the
    * <code>DicomObj</code>.
    */
    public boolean bracketPixelValues()
    {
       return ((contains(DicomAttrTag.WINDOW_CENTER, true)) && 
               (contains(DicomAttrTag.WINDOW_WIDTH, true)));
    }


   /**
    * Returns the double value of the {@link DicomAttrTag#WINDOW_CENTER}
    * if it exists.
    */
    public double getWindowCenter()
    {
       return getAttrDoubleValue(DicomAttrTag.WINDOW_CENTER);
    }


   /**
    * Returns the double value of the {@link DicomAttrTag#WINDOW_WIDTH}
    * if it exists.
    */
    public double getWindowWidth()
    {
       return getAttrDoubleValue(DicomAttrTag.WINDOW_WIDTH);
    }


   /**
    * This function returns <code>true</code> if the attributes {@link
    * DicomAttrTag#SMALLEST_PIXEL_VALUE} (0028,0106) and {@link
    * DicomAttrTag#LARGEST_PIXEL_VALUE} (0028,0107) can be found in
    * the <code>DicomObj</code>.
    */
    public boolean hasMinMaxValue()
    {
       return ((contains(DicomAttrTag.SMALLEST_PIXEL_VALUE, true)) &&
               (contains(DicomAttrTag.LARGEST_PIXEL_VALUE, true)));
    }


   /**
    * Returns the int value of the {@link DicomAttrTag#SMALLEST_PIXEL_VALUE} if the
    * attribute exists.
    */
    public int getPixelMinValue()
    { 
       return (int)getAttrIntValue(DicomAttrTag.SMALLEST_PIXEL_VALUE);
    }


   /**
    * Returns the int value of the {@link DicomAttrTag#LARGEST_PIXEL_VALUE} if the
    * attribute exists.
    */
    public int getPixelMaxValue()
    {
       return (int)getAttrIntValue(DicomAttrTag.LARGEST_PIXEL_VALUE);
    }


   /**
    * This function returns 1000 when the planar configuration is 0 or 1.
    * It returns -2 on failure.
    */
    public int getPlanarConfiguration()
    {
       int pc;

       try {
          // Both 0 and 1 map to the same code 1000; any other value or a DicomRuntimeException
          // gives -2.
          pc = (int)getAttrIntValue(DicomAttrTag.PLANAR_CONFIGURATION);
          if (pc == 0) {
             return 1000;
          }
          else if (pc == 1) {
             return 1000;
          }
          else {
             return -2;
          }
       }
       catch (DicomRuntimeException e) {
          return -2;
       }
    }


   /**
    * Returns the pixel data of the {@link
    * DicomAttrTag#RED_PALETTE_COLOR_LUT_DESCRIPTOR}.
    */
    public int[] getRedPaletteColorLookupTableDescriptor()
    {
       // Null when the attribute or its value is missing; otherwise all values are returned as
       // ints. The green and blue getters follow the same pattern.
       DicomAttrValue value = getAttrValue(DicomAttrTag.RED_PALETTE_COLOR_LUT_DESCRIPTOR, true);
       if (value == null) {
          return null;
       }
       DicomDt dt = value.getValue();
       if (dt == null) {
          return null;
       }
       return dt.getAsInts();
    }

   /**
    * Returns the values of the {@link DicomAttrTag#RED_PALETTE_COLOR_LUT_DATA}.
    */
    public int[] getRedPaletteColorLookupTableData()
    {
       // The data getters look up their attribute with false, while the descriptor getters pass
       // true.
       DicomAttrValue value = getAttrValue(DicomAttrTag.RED_PALETTE_COLOR_LUT_DATA, false);
       if (value == null) {
          return null;
       }
       DicomDt dt = value.getValue();
       if (dt == null) {
          return null;
       }
       return dt.getAsInts();
    }


   /**
    * Returns the values of the {@link
    * DicomAttrTag#BLUE_PALETTE_COLOR_LUT_DESCRIPTOR}.
    */
   public int[] getBluePaletteColorLookupTableDescriptor()
    {
       DicomAttrValue value = getAttrValue(DicomAttrTag.BLUE_PALETTE_COLOR_LUT_DESCRIPTOR, true);
       if (value == null) {
          return null;
       }
       DicomDt dt = value.getValue();
       if (dt == null) {
          return null;
       }
       return dt.getAsInts();
    }


   /**
    * Returns the values of the {@link DicomAttrTag#BLUE_PALETTE_COLOR_LUT_DATA}.
    */
    public int[] getBluePaletteColorLookupTableData()
    {
       DicomAttrValue value = getAttrValue(DicomAttrTag.BLUE_PALETTE_COLOR_LUT_DATA, false);
       if (value == null) {
          return null;
       }
       DicomDt dt = value.getValue();
       if (dt == null) {
          return null;
       }
       return dt.getAsInts();
    }

   /**
    * Returns the pixel data of the {@link
    * DicomAttrTag#GREEN_PALETTE_COLOR_LUT_DESCRIPTOR}.
    */
    public int[] getGreenPaletteColorLookupTableDescriptor()
    {
       DicomAttrValue value = getAttrValue(DicomAttrTag.GREEN_PALETTE_COLOR_LUT_DESCRIPTOR, true);
       if (value == null) {
          return null;
       }
       DicomDt dt = value.getValue();
       if (dt == null) {
          return null;
       }
       return dt.getAsInts();
    }


   /**
    * Returns the values of the {@link DicomAttrTag#GREEN_PALETTE_COLOR_LUT_DATA}.
    */
    public int[] getGreenPaletteColorLookupTableData()
    {
       DicomAttrValue value = getAttrValue(DicomAttrTag.GREEN_PALETTE_COLOR_LUT_DATA, false);
       if (value == null) {
          return null;
       }
       DicomDt dt = value.getValue();
       if (dt == null) {
          return null;
       }
       return dt.getAsInts();
    }


   /**
    * Returns the offset/length pairs of the compressed fragments of the first frame.
    */
   public long[] getCompressedImage() 
   {
      // Frame numbers start at 1.
      return getCompressedImage(1);
   }


   /**
    * Returns null for an uncompressed transfer syntax, including the default used when the
    * attribute is missing. An input stream is required. Extraction errors are logged and give
    * null, and each call rebuilds m_frame_offset_tab.
    */
   public long[] getCompressedImage(int frameNumber) 
   {
      if (!getTransferSyntaxUID().isCompressed()) {
         return null;
      }
      if (m_is == null) {
         throw new DicomAssertion("no input stream available", DicomException.DICOM_EXCEPTION_ASSERTION);
      }
        
      try {
         return extractImg(m_is, frameNumber);  
      }
      catch (DicomException e) { 
         s_log.fine("Exception occurs when extracting compressed images");
         return null;
      }
   }

   
   public int getCompressionCodec() 
   {
      // A missing attribute or missing UID value both give 3000; otherwise the UID decides the
      // codec.
      DicomAttrValue value = getAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID, true);
      if (value == null) {
         s_log.warning("missing transfer syntax UID in DICOM object");
         return 3000;
      }
      DicomDtUI uid = (DicomDtUI)value.getValue();
      if (uid == null) {
         s_log.warning("Zero length transfer syntax UID in DICOM object");         
         return 3000;
      }
      
      return uid.getCompressionCodec();
   }
   

   @Override
   protected void checkAttr(DicomAttrTag tag, DicomAttrValue value)
   {
      super.checkAttr(tag, value);
      
      // The first attribute of each group whose number is above the last recorded one is stored
      // with its length and offset. Groups must therefore arrive in ascending order. The counter
      // only advances when the offset and length are known (>-1), so a group whose first attribute
      // lacks them is recorded at its next attribute that has them. For example, groups 2, 8, 8,
      // 16 record the first attribute of 2, of 8 and of 16.
      int groupNum = tag.getGroupNum();
      if (groupNum > m_prev_group_num) {
         //new attr group
         long offset = value.getByteOffset();
         long len = value.getByteLength();
         if (offset > -1 && len > -1) {
            s_log.finest("new attribute group ");
            m_prev_group_num = groupNum;
            
            m_attr_offset_tab.put(tag, new Long(len), new Long(offset));      
         }
      }
      
      // Long attributes are recorded regardless of group, under the same rule that both offset and
      // length must be known.
      if (value.isLongAttr()) {
         s_log.finest("ong attrbute");
         long offset = value.getByteOffset();
         long len = value.getByteLength();
         if (offset > -1 && len > -1) {
            m_long_attr_tab.put(tag, new Long(len), new Long(offset));         
         }
      }
   }

   
// INTERNAL ON DISPOSABLE DATA ============================================================== 

   public DicomObj()
   {
      // Starts with an empty attribute map sized for 3000 entries, no streams and no cached
      // transfer syntax.
      m_attrs = new HashMap<DicomAttrTag, DicomAttrValue>(3000);
   }


   /**
    * Replaces the value only when the attribute is absent, holds a null value, or compares
    * unequal. A fresh DicomAttrValue is built and added through addUnique with true, rather than
    * the existing value being modified.
    */
   private void overwriteWithNew(DicomAttrTag tag, DicomDtUI newValue)
   {
      DicomAttrValue value = getAttrValue(tag, true);
      boolean needSetValue = false;

      if (value != null) {
         DicomDtUI oldValue = (DicomDtUI)value.getValue();
         if (oldValue == null || oldValue.compareTo(newValue) != 0) {
            needSetValue = true;
         }
      }
      else {
         needSetValue = true;
      }

      if (needSetValue) {
         value = new DicomAttrValue(tag);
         try {
            value.addChild(newValue);
         }
         catch (DicomException ex) {
            throw new DicomAssertion("cannot add to empty attribute", DicomException.DICOM_EXCEPTION_ASSERTION);
         }
         addUnique(value, true);
      }
   }


   /**
    * Runs once per object. getSOPInstanceUID is called to refresh m_sop_instance_uid, possibly
    * adding the attribute from the media storage copy, because the DicomExtb is keyed on that
    * cache. Each table is handed over only if it exists.
    */
   private void createExtb()
   {
      if (m_extb != null) {
         return;
      }
      
      getSOPInstanceUID();
      m_extb = new DicomExtb(m_sop_instance_uid, 0);
      //Vector<Long> ->  long[]
      if (m_frame_offset_tab != null ) { 
         m_extb.setFrameTable(DicomUtil.castToLongArray(m_frame_offset_tab)); 
      }

      if (m_long_attr_tab != null) {
         m_extb.setLongAttrTable(m_long_attr_tab);
      }
      if (m_attr_offset_tab != null) {
         m_extb.setOffsetTable(m_attr_offset_tab);
      }
   }


   /**
    * Once m_extb exists, whether read or built by createExtb, later read requests are ignored.
    */
   private void readExtb(File file) 
                         throws DicomException 
   {
      if (m_extb != null) {
         return;
      }
      
      m_extb = new DicomExtb(file);
      readExtb();
   }


   private void readExtb(Blob extb) 
                         throws DicomException 
   {
      if (m_extb != null) {
         return;
      }

      m_extb = new DicomExtb(extb);
      readExtb();
   }


   /**
    * Replaces all three tables with those held by m_extb, discarding any recorded during parsing.
    */
   private void readExtb()
   {
      //long[] -> Vector<Long>
      m_frame_offset_tab = DicomUtil.castToLongVector(m_extb.getImgFrameTable());
      m_long_attr_tab = m_extb.getLongAttrTable();
      m_attr_offset_tab = m_extb.getOffsetTable();
   }


   /**
    * Puts each sample value directly into m_attrs, replacing any value already there for the same
    * tag.
    */
   private void addSampleAttrs(Iterator it, int samples) throws DicomException
   {
      while (it.hasNext()) {
         DicomAttrTag tag = (DicomAttrTag)it.next();
         DicomAttrValue attr = DicomAttrValue.createInstance(tag, samples);
         m_attrs.put(tag, attr);
      }
   }


   // MICELLANEOUS  =============================================================================

   private void writePreamble(DicomOutputStream os)
      throws DicomException 
   {
      // Builds 128 zero bytes followed by the four marker bytes, matching what readPreamble checks
      // for at offsets 128-131.
      byte preamble[] = new byte[132];

      try {
         for (int i = 0; i < 128; i++) {
            preamble[i] = 0;
         }         
         preamble[128] = 'D'; preamble[129] = 'I'; preamble[130] = 'C'; preamble[131] = 'M';
         os.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
         os.setVRType(DicomInputStream.VR_EXPLICIT);       
         os.write(preamble);
      }
      catch (IOException e) {
         throw new DicomException("Cannot write header output stream.", DicomException.DICOM_EXCEPTION_IO_READ);
      }
   }


   public void parseHeader() throws DicomException
   {
      try {
         
         // Every code other than NONE, including MISSING_MAGIC, is passed to handleException.
         int err = readPreamble(m_is);
         if (err != DicomException.DICOM_EXCEPTION_NONE) {
            DicomException.handleException
               ("Not a valid DICOM file, invalid preamble.", err, s_log);
         }
        
         m_is.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
         m_is.setVRType(DicomInputStream.VR_EXPLICIT);
         // Both parse calls start at the current position and use the same byte limit; they differ
         // only in their stop tag.
         parse(m_is, m_is.getFilePointer(), 
                       65536L, DicomAttrTag.END_FILE_DESC);

         parse(m_is, m_is.getFilePointer(), 
                      65536L, DicomAttrTag.BEGIN_META);

         // A header length attribute is required. A RuntimeException while reading or checking it
         // is reported with the same invalid length code.
         if (contains(DicomAttrTag.HEADER_LENGTH, true)) {
            DicomAttrValue lenAttr = getAttrValue(DicomAttrTag.HEADER_LENGTH, true);
            long headLen = -1;
            try {
               headLen = lenAttr.getIntValue(1);
               // The stream now sits just past the meta group. Subtracting this attribute's value
               // offset and comparing with headLen+4 checks that the declared group length matches
               // the bytes actually parsed. The extra 4 covers the group length element's own value.
               if ((m_is.getFilePointer() - lenAttr.getByteOffset()) != (headLen+4)) {
                  DicomException.handleException
                           ("Incorrect header length", DicomException.DICOM_EXCEPTION_INVALID_LENGTH, s_log);
               }
            }
            catch(RuntimeException exp) {
               DicomException.handleException
                        ("Incorrect header length", DicomException.DICOM_EXCEPTION_INVALID_LENGTH, s_log);
            }
         }
         else {
            DicomException.handleException
               ("00020000(header length)", DicomException.DICOM_EXCEPTION_MISSING_ATTR, s_log);
         }

         if (contains(DicomAttrTag.TRANSFER_SYNTAX_UID, true)) {
            DicomAttrValue transfer = getAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID, true);
            // The cached transfer syntax is taken from the meta group here, and parseBody depends
            // on it being non-null.
            m_transfer_syntax_uid = (DicomDtUI)transfer.getValue();
         }
         else {
            DicomException.handleException
               ("00020010(transfer syntax UID)", DicomException.DICOM_EXCEPTION_MISSING_ATTR, s_log);
         }
      }
      catch (IOException e) {
         throw new DicomException("Cannot getFilePointer for the current stream", e, 
                                  DicomException.DICOM_EXCEPTION_IO_READ);
      }
   }
   

   private void writeHeader() throws DicomException
   {
      try {
         writePreamble(m_os);
         s_log.finest(new Lazy<String>() {public String force() {
                     return "transfer syntax before write header is <" + getTransferSyntaxUID().getAsString(0) + ">";}});

         
         m_os.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
         m_os.setVRType(DicomInputStream.VR_EXPLICIT);
         
         DicomAttrValue lenAttr = null;
         // When the object has no header length, a placeholder "0" is added so the element is
         // written and can be patched afterwards.
         if (contains(DicomAttrTag.HEADER_LENGTH, true)) {
            lenAttr = getAttrValue(DicomAttrTag.HEADER_LENGTH, true);
         }
         else {
            lenAttr = new DicomAttrValue(DicomAttrTag.HEADER_LENGTH);            
            lenAttr.addChild("0");
            add(lenAttr);
         }
         // start is taken before the header length element is written, so end-start-12 measures
         // the meta group bytes that follow its 12-byte element.
         long start = m_os.getFilePointer();
         
         // A missing transfer syntax attribute is added from getTransferSyntaxUID, which gives the
         // default UID in that case.
         if (!contains(DicomAttrTag.TRANSFER_SYNTAX_UID, true)) {
            DicomAttrValue transfer = new DicomAttrValue(DicomAttrTag.TRANSFER_SYNTAX_UID);
            transfer.addChild(getTransferSyntaxUID());
            add(transfer);
         }
         write(m_os, null, DicomAttrTag.BEGIN_META);

         long end = m_os.getFilePointer(); 
         DicomAttrValue updateLen = new DicomAttrValue(DicomAttrTag.HEADER_LENGTH);
         // For example, if the meta group spans 200 bytes from start to end, the patched value is
         // 188.
         updateLen.addChild(Long.toString(end - start - 12));
         lenAttr.syncToOutputStream(m_os, updateLen);
         // Rewriting the length value moves the stream pointer, so seeking back to end lets the
         // body continue after the meta group.
         m_os.seek(end);
         s_log.finest(new Lazy<String>() {public String force() {
                     return "transfer syntax after write header is <" + getTransferSyntaxUID().getAsString(0) + ">";}});
      }
      catch (IOException e) {
         throw new DicomException("Cannot getFilePointer for the current stream", e, 
                                  DicomException.DICOM_EXCEPTION_IO_READ); 
      }
         
   }


   private void parseBody() throws DicomException
   {
      try {
         // parseHeader must have set the cache, either from the attribute or through
         // genDefaultTSUid.
         if (m_transfer_syntax_uid == null) {
            throw new DicomAssertion("found uninitialized TS UID", DicomException.DICOM_EXCEPTION_ASSERTION);
         }
         
         final DicomDtUI ts_uid = m_transfer_syntax_uid;
         s_log.finest(new Lazy<String>() {public String force() {
                     return "The transfer syntax from the header is: "+
                                                                  ts_uid.getAsString(0);}});

         // deflated explicit VR little endian transfer syntax
         if (DicomDtUI.DEFLATED_LE_TS_UID.equals(ts_uid.getAsString(0))) {
            s_log.finest("Decoding the deflate transfer syntax stream");
            // For the deflated transfer syntax, m_is is replaced by an inflating wrapper, so the
            // getter returns the wrapper from here on.
            m_is = DicomInputStream.createInflaterInputStream(m_is, false);
         }
         
         s_log.finest(new Lazy<String>() {public String force() {
                     return "set stream to <" + ts_uid.getByteOrder() + ">endian";}});

         m_is.setByteOrder(ts_uid.getByteOrder());

         s_log.finest(new Lazy<String>() {public String force() {
                     return "set stream to <" + ts_uid.getVrType() + ">VR";}});

         m_is.setVRType(ts_uid.getVrType());
         
         // Parsing stops at END_CODING_DEF first, so the character set is known before the
         // remaining text values are decoded.
         parse(m_is, m_is.getFilePointer(),
                    -1L, DicomAttrTag.END_CODING_DEF);

         if (contains(DicomAttrTag.SPECIFIC_CHARACTER_SET, true)) {
            final DicomAttrValue charsets = getAttrValue(DicomAttrTag.SPECIFIC_CHARACTER_SET, true);
            s_log.finest(new Lazy<String>() {public String force() {
                        return "to set character set for DICOM obj <" + charsets.getStringValue(1) + "> " +
                                              charsets.getNumItems();}});
            
            // A character set attribute with no items leaves the stream's charset unchanged.
            if (charsets.getNumItems() > 0) {
               m_is.setCharset(charsets.getStringArrayValue());            
            }
         }
         else {
            // Without the attribute, the stream's preferred charset is applied and, if it is
            // non-empty, recorded as a new attribute so the object states the charset it was read
            // with.
            final String cs = m_is.setAndGetPreferenceCharset();
            if (cs.length() > 0) {
               DicomAttrValue charsets = new DicomAttrValue(DicomAttrTag.SPECIFIC_CHARACTER_SET);
               charsets.addChild(cs);
               add(charsets);
               s_log.finest(new Lazy<String>() {public String force() {
                                return "charset missing, setting from preference" +
                                                     " for DICOM obj <" + cs + ">";}});           
            }
            else {
               s_log.finest("prefered charset not defined");
            }
         }
         
         // The rest of the stream is parsed with no stop tag.
         parse(m_is, m_is.getFilePointer(),
               -1L, null);  
      }
      catch (IOException e) {
         throw new DicomException("Cannot getFilePointer for the current stream", e, 
                                  DicomException.DICOM_EXCEPTION_IO_READ);
      }
   }

   
   private void writeBody(DicomAttrTag appendStop) throws DicomException
   {
      try {
         // Recomputed on every write, so a missing attribute falls back to the default UID instead
         // of failing the null check below.
         m_transfer_syntax_uid = getTransferSyntaxUID();
         if (m_transfer_syntax_uid == null) {
            throw new DicomAssertion("found uninitialized TS UID", DicomException.DICOM_EXCEPTION_ASSERTION);
         }
         final DicomDtUI ts_uid = m_transfer_syntax_uid;
         s_log.finest(new Lazy<String>() {public String force() {
                     return "The transfer syntax is: "+
                                    ts_uid.getAsString(0);}});

         // deflated explicit VR little endian transfer syntax
         if (DicomDtUI.DEFLATED_LE_TS_UID.equals(ts_uid.getAsString(0))) {
            s_log.finest("Encoding the deflate transfer syntax stream");
            // m_os is replaced by a deflating wrapper, which getBinaryDataOutputStream then
            // returns.
            m_os = DicomOutputStream.createDeflaterOutputStream(m_os); 
        }
         
         s_log.finest(new Lazy<String>() {public String force() {
                     return "set outputstream to <" + ts_uid.getByteOrder() + ">endian";}});

         m_os.setByteOrder(ts_uid.getByteOrder());

         s_log.finest(new Lazy<String>() {public String force() {
                     return "set stream to <" + ts_uid.getVrType() + ">VR";}});

         m_os.setVRType(ts_uid.getVrType());

         if (contains(DicomAttrTag.SPECIFIC_CHARACTER_SET, true)) {
             final DicomAttrValue cs_attr = 
                                      getAttrValue(DicomAttrTag.SPECIFIC_CHARACTER_SET, true);
             s_log.finest(new Lazy<String>() {public String force() {
                         return " output stream character set are <" + cs_attr + ">";}});

             // A DicomRuntimeException while reading the character set is ignored, leaving the
             // stream's charset as it was.
             try {
                 String []cs_val = cs_attr.getStringArrayValue();
                 if (null != cs_val)
                     m_os.setCharset(cs_val);            
             }
             catch (DicomRuntimeException rte) {}
         }

          // The body starts from BEGIN_META, the same bound at which writeHeader stopped.
          write(m_os, DicomAttrTag.BEGIN_META, appendStop);
      }
     catch (IOException e) {
        throw new DicomException("Cannot getFilePointer for the current stream", e, 
                                  DicomException.DICOM_EXCEPTION_IO_READ);
     }
   }

   /**
    * Returns {offset, length} pairs for the fragments of one frame. frameNumber must be in
    * 1..getNumberOfFrames(); otherwise a DicomException is thrown. It seeks four bytes before the
    * recorded pixel data offset to find the variable length marker and falls back to the offset
    * itself when the marker is absent. The basic offset table item must follow.
    */
   private long[] extractImg(DicomInputStream is, int frameNumber) throws DicomException {

      m_frame_offset_tab = new Vector<Long>();

      try {
         int startFrame = 1;

         int numberOfFrames = getNumberOfFrames();
         if ((frameNumber > numberOfFrames) || (frameNumber < startFrame)) {
            s_log.fine("required frame is not in the image");
            throw new DicomException("required frame is not in the image", DicomException.DICOM_EXCEPTION_INTERNAL);
         }

         is.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
            final long pixelDataPos = getPixelData();
            s_log.warning(new Lazy<String>() {public String force() {return "the pixeldataposition " + pixelDataPos;}});
            is.seek(pixelDataPos - 4);

         if (!is.readTag(0xFFFF, 0xFFFF)) {
            s_log.warning("Missing variable length indicator for compressed images!");
                is.seek(pixelDataPos);
         }

         if (!is.readTag(0xFFFE, 0xE000)) {
            s_log.fine("Missing basic offset table tag for compressed images");
            DicomException.handleException("Missing basic offset table for compressed images",
                                           DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);
         }

         long baselen = is.readUnsignedInt();
         // An empty offset table means per-frame offsets are unknown. The position after the table
         // is recorded, and fragments are collected up to the sequence delimiter, whatever frame
         // was asked for.
         if (baselen == 0) {
                m_frame_offset_tab.add(new Long(is.getFilePointer()));
            return copyImage(is, -1);     
         }
         else {
            if (frameNumber < numberOfFrames) {
               // Frames before the last have two table entries read: their own start and the next
               // frame's start, whose difference is the frame's byte length in fragment items.
               is.skip(4*(frameNumber-1));
               long fStartOffset = is.readUnsignedInt();
               if (fStartOffset == VARIABLE_LENGTH_INDICATOR) {
                  DicomException.handleException("####ERROR#####: variable length value in offset table",
                                                 DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);   
               }
               long fEndOffset = is.readUnsignedInt();
               if (fEndOffset == VARIABLE_LENGTH_INDICATOR) {
                  DicomException.handleException("####ERROR#####: variable length value in offset table",
                                                 DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);
               }
               long fLen = fEndOffset - fStartOffset;
               if (fLen < 0) {
                  DicomException.handleException("####ERROR#####: invalid image size",
                                                DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);
               }

               //read the rest of the basic offset table
               long item_len_f = baselen - 4*(frameNumber +1);
               if (item_len_f < 0) {
                  throw new DicomException("Assertion error, incorrect basic offset table length",
                                           DicomException.DICOM_EXCEPTION_PARSE_ERR);   
               }

               if (item_len_f % 4 != 0) {
                  final long item_len = item_len_f;
                  s_log.fine(new Lazy<String>() {public String force() {return "###WARNING#### incorrect basic offset length <" + item_len + ">";}});
               }
               // Skips the table remainder and then the frame's start offset, which counts from
               // the first item after the table, landing on the frame's first fragment item.
               is.skip(item_len_f + fStartOffset);

               return copyImage(is, fLen);
            }
            else {
               // For the last frame only its start is read. With 4 bytes per frame, reading that
               // entry consumes the whole table, for example 12+4 = 16 for frame 4 of 4.
               is.skip(4*(frameNumber-1));
               long fStartOffset = is.readUnsignedInt();
               if (fStartOffset == VARIABLE_LENGTH_INDICATOR) {
                  DicomException.handleException("####ERROR#####: variable length value in offset table",
                                                 DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);   
               }

               is.skip(fStartOffset);
               // The last frame has no following entry, so fragments are collected up to the
               // sequence delimiter.
               return copyImage(is, -1);
            }
         }
        }
        catch (IOException e) { 
           throw new DicomException("Parsing code sequence datatype failed with IOException.",
                                    DicomException.DICOM_EXCEPTION_IO_READ);
        }
   }
  
  /**
   * Collects fragment items from the current position. A positive fragLen stops once the counted
   * bytes reach it, where each item counts its 8 header bytes plus its data. For example, fragLen
   * 1000 with fragments of 600 and 384 stops after 608 + 392 = 1000. A fragLen of -1 stops only at
   * a delimiter tag followed by a zero tag.
   */
  private long[] copyImage(DicomInputStream stream, long fragLen) throws IOException, DicomException {   
     long size = 0;
     LinkedList l = new LinkedList();
     
     stream.setByteOrder(DicomInputStream.BYTE_ORDER_LE);
     while (true) {
       long offset;
    	   offset = stream.getFilePointer();
       if ((fragLen > 0) && (size >= fragLen)) {
         return toLongArray(l);
       }
       
       if (stream.readTag(0xfffe, 0xe0dd)) {
         if (stream.readTag(0, 0)) {
           return toLongArray(l);
         }
       }
       
       // When no delimiter pair follows, the stream is rewound so that the item tag check starts
       // from the same offset.
       stream.seek(offset);
       if (!stream.readTag(0xfffe, 0xe000)) {
         String ss = " ####ERROR#####: copyImage(), cannot find item tag";
         s_log.fine(ss);
         throw new DicomException(ss, DicomException.DICOM_EXCEPTION_PARSE_ERR);
       }
      
       
       long fragment_len = stream.readUnsignedInt();
       
       if (fragment_len == VARIABLE_LENGTH_INDICATOR) {
         String ss = " ####ERROR#####: copyImage(), variable len fragment";
         s_log.fine(ss);
         throw new DicomException(ss, DicomException.DICOM_EXCEPTION_PARSE_ERR);
       }
       
       //fragments are stored in a one-dimensional form: {offset1, length1, offset2, length2, ...}
       l.add(new Long(stream.getFilePointer()));
       l.add(new Long(fragment_len));
       stream.skip(fragment_len);
       size += (fragment_len + 8);
     }
   }
  
    /**
     * Copies the values in list order, which preserves the offset/length pairing.
     */
    private static long[] toLongArray(LinkedList l) {
       long[] ba = new long[l.size()];
       Iterator it = l.iterator();
       int index = 0;
       while (it.hasNext()) {
          ba[index++] = ((Long)(it.next())).longValue();
       }
       return ba;
    }

   /**
    * Sets a fixed default UID only when the cache is empty, so a value from the header is never
    * overwritten. A creation failure becomes an assertion.
    */
   private void genDefaultTSUid() {  
      try {
         if (m_transfer_syntax_uid == null) {
            m_transfer_syntax_uid = (DicomDtUI)DicomDt.create(DicomDt.UI);
            m_transfer_syntax_uid.read(new String("1.2.840.10008.1.2"));
         }
         return;
      }
      catch (DicomException ex) {
         throw new DicomAssertion("cannot create default transfer syntax UID", ex, 
                                  DicomException.DICOM_EXCEPTION_ASSERTION);
      }
   }


  /**
   * What counts as "after" is decided by DicomAttrTag.compareTo against PIXEL_DATA; the pixel data
   * itself and every tag before it are kept.
   */
  public void removeSignature() {
    Set<DicomAttrTag> tags = getAllAttrTags(true);

    // remove every attribute that follows the pixel data
    for (DicomAttrTag tag : tags) {
              if (tag.compareTo(DicomAttrTag.PIXEL_DATA) > 0) {
              remove(tag);
        }
    }
  }


  /**
   * Chooses whether createSample adds private tags as well as standard ones.
   */
  public enum ObjContentType {STD_ONLY, STD_AND_PRV;}
  /**
   * Compared with lengths read in extractImg and copyImage to reject undefined lengths.
   */
  static final long VARIABLE_LENGTH_INDICATOR = DicomAttrValue.VAR_LEN_INDICATOR;

  /**
   * Dicom image(compressed) offset table.
   */
   Vector<Long> m_frame_offset_tab = null;
   /**
    * Highest group number recorded by checkAttr; parseInputStream and parseMetadataDoc reset it to
    * 0.
    */
   int m_prev_group_num = 0;

   
  
   /**
    * Maps each photometric interpretation string to its code, 1 to 12; filled once in the static
    * block below.
    */
   private static HashMap<String, Integer> m_photometric = null;

   static
   {
      m_photometric = new HashMap<String, Integer>(20);
      m_photometric.put(new String("MONOCHROME1"), 
                        new Integer(1));
      m_photometric.put(new String("MONOCHROME2"), 
                        new Integer(2));
      m_photometric.put(new String("PALETTE COLOR"), 
                        new Integer(3));
      m_photometric.put(new String("RGB"), 
                        new Integer(4));
      m_photometric.put(new String("HSV"), 
                        new Integer(5));
      m_photometric.put(new String("ARGB"), 
                        new Integer(6));
      m_photometric.put(new String("CMYK"), 
                        new Integer(7));
      m_photometric.put(new String("YBR_FULL"), 
                        new Integer(8));
      m_photometric.put(new String("YBR_FULL_422"), 
                        new Integer(9));
      m_photometric.put(new String("YBR_PARTIAL_422"), 
                        new Integer(10));
      m_photometric.put(new String("YBR_ICT"), 
                        new Integer(11));
      m_photometric.put(new String("YBR_RCT"), 
                        new Integer(12));
   }

}
