// Stand-in for the outside XML parser's namespace prefix resolver used by XMLNode.selectSingleNode.
package oracle.xml.parser.v2;

public interface NSResolver
{
  String resolveNamespacePrefix(String prefix);
}
