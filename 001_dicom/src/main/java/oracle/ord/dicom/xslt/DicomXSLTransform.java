/*
 * Compiles the given stylesheet document as XSLT 2.0 with the Oracle XML parser's XSLProcessor,
 * applies it to the source document and streams the result to the given writer. An optional
 * extract option is passed in as the stylesheet parameter "option". IO and XSL failures are logged
 * at CONFIG and rethrown as DicomException with the XSLT transform code.
 */
package oracle.ord.dicom.xslt;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;
import oracle.xml.parser.v2.XSLProcessor;
import oracle.xml.parser.v2.XSLStylesheet;

public class DicomXSLTransform {

    private static LazyLogger s_logger = new LazyLogger(Logger.getLogger("oracle.ord.dicom.xslt.DicomXSLTransform"));
    
	public DicomXSLTransform() {
	}
	
	public void transform(final XMLDocument sourceDocument, XMLDocument stylesheetDocument, final String extractOption, final String destNamespace, PrintWriter writer) throws DicomException{
		try {
			XSLProcessor processor = new XSLProcessor();
			processor.setXSLTVersion(XSLProcessor.XSLT20);
			// The stylesheet is compiled again on every call; nothing is kept between transforms.
			XSLStylesheet stylesheet = processor.newXSLStylesheet(stylesheetDocument);
			processor.showWarnings(true);
			processor.setErrorStream(System.err);
            s_logger.fine(new Lazy<String>() {
                public String force() {
                    return "extractOption is : " + extractOption;
                }
            });
            s_logger.fine(new Lazy<String>() {
                public String force() {
                    return "destnamespace is: " + destNamespace;
                }
            });
			// The value is upper-cased and quoted as an XPath string literal, so "tag" becomes
			// 'TAG'. A null or blank option leaves the parameter unset, so the stylesheet's own
			// default applies.
			if(!DicomUtil.isNullOrSpaces(extractOption)) {
				stylesheet.setParam("option", "'" + extractOption.toUpperCase() +"'");
			}
			// Output goes straight to writer, which is neither flushed nor closed here.
			processor.processXSL(stylesheet, sourceDocument, writer);
		} catch (IOException e){
            s_logger.log(Level.CONFIG, "fail to write to the stream", e);
			throw new DicomException("Error in writing the output xml",e, DicomException.DICOM_EXCEPTION_XSLT_TRANSFORM);
		} catch (XSLException e) {
            s_logger.log(Level.CONFIG, "fail to transform", e);
			throw new DicomException(e, DicomException.DICOM_EXCEPTION_XSLT_TRANSFORM);
		}
	}
}
