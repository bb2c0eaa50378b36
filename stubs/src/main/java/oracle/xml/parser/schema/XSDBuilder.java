// Stand-in for the outside XML parser's schema builder: a JAXP SchemaFactory, imports resolved through a SAX EntityResolver.
package oracle.xml.parser.schema;

import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.xerces.dom.DOMInputImpl;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XSDBuilder
{
  private EntityResolver m_resolver;

  public void setEntityResolver(EntityResolver resolver)
  {
    m_resolver = resolver;
  }

  public XMLSchema build(InputStream in, URL base) throws XSDException
  {
    try
    {
      SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      sf.setResourceResolver(new LSResourceResolver()
      {
        // An import without schemaLocation is looked up by its namespace.
        public LSInput resolveResource(String type, String ns, String publicId, String systemId, String baseURI)
        {
          try
          {
            InputSource is = m_resolver.resolveEntity(publicId, systemId != null ? systemId : ns);
            return is == null ? null : new DOMInputImpl(publicId, systemId, baseURI, is.getByteStream(), null);
          }
          catch (Exception e)
          {
            throw new RuntimeException(e);
          }
        }
      });
      sf.newSchema(new StreamSource(in));
      // The JAXP schema built above is dropped, so the returned XMLSchema cannot validate
      // anything, unlike the one the parser's real builder returns.
      return new XMLSchema();
    }
    catch (Exception e)
    {
      throw new XSDException(e.getMessage(), e);
    }
  }
}
