import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BLOB;

/**
 * Plays the database's part: wraps the files named on the command line into BLOB/CLOB/BFILE stand-ins,
 * calls one entry point per command and prints the return code, the error text and the outputs.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    String cmd = args.length > 0 ? args[0] : "";
    switch (cmd)
    {
      case "parse":      // parse <dcm>: metadata XML on the bundled data model
        DicomRepos.setDataModel();
        DicomUtil.write(parse(blob(args[1])).extractMetadata(), System.out);
        break;
      case "roundtrip":  // roundtrip <dcm> <out.dcm>: XML -> DicomObj -> BLOB -> parse
        DicomRepos.setDataModel();
        DicomObj fromXml = new DicomObj(parse(blob(args[1])).extractMetadata());
        fromXml.parseMetadataDoc();
        BLOB out = new BLOB();
        fromXml.writeToBlob(out);
        save(out, args[2]);
        DicomUtil.write(parse(out).extractMetadata(), System.out);
        break;
      case "dump":       // dump <file>: dictionary, UID definitions and preferences
        DicomRepos.setDataModel();
        DicomRepos.getRepos().dump(args[1]);
        System.out.println(new String(Files.readAllBytes(new File(args[1]).toPath()), "UTF-8"));
        break;
      default:
        System.out.println("commands: parse <dcm> | roundtrip <dcm> <out> | dump <file>");
    }
  }

  static BLOB blob(String file) throws Exception
  {
    return new BLOB(Files.readAllBytes(new File(file).toPath()));
  }

  static void save(BLOB b, String file) throws Exception
  {
    try (OutputStream os = new FileOutputStream(file))
    {
      os.write(b.getBytes(1, (int) b.length()));
    }
  }

  static DicomObj parse(BLOB b) throws Exception
  {
    DicomObj obj = new DicomObj(new DicomInputStream(new BlobInputStream(b)));
    obj.setDefaultTagList(DicomAllAttrLPG.getInstance());
    obj.parseInputStream();
    return obj;
  }
}
