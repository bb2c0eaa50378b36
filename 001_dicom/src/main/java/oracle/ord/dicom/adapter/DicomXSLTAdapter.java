/*
 * Produces CLOB output from mapping documents in the DICOM repository. transform applies the XSLT
 * stored in a named mapping document to XML metadata, and generate writes an XSL stylesheet built
 * from a source and a destination mapping document. The public entry points check the data model,
 * return 0 on success and turn any Throwable into a status and message through runErrorHandle. The
 * package-level transform does the actual work and throws instead. Both kinds of output truncate
 * outputDoc[0] and then stream characters into it from position 1.
 */
package oracle.ord.dicom.adapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomMappingDoc;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.xslt.DicomXSLTGen;
import oracle.ord.dicom.xslt.DicomXSLTransform;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

public class DicomXSLTAdapter extends DicomAdapter {

  private static Logger s_logger = Logger
      .getLogger("oracle.ord.dicom.adapter.DicomXSLTAdapter");

  public static int transform(final CLOB xmlsource,
      final String mappingDocName, final String params, final CLOB[] outputDoc,
      final String[] errorMsg) {
    errorMsg[0] = "";
    try {
      DicomRepos.getRepos().checkDataModel();
      final XMLDocument xmlDoc = getXMLDoc(xmlsource, "default metadata");
      s_logger.finest("XSLT Transform: Source xml parsed");
      // Delegates to the throwing overload, whose exceptions reach the catch below.
      transform(xmlDoc, mappingDocName, params, outputDoc, errorMsg);
      return 0;
    } catch (final Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
  }

  /**
   * Throws DICOM_EXCEPTION_MAPPING_DOC_NONEXIST when no mapping document has this name, and
   * DICOM_EXCEPTION_XSLT_TRANSFORM when its XSLT cannot be read or parsed.
   */
  static void transform(final XMLDocument xmldoc, final String mdocname,
      final String params, final CLOB[] outputDoc, final String[] errorMsg)
      throws DicomException, SQLException, IOException {
    errorMsg[0] = "";

    // load the mapping document that contains the stylesheet
    final DicomContext ctx = DicomContext.getContext();
    final DicomMappingDoc mapDoc = ctx.getMappingDocument(mdocname);
    s_logger.finest("XSLT Transform: Got the mapping document");
    if (mapDoc == null) {
      throw new DicomException("", DicomException.DICOM_EXCEPTION_MAPPING_DOC_NONEXIST);
    }
    // The mapping document's namespace goes to DicomXSLTransform together with params.
    final String dicomns = mapDoc.getNamespace();
    XMLDocument xsldoc = null;
    try {
      final DOMParser parser = new DOMParser();
      parser.setPreserveWhitespace(false);
      parser.parse(mapDoc.getXSLT().getCharacterStream());
      xsldoc = parser.getDocument();
    } catch (final Exception e) {
      s_logger.log(Level.INFO, "fail to get and parse xsl", e);
      throw new DicomException("Invalid xsl for mappingdoc " + mdocname, e,
          DicomException.DICOM_EXCEPTION_XSLT_TRANSFORM);
    }
    s_logger.finest("XSLT Transform: xsl document parsed");
    // Truncating to 0 before writing from position 1 means no text from earlier, longer content
    // survives after the new output.
    outputDoc[0].truncate(0);
    final CLOB clob = outputDoc[0];
    final Writer writer = clob.setCharacterStream(1);
    final PrintWriter out = new PrintWriter(writer);

    try {
      new DicomXSLTransform().transform(xmldoc, xsldoc, params, dicomns, out);
    } finally {
      // Closing the underlying writer is what commits the characters to the CLOB; it is closed
      // when the transformation fails too.
      writer.close();
    }
    s_logger.finest("XSLT Transform: transformation succeeded");
  }

  /**
   * desDoc and srcDoc name mapping documents; the generated XSL replaces the content of
   * outputDoc[0].
   */
  public static int generate(final String desDoc, final String srcDoc,
      final CLOB[] outputDoc, final String[] errorMsg) {
    errorMsg[0] = "";
    try {
      DicomRepos.getRepos().checkDataModel();
      final DicomContext ctx = DicomContext.getContext();

      final DicomMappingDoc des = ctx.getMappingDocument(desDoc);
      final DicomMappingDoc src = ctx.getMappingDocument(srcDoc);
      s_logger.finest("XSLT Generation: Got the MappingDoc object");
      final DicomXSLTGen gen = new DicomXSLTGen(src, des);
      outputDoc[0].truncate(0);
      final CLOB clob = outputDoc[0];
      final Writer writer = clob.setCharacterStream(1);
      final PrintWriter out = new PrintWriter(writer);
      try {
        gen.printXSLT(out);
      } finally {
        // Closed in finally, as in transform, so the CLOB writer is closed even when printXSLT
        // throws.
        writer.close();
      }
      s_logger.finest("XSLT Generation: XSL Document generated");
      return 0;
    } catch (final Throwable e) {
      return runErrorHandle(e, errorMsg);
    }
  }

}
