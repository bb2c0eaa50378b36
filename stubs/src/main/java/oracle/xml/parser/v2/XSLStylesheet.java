// Stand-in for the outside XSLT processor's compiled stylesheet (Saxon-HE templates plus parameters).
package oracle.xml.parser.v2;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Templates;

public class XSLStylesheet
{
  final Templates m_templates;
  final Map<String, String> m_params = new LinkedHashMap<String, String>();

  XSLStylesheet(Templates templates)
  {
    m_templates = templates;
  }

  /** The value is an XPath string literal ('ALL'); its enclosing quotes are removed. */
  public void setParam(String name, String value) throws XSLException
  {
    // Unlike the real class, this stub never evaluates the value as XPath; it only drops the first
    // and last characters.
    m_params.put(name, value.substring(1, value.length() - 1));
  }
}
