/*
 * Parses the standard dictionary XML. Each STANDARD_ATTRIBUTE_DEFINITION child of the root in the
 * NS_SD namespace becomes a DicomDictAttr added to the shared DicomDict. Every entry gets the
 * fixed definer "DICOM" and the UID string "1.2.840.10008.1", plus one new id from getNextVal_saId
 * and one from getNextVal_daId. The first entry that throws stops the parse with
 * DicomRuntimeException, and parse() does not remove the entries it has already added.
 */
package oracle.ord.dicom.repos;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * Class to parse the Standard Dictionary
 */
public class DicomStdDictDoc extends DicomDoc {
    private static LazyLogger s_logger = new LazyLogger(Logger.getLogger(
                         "oracle.ord.dicom.repos.DicomStdDictDoc"));

    private static final String SD_ATTR = "STANDARD_ATTRIBUTE_DEFINITION";
    private static final String TAG = "TAG";
    private static final String NAME = "NAME";
    private static final String VR = "VR";
    private static final String VM = "VM";
    private static final String RET = "RETIRED";

    public DicomStdDictDoc(String in_docName, String in_nsURI) {
        super(in_docName, in_nsURI, DOCTYPE_ID_SD);
    }

    @Override
    protected void parse() {
        DicomDict ddict  = DicomDict.getDicomDict();

        final XMLElement root = (XMLElement)this.getXMLDoc().getDocumentElement();
        s_logger.finest(new Lazy<String>() {
            public String force() {
                         return new StringBuilder().append( "Root Elem: ").
                                   append( root.getTagName()).
                                   toString();
            }
        }) ;

        // Only direct children of the root in NS_SD are read; nested elements are ignored.
        NodeList standardDicomList = root.getChildrenByTagName(SD_ATTR,
                                           NS_SD);

        for (int i = 0; i < standardDicomList.getLength(); i++) {
            XMLElement standardDicom = (XMLElement)standardDicomList.item(i);

            try {
                String tag           = null;
                tag                  = getTextNodeValue(standardDicom, TAG,
                        NS_SD);

                final String  name      = getTextNodeValue(standardDicom, NAME,
                        NS_SD);

                final String vrName    = getTextNodeValue(standardDicom, VR,
                        NS_SD);

                final String vm        = getTextNodeValue(standardDicom, VM,
                        NS_SD);

                final String ret       = getTextNodeValue(standardDicom, RET,
                        NS_SD);

                // dtName stays null when VR is absent, but vrNum is still computed from the null
                // name.
                int vrNum              = DicomDictAttr.getVrNum(vrName);
                final String dtName           = (vrName == null) ? null :
                                    DicomDictAttr.getDtName(vrName, vrNum);

                // An entry without RETIRED counts as not retired.
                boolean bRet           = (ret == null) ? false :
                                    DicomDictAttr.isRetiredTag(ret);
                boolean bWildTag       = false;

                // A missing TAG stays null and is stored as null with bWildTag false. A present
                // tag is upper-cased first, so the wildcard test sees upper-case letters only.
                if (tag != null) {
                    tag     = tag.toUpperCase();
                    bWildTag     = DicomDictAttr.isWildcardTag(tag);
                }

                // Unlike the other documents, this message is built before the call on every
                // entry, even when finest logging is off.
                s_logger.finest(new StringBuilder().append(TAG)
                           .append("=")
                           .append(tag)
                           .append(", ")
                           .append(NAME)
                           .append("=")
                           .append(name)
                           .append(", ")
                           .append(VR)
                           .append("=")
                           .append(vrName)
                           .append(", ")
                           .append(VM)
                           .append("=")
                           .append(vm)
                           .append(", ")
                           .append(RET)
                           .append("=")
                           .append(ret)
                           .append(", ")
                           .append("DtName")
                           .append("=")
                           .append(dtName)
                           .append(", ")
                           .append("VrNum")
                           .append("=")
                           .append(vrNum).toString());

                // Standard entries take ids from getNextVal_saId, while the private dictionary
                // uses getNextVal_paId; both draw from getNextVal_daId.
                DicomDictAttr dictAttr =
                    new DicomDictAttr(tag, "DICOM",
                        DicomDictAttr.getNextVal_saId(),
                        DicomDictAttr.getNextVal_daId(), name,
                        vrNum, vm, bRet, bWildTag,
                        "1.2.840.10008.1",dtName);
                ddict.add(dictAttr);

            } catch (Exception e) {
                throw new DicomRuntimeException("Std Dict parsing failed: ",e,
                                                DicomException.DICOM_EXCEPTION_INTERNAL);
            }
        }
    }
}
