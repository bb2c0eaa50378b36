/*
 * Parses the marker segments at the start of a JPEG stream into a decode parameter object, and
 * writes such parameters back out in two forms: a table-only JPEG stream and a compact custom
 * binary header. readHeader walks the markers from SOI up to SOS or EOI, gathering frame,
 * quantization, Huffman, restart and APP0/APP14 data. It also records APP1 and APP13 segments by
 * stream position in a marker map, which hasMarkerData and getMarkerData later expose. The last
 * input and output streams are kept in fields, and a successful read or write finishes with close,
 * which rewinds the input to the mark set by readHeader and closes the output stream it was given.
 * Instances carry state between calls: the progressive flag and the marker map are only ever added
 * to.
 */
package oracle.ord.media.jai.codec;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.image.codec.jpeg.JPEGDecodeParam;
import com.sun.image.codec.jpeg.JPEGHuffmanTable;
import com.sun.image.codec.jpeg.JPEGQTable;
import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedList;

import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.io.RWUtils;

import sun.awt.image.codec.JPEGParam;

/**
 * JPEG Header Wrapper
 *
 */
public class JPEGHeader
  {
    // JPEG Q table size
    public static final byte JPEG_QTABLESIZE                           = 64;

    //JPEG marker codes
    // start of frame markers
    public static final int M_SOF0                  = 0xc0;
    public static final int M_SOF1                  = 0xc1;
    public static final int M_SOF2                  = 0xc2;
    public static final int M_SOF3                  = 0xc3;
    public static final int M_SOF4                  = 0xc4;
    public static final int M_SOF5                  = 0xc5;
    public static final int M_SOF6                  = 0xc6;
    public static final int M_SOF7                  = 0xc7;
    public static final int M_JPG                   = 0xc8;
    public static final int M_SOF9                  = 0xc9;
    public static final int M_SOF10                 = 0xca;
    public static final int M_SOF11                 = 0xcb;
    public static final int M_SOF12                 = 0xcc;
    public static final int M_SOF13                 = 0xcd;
    public static final int M_SOF14                 = 0xce;
    public static final int M_SOF15                 = 0xcf;

    // Huffman table marker, and some segment types
    public static final int M_DHT                   = 0xc4;
    /**
     * 0xc4 and 0xcc are also the values of M_SOF4 and M_SOF12, so readHeader's switch can list
     * only one of each pair and handles those bytes as DHT and DAC segments.
     */
    public static final int M_DAC                   = 0xcc;

    // Restart Interval termination
    public static final int M_RST0                  = 0xd0;
    public static final int M_RST1                  = 0xd1;
    public static final int M_RST2                  = 0xd2;
    public static final int M_RST3                  = 0xd3;
    public static final int M_RST4                  = 0xd4;
    public static final int M_RST5                  = 0xd5;
    public static final int M_RST6                  = 0xd6;
    public static final int M_RST7                  = 0xd7;

    // Tags
    public static final int M_SOI                   = 0xd8;
    public static final int M_EOI                   = 0xd9;
    public static final int M_SOS                   = 0xda;
    public static final int M_DQT                   = 0xdb;
    public static final int M_DNL                   = 0xdc;
    public static final int M_DRI                   = 0xdd;
    public static final int M_DHP                   = 0xde;
    public static final int M_EXP                   = 0xdf;

    // APP segments
    public static final int M_APP0                  = 0xe0;
    public static final int M_APP1                  = 0xe1;
    public static final int M_APP2                  = 0xe2;
    public static final int M_APP3                  = 0xe3;
    public static final int M_APP4                  = 0xe4;
    public static final int M_APP5                  = 0xe5;
    public static final int M_APP6                  = 0xe6;
    public static final int M_APP7                  = 0xe7;
    public static final int M_APP8                  = 0xe8;
    public static final int M_APP9                  = 0xe9;
    public static final int M_APP10                 = 0xea;
    public static final int M_APP11                 = 0xeb;
    public static final int M_APP12                 = 0xec;
    public static final int M_APP13                 = 0xed;
    public static final int M_APP14                 = 0xee;
    public static final int M_APP15                 = 0xef;

    // misc markers
    public static final int M_TEM                   = 0x01;
    public static final int M_COM                   = 0xfe;

    /**
     * Byte count readHeader reads from an APP14 payload: the first five bytes are compared with
     * 'Adobe' and the byte at offset 11 is taken as the transform value.
     */
    public static final int APP14LENGTH = 12;

    /**
     * Input of the latest readHeader call, kept so close can rewind it to the mark; the write
     * methods also call close, so they rewind it too if a read happened earlier on this instance.
     */
    private SeekableStream m_ins = null;
    private OutputStream m_outs = null;
    private DebugPrinter m_debugPrinter = new DebugPrinter (3);
    /**
     * Set by readHeader when an SOF2 or SOF10 frame is seen; nothing shown clears it, so an
     * instance reused for several streams stays true after the first progressive one.
     */
    private boolean m_isProgressive = false;

    /**
     * Is the specific data stream progressive
     * @return true if the data is progressive
     */
    public boolean isProgressive ()
      {
        return m_isProgressive;
      }

    /**
     * Maps an Integer marker code to a LinkedList of JPEGMarkerData in the order the segments were
     * met; filled only from APP1 and APP13 during readHeader and never cleared here.
     */
    private HashMap m_markerMap = new HashMap();
    /**
     * Size of the JFIF part of an APP0 payload: five identifier bytes plus nine bytes of version,
     * units, densities and thumbnail size, matching createDefaultAPP0Marker.
     */
    public static final int APP0LENGTH = 14;

    /**
     * Construct a JPEG header object.
     */
    public JPEGHeader() {
      // Streams are bound only later, by readHeader or by the write methods.
      m_ins = null;
      m_outs = null;
    }

    /**
     * do the cleanup.
     */
    private void close()
      throws IOException
      {
        // Resets the header input stream to the marked position.
        if (m_ins != null)
          {
            // Rewinds only when marking works; on a stream without mark support the read position
            // stays wherever parsing stopped.
            if (m_ins.markSupported())
              m_ins.reset();
          }
        if (m_outs != null)
          {
            // This closes the stream the caller passed to writeTables or writeHeader, so nothing
            // more can be written to it afterwards; nulling the field keeps a later close from
            // closing it twice.
            m_outs.close();
            m_outs = null;
          }
      }

    /**
     * Adds a JPEGMarkerData, the marker and all its data,
     * or reference to data, to the marker hashmap.
     */
    private void addMarkerToMap(JPEGMarkerData markerData)
    {
      // Entries for the same marker accumulate, so a second APP1 is appended after the first and
      // the list stays in file order.
      Integer i = new Integer(markerData.m_marker);
      Object data = m_markerMap.get(i);
      LinkedList al = (data == null) ? (new LinkedList()) : (LinkedList)data;
      al.add(markerData);
      m_markerMap.put(i, al);
    }

    /**
     * Tells whether the associated LinkedList containing
     * all the data of a given marker exists.
     */
    public boolean hasMarkerData(int marker)
    {
      // True only once readHeader has recorded at least one segment of this marker, which in the
      // shown code means APP1 or APP13.
      return m_markerMap.containsKey(new Integer(marker));
    }

    /**
     * For a given JPEG Marker code,
     * returns the associated Linked list containing
     * all the data of that marker.
     */
    public LinkedList getMarkerData(int marker)
    {
      Object data = m_markerMap.get( new Integer(marker));
      if( data != null)
      {
        // Returns a shallow copy, so callers may add or remove list entries without changing the
        // map, but the JPEGMarkerData objects themselves are shared.
        return (LinkedList) ((LinkedList)data).clone();
      }

      // Null, not an empty list, when no segment of this marker was read.
      return null;
    }

    /**
     * writes the 2-byte marker code to the jpeg output stream.
     */
    private void writeMarker(int marker)
      throws IOException
      {
        // Every marker is the byte 0xff followed by its code byte; for example M_DQT goes out as
        // ff db.
        m_outs.write(0xff);
        m_outs.write(marker);
      }

    /**
     * writes a quantization table.
     * @return the precision of the quantization table.
     * @param quantTable
     * @param index
     */
    private int writeQTable(JPEGQTable quantTable, int index)
      throws IOException
      {
        // Both checks throw an unchecked exception, so a component mapped to a missing table
        // aborts writeTables with part of the output already written.
        if (quantTable == null) throw new RuntimeException ("Quantization table empty for component: " + index);
        int[]  table = quantTable.getTable ();
        if (table == null) throw new RuntimeException ("Quantization table empty for component: " + index);

        // Any entry above 255 forces 16-bit precision for the whole table; for example one value
        // of 300 makes every entry take two bytes.
        int precision = 0; // 8-bit precision
        for (int i = 0; i < JPEG_QTABLESIZE; i++)
          if (table[i] > 255)
            {
              precision = 1; // 16-bit precision
            }
        writeMarker (M_DQT);
        // The segment length counts itself: 0x43 is 2 + 1 + 64 for 8-bit entries, and 0x83 is 2 +
        // 1 + 128 for 16-bit ones.
        RWUtils.writeUnsignedShort (m_outs, precision > 0 ? 0x83 : 0x43);
        // Precision goes in the high nibble and the table slot in the low one; for example slot 1
        // at 16-bit precision gives 0x11.
        m_outs.write (index + (precision << 4));
        for (int i = 0; i < JPEG_QTABLESIZE; i++)
          {
            // 16-bit entries are written high byte first.
            if (precision > 0)
              m_outs.write (table[i]>>8);
            m_outs.write (table[i]&0xFF);
          }
        return precision;
      }

    /**
     * writes a Huffman Table.
     * @param huffmanTable
     * @param index
     */
    private void writeHTable(JPEGHuffmanTable huffmanTable, int index)
      throws IOException
      {
        writeMarker (M_DHT);
        // getLengths is read from index 1 to 16, so the array must hold at least 17 entries with
        // the count of codes of length n at index n, as readHeader builds it.
        short bits[] = huffmanTable.getLengths ();
        if (bits == null) throw new RuntimeException ("Null bits table in Huffman Table: " + index);
        int numSymbols = 0;
        for (int i = 1; i < 17; i++)
          numSymbols += bits[i];
        // The length is 2 for itself, 1 for the class/slot byte and 16 for the counts, plus one
        // byte per symbol; for example 12 symbols give 31.
        RWUtils.writeUnsignedShort (m_outs, numSymbols + 2 + 1 + 16);
        // The caller passes the class/slot byte directly: 0 to 3 for DC tables, 16 to 19 for AC
        // tables.
        m_outs.write(index);
        for (int i = 1; i < 17; i++)
          m_outs.write (bits[i]);
        short[] symbols = huffmanTable.getSymbols ();
        // The marker, length and counts are already written when this check fails, leaving a
        // truncated segment in the stream.
        if (symbols == null || symbols.length < numSymbols)
          throw new RuntimeException ("Error in symbols of Huffman Table: " + index);
        for (int i = 0; i < numSymbols; i++)
          m_outs.write (symbols[i]);
      }

    /**
     * Write Quantization and Hufman Tables into a separate JPEG table token.
     *
     * @param param JPEGDecodeParam Decoding Parameters
     * @param os Output Stream
     */
    public void writeTables (JPEGDecodeParam param, OutputStream os)
      throws IOException
      {
        // Produces an abbreviated stream: SOI, one DQT per quantization table that some component
        // uses, the DHT segments, then EOI, with no frame or scan segment.
        if (os == null) throw new RuntimeException ("JPEG header output stream empty");
        m_outs = os;

        writeMarker (M_SOI);
        boolean[] qTableWritten = null;

        // quantization table
        qTableWritten = new boolean [4];
        // Slots run from 0 to 3, so a component mapping outside that range throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) qTableWritten[i] = false;

        // Components sharing a slot emit it once; for example Y on slot 0 and Cb, Cr on slot 1
        // give two DQT segments, and zero components give none.
        for (int i = 0; i < param.getNumComponents (); i++)
          {
            int qt = param.getQTableComponentMapping (i);
            if (!qTableWritten[qt])
              {
                qTableWritten[qt] = true;
                writeQTable (param.getQTable (qt), qt);
              }
          }

        // write Huffman table if present. DC table then same table's AC table.
        for (int i = 0; i < 4; i++)
          {
            // Each slot emits its DC table before its AC one, and the AC slot byte adds 16, which
            // sets the class bit readHeader tests with 0x10. Null tables are skipped, and unlike
            // the DQT loop all four slots are written whether or not a component refers to them.
            JPEGHuffmanTable ht = param.getDCHuffmanTable (i);
            if ((ht) != null)
              writeHTable(ht, i);
            ht = param.getACHuffmanTable (i);
            if (ht != null)
              writeHTable (ht, i + 16);
          }

        // Marks end of image: EOI
        writeMarker (M_EOI);
        // Closes os, and rewinds the input if this instance has read a header.
        close();
      }

    /**
     * Write the JPEG Decode Param information into a JPEG Header token.
     *
     * @param param JPEGDecodeParam Decoding Parameters.
     * @param os Output Stream.
     */
    public void writeHeader(JPEGDecodeParam param, OutputStream os)
      throws IOException
      {
        // A null param returns before anything is written and without close, so os is left open on
        // that path.
        if (param == null)
          return;
        if (os == null) throw new RuntimeException ("JPEG header output stream empty");
        m_outs = os;

        // This layout belongs to this class and is not JPEG: fields follow in this fixed order
        // with no marker or tag, so any reader must consume them in exactly the same order.
        RWUtils.writeUnsignedShort (m_outs, param.getHeight ());
        RWUtils.writeUnsignedShort (m_outs, param.getWidth ());
        m_outs.write (param.getEncodedColorID ());
        m_outs.write (param.getNumComponents ());
        int imageInfo = 1;
        int tableInfo = 1;
        if (!param.isImageInfoValid ()) imageInfo = 0;
        if (!param.isTableInfoValid ()) tableInfo = 0;
        // One byte holds both validity flags, image info in the high nibble and table info in the
        // low one: 0x11 when both are valid, 0x01 when only the tables are.
        m_outs.write ((imageInfo << 4) | tableInfo);
        RWUtils.writeUnsignedShort (m_outs, param.getRestartInterval ());
        m_debugPrinter.print ("Basic info written");
        // Each of the four quantization slots starts with a count byte: 0 for an empty slot,
        // otherwise 64 followed by 64 entries of two bytes each, whatever the table's original
        // precision.
        for (int i = 0; i < 4; i++)
          {
            JPEGQTable qTable = param.getQTable (i);
            if (qTable == null)
              {
                m_outs.write (0);
              } else
                {
                  int[] table = qTable.getTable ();
                  if (table == null)
                    {
                      m_outs.write (0);
                    } else
                      {
                        m_outs.write (JPEG_QTABLESIZE);
                        for (int j = 0; j < JPEG_QTABLESIZE; j++)
                          RWUtils.writeUnsignedShort (m_outs, table[j]);
                      }
                }
          }
        for (int i = 0; i < 4; i++)
          {
            JPEGHuffmanTable dcTable = param.getDCHuffmanTable (i);
            JPEGHuffmanTable acTable = param.getACHuffmanTable (i);
            // A slot is written only when both its DC and AC tables exist; if only one is present,
            // the slot is recorded as empty and that table is not written.
            if (dcTable == null || acTable == null)
              {
                m_outs.write (0);
              } else
                {
                  m_outs.write (1);  // indicate that there are huffman tables
                  short[] lengths = dcTable.getLengths ();
                  // Arrays are written whole with a two-byte count first, index 0 of the lengths
                  // included, so a 17-entry lengths array and 12 symbols take 2 + 17 and 2 + 12
                  // bytes; write keeps only the low byte of each entry.
                  RWUtils.writeUnsignedShort (m_outs, lengths.length);
                  for (int j = 0; j < lengths.length; j++)
                    m_outs.write (lengths[j]);
                  short[] symbols = dcTable.getSymbols ();
                  RWUtils.writeUnsignedShort (m_outs, symbols.length);
                  for (int j = 0; j < symbols.length; j++)
                    m_outs.write (symbols[j]);
                  lengths = acTable.getLengths ();
                  RWUtils.writeUnsignedShort (m_outs, lengths.length);
                  for (int j = 0; j < lengths.length; j++)
                    m_outs.write (lengths[j]);
                  symbols = acTable.getSymbols ();
                  RWUtils.writeUnsignedShort (m_outs, symbols.length);
                  for (int j = 0; j < symbols.length; j++)
                    m_outs.write (symbols[j]);
                }
          }
        // For each component: the quantization slot, then the DC and AC Huffman slots packed as
        // nibbles, then the horizontal and vertical subsampling packed the same way; for example
        // DC 0 and AC 1 give 0x01, and each nibble holds 0 to 15.
        for (int i = 0; i < param.getNumComponents (); i++)
          {
            m_outs.write (param.getQTableComponentMapping (i));
            int dcid = param.getDCHuffmanComponentMapping (i);
            int acid = param.getACHuffmanComponentMapping (i);
            m_outs.write ((dcid << 4) | acid);
            int hCF  = param.getHorizontalSubsampling (i);
            int vCF = param.getVerticalSubsampling (i);
            m_outs.write ((hCF << 4) | vCF);
          }
        // Marker Parameters
        byte[][] data = null;
        int marker = 0;
        // Seventeen marker slots follow, APP0 through APP15 and then COM; each is a two-byte entry
        // count, then for each entry a two-byte length and its bytes, with a null entry written as
        // length 0 and an absent marker as count 0.
        for (int i = 0; i < 17; i++)
          {
            if (i < 16) marker = M_APP0 + i; // 0xe0 to 0xef are reserved for app markers
            else marker = M_COM;
            data = param.getMarkerData (marker);
            if (data == null)
              RWUtils.writeUnsignedShort (m_outs, 0);
            else
              {
                RWUtils.writeUnsignedShort (m_outs, data.length);
                for (int j = 0; j < data.length; j++)
                  {
                    if (data[j] == null)
                      RWUtils.writeUnsignedShort (m_outs, 0);
                    else
                      {
                        RWUtils.writeUnsignedShort (m_outs, data[j].length);
                        for (int k = 0; k < data[j].length; k++)
                          m_outs.write (data[j][k]);
                      }
                  }
              }
          }
        // Closes os, as writeTables does.
        close();
      }

    /**
     * Read the JFIF/JPEG header from the input stream and return JPEGParam
     */
    public JPEGDecodeParam readHeader(InputStream is)
      throws IOException
      {
        // The locals gather everything seen before the loop ends, and JPEGParam is built only
        // afterwards, so segment order matters only in that SOS needs an earlier SOF.
        boolean done = false;
        int marker;
        int length;
        int width = 0, height = 0;
        int numComponents = 0;
        JPEGHuffmanTable[] dcHuffTables = new JPEGHuffmanTable[4];
        JPEGHuffmanTable[] acHuffTables = new JPEGHuffmanTable[4];
        JPEGQTable[] qTables = new JPEGQTable[4];
        byte[] app0Marker = new byte[0];
        int restartIntv = 0;
        // Each component row holds six values: id, horizontal and vertical sampling factors and
        // quantization slot from SOF, then DC and AC Huffman slots from SOS.
        int[][] componentParams = new int[0][0];
        int remainingLength = 0;
        short[] lengths = null;
        short[] symbols = null;
        int index, precision, i;
        int aCbValue = 255;
        byte adobeTransform = 0;
        int horizontalSF, verticalSF;
        int colorID = 0;
        boolean isJFIF;

        // flags
        boolean sofSeen = false;
        boolean hasJFIF = false;
        boolean hasAdobeApp14Marker = false;
        boolean hasQTables = false;
        boolean hasHuffTables = false;
        boolean hasRestartIntv = false;
        boolean hasScanData = false;

        // The argument must be a SeekableStream or the cast throws ClassCastException; the type is
        // needed for getFilePointer when APP1 and APP13 positions are recorded.
        m_ins = (SeekableStream)is;
        // The mark at the start lets close rewind the stream to the SOI after a successful parse.
        if (m_ins.markSupported())
          m_ins.mark(3000);

        m_debugPrinter.print("Start to read JPEG Header...");
        JPEGParam jparam;
        try
          {
            // first two bytes should be SOI
            int b1 = m_ins.readUnsignedByte();
            int b2 = m_ins.readUnsignedByte();
            // Anything other than ff d8 as the first two bytes is rejected before any segment is
            // read.
            if(b1 != 0xff || b2 != M_SOI)
                throw new ImageFormatException("Image is not in JPEG format");

            // extract information for the header, until EOI or SOS
            while ((!done) & (!hasScanData))
            {
              // search for marker prefix, which is a byte of 0xff
              marker = 0;
              // Bytes before an 0xff are discarded and runs of 0xff fill bytes collapse, so ff ff
              // ff db is read as DQT; an ff 00 pair is byte stuffing and restarts the search.
              while (marker != 0xff)
                marker = m_ins.readUnsignedByte();
              // skip repeated 0xff bytes
              while (marker == 0xff)
                marker = m_ins.readUnsignedByte();
              // a zero after the prefix is not a marker, keep searching
              if (marker == 0x00)
                continue;
              m_debugPrinter.print("Marker: "+Integer.toHexString(marker));
              // now parse the markers and process them
              switch(marker)
              {
                // RST and TEM markers don't have a length
                case M_TEM :
                // Standalone markers carry no length field, so nothing more is read for them.
                case M_RST0 :     case M_RST1 :
                case M_RST2 :     case M_RST3 :
                case M_RST4 :     case M_RST5 :
                case M_RST6 :     case M_RST7 :
                  break;

                // Start of Frame markers
                case M_SOF0: // huffman-based baseline DCT
                case M_SOF1: // extended sequential DCT
                case M_SOF2: // progressive DCT
                case M_SOF3: // lossless
                case M_SOF5: // differential sequential DCT
                case M_SOF6:
                case M_SOF7:
                case M_SOF9: // arithmetic-based sequential
                case M_SOF10: // progressive DCT
                case M_SOF11: // lossless
                case M_SOF13:
                case M_SOF14:
                case M_SOF15:
                  // Only SOF codes that do not coincide with the DHT or DAC values appear here,
                  // and a second frame header is rejected.
                  if (sofSeen)
                      throw new ImageFormatException("SOF duplicated");

                  // SOF2 and SOF10 are progressive
                  if ((marker == M_SOF2) | (marker == M_SOF10))
                      m_isProgressive = true;

                  // The frame length covers its own two bytes, precision, height, width and count
                  // (8 bytes) plus three bytes per component; for example three components need a
                  // length of 17.
                  length = m_ins.readUnsignedShort();
                  m_ins.readUnsignedByte (); // sample precision
                  height = m_ins.readUnsignedShort();
                  width = m_ins.readUnsignedShort();
                  numComponents = m_ins.readUnsignedByte();

                  // subtract misc. fields
                  length -= 8;
                  if ((height < 0) | (width < 0) | (numComponents < 0))
                      throw new ImageFormatException("Empty image");
                  if (length != (numComponents * 3))
                      throw new ImageFormatException("Bad length in SOF header");

                  // read in the component parameters
                  componentParams = new int[numComponents][6];
                  // Each component entry is an id byte, a byte with the horizontal factor in the
                  // high nibble and the vertical one in the low nibble (0x21 means 2 by 1), and a
                  // quantization slot byte.
                  for (i = 0; i < numComponents; i++)
                  {
                    componentParams[i] = new int[6];
                    componentParams[i][0] = m_ins.readUnsignedByte();
                    aCbValue = m_ins.readUnsignedByte ();
                    horizontalSF = (aCbValue >> 4) & 0xf;
                    verticalSF = aCbValue & 0xf;
                    componentParams[i][1] = horizontalSF;
                    componentParams[i][2] = verticalSF;
                    componentParams[i][3] = m_ins.readUnsignedByte();
                  }
                  sofSeen = true;
                  break;

                // Huffman table
                case M_DHT:
                  // A DHT segment may pack several tables; each costs 17 bytes (class/slot byte
                  // and 16 counts) plus its symbol count, so a length field of 31 holds one table
                  // with 12 symbols.
                  length = m_ins.readUnsignedShort();
                  if (length < 2)
                    throw new ImageFormatException("Bad block length in DHT marker");
                  length -= 2;

                  // read in the Huffman tables
                  lengths = new short[17];
                  // lengths follows the layout writeHTable reads: index 0 is zero and indexes 1 to
                  // 16 hold code counts; symbols has room for 256 entries.
                  symbols = new short[256];
                  while (length > 0)
                  {
                    // there are (n + 1) tables in this block if length left > 0
                    int count = 0;
                    index = m_ins.readUnsignedByte();
                    lengths[0] = 0;
                    for (i = 1; i < 17; i++)
                    {
                      lengths[i] = (short)m_ins.readUnsignedByte();
                      count += lengths[i];
                    }
                    // The symbol count must fit both the 256-entry buffer and what is left of the
                    // segment.
                    length -= 17;

                    // check if sufficient length left
                    if ((count > 256) | (count > length))
                      throw new ImageFormatException("Error in Huffman table");

                    // set up symbols
                    for (i = 0; i < count; i++)
                        symbols[i] = (short)m_ins.readUnsignedByte();
                    length -= count;

                    // initialize the table
                    if ((index & 0x10) != 0)
                    {
                        // Bit 0x10 marks an AC table, and removing it leaves the slot, which must
                        // be 0 to 3 for either class; for example 0x11 is AC slot 1.
                        index -= 16;
                        if ((index < 0) | (index >= 4))
                            throw new ImageFormatException("Huffman table index error");
                        acHuffTables[index] = new JPEGHuffmanTable(lengths, symbols);
                    }
                    else
                    {
                      if ((index < 0) | (index >= 4))
                        throw new ImageFormatException("Huffman table index error");
                      dcHuffTables[index] = new JPEGHuffmanTable(lengths, symbols);
                    }
                  }
                  hasHuffTables = true;
                  break;

                  // Arithmetic table
                case M_DAC : // arithmetic conditioning is skipped
                    // skip over length
                    length = m_ins.readUnsignedShort();
                    if (length < 2)
                        throw new ImageFormatException("Bad block length in DAC marker");
                    // Arithmetic conditioning data is skipped and not kept.
                    m_ins.skip(length - 2);
                    break;

                case M_SOI : // a second SOI is an error
                    throw new ImageFormatException("SOI duplicated");

                case M_EOI : // EOI can occur without an SOS
                    // Stopping at EOI means no scan was seen, and this later marks the image info
                    // invalid.
                    done = true;
                    break;

                case M_SOS  : // SOS should always be last
                    // SOS ends parsing; its component list fills the DC and AC slot columns by
                    // position, not by matching the selector byte against the SOF ids.
                    if (!sofSeen) throw new ImageFormatException("no SOF marker found");

                    length = m_ins.readUnsignedShort();
                    // Here remainingLength is the scan's component count, which may not exceed the
                    // SOF component count.
                    remainingLength = m_ins.readUnsignedByte();
                    if (remainingLength > componentParams.length)
                        throw new ImageFormatException("Bad component count in SOS marker");
                    for (i = 0; i < remainingLength; i++)
                    {
                        m_ins.readUnsignedByte();
                        aCbValue = m_ins.readUnsignedByte();
                        componentParams[i][4] = (aCbValue >> 4) & 0xf;
                        componentParams[i][5] = aCbValue & 0xf;
                    }
                    // The header length is 2 + 1 + 2 per component + 3, so 12 for three
                    // components; the trailing three bytes are not read, and close rewinds the
                    // stream when marking is supported.
                    if (length != (remainingLength *2 + 6))
                        throw new ImageFormatException("Bad block length in SOS marker");
                    hasScanData = true;
                    break;

                // Quantization table
                case M_DQT :
                  length = m_ins.readUnsignedShort();
                  if (length < 2)
                      throw new ImageFormatException("Bad block length in DQT marker");
                  // Each table is one precision/slot byte plus 64 entries of one byte (8-bit) or
                  // two bytes (16-bit), so a length field of 67 holds one 8-bit table and 132
                  // holds two.
                  length -= 2;

                  // read in the quantization tables
                  //  This is a fixed size by JPEG specs
                  int[] table = new int[JPEG_QTABLESIZE];
                  while (length > 0)
                    {
                      aCbValue = m_ins.readUnsignedByte();

                      // table precision: 0 is 8-bit, otherwise 16-bit
                      precision = aCbValue >> 4;

                      index = aCbValue & 0x0f;

                      // Only slots 0 to 3 are accepted, matching the four-entry qTables array.
                      if (index >= 4)
                        throw new ImageFormatException("Quantization table error");
                      for (i = 0; i < JPEG_QTABLESIZE; i++)
                      {
                        if (precision == 0)
                          table [i] = m_ins.readUnsignedByte();
                        else
                          table[i] = m_ins.readUnsignedShort();
                      }
                      qTables[index] = new JPEGQTable(table);
                      // Subtracts 65 for an 8-bit table and 129 for a 16-bit one.
                      length -= JPEG_QTABLESIZE + 1;
                      if (precision != 0)
                        length -= JPEG_QTABLESIZE;
                    }
                    hasQTables = true;
                    break;

                // Restart Interval
                case M_DRI :
                    // DRI has a fixed length field of 4: its own two bytes plus the two-byte
                    // interval.
                    if (m_ins.readUnsignedShort() != 4)
                        throw new ImageFormatException("Error in DRI marker length");
                    restartIntv = m_ins.readUnsignedShort();
                    hasRestartIntv = true;
                    break;

                // APP0 Marker
                case M_APP0 :
                    // A payload needs at least 14 bytes to be tested as JFIF; shorter payloads are
                    // skipped unread.
                    length = m_ins.readUnsignedShort();
                    length -= 2;
                    if (length < 0)
                      throw new ImageFormatException("Bad block length in APP0 marker");
                    if (length >= APP0LENGTH)
                    {
                      // check for JFIF markers
                      isJFIF = true;
                      // Compares the first five bytes with J, F, I, F and a zero byte, stopping at
                      // the first mismatch.
                      for (i = 0; i < 5; i++)
                      {
                        // note the JFIF id is null terminated
                        if (m_ins.readUnsignedByte() != m_JFIFId[i])
                        {
                          isJFIF = false;
                          break;
                        }
                      }
                      // On a mismatch at position i, i + 1 bytes were consumed, so a wrong first
                      // byte costs one. After a match the default marker is built and bytes 5 to
                      // 13 overwrite its tail, so the kept array holds the file's own version,
                      // units, densities and thumbnail size.
                      if (!isJFIF)
                        length -= i + 1;
                      else
                      {
                        app0Marker = createDefaultAPP0Marker();
                        for(i = 5; i < APP0LENGTH; i++)
                          app0Marker[i] = (byte)m_ins.readUnsignedByte();
                        length -= APP0LENGTH;
                        hasJFIF = true;
                      }
                    }
                    // Whatever remains of the payload, such as thumbnail data, is skipped.
                    m_ins.skip(length);
                    break;
                // APP1 and APP13 Meta data
                case M_APP1  :
                case M_APP13 :
                    // save all the marker data, in the linked list.. get it later
                    length = m_ins.readUnsignedShort ();
                    length -= 2;
                    if (length < 0)
                      throw new ImageFormatException ("Bad block length in APP marker "+
                                                      Integer.toHexString (marker));
                    // Only the marker, the stream, the payload start just after the length field,
                    // and the payload length are recorded; skip then moves past the payload, so
                    // its bytes are not read here.
                    JPEGMarkerData app1MarkerData = new JPEGMarkerData(marker, m_ins, m_ins.getFilePointer (), length);
                    addMarkerToMap(app1MarkerData);
                    m_ins.skip(length);
                    break;
                case M_APP14 :
                    // APP14 Marker for Adobe JPEG extension
                    length = m_ins.readUnsignedShort();
                    length -= 2;
                    // Payloads shorter than 12 bytes are skipped without checking the identifier.
                    byte[] app14Marker = new byte[APP14LENGTH];
                    if (length >= APP14LENGTH)
                    {
                        for (i = 0; i < APP14LENGTH; i++)
                          app14Marker[i] = (byte)m_ins.readUnsignedByte();
                        length -= APP14LENGTH;
                        // Only the first five bytes are tested; byte 11 holds the transform value
                        // that later selects the color id.
                        if ((app14Marker[0] == 'A') &&
                        (app14Marker[1] == 'd') &&
                        (app14Marker[2] == 'o') &&
                        (app14Marker[3] == 'b') &&
                        (app14Marker[4] == 'e'))
                          {
                            hasAdobeApp14Marker = true;
                            // the transform field, used only if
                            // hasAdobeApp14Marker is true.
                            adobeTransform = app14Marker[11];
                          }
                    }
                    // length is negative only when the length field is below 2.
                    if (length > 0)
                        m_ins.skip(length);
                    else if (length < 0)
                      throw new ImageFormatException ("Bad block length in APP14 marker");
                    break;

                // APP2..APP15
                case M_APP2 :     case M_APP3 :
                case M_APP4 :     case M_APP5 :
                case M_APP6 :     case M_APP7 :
                case M_APP8 :     case M_APP9 :
                case M_APP10 :    case M_APP11 :
                case M_APP12 :    case M_APP15 :
                case M_COM :
                // skip any other marker by its length
                default:
                  // Every marker without its own case, including COM and the remaining APP codes,
                  // is skipped using its length field, which must count at least its own two
                  // bytes.
                  length = m_ins.readUnsignedShort();
                  if (length < 2)
                      throw new ImageFormatException("Bad block length in marker " + Integer.toHexString(marker));

                  m_ins.skip(length-2);
                  break;
              } // end of switch
            } // end of while
            // The color id is derived from the number of components,
            // the JFIF and Adobe APP14 markers and the component ids.
            m_debugPrinter.print("Getting the colorID...");
            // The color id is chosen by component count: one component gives 1, and counts other
            // than 1, 3 and 4 leave it at 0.
            switch(numComponents)
            {
              case 1 :  colorID = 1;
              break;
              case 3 :
                // For three components a JFIF APP0 wins and gives 3. Otherwise an Adobe transform
                // of 0 gives 2 and any other value 3. Without either marker the component ids
                // decide: 1, 2, 3 give 3; 'R', 'G', 'B' give 2; 'Y', 'C', 'c' give 5; anything
                // else gives 3.
                if (hasJFIF)
                  colorID = 3;
                else if (hasAdobeApp14Marker)
                {
                  switch (adobeTransform)
                  {
                    case 0 :
                    colorID = 2;
                    break;
                    case 1 :
                    colorID = 3;
                    break;
                    default :
                    colorID = 3; // should not occur according to the spec
                  }
                }
                else
                {
                  int cid1 = componentParams[0][0];
                  int cid2 = componentParams[1][0];
                  int cid3 = componentParams[2][0];
                  if ((cid1 == 0x01) && (cid2 == 0x02) && (cid3 == 0x03))
                  {
                  colorID = 3;
                }
                else if ((cid1 == 'R') && (cid2 == 'G') && (cid3 == 'B'))
                {
                  colorID = 2;
                }
                else if ((cid1 == 'Y') && (cid2 == 'C') && (cid3 == 'c'))
                {
                  colorID = 5;
                }
                else
                  colorID = 3;
                }
                break;
              case 4 :
                // For four components an Adobe transform of 0 gives 4 and any other value gives
                // 11; without APP14 the result is 4 whatever the component ids are.
                if (hasAdobeApp14Marker)
                {
                  switch (adobeTransform)
                  {
                  case 0 :
                    colorID = 4;
                    break;
                  case 2 :
                    colorID = 11;
                    break;
                  default :
                    colorID = 11; // should not occur according to the spec
                    }
                  }
                else
                  {
                    int cid1 = componentParams[0][0];
                  int cid2 = componentParams[1][0];
                  int cid3 = componentParams[2][0];
                  int cid4 = componentParams[3][0];
                  int componentColorID;
                  if ((cid1 == 0x01) && (cid2 == 0x02) &&  (cid3 == 0x03) && (cid4 == 0x04))
                  {
                  componentColorID = 7;
                }
                else if ((cid1 == 'R') && (cid2 == 'G') && (cid3 == 'B') && (cid4 == 'A'))
                {
                  componentColorID = 6;
                }
                else if ((cid1 == 'Y') && (cid2 == 'C') && (cid3 == 'c') && (cid4 == 'A'))
                {
                  componentColorID = 10;
                }
                else
                  componentColorID = 4;
                // the component ids do not change the color id
                colorID = 4;
              }
            }

            // The setters below fill the JPEGParam from what the loop gathered.
            jparam = new JPEGParam(colorID, numComponents);
            if(hasJFIF == true)
              jparam.setMarkerData(JPEGHeader.M_APP0, new byte[][] {app0Marker});

            for (i = 0; i < 4; i++)
            {
              // Slots the file did not define are passed as null entries from the arrays.
              if (hasHuffTables == true)
              {
                jparam.setACHuffmanTable(i, acHuffTables[i]);
                jparam.setDCHuffmanTable(i, dcHuffTables[i]);
              }
              if (hasQTables == true)
                jparam.setQTable(i, qTables[i]);
            }
            // Image info counts as valid only when parsing reached SOS rather than EOI.
            if(done == true)
              jparam.setImageInfoValid(false);
            else
              jparam.setImageInfoValid(true);
            // image w,h and sampling factor information
            if (sofSeen)
            {
              jparam.setWidth(width);
              jparam.setHeight(height);

              // find the maximum sampling factors over all components
              int cMaxHSF = 0, cMaxVSF = 0;
              // Subsampling is relative to the largest factor: Y at 2x2 with Cb and Cr at 1x1
              // gives 1 for Y and 2 for each chroma component, and integer division truncates, so
              // 3 over 2 gives 1.
              for (i = 0; i < numComponents; i++)
              {
                if (componentParams[i][1] > cMaxHSF)
                  cMaxHSF = componentParams[i][1];
                if (componentParams[i][2] > cMaxVSF)
                  cMaxVSF = componentParams[i][2];
              }
              // This zero check runs before the division in the next loop, so that loop never
              // divides by zero.
              if (numComponents != 0)
                if ( ((cMaxHSF == 0) || (cMaxVSF == 0)) )
                  throw new ImageFormatException ("JPEG Param, 0 sub_sample factors");
              // each component's subsampling is the maximum factor divided by its own: 1 for full size
              for (i = 0; i < numComponents; i++)
              {
                if ((componentParams[i][1] == 0) || (componentParams[i][2] == 0))
                  throw new ImageFormatException ("JPEG Param, 0 sub_sample factors");
                jparam.setQTableComponentMapping(i, componentParams [i][3]);
                jparam.setHorizontalSubsampling(i, cMaxHSF / componentParams [i][1]);
                jparam.setVerticalSubsampling(i, cMaxVSF / componentParams [i][2]);
                // DC and AC slot mappings are set only when an SOS supplied them.
                if (hasScanData == true)
                {
                  jparam.setDCHuffmanComponentMapping(i, componentParams[i][4]);
                  jparam.setACHuffmanComponentMapping(i, componentParams[i][5]);
                }
              }
            }
            if (hasRestartIntv == true)
              jparam.setRestartInterval(restartIntv);
          } catch (ImageFormatException ife)
            {
              // Format errors are logged and rethrown without close, so the input is not rewound
              // on that path.
              m_debugPrinter.print (ife);
              throw ife;
            }

        // do the cleanup
        close();
        return jparam;
      }

    /**
     * Builds a fresh 14-byte JFIF APP0 payload: the identifier with its zero terminator, version
     * 1.1, density units 0, a 1 by 1 density and no thumbnail; readHeader uses it as the base for
     * the values it reads.
     */
    public static byte[] createDefaultAPP0Marker ()
      {
        byte[] app0Marker = new byte [APP0LENGTH];
        // construct the marker
        app0Marker[0] = (byte)'J';
        app0Marker[1] = (byte)'F';
        app0Marker[2] = (byte)'I';
        app0Marker[3] = (byte)'F';
        app0Marker[4] = 0;
        app0Marker[5] = 0x01; // major version
        app0Marker[6] = 0x01; // minor version
        app0Marker[7] = 0x00; // density units
        app0Marker[8] = 0x00; // horizontal pixel density
        app0Marker[9] = 0x01; // horizontal pixel density
        app0Marker[10] = 0x00; // vertical pixel density
        app0Marker[11] = 0x01; // vertical pixel density
        app0Marker[12] = 0x00; // optional thumbnail image width
        app0Marker[13] = 0x00; // optional thumbnail image height
        return app0Marker;
      }

    /**
     * JFIF identifier of the APP0 marker
     */
    private static final int[] m_JFIFId = new int[] {'J','F','I','F','\0'};
}
