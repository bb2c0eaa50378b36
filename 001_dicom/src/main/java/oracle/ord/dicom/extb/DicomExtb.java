/*
 * Stores the frame offset table and two attribute tables for one SOP instance, serialised in
 * DataOutputStream binary form. The tables can be loaded from a file or a JDBC Blob, or set
 * through setters, and are then written out again with writeToFile or writeToBlob. Both write
 * paths build the full byte array in toBytes. Reading validates the magic number and then fills
 * fields record by record until the end record.
 */
package oracle.ord.dicom.extb;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.sql.Blob;
import java.sql.SQLException;

import java.util.Map;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.util.HashMap2;
import oracle.ord.dicom.util.Tuple2;

/**
 * The extension BLOB of a DICOM object: the frame offset table and the (length, offset) tables of
 * long attributes and attribute groups, so they can be found without parsing again.
 * Layout (DataOutputStream): int magic, int flags, UTF SOP instance UID, then records
 * [int id][int count][entries] ending with record id 0. Record 1 holds the frame offsets (long),
 * records 2 and 3 the long attribute and group offset tables (UTF tag, UTF definer, long length,
 * long offset).
 */
public class DicomExtb
{
  private static final int MAGIC = 0x4F444358; // "ODCX"
  /**
   * A record id of 0 stops reading, so 0 cannot be used as a table id.
   */
  private static final int REC_END = 0;
  private static final int REC_FRAMES = 1;
  private static final int REC_LONG_ATTRS = 2;
  private static final int REC_OFFSETS = 3;

  private String m_sop_instance_uid;
  private int m_flags;
  private long[] m_frames = null;
  private HashMap2<DicomAttrTag, Long, Long> m_long_attrs = null;
  private HashMap2<DicomAttrTag, Long, Long> m_offsets = null;

  public DicomExtb(DicomDtUI sop_instance_uid, int flags)
  {
    // A null UID becomes the empty string, because writeUTF in toBytes cannot take a null string.
    m_sop_instance_uid = (sop_instance_uid == null) ? "" : sop_instance_uid.getAsString(0);
    m_flags = flags;
  }

  public DicomExtb(File file) throws DicomException
  {
    try
    {
      InputStream in = new FileInputStream(file);
      try
      {
        read(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      // A missing or truncated file ends here: an EOF before the end record is an IOException and
      // is wrapped the same way.
      throw new DicomException("Cannot read extension BLOB file", e, DicomException.DICOM_EXCEPTION_EXT_BLOB);
    }
  }

  public DicomExtb(Blob blob) throws DicomException
  {
    try
    {
      InputStream in = blob.getBinaryStream();
      try
      {
        read(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      throw new DicomException("Cannot read extension BLOB", e, DicomException.DICOM_EXCEPTION_EXT_BLOB);
    }
    catch (SQLException e)
    {
      throw new DicomException("Cannot read extension BLOB", e, DicomException.DICOM_EXCEPTION_EXT_BLOB);
    }
  }

  public void setFrameTable(long[] frames)
  {
    m_frames = frames;
  }

  public long[] getImgFrameTable()
  {
    return m_frames;
  }

  public void setLongAttrTable(HashMap2<DicomAttrTag, Long, Long> table)
  {
    m_long_attrs = table;
  }

  public HashMap2<DicomAttrTag, Long, Long> getLongAttrTable()
  {
    return m_long_attrs;
  }

  public void setOffsetTable(HashMap2<DicomAttrTag, Long, Long> table)
  {
    m_offsets = table;
  }

  public HashMap2<DicomAttrTag, Long, Long> getOffsetTable()
  {
    return m_offsets;
  }

  public void writeToFile(File file) throws DicomException
  {
    try
    {
      FileOutputStream out = new FileOutputStream(file);
      try
      {
        out.write(toBytes());
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException e)
    {
      throw new DicomException("Cannot write extension BLOB file", e, DicomException.DICOM_EXCEPTION_EXT_BLOB);
    }
  }

  public void writeToBlob(Blob blob) throws DicomException
  {
    try
    {
      byte[] bytes = toBytes();
      // JDBC Blob positions start at 1; truncating afterwards drops leftover bytes when the Blob
      // held a longer, older value.
      blob.setBytes(1, bytes);
      blob.truncate(bytes.length);
    }
    catch (IOException e)
    {
      throw new DicomException("Cannot write extension BLOB", e, DicomException.DICOM_EXCEPTION_EXT_BLOB);
    }
    catch (SQLException e)
    {
      throw new DicomException("Cannot write extension BLOB", e, DicomException.DICOM_EXCEPTION_EXT_BLOB);
    }
  }

  private byte[] toBytes() throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(MAGIC);
    out.writeInt(m_flags);
    out.writeUTF(m_sop_instance_uid);
    // A null table writes no record at all, and reading such bytes leaves the matching field null.
    if (m_frames != null)
    {
      out.writeInt(REC_FRAMES);
      out.writeInt(m_frames.length);
      for (long l : m_frames)
        out.writeLong(l);
    }
    writeTable(out, REC_LONG_ATTRS, m_long_attrs);
    writeTable(out, REC_OFFSETS, m_offsets);
    out.writeInt(REC_END);
    out.flush();
    return bytes.toByteArray();
  }

  private static void writeTable(DataOutputStream out, int id,
                                 HashMap2<DicomAttrTag, Long, Long> table) throws IOException
  {
    if (table == null)
      return;
    out.writeInt(id);
    out.writeInt(table.size());
    for (Map.Entry<DicomAttrTag, Tuple2<Long, Long>> e : table.entrySet())
    {
      // writeUTF limits each string to 65535 encoded bytes. Tag and definer are written first,
      // then length and offset, and readTable must read them in the same order.
      out.writeUTF(e.getKey().getAttrTagInHex());
      out.writeUTF(e.getKey().getDefinerName());
      out.writeLong(e.getValue().getElem1().longValue());
      out.writeLong(e.getValue().getElem2().longValue());
    }
  }

  private void read(InputStream is) throws IOException, DicomException
  {
    DataInputStream in = new DataInputStream(new BufferedInputStream(is));
    if (in.readInt() != MAGIC)
      throw new DicomException("Not an extension BLOB", DicomException.DICOM_EXCEPTION_BAD_REC);
    m_flags = in.readInt();
    m_sop_instance_uid = in.readUTF();
    while (true)
    {
      int id = in.readInt();
      if (id == REC_END)
        break;
      int count = in.readInt();
      if (id == REC_FRAMES)
      {
        m_frames = new long[count];
        for (int i = 0; i < count; i++)
          m_frames[i] = in.readLong();
      }
      else if (id == REC_LONG_ATTRS)
        m_long_attrs = readTable(in, count);
      else if (id == REC_OFFSETS)
        m_offsets = readTable(in, count);
      else
        throw new DicomException("Unknown extension BLOB record " + id, DicomException.DICOM_EXCEPTION_UNKNOWN_REC_ID);
    }
  }

  private static HashMap2<DicomAttrTag, Long, Long> readTable(DataInputStream in, int count)
    throws IOException
  {
    HashMap2<DicomAttrTag, Long, Long> table = new HashMap2<DicomAttrTag, Long, Long>();
    for (int i = 0; i < count; i++)
    {
      // Java evaluates arguments left to right, so the tag hex string is read before the definer
      // name, matching writeTable.
      DicomAttrTag tag = DicomAttrTagFactory.createDicomAttrTag(in.readUTF(), in.readUTF());
      long len = in.readLong();
      // Element 1 is the length and element 2 the offset, in the order writeTable stores getElem1
      // and getElem2.
      table.put(tag, Long.valueOf(len), Long.valueOf(in.readLong()));
    }
    return table;
  }
}
