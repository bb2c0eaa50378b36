package oracle.ord.dicom;

import java.io.InputStream;

import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.sql.BLOB;

/** Test inputs: the DICOM files under src/test/resources/dcm as BLOBs, parsed the way the adapters parse them. */
public final class TestData
{
  public static byte[] bytes(String name) throws Exception
  {
    try (InputStream is = TestData.class.getResourceAsStream("/dcm/" + name))
    {
      return is.readAllBytes();
    }
  }

  public static BLOB blob(String name) throws Exception
  {
    return new BLOB(bytes(name));
  }

  public static DicomObj parse(BLOB b) throws Exception
  {
    DicomObj obj = new DicomObj(new DicomInputStream(new BlobInputStream(b)));
    obj.setDefaultTagList(DicomAllAttrLPG.getInstance());
    obj.parseInputStream();
    return obj;
  }
}
