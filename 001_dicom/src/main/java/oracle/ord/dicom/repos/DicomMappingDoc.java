/*
 * Holds the settings of one mapping document (namespace, three root element names and an XSLT
 * Clob) together with its DicomMappingPath entries. The entries are kept twice: in a Hashtable
 * keyed by their locator-path tag for lookup, and in a Vector that keeps the order they were
 * added. addMappingPath fills both collections, and the getters return the live collections
 * themselves. print() logs the settings at finest level, then the attribute tags of each mapped
 * path, then asks each DicomMappingPath to print itself.
 */
package oracle.ord.dicom.repos;

import java.sql.Clob;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.obj.DicomLocatorPath;

public class DicomMappingDoc extends DicomDoc {
    private static Logger s_logger = 
        Logger.getLogger("oracle.ord.dicom.repos.DicomMappingDoc"); 
    private String m_namespace = null;
    private String m_rootName = null;
    private String m_mappedRootName = null;
    private String m_unmappedRootName = null;
    private Clob m_XSLT = null;
    /**
     * Lookup from a locator path to its mapping path; m_mappedTags keeps the same keys in the
     * order they were added.
     */
    private Hashtable<DicomLocatorPath,DicomMappingPath> m_mappedPathObjs;
    private Vector<DicomLocatorPath> m_mappedTags;

    public DicomMappingDoc(int docId, String mappingName, int docTypeId, 
        String namespace, String rootName, String mappedRootName, 
        String unmappedRootName, Clob pXSLT) {
        super(docId, mappingName, docTypeId);
        m_mappedPathObjs = new Hashtable<DicomLocatorPath,DicomMappingPath>();
        m_mappedTags = new Vector<DicomLocatorPath>();
        m_namespace = namespace;
        m_rootName = rootName;
        m_mappedRootName = mappedRootName;
        m_unmappedRootName = unmappedRootName;
        m_XSLT = pXSLT;
    }

    /**
     * Both collections receive the same tag. A second path with an equal tag replaces the
     * Hashtable entry but leaves the tag twice in the Vector. A null tag makes Hashtable.put throw
     * NullPointerException.
     */
    public void addMappingPath(DicomMappingPath dmp) {
        m_mappedPathObjs.put(dmp.getTag(), dmp);
        m_mappedTags.add(dmp.getTag());
    }

    public Clob getXSLT() {
        return m_XSLT;
    }

    public String getNamespace() {
        return m_namespace;
    }

    public String getRootName() {
        return m_rootName;
    }

    public String getMappedRootName() {
        return m_mappedRootName;
    }

    public String getUnmappedRootName() {
        return m_unmappedRootName;
    }

    /**
     * Returns the internal Vector itself, so changes made by callers affect this document.
     */
    public Vector<DicomLocatorPath> getMappedTags() {
        return m_mappedTags;
    }

    public Hashtable<DicomLocatorPath, DicomMappingPath> getMappedPathObjs() {
        return m_mappedPathObjs;
    }

    @Override
    void print() {
        super.print();
        Vector<DicomAttrTag> attrTags = null;

        s_logger.finest( "Namespace: " +  getNamespace());
        s_logger.finest( "rootName: " +  getRootName());
        s_logger.finest( "mappedRootName: " +  getMappedRootName());
        s_logger.finest( "unmappedRootName: " +  getUnmappedRootName());

        // Each locator path is expanded into its attribute tags with convertToAttrTags() and each
        // tag is logged in hex.
        Iterator<DicomLocatorPath> mtIter = getMappedTags().iterator();
        while (mtIter.hasNext()) {
            DicomLocatorPath dlp = mtIter.next();
            attrTags = dlp.convertToAttrTags();
            Iterator<DicomAttrTag> atIter = attrTags.iterator();
            DicomAttrTag attrTag;
            while (atIter.hasNext()) {
                attrTag = atIter.next();
                s_logger.finest( "Tag: " +  attrTag.getAttrTagInHex());
                s_logger.finest( "definerName: " + 
                    attrTag.getAttrTagInHex());
            }
        }

        // Iterates the Hashtable keys, whose order is unspecified, unlike the Vector walk above.
        Iterator<DicomLocatorPath> keys = getMappedPathObjs().keySet().iterator();
        while (keys.hasNext())
        {
            DicomLocatorPath dlp = keys.next();
            getMappedPathObjs().get(dlp).print();
        }
    }
}
