/*
 * Static helpers shared across the DICOM code. They cover hex formatting of tags, argument checks
 * that throw DicomAssertion, chunked reading and copying of JDBC Blobs and files, XML writing and
 * text extraction, Base64 delegation, long Vector/array conversion, and a generic escape scheme.
 * The string escape methods wrap their input in StringIterator and their output in
 * StringBuilderIterator, an append-only ListIterator, before calling the generic escape or
 * unescape. indexOfUnescaped reuses the private unescape with its own sink and error handler, and
 * stops the walk early by throwing IndexFoundException once the target is seen.
 */
package oracle.ord.dicom.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.xdb.dom.XDBDocument;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DicomUtil
{
  private static Logger s_logger = Logger.getLogger("oracle.ord.dicom.util.DicomUtil");


  /*
   * zero-padded, upper case, last 4 hex digits of the value
   */
  public static String toHex4(int tag)
  {
    // Left-pads with four zeros, then keeps the last four digits. For example, 0x10 gives "0010",
    // 0x00280010 gives "0010" because the upper half is dropped, and -1 gives "FFFF".
    String hexString = "0000"+Integer.toHexString(tag);
    int length = hexString.length();
    return hexString.substring(length-4, length).toUpperCase(Locale.US);
  }

/*
 * ------------------------------
 * argument validation utilities
 * ------------------------------
 */
  public static boolean nullOrEmpty(String str)
  {
    return (str == null || str.length() == 0);
  }

  public static boolean isNullOrSpaces(String str)
  {
    // String.trim strips every char up to U+0020, so tabs and newlines also count as blank here,
    // unlike nullOrEmpty.
    return (str == null || str.trim().length() == 0);
  }


  /**
   * Throws DicomAssertion when obj is null and returns normally otherwise; the other assert
   * helpers follow the same pattern, passing the caller's error code through.
   */
  public static void assertNull(Object obj, String objName, int errorCode)
  {
    if(obj == null)
      throw new DicomAssertion(objName + " is null",errorCode);
  }

  public static void assertNullOrSpaces(String str, String objName, int errorCode)
  {
    if(isNullOrSpaces(str))
      throw new DicomAssertion(objName + " is null or empty(spaces)",errorCode);
  }
  public static void assertZero(int num, String objName, int errorCode)
  {
    if(num == 0)
      throw new DicomAssertion(objName + " is zero", errorCode);

  }
  /*
   * copies the source BLOB into the destination BLOB in chunks
   */
  public static void copyBlob(Blob source, Blob destination)  throws SQLException
  {
    int errorCode = DicomException.DICOM_EXCEPTION_ASSERTION;
    assertNull(source, "source BLOB", errorCode);
    assertNull(destination, "destination BLOB", errorCode);

   final int bufferSize = (32 * 1024);
   long readidx = 0;
   long writeidx = 0;
   byte[] buffer = null;
   long length = source.length();

   // JDBC Blob positions are 1-based, hence readidx + 1 and writeidx + 1. For a 70,000-byte source
   // the chunks are 32,768, 32,768 and 4,464, and the short last chunk ends the loop. An empty
   // source leaves the destination untouched.
   while(readidx < length)
   {
      buffer = source.getBytes(readidx + 1, bufferSize);
      assertNull(buffer, "buffer from getBytes", errorCode);

      if(buffer.length > 0)
      {
        destination.setBytes(writeidx + 1, buffer);
        writeidx = writeidx + buffer.length;
        readidx = readidx + buffer.length;
      }
      // A chunk shorter than bufferSize, including an empty one, marks the end; otherwise an empty
      // read would leave readidx unchanged and the loop would repeat.
      if(buffer.length < bufferSize)
        break;
    }// while
  }//copy

  /*
   * removes every occurrence of target
   */
  public static String delChar(String str, char target)
  {
    if(str == null)
      return str;

    // Works from the last occurrence backwards, rebuilding the string each time, so "a-b-c" with
    // '-' becomes "abc".
    int idx = str.lastIndexOf(target);

    while(idx >= 0)
    {
      str = str.substring(0,idx) + str.substring(idx+1);
      idx = str.lastIndexOf(target);
    }
    return str;
  }

  /*
   * read up to maxSize bytes of the BLOB from the (1-based) starting position. 
   */
  public static byte[] getAllBytes(Blob srcBlob, long start, long maxSize)
                    throws DicomException
  {
    try
    {
      long len = srcBlob.length();
      // A length above Integer.MAX_VALUE cannot fit in one byte array, so it is rejected before
      // any reading.
      if(len > Integer.MAX_VALUE)
        throw new DicomAssertion("Cannot handle large Blob", DicomException.DICOM_EXCEPTION_UNSUPPORTED_VALUE);
      
      // With a 100-byte Blob, start 1 and maxSize 50 give remain 100 and total 50. Start 101 gives
      // remain 0, so null is returned rather than an empty array.
      int remain = (int)(len - start + 1);
      int total = (remain < maxSize)?remain:(int)maxSize;
      
      byte[] ret = null;
      if(total <= 0)
        return ret;
      
      ret = new byte[total];
      int read = 0;
      long position = start;
      int togo = total;
      byte[] buffer = null;
      // getBytes may return fewer bytes than asked, so each pass requests only the remaining count
      // from the advanced position and appends the chunk until total bytes are filled.
      while(read < total)
      {
        buffer = srcBlob.getBytes(position, togo); // from remaining
        int nread = buffer.length;
        position = position + nread;
        togo = togo - nread;
        for(int i = 0; i < nread; i++)
        {
          ret[read++] = buffer [i];
        }
      }
      return ret;
    }
    catch(SQLException sqle)
    {
      throw new DicomException("Blob read error", sqle,DicomException.DICOM_EXCEPTION_SQL);
    }
  }

  public static byte[] getAllBytes(File srcFile, long start, long maxSize) throws DicomException
  {
    try
    {
      long len = srcFile.length();
      if(len > Integer.MAX_VALUE)
        throw new DicomAssertion("Cannot handle large File", DicomException.DICOM_EXCEPTION_UNSUPPORTED_VALUE);
      
      // Unlike the Blob variant, start is a byte offset from 0 here: a 100-byte file with start 10
      // and maxSize 200 gives remain 90 and total 90. When total is 0 or less, ret stays null, the
      // read loop is skipped and null is returned.
      int remain = (int)(len - start);
      int total = (remain < maxSize)?remain:(int)maxSize;
      
      byte[] ret = null;
      if(total > 0)
        ret = new byte[total];

      long position = start;
      // Opening a missing file throws FileNotFoundException, an IOException, which the outer catch
      // wraps; once the stream is open, the finally block closes it on every path.
      FileInputStream urlStream = new FileInputStream(srcFile);
      try
      {
       if(!srcFile.canRead())
         throw new DicomException("Cannot read from File", DicomException.DICOM_EXCEPTION_IO_READ);

       // move to the (0-based) starting position
       long toSkip = position;
       // skip may move fewer bytes than asked, so it repeats until the offset is reached, giving
       // up if a call makes no progress.
       while(toSkip > 0)
       {
         long skipped = urlStream.skip(toSkip);
         if(skipped <= 0)
           break;
         toSkip = toSkip - skipped;
       }

       int nread = 0;
       int i = 0;
       int total2read = total;
       // read may fill only part of the request, so the offset i and the remaining count advance
       // until total bytes are in ret; a -1 from read ends in DicomAssertion.
       while(i < total)
       {
         nread = urlStream.read(ret, i, (total2read));
         total2read = total2read - nread;
         i = i + nread;
         if(nread < 0)
          throw new DicomAssertion("wrong code path,  get EOF when reading from a file",DicomException.DICOM_EXCEPTION_ASSERTION);
       }
       return ret;
      }
      finally
      {
        urlStream.close();
      }
    }
    catch(IOException ioe)
    {
      throw new DicomException("IO erorr when reading from a file",ioe, DicomException.DICOM_EXCEPTION_IO_READ);
    }
  }

  /*
   * XDB Document write method, 
   * XMLDoc print method.
   */

  public static void write(Document document, OutputStream outputStream) throws DicomException
  {
    // Dispatches on the runtime class. XDBDocument is tested first and written with
    // writeToOutputStream, XMLDocument is printed, and any other Document implementation raises
    // DicomAssertion. Failures from either writer are wrapped with DICOM_EXCEPTION_XML_WRITE.
    if(document instanceof XDBDocument)
    {
      try 
      {
        ((XDBDocument)document).writeToOutputStream(outputStream);
      }
      catch(Exception e)
      {
        throw new DicomException("error writing XML documenxt", e,  DicomException.DICOM_EXCEPTION_XML_WRITE);
      }
    }
    else if(document instanceof XMLDocument)
    {
      try
      {
        ((XMLDocument)document).print(outputStream);
      }
      catch(Exception e)
      {
        throw new DicomException("error writing XML document", e,  DicomException.DICOM_EXCEPTION_XML_WRITE);
      }
    }
    else
    {
      throw new DicomAssertion("wrong code path, not implemented", DicomException.DICOM_EXCEPTION_ASSERTION);
    }
  }
  
  public static String getTextNodeValue(Node node)
  {
    // Joins only the direct TEXT_NODE children, with no separator, so CDATA sections, comments and
    // text inside child elements are left out; a node with no children gives "".
    String retText = new String("");

    if(node.hasChildNodes())
    {
      NodeList children = node.getChildNodes();

      // if more than one text node, concatenate...

      for(int i=0; i < children.getLength(); i++)
      {
        Node child = children.item(i);

        if(child.getNodeType() == Node.TEXT_NODE)
        {
          retText = retText + (child.getNodeValue());
        }
      }
    }
    return retText;
  }
/*
 * namespace of the root element, null if there is no root element
 */
  public static String getRootElemNS(Document doc)
  {
    Element root = doc.getDocumentElement();
    if(root == null)
      return null;
    else
      return root.getNamespaceURI();
  }

 public static String toString(XMLNode node) throws java.io.IOException
 {
   // Renders the node through its own print into an in-memory buffer and returns the collected
   // text.
   StringWriter sw = new StringWriter();
   node.print(new PrintWriter(sw));
   sw.flush();
   return sw.toString();
 }

  public static Element getFirstElementChild(Element elem)
  {
    // Scans the children in order and returns the first one of ELEMENT_NODE type, skipping text
    // and comments; returns null when there is none.
    NodeList childNodes = elem.getChildNodes();
    if(childNodes == null)
      return null;
    
    for(int i = 0 ; i < childNodes.getLength(); i++)
    {
      if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)
      {
        return (Element)(childNodes.item(i));
      }
    } 
    return null;
  }
// cut out comment/PI nodes separate multiple text nodes by spaces.  
  public static String getText(XMLNode node)
  {
    // Recurses into every child except comments and processing instructions and joins the
    // non-empty pieces with single spaces. For example, text "a", a comment and a child element
    // holding "b" yield "a b". A node with no children, such as a text node, ends the recursion
    // through its own getText().
    XMLNode current = (XMLNode) node.getFirstChild();
    short nodeType;
    
    if(current != null)
    {
      String nodeValue = "";
      StringBuffer sb = null;
      while (current != null)
      {
        nodeType = current.getNodeType();
        if (nodeType == Node.COMMENT_NODE ||
           nodeType == Node.PROCESSING_INSTRUCTION_NODE)
        {
          // Commentaries and PIs are not considered as Text
        }
        else
        {
          String nValue = getText(current);
          if(nValue != null && nValue != "")
          {
            if(nodeValue == "")
            {
              nodeValue = nValue;
            }
            else 
            {
              // Some text was already retrieved. A new StringBuffer is used
              // to put together all the different text nodes.
              if(sb == null)
              {
                sb = new StringBuffer();
                sb.append(nodeValue);
              }
              sb.append(" " + nValue);
            }
          }
        }
        current = (XMLNode) current.getNextSibling();
      }
      if(sb != null)
      {
        nodeValue = sb.toString();
      }
      return nodeValue;
    }
    else
      return node.getText();
  }
   	
  public static String encodeBase64(byte[] pdu) throws DicomException
  {
    // A new encoder or decoder is made for every call, so no coder instance is shared between
    // calls.
    DicomBase64Encoder encoder = new DicomBase64Encoder();
    return encoder.encodeBase64(pdu);
  }
  public static byte[] decodeBase64(byte[] pdu) throws DicomException
  {
    DicomBase64Decoder decoder = new DicomBase64Decoder();
    return decoder.decodeBase64(pdu);
  }

  public static byte[] decodeBase64(String encodedPdu) throws DicomException
  {
    DicomBase64Decoder decoder = new DicomBase64Decoder();
    return decoder.decodeBase64(encodedPdu);
  }
/*
 * conversions between Vector<Long> and long[]
 */
  
  public static long[] castToLongArray(Vector<Long> longVector)
  {
    // Copies in the vector's iteration order; a null element throws NullPointerException when
    // unboxed, and a null vector returns null.
    if(longVector == null)
      return null;
    int dim = longVector.size();
    long[] longs = new long[dim];
    int idx = 0;
    for(Long l: longVector)
    {
      longs[idx++] = l;
    }
    return longs;
  }
  
  public static Vector<Long> castToLongVector(long[] longs)
  {
    if(longs == null)
      return null;
    
    int dim = longs.length;
    // Capacity is preset to the array length, so the adds never have to grow the vector.
    Vector<Long> alongs = new Vector<Long>(dim);
    for(int i = 0 ; i < dim; i++)
    {
      alongs.add(new Long(longs[i]));
    }
    return alongs;
  }

  /**
   * Callbacks through which the private unescape reports input that breaks the escaping rules;
   * indexOfUnescaped uses them to mark the next emitted char as literal.
   */
  private static interface UnescapeErrorHandler<T> {
    public void notifyInvalidEscapeSequence(T c);
    public void notifyMissingEscapeElement(T c);
  }

  /**
   * Thrown from inside the sink to stop unescape as soon as the target is found; being unchecked,
   * it passes through ListIterator.add without a throws clause.
   */
  private static class IndexFoundException extends Error { }

  /**
   * ListIterator in which every operation except add throws UnsupportedOperationException, so
   * escape and unescape can only append to it.
   */
  private static abstract class AppendableIterator<T>
  implements ListIterator<T> {
    public boolean hasNext() {
      throw new UnsupportedOperationException();
    }
    public boolean hasPrevious() {
      throw new UnsupportedOperationException();
    }
    public T next() {
      throw new UnsupportedOperationException();
    }
    public T previous() {
      throw new UnsupportedOperationException();
    }
    public int nextIndex() {
      throw new UnsupportedOperationException();
    }
    public int previousIndex() {
      throw new UnsupportedOperationException();
    }
    public void remove() {
      throw new UnsupportedOperationException();
    }
    public void set(T e) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Forward-only iterator over a string's chars; pos starts at -1 and always points at the char
   * last returned.
   */
  private static final class StringIterator
  implements Iterator<Character> {
    private final String input;
    private final int length;
    private int pos = -1;

    private StringIterator(String input) {
      this.input = input;
      this.length = input.length();
    }

    public boolean hasNext() {
      // True while at least one char remains after pos; for "ab", next returns 'a' and then 'b',
      // after which this is false.
      return pos < length-1;
    }

    public Character next() {
      if (!hasNext()) throw new NoSuchElementException();
      pos++;
      return input.charAt(pos);
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  private static final class StringBuilderIterator
  extends AppendableIterator<Character> {
    private final StringBuilder builder;

    private StringBuilderIterator(StringBuilder builder) {
      this.builder = builder;
    }

    /**
     * Appends each char to the wrapped builder, which the string escape and unescape then read
     * back.
     */
    public void add(Character e) {
      builder.append(e.charValue());
    }
  }

  /**
   * Returns the position in the original string of the first target char that is not part of an
   * escape pair, or -1. With escape '\', specials {'\', ','} and target ',', the string a\,b,c
   * yields 4: the escaped comma at 2 is skipped and the bare comma at 4 is found.
   */
  public static int indexOfUnescaped(final String string, final char substring,
                                     final Character escapeChar,
                                     final Set<Character> specialCharacters
  ) {
    // One-element arrays let the anonymous classes below write values that this method reads back
    // after the walk.
    final int[] result = new int[1];
    result[0] = -1;
    final boolean[] disableSet = new boolean[1];
    // If specialCharacters lacks escapeChar, unescape throws IllegalArgumentException and it
    // propagates; only IndexFoundException is caught here, and catching it simply ends the search.
    try {
      unescape(new StringIterator(string),
               new AppendableIterator<Character>() {
                 // index tracks the source position of the last consumed char. Each emitted char
                 // advances it once, and a special char that came from an escape pair advances it
                 // again to cover the escape in front of it.
                 private int index = -1;
                 public void add(Character e) {
                   index++;
                   boolean toUnescape = (!disableSet[0]
                                         && specialCharacters.contains(e));
                   if (toUnescape) {
                     index++;
                   } else if (substring == e) {
                     result[0] = index;
                     throw new IndexFoundException();
                   }
                   // The literal mark set by the error handler applies to exactly one emitted
                   // char.
                   disableSet[0] = false;
                 }
               },
               escapeChar,
               specialCharacters,
               new UnescapeErrorHandler<Character>() {
                 // After a bad sequence, the escape char or stray special is emitted on its own,
                 // so disableSet keeps it from being counted as a two-char pair.
                 public void notifyInvalidEscapeSequence(Character e) {
                   disableSet[0] = true;
                 }
                 public void notifyMissingEscapeElement(Character e) {
                   disableSet[0] = true;
                 }
               }
      );
    } catch (IndexFoundException ife) {
    }
    return result[0];
  }

  /**
   * Builds the escaped form; with escape '\' and specials {'\', ','}, the input a,b\ becomes
   * a\,b\\.
   */
  public static String escape(String source,
                              Character escapeChar,
                              Set<Character> specialCharacters
  ) {
    StringBuilder builder = new StringBuilder(source.length());
    escape(new StringIterator(source),
           new StringBuilderIterator(builder),
           escapeChar,
           specialCharacters
    );
    return builder.toString();
  }

  /**
   * Reverses escape. Malformed input does not throw: it is kept as literal text, and the error
   * flag from the generic unescape is discarded.
   */
  public static String unescape(String source,
                                Character escapeChar,
                                Set<Character> specialCharacters
  ) {
    StringBuilder builder = new StringBuilder(source.length());
    unescape(new StringIterator(source),
             new StringBuilderIterator(builder),
             escapeChar,
             specialCharacters
    );
    return builder.toString();
  }

  public static <T> void escape(Iterator<T> sourceIterator,
                                ListIterator<T> targetIterator,
                                T escapeChar,
                                Set<T> specialCharacters
  ) {
    // The escape char must itself be special; otherwise escaped text containing it could not be
    // told apart from an escape pair.
    if (!specialCharacters.contains(escapeChar)) {
      throw new IllegalArgumentException("The set of characters to escape " +
                                         "must include the escape character."
      );
    }
    while (sourceIterator.hasNext()) {
      T e = sourceIterator.next();
      // Every special char, the escape char included, gets exactly one escape char in front.
      if (specialCharacters.contains(e)) {
        targetIterator.add(escapeChar);
      }
      targetIterator.add(e);
    }
  }

  /**
   * Returns true if the input had any sequence that breaks the escaping rules; the private
   * overload decides how each such case is written out.
   */
  public static <T> boolean unescape(Iterator<T> sourceIterator,
                                     ListIterator<T> targetIterator,
                                     T escapeChar,
                                     Set<T> specialCharacters
  ) {
    return unescape(sourceIterator,
                    targetIterator,
                    escapeChar,
                    specialCharacters,
                    null
    );
  }

  private static <T> boolean unescape(Iterator<T> sourceIterator,
                                      ListIterator<T> targetIterator,
                                      T escapeChar,
                                      Set<T> specialCharacters,
                                      UnescapeErrorHandler<T> errorHandler
  ) {
    if (!specialCharacters.contains(escapeChar)) {
      throw new IllegalArgumentException("The set of characters to unescape " +
                                         "must include the escape character."
      );
    }
    // escaped is true after an escape char has been read and before the char it applies to.
    boolean hadError = false;
    boolean escaped = false;
    while (sourceIterator.hasNext()) {
      T e = sourceIterator.next();
      if (escaped) {
        escaped = false;
        // An escape followed by a non-special char is invalid: both chars are kept as they were,
        // so \x stays \x.
        if (!specialCharacters.contains(e)) {
          hadError = true;
          if (errorHandler != null) {
            errorHandler.notifyInvalidEscapeSequence(e);
          }
          targetIterator.add(escapeChar);
        }
        targetIterator.add(e);
      } else {
        // The second test lets a null escapeChar match null elements, where equals cannot be
        // called.
        if ((escapeChar != null && escapeChar.equals(e))
            || escapeChar == e
        ) {
          escaped = true;
        } else {
          // A special char with no escape in front is kept but counted as an error.
          if (specialCharacters.contains(e)) {
            hadError = true;
            if (errorHandler != null) {
              errorHandler.notifyMissingEscapeElement(e);
            }
          }
          targetIterator.add(e);
        }
      }
    }
    // A trailing lone escape char is written back out and reported to the handler with a null
    // element.
    if (escaped) {
      hadError = true;
      if (errorHandler != null) {
        errorHandler.notifyInvalidEscapeSequence(null);
      }
      targetIterator.add(escapeChar);
    }
    return hadError;
  }

}
