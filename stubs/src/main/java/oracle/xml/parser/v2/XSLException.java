// Stand-in for the outside XML parser's XPath/XSLT exception.
package oracle.xml.parser.v2;

public class XSLException extends Exception
{
  public XSLException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
