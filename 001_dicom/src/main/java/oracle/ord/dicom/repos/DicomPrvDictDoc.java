/*
 * Parses the private dictionary XML into entries added to the shared DicomDict. It first collects
 * every ATTR_DEFINER element in the NS_DT namespace into a map from definer name to UID. It then
 * walks each PRIVATE_ATTRIBUTE_DEFINITION element and looks up its DEFINER text in that map to get
 * the UID. An entry with a TAG child becomes one DicomDictAttr. An entry without one is read as a
 * range from its nested dt:STARTING_TAG and dt:ENDING_TAG and becomes a DicomDictAttrRange. A
 * failure on any attribute entry aborts the parse with DicomRuntimeException.
 */
package oracle.ord.dicom.repos;

import java.util.HashMap;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;

/**
 * Class to parse the Private Dictionary
 */
public class DicomPrvDictDoc extends DicomDoc {
    private static LazyLogger s_logger = new LazyLogger(Logger.getLogger(
                        "oracle.ord.dicom.repos.DicomPrvDictDoc"));

    private static final String PV_ATTR   = "PRIVATE_ATTRIBUTE_DEFINITION";
    private static final String DEFINER   = "DEFINER";
    private static final String TAG_RANGE = "TAG_RANGE";
    /**
     * Names with the dt: prefix are looked up through the myNSResolver instance below, which
     * supplies the namespace for that prefix.
     */
    private static final String DT_START_TAG = "dt:STARTING_TAG";
    private static final String DT_END_TAG   = "dt:ENDING_TAG";
    private static final String ATTR_DEFINERS = "ATTRIBUTE_DEFINERS";
    private static final String ATTR_DEFINER  = "ATTR_DEFINER";
    private static final String DT_UID        = "dt:UID";
    private static final String DT_NAME       = "dt:NAME";

    private static final String TAG      = "TAG";
    private static final String NAME     = "NAME";
    private static final String VR       = "VR";
    private static final String VM       = "VM";
    private static final String RET      = "RETIRED";

    public DicomPrvDictDoc(String in_docName, String in_nsURI)  {
        super(in_docName, in_nsURI, DOCTYPE_ID_PV);
    }


    @Override
    protected void parse()  {
        DicomDict ddict  = DicomDict.getDicomDict();

        final XMLElement root = (XMLElement)this.getXMLDoc().getDocumentElement();
        s_logger.finest(new Lazy<String>() {
            public String force() {
                         return new StringBuilder().append( "Root Elem: ").
                                   append( root.getTagName()).
                                   toString();
            }
        }) ;

        //-----------------------------------------------------------------
        // Get all children with TAG name "PV_ATTR"
        //-----------------------------------------------------------------
        root.getChildrenByTagName(PV_ATTR,
                                  NS_PV);

        // Prefix resolver passed to every lookup of a dt:-qualified child.
        DicomDoc.myNSResolver dtNS = new DicomDoc.myNSResolver();
        // getElementsByTagNameNS searches the whole subtree, so definers are found at any depth,
        // not just under the root.
        NodeList definers = root.getElementsByTagNameNS(
                NS_DT, ATTR_DEFINER);
        HashMap<String, String> definerMap = new HashMap<String, String>();
        for (int i = 0; i < definers.getLength(); i++)
        {
            XMLElement defElem = (XMLElement)definers.item(i);
            // If a definer cannot be read, the exception is printed and the loop continues.
            // Attributes that name that definer then get a null definerUid.
            try {
                final String definerName = getTextNodeValue(defElem,DT_NAME,dtNS);
                final String definerUid = getTextNodeValue(defElem, DT_UID,dtNS);
                // A definer name that appears twice keeps the UID from its last occurrence.
                definerMap.put(definerName, definerUid);
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                                 return new StringBuilder().append( DT_NAME ).
                                   append(": ").
                                   append( definerName).
                                   toString();
                    }
                }) ;
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                                 return new StringBuilder().append( DT_UID ).
                                   append(": ").
                                   append( definerUid).
                                   toString();
                    }
                }) ;
            } catch (XSLException e1) {
                e1.printStackTrace();
            }
        }

        // Matches on the element's tag name anywhere below the root, not on namespace and local
        // name as the definer search does.
        NodeList prvDicomList2 = root.getElementsByTagName(PV_ATTR);

        int len = prvDicomList2.getLength();

        //-----------------------------------------------------------------
        // For each entry in prvDicomList
        //-----------------------------------------------------------------
        for (int i = 0; i < len; i++) {
            final XMLElement prvDicom = (XMLElement)prvDicomList2.item(i);

            // A null result (no TAG child) is what marks the entry as a range below.
            final String tag = getTextNodeValue(prvDicom, TAG,
                        NS_PV);

            /*
                Check to see if the tag in TAG_RANGE
             */
            String  startTagX = null;
            String  endTagX = null;

            try {
                if (tag == null) {
                    // The .// prefix finds the start and end tags at any depth under this entry,
                    // not only as direct children.
                    startTagX =  getTextNodeValue(prvDicom, ".//" + DT_START_TAG,dtNS);
                    endTagX =  getTextNodeValue(prvDicom, ".//" + DT_END_TAG, dtNS);
                }
            } catch (XSLException e) {
                throw new DicomRuntimeException(
                        "Error parsing range tags: ", e, DicomException.DICOM_EXCEPTION_INTERNAL);
            }

            try {
                final String name = getTextNodeValue(prvDicom, NAME,
                                NS_PV);

                final String vrName = getTextNodeValue(prvDicom, VR,
                                NS_PV);

                // vrNum is computed even when VR is missing; dtName is only derived when a VR name
                // exists.
                int   vrNum    = DicomDictAttr.getVrNum(vrName);
                final String  dtName  =
                        vrName == null ? null : DicomDictAttr.getDtName(vrName, vrNum);

                final String vm    = getTextNodeValue(prvDicom, VM,
                                NS_PV);

                final String ret   = getTextNodeValue(prvDicom, RET,
                                NS_PV);
                final String definer = getTextNodeValue(prvDicom,DEFINER,
                        NS_PV);

                // An entry without RETIRED counts as not retired.
                boolean bRet         = (ret == null) ? false : DicomDictAttr.isRetiredTag(ret);
                boolean bWildTag     = false;
                // Null when DEFINER is missing or was not among the definers collected above.
                final String definerUid = definerMap.get(definer);
                /*
                    Tag is null for a range tag
                 */
               if (tag != null) {

                   // Upper-cased before the wildcard test and before storage, so lower-case hex
                   // such as "0029xx10" is stored as "0029XX10".
                   final String tag2 = tag.toUpperCase();
                   bWildTag     = DicomDictAttr.isWildcardTag(tag2);

                   s_logger.finest(new Lazy<String>() {
                    public String force() {
                                 return new StringBuilder().append( "Tag= ").
                                   append(tag2).append(", ").
                                   append("definer= ").append(definer).append(", ").
                                   append("name= ").append(name).append(", ").
                                   append("vrNum= ").append(vrNum).append(", ").
                                   append("vm= ").append(vm).append(", ").
                                   append("ret= ").append(ret).append(", ").
                                   append("definerUid= ").append(definerUid).append(", ").
                                   append("dtName= ").append(dtName).
                                  toString();
                    }
                   }) ;

                  // Each entry consumes one new value from getNextVal_paId and one from
                  // getNextVal_daId.
                  DicomDictAttr dictAttr =
                        new DicomDictAttr(tag2, definer,
                                DicomDictAttr.getNextVal_paId(),
                                DicomDictAttr.getNextVal_daId(), name,
                                vrNum,vm, bRet,bWildTag, definerUid,dtName);
                    ddict.add(dictAttr);
                } else {

                    // If either range child was missing, toUpperCase throws NullPointerException,
                    // which the catch below wraps into DicomRuntimeException.
                    startTagX = startTagX.toUpperCase();
                    endTagX = endTagX.toUpperCase();
                    final String startTag2 = startTagX;
                    final String endTag2 = endTagX;
                    // Always null in this branch, so the log line shows "Tag= null".
                    final String tag2 = tag;

                    s_logger.finest(new Lazy<String>() {
                     public String force() {
                                 return new StringBuilder().append( "Tag= ").
                                   append(tag2).append(", ").
                                   append("startTag= ").append(startTag2).append(", ").
                                   append("endTag= ").append(endTag2).append(", ").
                                   append("definer= ").append(definer).append(", ").
                                   append("name=").append(name).append(", ").
                                   append("vrNum= ").append(vrNum).append(", ").
                                   append("vm= ").append(vm).append(", ").
                                   append("ret=").append(ret).append(", ").
                                   append("DefinerUid= ").append(definerUid).append(", ").
                                   append("dtName= ").append(dtName).
                                  toString();
                     }
                    }) ;

                    // A range entry is built with the null tag and bWildTag still false; only the
                    // start and end tags identify it.
                    DicomDictAttrRange attrRange =
                        new DicomDictAttrRange(tag, definer,
                                DicomDictAttr.getNextVal_paId(),
                                DicomDictAttr.getNextVal_daId(), name,
                                vrNum, vm, bRet, bWildTag,definerUid,dtName,
                                startTagX, endTagX);
                        ddict.add(attrRange);
                }


            } catch (Exception e) {
                /*
                    Throw DicomRuntimeException
                 */
                throw new DicomRuntimeException("parsing prv dict failed: ",e,
                                                DicomException.DICOM_EXCEPTION_INTERNAL);
            }
        }
    }
}
