// Stand-in for the outside XML parser's compiled XML Schema. No parse is run against it (the one parser
// given a schema is dropped unused), so it keeps nothing.
package oracle.xml.parser.schema;

public class XMLSchema
{
  XMLSchema()
  {
  }
}
