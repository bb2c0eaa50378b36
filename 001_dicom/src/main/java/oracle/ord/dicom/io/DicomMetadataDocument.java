package oracle.ord.dicom.io;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contains metadata of a DICOM object in XML document 
 * or in the internal format.
 *
 */
public class DicomMetadataDocument
{
  /**
   * Constructs a DicomMetadataDocument object
   * @param doc    [in] DOM document
   * @param obj    [in] DICOM object
   */
  public DicomMetadataDocument(Document doc, DicomObj obj)
  {
    m_doc        = doc;
    m_xml_built = true;
    m_dcm_obj   = obj;
    m_obj_built = true;
  }


  /**
   * Constructs a DicomMetadataDocument object with an XML document
   * @param doc    [in] XML document
   */
  public DicomMetadataDocument(Document doc) throws DicomException
  {
    m_doc        = doc;
    m_xml_built = true;
  }


  /**
   * Constructs a DicomMetadataDocument object with a DICOM object
   * @param obj    [in] DICOM object
   */
  public DicomMetadataDocument(DicomObj obj) throws DicomException
  {
    m_dcm_obj   = obj;
    m_obj_built = true;
  }


  /**
   * Sets the DICOM object
   * @param obj [in] DICOM object which is being built
   * @param obj_built [in] true: DICOM object is up-to-date
   *                       false: DICOM object must be rebuilt from the XML document
   */
  public void setDicomObj (DicomObj obj, boolean obj_built)
  {
    m_dcm_obj = obj;
    m_obj_built = obj_built;
  }


   /**
   * Sets the DataSet scope
   * @param curScope [in]
   */
  public void setCurScope(DicomDataSet curScope)
  {
    m_scope = curScope;
  }

  /**
   * Gets DataSet scope
   * @return current DicomDataSet scope
   */
  public DicomDataSet getCurScope()
  {
    return m_scope;
  }

  
  /**
   * Gets the DICOM object
   * @return DICOM object
   */
  public DicomObj getDicomObject() throws DicomException
  {
    s_log.finest("to get DICOM object");

    // An object can only be re-parsed from XML, so the XML must exist when the object is stale.
    if (false == m_obj_built && false == m_xml_built)
       /* unexpected state */
       throw new DicomAssertion ("incorrect code path, XML document has not been set",
                                 DicomException.DICOM_EXCEPTION_ASSERTION);
      
    if (null == m_dcm_obj)
      /* unexpected state */
      throw new DicomAssertion ("incorrect code path, no associated DicomObj",
                                DicomException.DICOM_EXCEPTION_ASSERTION);
    
    // When the object is stale its attributes are cleared first, so parse() rebuilds it instead of
    // merging into old values.
    if (false == m_obj_built)
    {
      /* Remove all DicomAttrs in the internal buffer of the DicomObj */
      m_dcm_obj.removeAllAttr();
      /* re-initialize the DICOM object from an XML document */
      parse();
    }
    
    return m_dcm_obj;
  }
  
  
  /**
   * Sets the XML document
   * @param doc [in]
   */
  public void setXmlDoc (Document doc, boolean xml_built)
  {
    m_doc       = doc;
    m_xml_built = xml_built;
  }

  
  /**
   * Gets the XML document
   * @return XML document
   */
  public Document getXmlDoc () throws DicomException
  {
    if (m_xml_built)
    {
      return m_doc;
    }
    else
    {
      /* unexpected state */
      if (false == m_obj_built)
         throw new DicomAssertion ("incorrect code path,DICOM object has not been set",
                                   DicomException.DICOM_EXCEPTION_ASSERTION);
      
      /* unexpected state */
      if (null == m_dcm_obj)
         throw new DicomAssertion ("incorrect code path, no associated DicomObject",
                                   DicomException.DICOM_EXCEPTION_ASSERTION);
      
      /* generate XML document */
      generateXMLDoc();
      return m_doc;
    }
         
  }

  /**
   * Checks whether the XML document and DICOM object is up to date
   * @return true if up to date
   */
  public boolean isUpToDate ()
  {
    // A built flag set with a null target counts as a broken state and throws, rather than
    // returning false.
    if (m_xml_built)
    {
      if (null == m_doc)
         throw new DicomAssertion
           ("Inconsistent state, XML document has not been set",
           DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    
    if (m_obj_built)
    {
      if (null == m_dcm_obj)
         throw new DicomAssertion
              ("Inconsistent state,DICOM object has not been set", 
               DicomException.DICOM_EXCEPTION_ASSERTION);
    }
    
    // True only when both the XML and the object are current.
    return m_xml_built && m_obj_built;
  }
   
  
  /**
   * Writes XML document to an output stream.
   * @param os [out] output stream
   */
  public void write (OutputStream os) throws DicomException
  {
     DicomUtil.write(getXmlDoc(), os);
  }   
  

  /**
   * Generates the XML document from DICOM object
   */
  private void generateXMLDoc()  throws DicomException
  {
    // The flag is set before generation, since the writers below read the document through
    // getXmlDoc; it is cleared again if generation fails.
    m_xml_built = true;

    if (null == m_doc)
    {
      try
      {
        // Falls back to an XDB document over the server-side kprb connection when the parser
        // document cannot be created; both failures are reported as 53922.
        m_doc = new XMLDocument();
      }
      catch (Throwable e )
      {
        try
        {
          Connection conn = DicomMetadataDocument.connect();
          m_doc           = new XDBDocument(conn);
          s_log.finer("using XDB document");
        }
        catch (Throwable e1)
        {
          m_xml_built = false;
          throw new DicomException ("cannot create a DOM document", DicomException.DICOM_EXCEPTION_XML_WRITE);
        }
      }
    }
    else if (null != m_doc.getDocumentElement())
    {
      // a stale document loses its old root, so the new one is its only root
      m_doc.removeChild(m_doc.getDocumentElement());
    }
    
    // create the root node
    Element rootNode = createRootElem (m_doc);
    
    // write DICOM object in internal format to XML doc
    try
    {
      m_dcm_obj.write (this, rootNode );
    }
    catch (DicomException | RuntimeException e)
    {
      m_xml_built = false;
      throw e;
    }
  }
  
  /**
   * Re-initializes the DICOM object from XML document
   */
  private void parse()  throws DicomException
  {
    s_log.finest("to parse XML metadata");

    // get the root node
    Element root_elem = m_doc.getDocumentElement();

    // root node must be be DICOM_OBJECT
    String root_name = root_elem.getLocalName();
    // The local name is compared, so any namespace prefix on the root is ignored. A document
    // without namespaces has no local name and is reported as invalid.
    if (false == DicomMetadataDocument.DOC_ROOT_NAME.equals(root_name))
    {
      s_log.severe(new Lazy<String> () { public String force() {return "root elem name is incorrect <" + root_name + ">"; }});
      throw new DicomException ("Invalid DICOM metadata document", DicomException.DICOM_EXCEPTION_XML_METADATA);
    }
    
    // re-initalize the DICOM object
    s_log.finest("read root elem");
    m_dcm_obj.read(this, root_elem);
    // The object is marked as built only once it is read, so a failed parse is retried.
    m_obj_built = true;
    s_log.finest("metadata parsing done");
  }  

  /**
    * Write out the root object node of the document
    */
   private Element createRootElem(Document m_doc)
     {
      
      m_doc.setXmlVersion("1.0");
                              
      Element DICOM_OBJECT;
      DICOM_OBJECT  = m_doc.createElementNS(METADATA_NAMESPACE,DOC_ROOT_NAME);
             
      Attr xmlns = m_doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");        
      xmlns.setValue(METADATA_NAMESPACE);                                   
      DICOM_OBJECT.setAttributeNodeNS(xmlns);
             
      Attr xmlns_xsi = m_doc.createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi");        
      xmlns_xsi.setValue(URL_XSI);                                    
      DICOM_OBJECT.setAttributeNodeNS(xmlns_xsi);
      
      Attr attr = null;
      attr      = m_doc.createAttributeNS(URL_XSI, "xsi:schemaLocation");      
      // Both halves of schemaLocation are the same namespace URI; the first is the namespace and
      // the second is the location.
      attr.setValue(new String(METADATA_NAMESPACE + " " + METADATA_NAMESPACE));                
      DICOM_OBJECT.setAttributeNodeNS(attr);
      
      m_doc.appendChild(DICOM_OBJECT);
      return DICOM_OBJECT;
  }   
   

  private static Connection connect() throws SQLException
  {
    return DriverManager.getConnection ("jdbc:oracle:kprb:");
  } 
  

  Document      m_doc;
  boolean  m_xml_built;
  boolean  m_obj_built;
  DicomObj m_dcm_obj;
  DicomDataSet m_scope;

  private static final String DOC_ROOT_NAME  = "DICOM_OBJECT";
  private static final String METADATA_NAMESPACE = "http://xmlns.oracle.com/ord/dicom/metadata_1_0";
  private static final String URL_XSI = "http://www.w3.org/2001/XMLSchema-instance";
  private static LazyLogger s_log = new LazyLogger ( Logger.getLogger 
                ("oracle.ord.dicom.io.DicomMetadataDocument"));     
  
  /**
   * Constructs a DicomMetadataDocument object
   */
  private DicomMetadataDocument()
  {
    m_doc        = null;
    m_dcm_obj    = null;
    m_obj_built  = false;
    m_xml_built  = false;
  }

}
