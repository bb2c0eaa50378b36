/*
 * Loads XML files bundled in an xml/ folder beside this class and parses them into Oracle
 * XMLDocument DOM trees, either checked against a named schema or without a schema. Both parse
 * methods give the parser a Validator that records reported problems instead of throwing. After
 * parsing they check its flag and raise DicomRuntimeException with the recorded message. While the
 * schema is built, ReposEntityResolver maps the DicomDoc.NS_DT system id to a bundled datatype
 * schema, so that reference is resolved from resources. Each stream the parse methods open through
 * getResource is closed in a finally block.
 */
package oracle.ord.dicom.repos;

import java.io.InputStream;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class DicomDocHelper {
    /**
     * Messages are passed as Lazy objects whose force() builds the string, so the concatenation
     * sits inside the anonymous classes below rather than at the call.
     */
    private static LazyLogger s_logger = 
        new LazyLogger(Logger.getLogger(
                       "oracle.ord.dicom.repos.DicomDocHelper"));

    /**
     * The name is relative to this class's package, so "a.xml" is looked up as
     * oracle/ord/dicom/repos/xml/a.xml; the resource is located but never opened.
     */
    public static boolean resourceExists (String resourceName) {
        if (DicomDocHelper.class.getResource(
                "xml/" + resourceName) == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Resolves the same package-relative path as resourceExists. The caller owns the returned
     * stream and must close it. A missing resource raises DicomRuntimeException instead of
     * returning null.
     */
    public static InputStream getResource (String resourceName) {
        InputStream is;

        is = DicomDocHelper.class.getResourceAsStream(
                "xml/" + resourceName);

        if (is == null) {
            throw new DicomRuntimeException(
                "Resource Stream is null",
                DicomException.DICOM_EXCEPTION_INTERNAL);
        }

        return is;
    }

    /* Builds the given schema, resolving the datatype schema from the
     * bundled resources, then parses the XML document. Throws
     * DicomRuntimeException if either step fails.
     */
    XMLDocument getDOMDocment(String xmlDocName, String testSchemaName)  {
        // Any exception from the schema or parse step, including the ones thrown below, is wrapped
        // once more with code 53990.
        try {


            // testSchemaName and xmlDocName are only read inside force(), so they stay effectively
            // final as the inner class requires.
            s_logger.finest(new Lazy<String>() {
                public String force() {

                    return new StringBuilder().append( "getDOMDocument(): ").
                        append( testSchemaName).
                        append(", " ).
                        append(xmlDocName).
                       toString();

                }
            }) ;

            DOMParser parser = new DOMParser();

            // This parser validates the document against the schema built below.
            parser.setValidationMode(3);
            XMLSchema schema = null;
            // Opened before the try below so that its finally can close it whether or not the
            // schema build succeeds.
            InputStream is = getResource(testSchemaName);

            ReposEntityResolver resolver = null;
            // ReposEntityResolver is a non-static inner class, so it needs an enclosing instance,
            // supplied by this.new.
            resolver = this.new ReposEntityResolver();

            try {
                XSDBuilder builder = new XSDBuilder();
                // The resolver must be set before build(), or the reference to the NS_DT datatype
                // schema could not be found among the bundled resources.
                builder.setEntityResolver(resolver);
                schema = builder.build(is, null);
            } catch (XSDException e) {
                throw new DicomRuntimeException("XSDBuild failed: ",
                                                e,
                                                DicomException.DICOM_EXCEPTION_INTERNAL);

            } finally {
                is.close();
            }
            // The schema must be attached before parse() runs for validation to use it.
            parser.setXMLSchema(schema);

            Validator validator = this.new Validator();
            // Errors are only recorded by the Validator, so parse() can return normally and the
            // flag must be checked afterwards.
            parser.setErrorHandler(validator);
            is = getResource(xmlDocName);
            try {
                parser.parse(is);
            } finally {
                is.close();
            }
            // Only error() and fatalError() set this flag; warnings alone never fail the document.
            if (validator.validationError) {
                throw new DicomRuntimeException(
                        xmlDocName + ":parsing failed : "
                          + validator.saxParseException.getMessage(),
                        DicomException.DICOM_EXCEPTION_INTERNAL);
            }
            return parser.getDocument();
        } catch (Exception e) {
            throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_INTERNAL);
        }
    }

    /**
     * Same flow as the schema variant but with no schema or resolver. Problems the parser reports
     * still fail the call through the Validator flag, and any exception, including the one thrown
     * inside, is wrapped in another DicomRuntimeException.
     */
    XMLDocument getDOMDocument(final String xmlDocName) {
        try {
            s_logger.finest(new Lazy<String>() {
                public String force() {
                    return new StringBuilder().append(
                                              "getDOMDocument(): ").append(
                                              xmlDocName).toString();
                }
            });

            DOMParser parser = new DOMParser();
            parser.setValidationMode(0);

            Validator validator = this.new Validator();
            parser.setErrorHandler(validator);
            InputStream is = getResource(xmlDocName);
            try {
                parser.parse(is);
            } finally {
                is.close();
            }
            XMLDocument doc = null;
            if (validator.validationError) {
                // The message carries the document name, the flag value and the text of the last
                // recorded SAXParseException.
                throw new DicomRuntimeException(
                        new StringBuilder().append(xmlDocName)
                          .append(":parsing failed :")
                          .append(validator.validationError)
                          .append(" " )
                          .append(validator.saxParseException.getMessage())
                         .toString(),
                        DicomException.DICOM_EXCEPTION_INTERNAL);
            } else {
                doc = parser.getDocument();
            }

            return doc;
        } catch (SAXException e) {
            throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_INTERNAL);
        } catch (Exception e) {
            throw new DicomRuntimeException(e, DicomException.DICOM_EXCEPTION_INTERNAL);
        }
    }

    /**
     * Used only while building the schema. It serves the bundled datatype schema for the NS_DT
     * system id.
     */
    private class ReposEntityResolver implements EntityResolver {
        public InputSource resolveEntity(final String publicId,
                                           final String systemId) {
            s_logger.finest(new Lazy<String>() {
                public String force() {
                    return "publicId: " + publicId;
                }
            });

            s_logger.finest(new Lazy<String>() {
                public String force() {
                    return "systemId: " + systemId;
                }
            });
            InputSource is = null;
            // Any other system id returns null, which under SAX's EntityResolver contract lets the
            // parser resolve the entity its default way.
            if (systemId.equals(DicomDoc.NS_DT)) {
                // this.getClass() is the inner class, which lives in the same package, so
                // SCHEMA_RDT resolves just as it would from the outer class.
                InputStream isdatatype =
                        this.getClass().getResourceAsStream(
                              DicomDoc.SCHEMA_RDT);
                is = new InputSource(isdatatype);
            }

            return is;
        }
    }

    /**
     * Collects parse problems without throwing, so the outer methods can decide after parse()
     * whether the document failed.
     */
    private class Validator  extends DefaultHandler {
        public boolean validationError = false;
        /**
         * Holds whichever problem was reported last. The outer methods read both fields directly
         * once parsing ends.
         */
        public SAXParseException saxParseException = null;

        @Override
        public void error(SAXParseException exception) throws SAXException {
            validationError = true;
            saxParseException = exception;
        }

        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            validationError = true;
            saxParseException = exception;
        }

        @Override
        public void warning(SAXParseException exception) throws SAXException {
            // Records the exception but leaves validationError unchanged, so a warning never
            // causes a failure by itself.
            saxParseException = exception;
        }
    }
}
