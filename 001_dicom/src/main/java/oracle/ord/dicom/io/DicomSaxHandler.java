package oracle.ord.dicom.io;

import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.dt.DicomDt;
import oracle.ord.dicom.dt.DicomDtOW;
import oracle.ord.dicom.dt.DicomDtPN;
import oracle.ord.dicom.dt.DicomDtSQ;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomLocatorPathGroup;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <p>
 * SAX2 defualt Handler for reading DICOM object
 * </p>
 *
 * <hr />
 */
public class DicomSaxHandler extends DefaultHandler
{
  /**
   * Holds the state for one nesting level: the dataset being filled, the tag list that limits
   * which attributes are kept, the open SQ attribute, and the 1-based count of items seen under
   * that SQ.
   */
  private class DataSetScope
  {
    DicomDataSet          ds         = null;
    DicomLocatorPathGroup attrList   = DicomAllAttrLPG.getInstance();
    DicomAttrValue        currSQAttr = null;
    int                   currItem   = 0;

    void clear()
    {
      ds = null;
      attrList = DicomAllAttrLPG.getInstance();
      currSQAttr = null;
      currItem = 0;
    }
  }

  /**
   * constructor
   */
  public DicomSaxHandler() 
  {}

  /**
   * Returns the handler to its state before the first element. setDicomObj must be called again,
   * because the root scope's dataset is cleared.
   */
  public void reset()
  {
    m_lastEvent = NO_ELEMENT;
    m_obj = null;
    m_currAttrValue = null;
    m_currTextValue = null;
    m_currNameType = null;
    m_scopeStack.clear();
    m_currScope.clear();
    m_embedDepth = 0;
    m_embedDepthAtSkip = 0;
    m_useTagList = false;
    m_skip = false; 
  }

  /**
   * Set the <code>DicomObj</code> to read the SAX stream
   * @param obj the <code>DicomObj</code> to be filled by the SAX stream
   */
  public void setDicomObj(DicomObj obj)
  {
    // Removes every existing attribute of obj; the root scope then fills obj directly.
    m_obj = obj;
    m_currScope.ds = m_obj;
    m_obj.removeAllAttr();
  }
  
  /**
   * Get the filled <code>DicomObj</code>
   *
   * @return <code>DicomObj</code>;
   */
  public DicomObj getDicomObj()
  {
    return m_obj;
  }
  
  /**
   * @param attrList locator path group for attribute tags 
   */
  public void setRequiredTagList(DicomLocatorPathGroup attrList)
  {
    // A list that covers all attributes changes nothing, and the tag list stays unused. A null
    // list requires nothing, so everything is skipped.
    if (attrList == null || !attrList.coversAll())
    { 
      m_useTagList = true;
      m_currScope.attrList = attrList;
      if (attrList == null)
      {
        //there is nothing required in the lpe list
        m_skip = true;
        m_embedDepthAtSkip = m_embedDepth;
      }
    }
  }

  /**
   * sax startElement function, called when the parser found a start element
   * @param namespaceURI
   * @param sName
   * @param qName
   * @param attributes
   * @exception SAXException
   */
  public void startElement(String namespaceURI, final String sName, final String qName, Attributes attributes) throws SAXException
  {
    s_log.finest(new Lazy<String>(){
      public String force()
      {
        return "Start element: "+ sName + "+"+ qName + " uri: "+namespaceURI;
      }
    });

    // The first element of a document must be DICOM_OBJECT.
    if (m_lastEvent == NO_ELEMENT && !"DICOM_OBJECT".equals(qName))
    {  
      s_log.finest("Invalid metadata document");
      throw new SAXException("Invalid metadata document");
    }
    
    // The depth is counted even while skipping, so endElement can find the end of the element that
    // started the skip.
    ++m_embedDepth;
    m_lastEvent = START_ELEMENT;
    if (m_skip)
      return;

    //
    // all text read should be destroyed after any start element is found
    //
    m_currTextValue = null;

    
    
    // currItem is incremented before the child group is looked up, so item numbers are 1-based.
    // The child group is resolved against the parent scope before that scope is pushed.
    if ("ITEM".equals(qName))
    {
      //need to handle skipping for the children of the currSQElem
      ++m_currScope.currItem;
      
      DicomLocatorPathGroup lpg = getChildGroup(m_currScope.currSQAttr.getAttrTag(), m_currScope.currItem);

      m_scopeStack.push(m_currScope);
      
      // make the nested scope 
      m_currScope = new DataSetScope();
      m_currScope.ds = new DicomDataSet();
      m_currScope.attrList = lpg; 
    }
    else if ("NAME".equals(qName))
    {
      // for the new exported xml with type information
      m_currNameType = attributes.getValue("type");
    }
    else 
    {
      //handle the datatype
      try
      {
        // A result of 0 means the name is not a data type, and such an element creates no
        // attribute.
        int datatype = DicomContext.getContext().getVRNum(qName);
        s_log.finest( new Lazy<String>(){public String force(){return "current data type: " + datatype;}});
      
        if (datatype == 0)
        {
          //invalid datatype and not Item element, just return
          return;
        }
        
        // Once an element is skipped, its whole subtree is ignored until its matching end element.
        if (canSkip(attributes.getValue("tag"), attributes.getValue("definer")))
          return;
        
        
        // create the attr value
        m_currAttrValue = new DicomAttrValue(datatype, attributes);
        
        //
        // special handling for SQ (19) and PN (16) referencd in readdata
        //
        if (datatype == DicomDt.SQ)
        {
             DicomDtSQ sq = (DicomDtSQ)getOrCreateValue(m_currAttrValue);
             if (sq != null)
               sq.addNewItem(null);
          
          // Remembered so that nested ITEM elements attach their datasets to this SQ.
          m_currScope.currSQAttr = m_currAttrValue;
        }

        if (datatype == DicomDt.PN)
        {
          s_log.finest( new Lazy<String>(){public String force(){return "current attribute value is " + m_currAttrValue;}});
          
          // add first pngroup for the PN
          DicomDtPN pn = (DicomDtPN)getOrCreateValue(m_currAttrValue);
          // The first name group is created here; the inner PN tags later fill the last group.
          pn.addPNGroup();
        }
      }
      catch (Exception e)
      {
        s_log.log(Level.WARNING, "exception reading XML attributes with SAX", e);
        throw new SAXException(e);
      }
    }
  }
  
  /**
   * sax characters function, called when the parser found a character sequence
   * @param buf
   * @param offset
   * @param len
   * @exception SAXException
   */
  public void characters(final char[] buf, final int offset, final int len) throws SAXException
  {
    if (m_skip)
      return;
    
    // SAX may split text across several calls, so the pieces are concatenated. Text arriving after
    // an end element, before the next start element, is dropped.
    if (len > 0 && m_lastEvent != END_ELEMENT)
    {
      m_currTextValue=(m_currTextValue==null?"":m_currTextValue)+new String(buf, offset, len);

      s_log.finest(new Lazy<String>(){
        public String force()
        {
          return  " character trunk: " + new String(buf, offset, len) + " with len: " + len;
        }
      });
    }
   
  }

  /**
   * sax endElement function, called when the parser found an end element
   * @param uri
   * @param localName
   * @param qName
   * @exception SAXException
   */
  public void endElement(String uri, String localName, final String qName) throws SAXException
  {
    m_lastEvent = END_ELEMENT;
    
    //handle the eles inside an ignore attr
    if (m_skip && m_embedDepth >= m_embedDepthAtSkip)
    {
      s_log.finest(new Lazy<String>(){
        public String force()
        {
          return "skipping the end element: " + qName;
        }
      });
     
      // This is the end of the element that started the skip. A skipped ITEM still had its scope
      // pushed, so that scope must be popped here.
      if (m_embedDepth == m_embedDepthAtSkip)
      {
        m_skip = false;
        if ("ITEM".equals(qName))
        {
          // should handle the skipping for the ancestors of the current SQ
          handleEndItem();
        }
      }
      --m_embedDepth;
      return;
    }
    //cannot skip, adjust the depth
    --m_embedDepth;

    //the name of the attribute name tag can always be skipped
    if ("NAME".equals(qName) || "AGE_IN_DAYS".equals(qName) || "DICOM_OBJECT".equals(qName))
    {
      // These end elements add nothing to the dataset.
      return;
    }
    
    try
    {
      if ("ITEM".equals(qName))
      {
        // should handle the skipping for the ancestors of the current SQ
        handleEndItem();
      }
      else if ("VALUE".equals(qName))
      {
        // it is safe to only use the m_currAttrValue at this point
        readData(m_currAttrValue, m_currTextValue);
      }
      else
      {
        // Any other end element closes the attribute created at its start, which is added to the
        // current dataset unless it is a PN inner tag.
        int datatype = m_currAttrValue.getDataType();

        s_log.finest(new Lazy<String>(){
          public String force()
          {
            return "end elem" +qName + " cur datatype is: "+datatype;
          }
        });
        
        boolean                toAdd    = true;
        if (datatype == DicomDt.SQ)
        {
          s_log.finest("Handling end element SQ");
          // The count is reset so that the next SQ in this scope numbers its items from 1.
          m_currScope.currItem = 0;
        }
        else if (datatype == DicomDt.PN)
        {
          if ("PERSON_NAME".equals(qName))
          {
            m_currNameType = null;
          }
          else
          {
            toAdd = false;
            s_log.finest("Handling the PN inner tags");
            DicomDtPN dt = (DicomDtPN)getOrCreateValue(m_currAttrValue);
            // Stores the text in the last name group under the type taken from NAME; missing text
            // is stored as an empty string.
            dt.putPNValue(dt.getNumEntry()-1, m_currNameType, qName, (m_currTextValue == null ? "" : m_currTextValue));
          }
        }
        else if (datatype == DicomDt.AS)
        {
          //should not do anything other than set the lastEvent to END_ELEMENT
        } 
        else
          readData(m_currAttrValue, m_currTextValue);
        
        if (toAdd)
        {
          m_currScope.ds.add(m_currAttrValue); 
        } 
      }
    }
    catch (Exception e)      
    {
      s_log.log(Level.SEVERE,"End elment failed",e);
      throw new SAXException(e);    	
    }
  }

  private void setSkip()
  {
    m_skip = true;
    m_embedDepthAtSkip = m_embedDepth;
  }
  
  /**
   * The list is checked only when a tag list is in use and the current scope does not cover all
   * attributes. A null definer or "DICOM" means a standard tag. Returns true whenever skipping is
   * active, including skipping that started earlier.
   */
  private boolean canSkip(String tagStr, String definer)
  {
    DicomAttrTag tag = null;
    if (m_useTagList && !m_currScope.attrList.coversAll())
    {
      if (definer == null || definer.equals("DICOM"))
      {
        tag = DicomAttrTagFactory.createStdAttrTag(tagStr);
      }
      else
      {
        tag = DicomAttrTagFactory.createDicomAttrTag(tagStr, definer);
      }
      
      if (!m_currScope.attrList.references(tag))
      {
        final DicomAttrTag t = tag;
        s_log.finest(new Lazy<String>(){
          public String force()
          {
          return  "Skipping the element: " + t;
          }
        });
        setSkip();
      }
    }

    return m_skip;
  }

  /**
   * 
   * @param tag the tag of the current SQ attribute
   * @param itemIdx item index
   */
  private DicomLocatorPathGroup getChildGroup(DicomAttrTag tag, int itemIdx)
  {
    // The item number is attached only for items after the first. Example: the third item is
    // looked up as a UserAttrTag with item number 3.
    DicomAttrTag targetTag = tag;
    if (m_useTagList)
    {
      if (itemIdx > 1)  //there is no need for item num if it is 1
      {
        targetTag = new UserAttrTag(targetTag);
        ((UserAttrTag)targetTag).setItemNum(m_currScope.currItem);
      }

      if (!m_currScope.attrList.covers(targetTag))
      { 
        final DicomAttrTag t = targetTag;
      
        s_log.finest( new Lazy<String>(){
          public String force()
          {
            return "the current tag list is: " + " " +  m_currScope.attrList;
          }
        });
        
        s_log.finest(new Lazy<String>(){
          public String force()
          {
            return  "Skipping the element: " + t;
          }
        });

        // Skipping is switched on, but the child group is still returned and pushed, so the scope
        // stack stays balanced.
        setSkip();
      }
        
      return m_currScope.attrList.getChildGroup(targetTag);
    }
    else
      return DicomAllAttrLPG.getInstance();
        
  }
  
  /**
   * Attaches the finished item's dataset to the parent scope's SQ, then restores the parent scope.
   * m_currAttrValue is reset to the SQ so that the SQ's end element sees datatype 19.
   */
  private void handleEndItem()
  {
    s_log.finest("Handling end element ITEM");
    ((DicomDtSQ)getOrCreateValue(m_scopeStack.peek().currSQAttr)).addNewItem(m_currScope.ds);
    m_currScope = m_scopeStack.pop();
    m_currAttrValue = m_currScope.currSQAttr;
  }
  
  private void readData(DicomAttrValue attr, String textValue) throws DicomException
  {
    // A null text is treated as empty, so an empty element still produces a value.
    if (textValue == null)
      textValue = "";

    DicomDt dt = getOrCreateValue(attr);

    if (dt != null)
    {
      // data type 15 is OW
      if (attr.getDataType() == DicomDt.OW)
      {        
        // true is passed on as 0 and false as 1.
        boolean byteOrder = attr.getByteOrder();

        ((DicomDtOW)dt).read(textValue, (byteOrder ? DicomInputStream.BYTE_ORDER_LE : DicomInputStream.BYTE_ORDER_BE) );
      }
      else
      {
        final String tval = textValue;
        s_log.finest(new Lazy<String>(){public String force(){return "The attr value is: " + tval + " with length: " + tval.length()
                        + " for tag: " + attr.getAttrTag();}});
        dt.read(textValue);
      }
    }
    
  }
  

  /**
   * Creates and attaches the value on first use. On failure it logs and returns null, so callers
   * that cast the result directly depend on creation succeeding.
   */
  private DicomDt getOrCreateValue(DicomAttrValue av)
  {
    DicomDt dt = av.getValue();
    
    if (dt == null)
    {
      try
      {
        dt = DicomDt.create(av.getDataType());
        av.addChild(dt);
      }
      catch (DicomException e)
      {
        // eat
        s_log.log(Level.WARNING, "Cannot create dt in empty attr ", e);
        dt = null;
      } // try   
    }
    
    return dt;
  }

  private static int START_ELEMENT  = 0;
  private static int END_ELEMENT   = 1;
  private static int NO_ELEMENT    = -1;
  private static LazyLogger s_log = new LazyLogger(Logger.getLogger("oracle.ord.dicom.io.DicomSaxHandler"));

  
  private DicomObj                 m_obj             = null;
  private DicomAttrValue           m_currAttrValue   = null;
  private String                   m_currTextValue   = null;
  private String                   m_currNameType    = null;
  private int                      m_lastEvent       = NO_ELEMENT;

  /**
   * Set when an ignored element is found, reset when the element is closed. 
   * While skipping, all elements will be ignored based on this flag
   */
  private boolean                  m_skip            = false;
  
  /**
   * keep track of the current embeded level of the DicomDataSet, or the current scope
   * 
   */
  private int                      m_embedDepth      = 0;
  /**
   * Holds the depth of the element that started the current skip.
   */
  private int                      m_embedDepthAtSkip= 0;
  private boolean                  m_useTagList    = false;
  
  private DataSetScope             m_currScope = new DataSetScope();
  
  /**
   * Holds one parent scope for each open ITEM.
   */
  private Stack<DataSetScope> m_scopeStack = new Stack<DataSetScope>();
}
