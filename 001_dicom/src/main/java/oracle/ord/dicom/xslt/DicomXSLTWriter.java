/*
 * Builds XSLT 2.0 stylesheet text piece by piece by joining its arguments into markup and writing
 * it to one shared PrintWriter, with no escaping of those arguments. Output appears strictly in
 * call order, and nothing checks nesting. Callers must therefore pair each opening method with its
 * end method (if, when, choose, otherwise, element, for-each, template). They must call
 * writeXSLTHeader first, because it leaves the stylesheet element open, and writeEndStylesheet
 * last.
 */
package oracle.ord.dicom.xslt;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

import oracle.ord.dicom.util.DicomUtil;

/**
 * This class contains the utility methods which write to the output stream
 */
class DicomXSLTWriter {

    private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.xslt.DicomXSLTWriter");
    
    /**
     * Every method appends to this writer. It is set once in the constructor and is never flushed
     * or closed here, so the caller owns it.
     */
    PrintWriter m_xsltWriter;

    DicomXSLTWriter(PrintWriter xsltWriter) {
        this.m_xsltWriter = xsltWriter;
    }

    void
    writeIf(String test) throws IOException {
        m_xsltWriter.write("<xsl:if test=\"" + test + "\">\n");
    }

    void
    writeEndIf() throws IOException {
        m_xsltWriter.write("</xsl:if>\n");
    }

    /**
     * Only valid XSLT when written between writeChoose and writeEndChoose, optionally followed by
     * writeOtherwise; the order is up to the caller.
     */
    void
    writeWhen(String test) throws IOException {
        m_xsltWriter.write("<xsl:when test=" + "\"" + test + "\">\n");
    }

    void
    writeEndWhen() throws IOException {
        m_xsltWriter.write("</xsl:when>\n");
    }

    void
    writeChoose() throws IOException {
        m_xsltWriter.write("<xsl:choose>\n");
    }

    void
    writeEndChoose() throws IOException {
        m_xsltWriter.write("</xsl:choose>\n");
    }

    void
    writeOtherwise() throws IOException {
        m_xsltWriter.write("<xsl:otherwise>\n");
    }

    void
    writeEndOtherwise() throws IOException {
        m_xsltWriter.write("</xsl:otherwise>\n");
    }

    /**
     * Writes a bare start tag for a literal result element; any attributes must come next through
     * writeAttribute, before child content.
     */
    void
    writeElement(String name) throws IOException {
        m_xsltWriter.write("<");
        m_xsltWriter.write(name + ">\n");
    }

    void
    writeEndElement(String name) throws IOException {
        m_xsltWriter.write("</");
        m_xsltWriter.write(name + ">\n");
    }

    /**
     * The select value gets a leading space inside its quotes, for example select=" node()"; XPath
     * ignores that whitespace.
     */
    void
    writeApplyTemplates(String select, String mode) throws IOException {
        m_xsltWriter.write("<xsl:apply-templates select=\" "
                + select + "\" mode=\"" + mode + "\" />\n");
    }

    /**
     * A null type drops the type attribute. The value is written raw as the attribute's content,
     * so it may be literal text or nested XSLT instructions.
     */
    void
    writeAttribute(String name, String type, String value) throws IOException {
        m_xsltWriter.write("<xsl:attribute name=\"" + name + "\" ");
        if (type != null) {
            m_xsltWriter.write("type=\"" + type + "\" ");
        }
        m_xsltWriter.write(">" + value + "</xsl:attribute>\n");
    }

    void
    writeVariable(String name, String select) throws IOException {
        m_xsltWriter.write("<xsl:variable name=\"" + name + "\" select = \""
                + select + "\"/>\n");
    }

    /**
     * Unlike the select overload, this one declares the sequence type in as and writes body
     * verbatim as the variable's content.
     */
    void
    writeVariable(String name, String as, String body) throws IOException {
        m_xsltWriter.write("<xsl:variable name=\"" + name + "\" as = \"" + as
                + "\">\n");
        m_xsltWriter.write(body);
        m_xsltWriter.write("\n</xsl:variable>\n");
    }

    /**
     * The value becomes element content, so the parameter's default is that text or markup rather
     * than an XPath expression.
     */
    void
    writeParam(String name, String value) throws IOException {
        m_xsltWriter.write("<xsl:param name=\"" + name + "\">"
                + value + "</xsl:param>\n");
    }

    void
    writeForEach(String select) throws IOException {
        m_xsltWriter.write("<xsl:for-each select=\"" + select + "\">\n");
    }

    void
    writeEndForEach() throws IOException {
        m_xsltWriter.write("</xsl:for-each>\n");
    }

    /**
     * Identity template in mode "copy" that shallow-copies each node without namespace nodes,
     * copies its attributes and then recurses into its children in the same mode;
     * writeApplyTemplates(..., "copy") reaches it.
     */
    void
    writeCopyTemplate() throws IOException {
        m_xsltWriter.write(" <xsl:template match=\"@*|node()|text()\" "
                + "mode=\"copy\"> \n");
        m_xsltWriter.write("<xsl:copy copy-namespaces=\"no\"> \n");
        m_xsltWriter.write("<xsl:copy-of select=\"@*\"/>\n ");
        m_xsltWriter
                .write("<xsl:apply-templates select=\"node()\" mode=\"copy\"/>\n ");
        m_xsltWriter.write("</xsl:copy>\n ");
        m_xsltWriter.write("</xsl:template>\n ");
    }

    void
    writeTemplate(String match) throws IOException {
        m_xsltWriter.write("<xsl:template match=\"" + match + "\">\n");
    }

    void
    writeEndTemplate() throws IOException {
        m_xsltWriter.write("</xsl:template>\n");
    }

    /**
     * Writes an attribute of the still-open stylesheet tag, so it only works between the
     * stylesheet start and the closing '>'. A null or blank prefix gives xmlns="uri".
     */
    void
    writeNamespace(String prefix, String uri) throws IOException {
        if (DicomUtil.isNullOrSpaces(prefix)) {
            m_xsltWriter.write(" xmlns");
        } else {
            m_xsltWriter.write(" xmlns:" + prefix);
        }
        m_xsltWriter.write("=\"" + uri + "\" \n");
    }

    void
    writeXSLTHeader(String destNamespace, String defaultNamespace, String destPrefix) throws IOException {
    	m_xsltWriter.write("<?xml version=\"1.0\" ?> \n");
    	m_xsltWriter.write("<xsl:stylesheet version=\"2.0\" \n");
        writeNamespace("xsl", "http://www.w3.org/1999/XSL/Transform");
        writeNamespace("fn", "http://www.w3.org/2005/xpath-functions");
        writeNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        writeNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
    	// the default namespace is declared only when it is given
    	if(!DicomUtil.isNullOrSpaces(defaultNamespace)) {
    		writeNamespace("", defaultNamespace);
    	}

    	writeNamespace(destPrefix, destNamespace);
    	
    	// destNamespace must be non-null. For example, dest "urn:a" with default "urn:a" excludes
    	// "xsl fn xs", while default "urn:b" also excludes destPrefix; writing this attribute
    	// closes the stylesheet start tag.
    	if(destNamespace.equals(defaultNamespace)) {
            s_logger.finest("the source and the dest namespace are the same");
    		m_xsltWriter.write("exclude-result-prefixes=\"xsl fn xs \">\n");
    	} else {
    		m_xsltWriter.write("exclude-result-prefixes=\"xsl " + destPrefix + " fn xs \">\n");
    	}
    	
    	m_xsltWriter.write("\t<xsl:output method=\"xml\" version=\"1.0\" indent=\"yes\"/>\n");
    }

    void
    writeEndStylesheet() throws IOException {
    	m_xsltWriter.write("</xsl:stylesheet>\n");
    }
}
