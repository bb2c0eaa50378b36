package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrTagFactory;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.ds.DicomDataSet;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.util.DicomUtil;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class represents a Sequence data type.
 *
 */
public class DicomDtSQ extends DicomDt
{
  /**
   * Logging goes through a lazy wrapper so message text is built only when the level is enabled.
   */
  private static LazyLogger s_log = new LazyLogger(
                 Logger.getLogger("oracle.ord.dicom.dt.DicomDtSQ"));

  // value to indicate it is a variable sequence.
  private static final long VAR_LEN_INDICATOR = DicomAttrValue.VAR_LEN_INDICATOR;
  // default item numbers
  private static final int DEFAULT_ITEMS_NUM = 5;

  // XML Tag for sequence item
  private static final String XML_ELEM_ITEM = "ITEM";

  // private member data
  // number of items
  private int m_item_count = 0;

  // initialize
  private void init()
  {
    // m_count is 1 for any valid sequence; the number of items is kept separately in m_item_count.
    m_dtType = SQ;
    m_type = DT_OBJECT;
    m_defLength = 0;
    m_valid = false;
    m_count = 0;
    m_item_count = 0;
    return;
  }

  // constructor
  public DicomDtSQ()
  {
    init();
    m_data = new DicomDataSet[DEFAULT_ITEMS_NUM];
  }

  /**
   * Constructor. 
   * @param value the value to construct the type
   */
  public DicomDtSQ(Object value)
  {
    init();
    // The caller's array is used as it is, and its full length is taken as the item count, so
    // every slot must hold a data set.
    m_data = (DicomDataSet[])value;
    m_item_count = ((DicomDataSet[])value).length;
    m_count = 1;
    m_valid = true;
  }

  // implement Comparable
  public int compareTo(Object another) 
  {
    // not implemented
    throw new DicomRuntimeException("not implemented", DicomException.DT_ASSERTION_ERROR);
  }

  // judge if the DT contains the index-th item in a sequence. 
  public boolean contains(int index,UserAttrTag.TAG_FIELD field)
  {
    if (!m_valid || m_count == 0) 
      return false;
    // for single-valued data
    if (index >= m_item_count) 
      return false;
    // for realms
    if (field == UserAttrTag.TAG_FIELD.NONE) 
     return true;
    // For an existing item, only these four fields count as present; any other field value is
    // treated as an unreachable path.
    if (field == UserAttrTag.TAG_FIELD.NumEntry || field == UserAttrTag.TAG_FIELD.ByteLength || 
        field == UserAttrTag.TAG_FIELD.ByteOffset || field == UserAttrTag.TAG_FIELD.VR) 
     return true;
    throw new DicomAssertion("Invalid code path", DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  // judge if the DT is empty. 
  public boolean notEmpty(int index,UserAttrTag.TAG_FIELD field)
  {
    if (!contains(index, field)) 
      return false;
    // An empty item still counts as not empty for the four fields above, since they can describe
    // it without any entries.
    if (((DicomDataSet[])m_data)[index] == null) 
      return false;
    if (((DicomDataSet[])m_data)[index].size() > 0) 
      return true;
    // for realms
    if (field == UserAttrTag.TAG_FIELD.NONE)
      return false;
    if (field == UserAttrTag.TAG_FIELD.NumEntry || field == UserAttrTag.TAG_FIELD.ByteLength || 
        field == UserAttrTag.TAG_FIELD.ByteOffset || field == UserAttrTag.TAG_FIELD.VR) 
     return true;
    return false;
  }

  // judge if the DT is empty.
  public boolean notEmpty()
  {
    if (!m_valid || m_count == 0) 
      return false;
    // empty if no data at all
    boolean empty = true;
    // The scan stops at the first item that has entries; it reads only the first m_item_count
    // slots of the backing array.
    for (int i=0; i<m_item_count && empty; i++) {
      if (((DicomDataSet[])m_data)[i].size() > 0)
        empty = false;
    }
    return (!empty);
  }

  /**
   * Get the value in binary format.
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public byte[] getAsBytes()
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the value as an array of short integer numbers.
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public short[] getAsShorts()
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the value as an array of integer numbers.
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public int[] getAsInts()
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the value as an array of 64-bit long integer numbers.
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public long[] getAsLongs()
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the value as an array of float numbers.
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public float[] getAsFloats()
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the value as an array of double numbers.
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public double[] getAsDoubles()
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the index-th item as an integer number. 
   * @param index the index of the item
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public int getAsInt(int index) 
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the index-th item as an 64-bit integer number. 
   * @param index the index of the item
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public long getAsLong(int index) 
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the index-th item as a float number. 
   * @param index the index of the item
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public float getAsFloat(int index) 
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the index-th item as a double number. 
   * @param index the index of the item
   * @exception DicomRuntimeException always; this method is invalid for this data type.
   */
  public double getAsDouble(int index) 
  {
    throw new DicomRuntimeException(new ClassCastException(), 
                                  DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Get the stored values in text strings.
   * @return an array of string representations.
   */
  public String[] getAsStrings() 
  {
    String []s = new String[1];
    s[0] = getAsString(0);
    return s;
  }

  /**
   * Get the string representation for the index-th item.
   * @param index the index of the item to get
   * @return the string representation for the index-th item.
   */
  public String getAsString(int index)
  {
    // Valid indexes run from 0 to m_item_count-1; an empty sequence has no valid index.
    assertIndex(0,m_item_count-1,index,"getAsString");
    return "<ITEM>" + 
           ((DicomDataSet[])m_data)[index].toString() + 
           "</ITEM>";
  }

  /**
   * Merge all data from another DT into this DT.
   * This method simply appends items from another DT into this one.
   * @param adt another DT to be merged.
   * @return true on success, false on failure.
   */
  public boolean merge(DicomDt adt)
  {
    try {
      DicomDtSQ another = (DicomDtSQ)adt;
      if (!m_valid || !another.isValid() || m_dtType != another.getDtType()) 
        return false;
      DicomDataSet[] mySet = (DicomDataSet[])m_data;
      DicomDataSet[] anotherSet = (DicomDataSet[])another.m_data;
      // A new array sized to both counts holds the merged items. The other sequence's item objects
      // are shared, not copied.
      DicomDataSet[] newSet = new DicomDataSet[m_item_count+another.m_item_count];
      for (int i=0; i<m_item_count; i++) newSet[i] = mySet[i];
      for (int i=0; i<another.m_item_count; i++) 
        newSet[m_item_count+i] = anotherSet[i];
      m_item_count += another.m_item_count;
      m_data = newSet;
    }
    catch (ArrayIndexOutOfBoundsException e) {
      throw new DicomAssertion(e, DicomException.DT_ASSERTION_ERROR);
    }
    catch (ClassCastException e) {
      throw new DicomAssertion(e, DicomException.DT_ASSERTION_ERROR);
    }
    return true;
  }

  /**
   * Read data from a DICOM input stream. It will read in all data items in the sequence.
   * @param in the input stream
   * @param len the value-length of the data
   * @exception DicomException on failure
   */
  public void read(DicomInputStream in, long len) throws DicomException 
  {
    readSequence(in,len);
  }

  /**
   * Not supported for this data type; always throws.
   * @param in the DICOM input stream
   * @param index the index of the item
   * @exception DicomException on failure
   */
  public void read(DicomInputStream in, int index) throws DicomException 
  {
    throw new DicomAssertion("wrong code path", DicomException.DICOM_EXCEPTION_ASSERTION);
  }

  /*
   * Get the number of items in the SQ.
   *
   * @return the number of the items in the Sequence
   */
  public int getNumEntry() 
  {
    return m_valid?m_item_count:0;
  }

  /*
   * Get the index-th item in the SQ.
   *
   * @param index the index of the item to get
   * @return the data set of the index-th item, starting from 1-st. 
   * @exception DicomException on failure
   */
  public DicomDataSet getDataSet(int index) 
    throws DicomException
  {
    if (index < 1 || index > m_item_count) 
      throw new DicomException("invalid Sequence item number", 
                               DicomException.DICOM_EXCEPTION_LOCATOR_PATH_INUM);
    return ((DicomDataSet[])m_data)[index-1];
  }

  // SQ values cannot be read from a string
  public void read(String s) throws DicomException
  {
    throw new DicomRuntimeException("wrong code path, SQ type cannot be constructed from String", DicomException.DT_CLASS_CAST_EXCEPTION);
  }

  /**
   * Read data from a DICOM input stream. It will read in all data items in the sequence.
   * @param in the input stream
   * @param len the value-length of the data
   * @exception DicomException on failure
   */
 public void readSequence(DicomInputStream in, long len) throws DicomException
  {
    readOrSkipSequence(in, len, true);
  }

 /**
   * Skip the sequence on the DICOM input stream. 
   * @param in the input stream to read from
   * @param len the value-length of the data
   * @exception DicomException on failure
   */
 public void skipSequence(DicomInputStream in, long len) throws DicomException
  {
   readOrSkipSequence(in, len, false);
  }

 private void readOrSkipSequence(DicomInputStream in, long len, boolean read)
    throws DicomException
  {
    DicomAttrTag attr_tag;
    boolean is_var_len = false;
    // The all-ones length marks a sequence of undefined length that ends at a delimiter tag rather
    // than at a byte count.
    if (len == VAR_LEN_INDICATOR) 
      is_var_len = true;
    // read the data into m_data;
    m_count = 1;
    // State is reset before parsing and becomes valid only after a complete read, so a failure
    // leaves the sequence invalid.
    m_data = new DicomDataSet[DEFAULT_ITEMS_NUM];
    m_item_count = 0;
    m_valid = false;
    DicomDataSet parent = in.getCurScope();
    // number of consecutive invalid markers found
    int strikes = 0;
    try {
      long ofst = in.getFilePointer();
      // each item has the following: item_tag(4-byte), item_length(4-byte), data
      // repeat until sequence deliminator tag is meet. 
      if (is_var_len || read) {
      while (true) {
        long addr = in.getFilePointer();
        // For a defined length, the loop ends once the bytes consumed since the start reach len.
        if (!is_var_len && addr-ofst >= len)   
          break;
        // next data item
        attr_tag = DicomAttrTagFactory.createDicomAttrTag(in);
        // The sequence delimiter must be followed by a zero length; if it is not, the problem is
        // reported through handleException, which may throw or only log.
        if (attr_tag.equals(DicomAttrTag.SQ_DELIM)) {
          // end of sequence, get zero length next
          attr_tag = DicomAttrTagFactory.createDicomAttrTag(in);
          if (!attr_tag.equals(DicomAttrTag.NULL_LENGTH)) {
            s_log.warning("Missing null length tag from sequence");
            DicomException.handleException("Missing zero length sequence deliminator tail", 
                                           DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);
          }
          // End of sequence
          break;
        }
        else if (attr_tag.equals(DicomAttrTag.ITEM)) {
         // new item, read its length
          strikes = 0;
          // The item length may itself be the undefined-length marker, in which case the item's
          // own delimiter ends it.
          long length = in.readUnsignedInt();
          if (!read) {
            if (length == VAR_LEN_INDICATOR) {
              s_log.fine("Cannot safely skip a variable length item");
            } else {
              in.skip(length);
            }
          }

          DicomDataSet dds = new DicomDataSet();
          // Items are numbered from 1 within the parent scope, so the number passed is one past
          // the current count.
          dds.initDefaultTagList(parent, m_item_count+1);
          dds.parse(in,in.getFilePointer(),length, DicomAttrTag.ITEM);
          if (read) {
            addItem(dds); // add the item to my list
          }
          continue;
        }
        else if (attr_tag.equals(DicomAttrTag.ITEM_DELIM)) {
          strikes = 0;
          // end of item, get zero length next
          attr_tag = DicomAttrTagFactory.createDicomAttrTag(in);
          if (!attr_tag.equals(DicomAttrTag.NULL_LENGTH)) {
            DicomException.handleException("Missing zero length item deliminator tail", 
                                           DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);
          }
          continue;
        }
        else { 
          // Found invalid marker
          if (strikes == 0) {
            strikes = 1;
            // Let's give it a second chance
            DicomException.handleException("Found invalid sequence delimiter, strike 1",
                                         DicomException.DICOM_EXCEPTION_PARSE_ERR, s_log);
        
          }
          else {
            throw new DicomException("Found invalid sequence delimiter, strike 2", 
                                           DicomException.DICOM_EXCEPTION_PARSE_ERR); 
          }
        }
      }
      }
      else {
        // fixed length sequence that is not read: skip it entirely
        in.skip(len);
      }
      if (read)
        m_valid = true;
    }
    catch(IOException e) {
      throw new DicomException("IO error when read", e, DicomException.DICOM_EXCEPTION_IO_READ);
    }
    return;
  }

  private void addItem(DicomDataSet dds)
  {
    DicomDataSet[] data = (DicomDataSet[])m_data;
    if (m_item_count < data.length) {
      data[m_item_count++] = dds;
      return;
    }
    // allocate new bigger data
    DicomDataSet[] new_data = new DicomDataSet[Math.max(m_item_count*2, DEFAULT_ITEMS_NUM)];
    for (int i=0; i<m_item_count; i++)
      new_data[i] = data[i];
    new_data[m_item_count++] = dds;
    m_data = new_data;
  }

  /**
   * Add the dds into SQ
   *
   * @param  dds      the data set to add
   */
  public void addNewItem(DicomDataSet dds)
  {
    // Marking the sequence valid before the null check lets a null argument make an empty but
    // valid sequence.
    m_valid = true;
    m_count = 1;
    if (dds == null)
      return;
    try {
      addItem(dds);
    } catch(Throwable t) {
      m_valid = false;
      m_count = 0;
      s_log.log(Level.SEVERE, "error adding sequence item", t);
    }
    return;
  }

  private static class DicomSeekFailureException extends Exception {
    public DicomSeekFailureException(Throwable wrapped) {
      super(wrapped);
    }
  }

  /**
   * Any failure while seeking is wrapped in a private checked type so the caller can tell it apart
   * from ordinary IO errors.
   */
  private static void seek(DicomOutputStream out, 
                           final long position)
       throws DicomSeekFailureException {
    try {
      out.seek(position);
    }
    catch(Throwable t) {
      throw new DicomSeekFailureException(t);
    }
  }

  /**
   * Write data to a DICOM output stream.
   * @param output the output stream
   * @param index the index of the item
   * @return written length
   * @exception DicomException on failure
   */
  public int write(DicomOutputStream output, int index) throws DicomException
  {
    try {
      // check if we can write the sequence length
      boolean constLenSQ = 
       DicomContext.getContext().getRuntimePref().getSqWriteLen();
      long begin = output.getFilePointer();
      DicomDataSet[] data = (DicomDataSet[])m_data;
      for (int i=0; i<m_item_count; i++) {
        DicomAttrTag.ITEM.write(output);
        long lenPos = output.getFilePointer();
        // write fake length
        output.writeInt(-1);
        data[i].write(output,null,null);
        try {
          // Go back to item length and write the length we got from data set write
          long endPos = output.getFilePointer();
          seek(output, lenPos);
          // The item length excludes its own 4-byte field: a placeholder at 100 and an end at 164
          // give 60.
          output.writeUnsignedInt(endPos - lenPos - 4);
          // seek back to end
          output.seek(endPos);
        } catch(DicomSeekFailureException ds) {
          s_log.warning("Unable to seek backwards to overwrite the variable length indicator!");
          // We can't get to item length, so write delimiter tag
          DicomAttrTag.ITEM_DELIM.write(output);
          DicomAttrTag.NULL_LENGTH.write(output);
          constLenSQ = false; // fall back to a delimited sequence
        }
      }
      // write end of sequence
      if (!constLenSQ) {
        DicomAttrTag.SQ_DELIM.write(output);
        DicomAttrTag.NULL_LENGTH.write(output);
      }
      // The byte count written is narrowed to int.
      return (int)(output.getFilePointer()-begin);
    }
    catch (IOException e) {
      throw new DicomException("IO error when read", e, DicomException.DICOM_EXCEPTION_IO_WRITE_FAILURE);
    }
  }

  /**
   * Save the DT into an XML document.
   * @param document the target XML document
   * @param parent the parent to save the data element into
   * @param index the index of the data item
   * @exception DicomException on failure
   */
  public void write(DicomMetadataDocument document, Element parent, int index)
    throws DicomException
  {
    // Index 0 is the only index accepted; every item is written under the one parent element.
    assertIndex(0,0,index,"write");
    s_log.finest("to write XML SQ attr");
    Document doc = document.getXmlDoc();
    // sequence-items
    DicomDataSet[] subData = (DicomDataSet[])m_data;
    DicomDataSet curScope = document.getCurScope();
    for (int i=0; i<m_item_count; i++) {
      final int item = i;
      Element sChild = doc.createElementNS(
        DicomUtil.getRootElemNS(doc), XML_ELEM_ITEM);
      Attr attr = doc.createAttribute(DicomAttrValue.XML_ATTR.number.name());
      attr.setValue(Integer.toString(i+1));
      sChild.setAttributeNode(attr);
      // An empty item, or one outside the current scope, is written as an xsi:nil ITEM element
      // with no content.
      if (subData[i].size() == 0 || 
          !curScope.covers(i+1)) {
        s_log.finest(new Lazy<String>() {
          public String force() {
            return "item "+item+" size is: "+subData[item].size();
          }});
        Attr nilAttr = doc.createAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
                                             "xsi:nil");
        nilAttr.setValue("true");
        sChild.setAttributeNodeNS(nilAttr);
      } else {
        // Propagate the current scope to the next level and initialize the appropriate tags
        subData[item].initDefaultTagList(curScope, i+1);
        subData[item].write(document, sChild);
      }
      parent.appendChild(sChild);
    }
    return;
  }

  /**
   * Read data from an element node in XML dom.
   * @param document the XMLDocumentMetadata referenced. One data set can only point to one XML document.
   * @param node the node to parse
   * @exception DicomException on failure
   */
  public void read(DicomMetadataDocument document, Element node)
    throws DicomException
  {
    if (document == null) {
      readElem(null, node);
    } else {
      DicomDataSet curScope = document.getCurScope();
      readElem(curScope, node);
    }
    return;
  }

  // read the sequence items from an XML element without a parent scope
  public boolean read(Element node) throws DicomException
  {
    return readElem(null, node);
  }

  private boolean readElem(
    DicomDataSet dataSet,
    final Element node) throws DicomException
  {
    m_valid = true;
    m_count = 1;

    s_log.finer(new Lazy<String>() {
      public String force() {
        return "reading sequence elem <"+node.getNodeName()+">";
      } });

    DicomDataSet curScope = dataSet;

    if (node.hasChildNodes()) {
      NodeList itemNodes = node.getChildNodes();

      for (int i = 0; i < itemNodes.getLength(); ++i) {
        final int itemIndex = i;
        Node child = itemNodes.item(i);

        // Text and comment children, such as whitespace between ITEM elements, are skipped.
        if (child.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }

        try {
          DicomDataSet subDataSet = new DicomDataSet();
          subDataSet.initDefaultTagList(curScope, m_item_count+1);
          subDataSet.read((Element)child);
          addItem(subDataSet);
        } catch (Throwable t) {
          m_valid = false;
          m_count = 0;
          s_log.log(Level.SEVERE, new Lazy<String>() {
            public String force() {
              return "error parsing "+itemIndex+"-th sequence elem";
            } }, t);
          throw new DicomException("error parsing "+itemIndex+"-th sequence elem", t, DicomException.DICOM_EXCEPTION_XML_METADATA);
        }
      }
    }

    // render the first item, if there is one
    if (m_item_count > 0)
      getAsStrings();
    return true;
  }

  /**
   * Read data from a node list in XML dom.
   * @param node the node list to parse
   * @exception DicomException on failure
   */
  public boolean read(NodeList node) throws DicomException
  {
    // Each node is read in turn by the element reader, which appends its items to this sequence;
    // every node must be an Element.
    for (int i=0; i<node.getLength(); i++) {
      read((Element)node.item(i));
    }
    return true;
  }

  /**
   * Get the value-length if stored in this format.
   * @param output the output stream
   * @return the value length in bytes, -1 if undefined length.
   * @exception DicomException on failure
   */
  public int getByteLength(DicomOutputStream output) throws DicomException
  {
    // undefined for the SQ type
    return -1;
  }

}
