// Stand-in for the outside XML parser's schema build exception.
package oracle.xml.parser.schema;

public class XSDException extends Exception
{
  public XSDException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
