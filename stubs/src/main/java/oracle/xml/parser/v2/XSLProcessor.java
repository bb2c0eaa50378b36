// Stand-in for the outside XSLT processor: stylesheets are compiled and run by Saxon-HE (XSLT 2.0).
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Map;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XSLProcessor
{
  public static final int XSLT20 = 2;
  private static final String XSL_NS = "http://www.w3.org/1999/XSL/Transform";

  private boolean m_showWarnings;
  private PrintStream m_err;

  /** Saxon runs 1.0 and 2.0 stylesheets alike. */
  public void setXSLTVersion(int version)
  {
  }

  public void showWarnings(boolean show)
  {
    m_showWarnings = show;
  }

  public void setErrorStream(OutputStream out)
  {
    m_err = new PrintStream(out, true);
  }

  public XSLStylesheet newXSLStylesheet(XMLDocument xsl) throws XSLException
  {
    // Saxon-HE rejects the schema-aware "type" attribute on xsl:attribute/xsl:element (XTSE1660).
    Document copy = (Document) xsl.cloneNode(true);
    for (String name : new String[] {"attribute", "element"})
    {
      NodeList l = copy.getElementsByTagNameNS(XSL_NS, name);
      for (int i = 0; i < l.getLength(); i++)
        ((Element) l.item(i)).removeAttribute("type");
    }
    try
    {
      return new XSLStylesheet(new TransformerFactoryImpl().newTemplates(new DOMSource(copy)));
    }
    catch (TransformerException e)
    {
      throw new XSLException(e.getMessageAndLocation(), e);
    }
  }

  public void processXSL(XSLStylesheet xsl, XMLDocument xml, PrintWriter out) throws XSLException, IOException
  {
    try
    {
      Transformer t = xsl.m_templates.newTransformer();
      for (Map.Entry<String, String> p : xsl.m_params.entrySet())
        t.setParameter(p.getKey(), p.getValue());
      t.setErrorListener(new ErrorListener()
      {
        public void warning(TransformerException e)
        {
          if (m_showWarnings)
            m_err.println(e.getMessageAndLocation());
        }
        public void error(TransformerException e) throws TransformerException { throw e; }
        public void fatalError(TransformerException e) throws TransformerException { throw e; }
      });
      t.transform(new DOMSource(xml), new StreamResult(out));
      out.flush();
    }
    catch (TransformerException e)
    {
      throw new XSLException(e.getMessageAndLocation(), e);
    }
  }
}
