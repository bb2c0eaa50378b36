// Stand-in for the database-side DOM document; here a plain XMLDocument.
package oracle.xdb.dom;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;

import oracle.xml.parser.v2.XMLDocument;

public class XDBDocument extends XMLDocument
{
  public XDBDocument(Connection conn)
  {
  }

  public void writeToOutputStream(OutputStream out) throws IOException
  {
    print(out);
  }
}
