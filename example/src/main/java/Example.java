/*
 * Command-line driver that reads input files entirely into memory as BLOB, CLOB or BFILE values,
 * runs the one DICOM or JPEG/EXIF entry point chosen by the first argument, and prints what it
 * returns. Most DICOM entry points report through one-element arrays that the call fills in, plus
 * an int return code. Output BLOBs are saved to disk only when that code is 0. Several commands
 * first load or check the data model through DicomRepos. Results kept in database work tables are
 * shown by querying them over the driver's default connection.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.media.jai.codec.SeekableStream;

import oracle.jdbc.OracleDriver;
import oracle.ord.dicom.adapter.DicomAnonymousAdapter;
import oracle.ord.dicom.adapter.DicomConformanceAdapter;
import oracle.ord.dicom.adapter.DicomGetMetaAdapter;
import oracle.ord.dicom.adapter.DicomProcessCopyAdapter;
import oracle.ord.dicom.adapter.DicomWriteMetaAdapter;
import oracle.ord.dicom.adapter.DicomXSLTAdapter;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomAllAttrLPG;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.repos.DicomRepos;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.media.jai.codec.JPEGHeader;
import oracle.ord.media.jai.codec.JPEGMarkerData;
import oracle.ord.media.jai.io.BfileInputStream;
import oracle.ord.media.jai.io.BlobInputStream;
import oracle.ord.media.jai.io.OracleSegmentedSeekableStream;
import oracle.ord.media.metadata.img.MetaEXIF;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BFILE;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Plays the database's part: wraps the files named on the command line into BLOB/CLOB/BFILE stand-ins,
 * calls one entry point per command and prints the return code, the error text and the outputs.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // With no arguments cmd is empty and falls to the default branch, which prints the usage list.
    String cmd = args.length > 0 ? args[0] : "";
    switch (cmd)
    {
      case "jpegheader": // jpegheader <jpg>: header, tables and marker data; writes <jpg>.tables.jpg, <jpg>.header.bin
        jpegHeader(args[1]);
        break;
      case "exif":       // exif <jpg|tif>: the EXIF metadata document
        XMLDocument doc = exif(args[1]);
        if (doc == null)
          System.out.println("no EXIF metadata");
        else
          doc.print(System.out);
        break;
      case "parse":      // parse <dcm>: metadata XML on the bundled data model
        // The data model is set before parse, and the same holds for every command here that
        // parses a DICOM file.
        DicomRepos.setDataModel();
        DicomUtil.write(parse(blob(args[1])).extractMetadata(), System.out);
        break;
      case "roundtrip":  // roundtrip <dcm> <out.dcm>: XML -> DicomObj -> BLOB -> parse
        DicomRepos.setDataModel();
        // Round trip: metadata extracted from the input becomes a new object, which is written to
        // a fresh BLOB and saved. That BLOB is then parsed again, so the printed XML shows what
        // was actually written.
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
      case "checkmodel": // checkmodel: load the DB model through the host (ord_dicom.setDataModel)
        // The loaded flag is printed before and after checkDataModel to show whether that call
        // loaded the DEFAULT model.
        System.out.println("loaded before: " + DicomRepos.isModelLoaded_java("DEFAULT", null));
        DicomRepos.getRepos().checkDataModel();
        System.out.println("loaded after: " + DicomRepos.isModelLoaded_java("DEFAULT", null)
                           + " user: " + DicomRepos.getRepos().getUser());
        break;
      case "tagvalid":   // tagvalid <tag> <value>: 1 if the value (XML form, e.g. 2024-01-15 for DA) suits the attribute
        DicomRepos.getRepos().checkDataModel();
        System.out.println(DicomRepos.isTagValueValid(args[1], args[2]));
        break;
      case "attrtags":   // attrtags <docId> <path>...: dictionary ids of the paths into ORDDCM_CT_DAREFS_WRK
      {
        // err starts as an empty string here, while the other commands pass null; processAttrTags
        // writes any error text into slot 0.
        String[] err = { "" };
        Connection c = new OracleDriver().defaultConnection();
        // The paths after the document id become an ORDSYS.ORD_STR_LIST array, described and
        // created on the default connection; args[1] is parsed as the integer document id.
        int rc = DicomRepos.processAttrTags(new ARRAY(ArrayDescriptor.createDescriptor("ORDSYS.ORD_STR_LIST", c), c,
                                                      Arrays.copyOfRange(args, 2, args.length)), Integer.parseInt(args[1]), err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        // The call's result lands in a work table, so the table is dumped after the return code.
        printRows("select DOC_ID, DA_ID from ORDDATA.ORDDCM_CT_DAREFS_WRK");
        break;
      }
      case "covered":    // covered <mappingDoc>: are its mapped paths in the stored tag list (0 no, 1 yes, 2 no list)
      {
        DicomRepos.getRepos().checkDataModel();
        Integer[] r = new Integer[1];
        String[] err = new String[1];
        int rc = DicomRepos.isCovered_MP(args[1], r, err);
        System.out.println("rc=" + rc + " covered=" + r[0] + " err=" + err[0]);
        break;
      }
      case "unzip":      // unzip <dir> <zip>: extract dir/zip into dir, print the entry names
      {
        ARRAY[] names = new ARRAY[1];
        String[] err = new String[1];
        int rc = DicomRepos.unzipFile(args[1], args[2], names, err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        // names[0] stays null when unzipFile does not fill it, and the entry listing is skipped.
        if (names[0] != null)
          System.out.println(String.join("\n", (String[]) names[0].getArray()));
        break;
      }
      case "zip":        // zip <dir> <zip> <manifest.xml> <docType 0 user|1 installed|2 all>: manifest + stored documents
      {
        DicomRepos.getRepos().checkDataModel();
        String[] err = new String[1];
        // The manifest file is passed as a BLOB together with the schema name ORDSYS; docType is
        // parsed from args[4].
        int rc = DicomRepos.writeZipFile(args[1], args[2], blob(args[3]), "ORDSYS", Integer.parseInt(args[4]), err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        break;
      }
      case "validate":   // validate <dcm> <rule>: conformance to a constraint rule, then the logged messages
      {
        Integer[] r = new Integer[1];
        String[] err = new String[1];
        // Validation results are the result flag plus messages logged to a table, which are
        // printed right after.
        int rc = DicomConformanceAdapter.conformanceValidate(0, blob(args[1]), null, null, args[2], r, err);
        System.out.println("rc=" + rc + " result=" + r[0] + " err=" + err[0]);
        printRows("select SOP_INSTANCE_UID, RULE_NAME, MSG_TYPE, MESSAGE from ORDDATA.ORDDCM_CT_VLD_MSGS");
        break;
      }
      case "getmeta":    // getmeta <dcm> <ALL|mapped> <mappingDoc>: metadata XML (through the doc's stylesheet unless ALL with ordcmmp.xml), UIDs; writes <dcm>.ext
      {
        // The out-parameter arrays start with empty CLOB and BLOB objects, so the call has values
        // to hand back in slot 0.
        CLOB[] xml = {new CLOB("")};
        BLOB[] ext = {new BLOB()};
        String[] series = new String[1], study = new String[1], inst = new String[1], sopClass = new String[1], err = new String[1];
        int rc = DicomGetMetaAdapter.getDicomProperties(1, blob(args[1]), args[2], args[3], xml, series, study, inst,
                                                        sopClass, ext, err);
        System.out.println("rc=" + rc + " err=" + err[0] + "\nseries=" + series[0] + " study=" + study[0]
                           + " instance=" + inst[0] + " class=" + sopClass[0]);
        // The extension BLOB is saved only on success; the XML is printed in every case.
        if (rc == 0)
          save(ext[0], args[1] + ".ext");
        System.out.println(text(xml[0]));
        break;
      }
      case "getmeta-tags": // getmeta-tags <dcm> <tag:tag...>: metadata XML of the listed and the mandatory attributes
      {
        CLOB[] xml = {new CLOB("")};
        String[] err = new String[1];
        // This variant reads the file through a BFILE, not an in-memory BLOB.
        int rc = DicomGetMetaAdapter.getDicomProperties(new BFILE(new File(args[1])), args[2], xml, err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        System.out.println(text(xml[0]));
        break;
      }
      case "transform":  // transform <xml> <mappingDoc> <ALL|STANDARD|MAPPED>: a metadata document through the doc's stylesheet
      {
        CLOB[] res = {new CLOB("")};
        String[] err = new String[1];
        int rc = DicomXSLTAdapter.transform(clob(args[1]), args[2], args[3], res, err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        System.out.println(text(res[0]));
        break;
      }
      case "generate":   // generate <destDoc> <srcDoc>: the stylesheet from srcDoc's layout to destDoc's
      {
        CLOB[] res = {new CLOB("")};
        String[] err = new String[1];
        int rc = DicomXSLTAdapter.generate(args[1], args[2], res, err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        System.out.println(text(res[0]));
        break;
      }
      case "anon":       // anon <dcm> <anonDoc> <out.dcm> [newSopInstanceUID]: de-identified copy, UIDs and metadata XML
        anon(args[1], args[2], args[3], args.length > 4 ? args[4] : null);
        break;
      case "isanon":     // isanon <dcm> <anonDoc>: 1 if the object already meets the anonymity document, else 0
      {
        Integer[] result = {null};
        String[] err = {null};
        // Only the result flag and the error text come back; nothing is written to disk.
        int rc = DicomAnonymousAdapter.isAnonymous(0, new BFILE(new File(args[1])), null, null, args[2], result, err);
        System.out.println("rc=" + rc + " err=" + err[0] + " anonymous=" + result[0]);
        break;
      }
      case "writemeta":  // writemeta <dcm> <meta.xml> <out.dcm>: copy with new metadata (method 1): UIDs and the copy's metadata XML
        writeMeta(args[1], args[2], args[3]);
        break;
      case "create":     // create <image> <meta.xml> <out.dcm>: DICOM object from a plain image (JPEG, PNG, GIF...) and metadata XML
      {
        BLOB[] dest = {new BLOB()};
        String[] err = {null};
        int rc = DicomWriteMetaAdapter.createDicomImage(new BFILE(new File(args[1])), dest, clob(args[2]), err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        if (rc == 0)
          save(dest[0], args[3]);
        break;
      }
      case "copy":       // copy <dcm> <transferSyntaxUID> <out.dcm>: processCopy into the given transfer syntax
      case "copy-large": // copy-large <dcm> <transferSyntaxUID> <out.dcm>: the same through processCopy_large
      {
        BLOB[] dest = {new BLOB()};
        String[] err = {null};
        // Both case labels share this block, and the text of cmd picks processCopy or
        // processCopy_large with otherwise identical arguments.
        int rc = cmd.equals("copy") ? DicomProcessCopyAdapter.processCopy(0, blob(args[1]), null, null, args[2], dest, err)
          : DicomProcessCopyAdapter.processCopy_large(0, blob(args[1]), null, null, args[2], dest, err);
        System.out.println("rc=" + rc + " err=" + err[0]);
        if (rc == 0)
          save(dest[0], args[3]);
        break;
      }
      case "copy-meta":  // copy-meta <dcm> <transferSyntaxUID> <out.dcm> [sopInstanceUID]: copy with a new SOP instance UID; its UIDs and metadata XML
      {
        BLOB[] dest = {new BLOB()}, ext = {new BLOB()};
        CLOB[] xml = {new CLOB()};
        String[] series = {null}, study = {null}, cls = {null}, err = {null};
        int rc = DicomProcessCopyAdapter.processCopy(1, blob(args[1]), null, null, args[2], dest, null, xml, series, study,
                                                     args.length > 4 ? args[4] : "1.2.826.0.1.3680043.2.1143.99", cls, ext, err);
        System.out.println("rc=" + rc + " err=" + err[0] + " series=" + series[0] + " study=" + study[0] + " sopClass=" + cls[0]);
        if (rc == 0)
        {
          save(dest[0], args[3]);
          System.out.println(text(xml[0]));
        }
        break;
      }
      default:
        System.out.println("commands: jpegheader <jpg> | exif <jpg|tif> | parse <dcm> | roundtrip <dcm> <out> | dump <file>\n"
          + " | checkmodel | tagvalid <tag> <value> | attrtags <docId> <path>... | covered <mappingDoc>\n"
          + " | unzip <dir> <zip> | zip <dir> <zip> <manifest.xml> <docType> | validate <dcm> <rule>\n"
          + " | getmeta <dcm> <ALL|mapped> <mappingDoc> | getmeta-tags <dcm> <tag:tag...>\n"
          + " | transform <xml> <mappingDoc> <option> | generate <destDoc> <srcDoc>\n"
          + " | anon <dcm> <anonDoc> <out.dcm> [sopInstanceUID] | isanon <dcm> <anonDoc>\n"
          + " | writemeta <dcm> <meta.xml> <out.dcm> | create <image> <meta.xml> <out.dcm>\n"
          + " | copy <dcm> <transferSyntaxUID> <out.dcm> | copy-large <dcm> <ts> <out.dcm> | copy-meta <dcm> <ts> <out.dcm> [uid]");
    }
  }

  /**
   * Prints the frame summary, the quantisation tables and the Huffman code-length counts of table
   * slots 0 to 3. It then prints the offsets and lengths of the APP1 and APP13 segments and writes
   * the table stream and the parameter dump next to the input file.
   */
  static void jpegHeader(String path) throws Exception
  {
    JPEGHeader h = new JPEGHeader();
    JPEGDecodeParam p = h.readHeader(new BfileInputStream(new BFILE(new File(path))));
    System.out.println(p.getWidth() + "x" + p.getHeight() + " components=" + p.getNumComponents()
                       + " colorID=" + p.getEncodedColorID() + " progressive=" + h.isProgressive());
    for (int i = 0; i < 4; i++)
    {
      if (p.getQTable(i) != null)
        System.out.println("DQT " + i + " " + Arrays.toString(p.getQTable(i).getTable()));
      if (p.getDCHuffmanTable(i) != null)
        System.out.println("DHT DC " + i + " " + Arrays.toString(p.getDCHuffmanTable(i).getLengths()));
      if (p.getACHuffmanTable(i) != null)
        System.out.println("DHT AC " + i + " " + Arrays.toString(p.getACHuffmanTable(i).getLengths()));
    }
    // The label is the constant minus 0xE0, which gives the APPn number when the constants hold
    // JPEG marker codes, e.g. 0xED gives APP13.
    for (int m : new int[] {JPEGHeader.M_APP1, JPEGHeader.M_APP13})
      if (h.hasMarkerData(m))
        for (Object o : h.getMarkerData(m))
          System.out.println("APP" + (m - 0xE0) + " offset=" + ((JPEGMarkerData) o).m_offset
                             + " length=" + ((JPEGMarkerData) o).m_length);
    // The same JPEGHeader that parsed the file writes both outputs from the parsed parameters p.
    h.writeTables(p, new FileOutputStream(path + ".tables.jpg"));
    h.writeHeader(p, new FileOutputStream(path + ".header.bin"));
  }

  /**
   * Returns the EXIF document of a TIFF or JPEG file, or null when none is found. A first byte
   * other than 0xFF is taken as TIFF, and the whole file goes to MetaEXIF. Otherwise the JPEG
   * header is parsed and each APP1 segment is checked for the Exif identifier, in order, and the
   * first match is read.
   */
  static XMLDocument exif(String path) throws Exception
  {
    SeekableStream s = new BfileInputStream(new BFILE(new File(path)));
    if (s.read() != 0xFF)
    {
      // The probe read moved the pointer to 1, so both branches seek back to 0 before parsing.
      s.seek(0);
      return new MetaEXIF(0).getMetadata(s);
    }
    s.seek(0);
    JPEGHeader h = new JPEGHeader();
    h.readHeader(s);
    if (h.hasMarkerData(JPEGHeader.M_APP1))
      for (Object o : h.getMarkerData(JPEGHeader.M_APP1))
      {
        JPEGMarkerData md = (JPEGMarkerData) o;
        byte[] id = new byte[6];
        s.seek(md.m_offset);
        s.readFully(id);
        // A match yields a view that starts 6 bytes into the payload and is 6 bytes shorter. A
        // 412-byte APP1 becomes a 406-byte stream that begins at the TIFF header.
        if (md.m_length > 6 && new String(id, "ISO-8859-1").equals("Exif\0\0"))
          return new MetaEXIF(0).getMetadata(new OracleSegmentedSeekableStream(
                   s, new long[] {md.m_offset + 6}, new int[] {md.m_length - 6}));
      }
    return null;
  }

  static void printRows(String sql) throws Exception
  {
    // Both the statement and the result set close when the block ends; the default connection
    // itself is left open.
    try (Statement st = new OracleDriver().defaultConnection().createStatement(); ResultSet rs = st.executeQuery(sql))
    {
      while (rs.next())
      {
        StringBuilder sb = new StringBuilder();
        // JDBC columns are numbered from 1; values are joined with " | ", and SQL NULLs print as
        // "null".
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          sb.append(i > 1 ? " | " : "").append(rs.getString(i));
        System.out.println(sb);
      }
    }
  }

  static void anon(String path, String doc, String outPath, String uid) throws Exception
  {
    BLOB dest = new BLOB(), ext = new BLOB();
    CLOB xml = new CLOB();
    String[] series = {null}, study = {null}, sopClass = {null}, err = {null};
    // the copy gets a new SOP instance UID (default: a UUID-derived 2.25 UID)
    String[] sop = {uid != null ? uid : "2.25." + new java.math.BigInteger(java.util.UUID.randomUUID().toString().replace("-", ""), 16)};
    // Method 1 also asks for the copy's metadata XML and UIDs. The outputs come back in freshly
    // made one-element arrays around dest, xml and ext, whose contents are used after the call.
    int rc = DicomAnonymousAdapter.makeAnonymous(1, blob(path), null, null, doc, new BLOB[] {dest}, new CLOB[] {xml},
                                                 series, study, sop, sopClass, new BLOB[] {ext}, err);
    System.out.println("rc=" + rc + " err=" + err[0]);
    if (rc != 0)
      return;
    save(dest, outPath);
    System.out.println("sopInstanceUID=" + sop[0] + " sopClassUID=" + sopClass[0] + " studyUID=" + study[0] + " seriesUID=" + series[0]);
    System.out.println(text(xml));
  }

  static void writeMeta(String path, String meta, String outPath) throws Exception
  {
    BLOB[] dest = {new BLOB()}, ext = {new BLOB()};
    CLOB[] xml = {new CLOB()};
    String[] series = {null}, study = {null}, sop = {null}, sopClass = {null}, err = {null};
    // Method 1 returns the copy's metadata XML, UIDs and extension BLOB alongside the rewritten
    // object.
    int rc = DicomWriteMetaAdapter.writeMetadata(1, blob(path), null, dest, clob(meta), xml, series, study, sop,
                                                 sopClass, ext, err);
    System.out.println("rc=" + rc + " err=" + err[0]);
    if (rc != 0)
      return;
    save(dest[0], outPath);
    System.out.println("sopInstanceUID=" + sop[0] + " sopClassUID=" + sopClass[0] + " studyUID=" + study[0] + " seriesUID=" + series[0]);
    System.out.println(text(xml[0]));
  }

  static CLOB clob(String file) throws Exception
  {
    // The whole file is decoded as UTF-8 into a single in-memory CLOB.
    return new CLOB(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
  }

  static String text(CLOB c) throws Exception
  {
    // CLOB positions start at 1; the length is cast to int, which limits the read to
    // Integer.MAX_VALUE characters.
    return c.getSubString(1, (int) c.length());
  }

  static BLOB blob(String file) throws Exception
  {
    // The whole file is read into memory before it is wrapped as a BLOB.
    return new BLOB(Files.readAllBytes(new File(file).toPath()));
  }

  static void save(BLOB b, String file) throws Exception
  {
    try (OutputStream os = new FileOutputStream(file))
    {
      // BLOB positions start at 1, and the whole content is fetched in one call before it is
      // written.
      os.write(b.getBytes(1, (int) b.length()));
    }
  }

  static DicomObj parse(BLOB b) throws Exception
  {
    // The tag list is set before parseInputStream, so parsing runs with every attribute of the
    // default list.
    DicomObj obj = new DicomObj(new DicomInputStream(new BlobInputStream(b)));
    obj.setDefaultTagList(DicomAllAttrLPG.getInstance());
    obj.parseInputStream();
    return obj;
  }
}
