/*
 * Reads a UID definition XML document into a map from UID string to DicomUidDef and answers
 * lookups by UID. parse, an override of the DicomDoc hook, walks each UID_DEF child of the root
 * element. For each one it reads three child texts and six attributes, passes them to the text
 * constructor of DicomUidDef, and stores the result through add. Lookups, getUidMap and both print
 * methods all read that same map, which is filled only by add.
 */
package oracle.ord.dicom.repos;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/*
 * UID definition document.
 * parse:         --> reads the UID_DEF elements of the
 *                    http://xmlns.oracle.com/ord/dicom/UIDdefinition_1_0
 *                    namespace and populates the uid map.
 * get:           --> DicomUidDef, etc.
 */

public class DicomUidDoc extends DicomDoc
{
  /**
   * Upper-case names are child elements looked up in the NS_UI namespace; the lower-case names are
   * attributes of UID_DEF.
   */
  public static final String  UID_DEF         = "UID_DEF";
  public static final String  UID             = "UID";
  public static final String  NAME            = "NAME";
  public static final String  DESCRIPTION     = "DESCRIPTION";
  public static final String  CLASSIFICATION  = "classification";
  public static final String  CONTENT_TYPE    = "contentType";
  public static final String  IS_LE           = "isLE";
  public static final String  IS_EVR          = "isEVR";
  public static final String  IS_COMPRESSED   = "isCompressed";
  public static final String  RETIRED         = "retired";

  private static LazyLogger s_logger =
       new LazyLogger(Logger.getLogger("oracle.ord.dicom.repos.DicomUidDoc"));

  /**
   * Keyed by UID text; a second definition with the same UID replaces the first, so the last one
   * parsed wins.
   */
  private HashMap<String, DicomUidDef> m_uidMap = new HashMap<String, DicomUidDef>();

  /**
   * Rejects any docType other than DOCTYPE_ID_UI with DicomRuntimeException, after the superclass
   * constructor has already run.
   */
  public DicomUidDoc(int docId, String source, int docType)
  {
    super(docId, source, docType);
    if(docType != DOCTYPE_ID_UI)
      throw new DicomRuntimeException("Bad uid docType:" + docType, DicomException.DICOM_EX_REPOS_BAD_DOC_TYPE_ID);
  }
  
  /**
   * Always fixes the document type to DOCTYPE_ID_UI, so no type check is needed here.
   */
  public DicomUidDoc(String source,  String nsURI)
  {
     super(source, nsURI, DOCTYPE_ID_UI);
  }

  @Override
  protected void parse() 
  {
      final XMLElement root = (XMLElement)(getXMLDoc().getDocumentElement());

      // The message text is produced inside Lazy.force rather than concatenated at the call site.
      s_logger.finest
      (
        new Lazy<String>()
        {
          public String force()
          {
            return "Root Elem: " + root.getTagName();
          }
        }
      );     
      // Only direct UID_DEF children of the root in NS_UI are processed, in document order.
      NodeList uidDefNL = root.getChildrenByTagName(UID_DEF,
                            NS_UI);
      for(int i = 0; i < uidDefNL.getLength(); i++)
      {
        XMLElement uidDefElem = (XMLElement) uidDefNL.item(i);
        // A failure in any one element, such as an unmapped classification, is wrapped and aborts
        // the whole parse; definitions added from earlier elements stay in the map.
        try
        {
          String uidNum = getTextNodeValue(uidDefElem, UID,
                            NS_UI);
          String name = getTextNodeValue(uidDefElem, NAME,
                            NS_UI);
          String descr = getTextNodeValue(uidDefElem, DESCRIPTION,
                            NS_UI);
          
          String classification = getAttributeValue(uidDefElem, CLASSIFICATION);
          String contentType = getAttributeValue(uidDefElem, CONTENT_TYPE);
          String isLE = getAttributeValue(uidDefElem, IS_LE);
          String isEVR = getAttributeValue(uidDefElem, IS_EVR);
          String isCompressed = getAttributeValue(uidDefElem, IS_COMPRESSED);
          String isRetired = getAttributeValue(uidDefElem, RETIRED);
          // Arguments follow the text constructor's order, where contentType comes after the four
          // flags and the description comes last.
          DicomUidDef uidDef = 
            new DicomUidDef(uidNum, name, classification, isLE, isEVR, 
                                  isCompressed,isRetired, contentType, descr);
          add(uidDef);
        }
        catch(Exception e)
        {
          throw new DicomRuntimeException("Uid Doc parsing failed: ", e, DicomException.DICOM_EXCEPTION_INTERNAL);
        }
      }
  }
  
  /**
   * Stores the definition under its UID after a null check, replacing any earlier entry with that
   * UID.
   */
  public void add(DicomUidDef uidDef)
  {
    DicomDoc.checkNull(uidDef, "uidDef");

    if(m_uidMap == null)
      throw new DicomAssertion("m_uidMap is null or empty", DicomException.DICOM_EX_REPOS_ASSERTION);
    m_uidMap.put(uidDef.getDicomUid(), uidDef);
  }
  
  /**
   * Returns the internal map itself, not a copy, so changes made through it affect getDicomUidDef
   * and print.
   */
  public <String, DicomUidDef> HashMap getUidMap()
  {
     return (HashMap<String, DicomUidDef>) m_uidMap;
  }
   
  /**
   * Returns null for a UID that has no definition; a null uid fails checkNull before the lookup.
   */
  public DicomUidDef getDicomUidDef(String uid)
  {
    DicomDoc.checkNull(uid, "uid");
    DicomDoc.assertMap(m_uidMap, "m_uidMap");
    
    return m_uidMap.get(uid);
  }


  /*
   * verification tools.
   */
  @Override
  public void print(PrintWriter writer)
  {
    // Prints the inherited document details first, then a header whose columns match
    // DicomUidDef.print(PrintWriter), then one row per definition in HashMap order, which is
    // unspecified.
    super.print(writer);

    assertMap(m_uidMap, "m_uidMap");
     
    Iterator itr = m_uidMap.keySet().iterator();
    DicomUidDef uidDef = null;
    writer.println(" uid:             name:            description:     classification:  " 
     +"contentType:     isLE:            isEVR:           isCompressed:    isRetired:      ");
    while(itr.hasNext())
    {
      uidDef = m_uidMap.get(itr.next());
      uidDef.print(writer);
    }
  }

  @Override
  public void print()
  {
    // Logs each definition at FINEST through DicomUidDef.print(); nothing is written to a writer.
    assertMap(m_uidMap, "m_uidMap");
     
    Iterator itr = m_uidMap.keySet().iterator();
    DicomUidDef uidDef = null;
    while(itr.hasNext())
    {
      uidDef = m_uidMap.get(itr.next());
      uidDef.print();
    }
  }

   
   
}
