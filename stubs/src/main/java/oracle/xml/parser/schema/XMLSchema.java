// Stand-in for the outside XML parser's compiled XML Schema. The stand-in parser does not validate against
// it (no bundled document is read with a schema), so it keeps nothing.
package oracle.xml.parser.schema;

public class XMLSchema
{
  XMLSchema()
  {
  }
}
