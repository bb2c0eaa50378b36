/*
 * Reads the preference XML document and, for each PREFERENCE_DEF element, passes its PARAMETER and
 * VALUE texts to setPrefParam on the DicomPref returned by getRuntimePref(). parse() works on the
 * document already held by the DicomDoc base through getXMLDoc(). DESCRIPTION is read only for the
 * log line. Entries are applied one at a time in document order.
 */
package oracle.ord.dicom.repos;

import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

public class DicomPrefDoc extends DicomDoc {
    private static LazyLogger s_logger = 
        new LazyLogger(Logger.getLogger(
                "oracle.ord.dicom.repos.DicomPrefDoc"));

    private static final String PREF_DEF = "PREFERENCE_DEF";
    private static final String PARAM = "PARAMETER";
    private static final String VALUE = "VALUE";
    private static final String DESCRIPTION = "DESCRIPTION";

    public DicomPrefDoc(String docName,String nsURI)  {
        super(docName,nsURI, DOCTYPE_ID_PF);
    }

    @Override
    protected void parse() {
        DicomPref prefs = DicomPref.getRuntimePref();

        final XMLElement root = (XMLElement)getXMLDoc().getDocumentElement();
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "Root Elem: " + root.getTagName();
            }
        }) ;

        // Only direct children of the root in the NS_PF namespace are taken; elements nested
        // deeper are not seen.
        NodeList preferences = root.getChildrenByTagName(PREF_DEF,
                NS_PF);

        for (int i = 0; i < preferences.getLength(); i++) {
            XMLElement pref = (XMLElement)preferences.item(i);

            // A failure on any entry stops the whole parse with the document name in the message.
            // Parameters set by earlier entries are not undone.
            try {
                final String param = getTextNodeValue(pref,
                                 PARAM,
                                 NS_PF);
                final String value = getTextNodeValue(pref,
                                 VALUE, NS_PF);
                final String description = getTextNodeValue(pref,
                                 DESCRIPTION,
                                 NS_PF);


                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return new StringBuilder().append( PARAM ).append("=").append(param).append(", ").
                        append(VALUE).append("=").append(value).append(", ").
                        append(DESCRIPTION).append("=").append(description).
                        toString();
                    }
                }) ;

                prefs.setPrefParam(param, value);
            } catch (Exception e) {
                throw new DicomRuntimeException(
                        "parsing failed for: " + getDocName(),e,
                        DicomException.DICOM_EXCEPTION_INTERNAL);
            }

        }
    }

}
