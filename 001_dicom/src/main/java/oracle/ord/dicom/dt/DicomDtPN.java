package oracle.ord.dicom.dt;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.logging.Level;

import oracle.ord.dicom.attr.UserAttrTag;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.util.DicomUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class for storing Person Name (PN) values.
 *
 * A multi-valued PN value is represented by the DTs m_data member Object[] as
 * array with each element being a PNGroup.  
 */
public class DicomDtPN extends DicomDtString
{
   // Static Constants 
   private static final byte BYTE_BACKSLASH = 0x5C; // '\'
   private static final byte BYTE_EQUAL = 0x3D;     // '='
   private static final byte BYTE_CARET = 0x5E;     // '^'
   private static final char CHAR_BACKSLASH = 0x5C; // '\'
   private static final char CHAR_EQUAL = 0x3D;     // '='
   private static final char CHAR_CARET = 0x5E;     // '^'

   private enum PNEncoding {
      unibyte, ideographic, phonetic;
   }

   private enum PNComponent {
      FAMILY, GIVEN, MIDDLE, PREFIX, SUFFIX;
   }

   private class PNGroup
   {
      EnumMap<PNEncoding, PN> encodings;
      /**
       * reads a PN group from a String 
       * 
       * throws DicomRuntimeException if there are too many ='s
       */
      PNGroup (String basyRepr) {
         assertNotNull(basyRepr);

         encodings = new EnumMap<PNEncoding, PN>(PNEncoding.class);
         int beginPos = -1;
         int endPos = beginPos + 1;
         int len = basyRepr.length();
         char [] ca = basyRepr.toCharArray(); 

         for (PNEncoding encList : PNEncoding.values()) {

            //Pre: CHAR_EQUAL or encList = unibyte for first time
            for (endPos = beginPos + 1; endPos < len; endPos++) {
               if (CHAR_EQUAL == ca[endPos])
                  break;
            }

            DicomDtPN.PN pnElement;
            // A slice is decoded only when it holds more than the separator itself. An empty
            // leading slice or a lone "=" gives an empty PN for this encoding.
            if ((beginPos < len) && (1 < endPos - beginPos)) {
               // On the first pass beginPos starts at -1 so the scan covers index 0. The slice
               // start is then reset to 0 so the unibyte part has no leading separator to remove.
               if (beginPos == -1) {
                  beginPos = 0;
               }
               String comp =
                  new String(ca, beginPos, endPos - beginPos);
               pnElement = new DicomDtPN.PN(comp,encList);
            } else {
               pnElement = new DicomDtPN.PN(encList);
            }
            // Later encodings start on their "=" separator, which the PN(String, PNEncoding)
            // constructor strips off.
            beginPos = endPos;
            encodings.put(encList, pnElement);
         }
         // There are too many CHAR_EQUAL   
         if (endPos < len) {
            s_log.finer("too many ='s in PN");
            throw new DicomRuntimeException("too many ='s in PN", DicomException.DT_INVALID_VALUE);

         }
      }

      PNGroup (byte[] basyRepr, String unibCs, String extCs, boolean lastValue) {
         try {
            assertNotNull(basyRepr);
            encodings = new EnumMap<PNEncoding, PN>(PNEncoding.class);
            int beginPos = -1;
            int endPos = beginPos + 1;
            int len = basyRepr.length;
            for (PNEncoding encList : PNEncoding.values()) {
               for (endPos = beginPos + 1; endPos < len; endPos++) {
                  if (BYTE_EQUAL == basyRepr[endPos])
                     break;
               }
               DicomDtPN.PN pnElement;
               if ((beginPos < len) && (1 < endPos - beginPos)) {
                  if (beginPos == -1) {
                     beginPos = 0;
                  }
                  String charSet = (PNEncoding.unibyte == encList) ? unibCs : extCs;

                  String comp = new String(basyRepr, beginPos, endPos - beginPos, charSet);
                  // For the last value of an attribute whose bytes end with this group, the pad
                  // byte is part of the decoded string, so one character is taken off before the
                  // length check.
                  if (lastValue && (endPos == len)) {
                     checkDefaultLength(comp.length() - 1);
                  } else {
                     checkDefaultLength(comp.length());
                  }
                  pnElement = new DicomDtPN.PN(comp,encList);
               } else {
                  pnElement = new DicomDtPN.PN(encList);
               }
               beginPos = endPos;
               encodings.put(encList, pnElement);
            }
            // There are too many BYTE_EQUAL
            if (endPos < len) {
               s_log.finer("too many ='s in PN");
               throw new DicomRuntimeException("too many ='s in PN", DicomException.DT_INVALID_VALUE);
            }
         } catch (UnsupportedEncodingException UEE) {
            throw new DicomAssertion(UEE, DicomException.DT_ASSERTION_ERROR);
         }
      }

      PNGroup () {
         encodings =
            new EnumMap<PNEncoding, PN>(PNEncoding.class);
         for (PNEncoding encList : PNEncoding.values()) {
            encodings.put(encList, new PN(encList));
         }
      }
      /**
       * Constructs a PNgroup object with given node list.
       * @param list - node list of each components.
       */
      PNGroup (NodeList list) {
         try{
            assertNotNull(list);
            encodings = new EnumMap<PNEncoding, PN>(PNEncoding.class);
            for (PNEncoding encList : PNEncoding.values()) {
               encodings.put(encList, new PN(encList));
            }
            // Each NAME element replaces the PN for its "type" attribute. A missing or empty type
            // means unibyte, and a repeated type keeps the later element.
            for (int i = 0,  n = list.getLength(); i < n; i++) {
               Element e = (Element) list.item(i);
               String tgt = e.getAttribute("type");
               PNEncoding encAtt = PNEncoding.unibyte;
               if (null != tgt && !("".equals(tgt))) {
                  // The type text must match a PNEncoding constant exactly in case, such as
                  // "ideographic".
                  encAtt = PNEncoding.valueOf(PNEncoding.class, tgt);
               }
               DicomDtPN.PN xmlNode = new DicomDtPN.PN(e, encAtt);
               encodings.put(encAtt, xmlNode);
            }
         }catch(IllegalArgumentException iae){
            throw new DicomRuntimeException("PN Encoding  not valid",iae,DicomException.DT_INVALID_VALUE);
         }
      }
      /**
       * Gets the PN of the given encoding in this group.
       * @return the PN of the encoding
       */
      PN get(PNEncoding encoding){
         return encodings.get(encoding);
      }
      /**
       * 
       * @param encType - encoding type
       * @param compName - component name
       * @param compValue - component value
       */
      void putPNValue(String encType, String compName, String compValue) {
         try {
            PNEncoding enc = PNEncoding.unibyte;
            if (encType != null && encType.length() > 0) {
               enc = PNEncoding.valueOf(PNEncoding.class, encType);
            }
            // compValue must be non-null, because trim() is called on it before the separator
            // check.
            encodings.get(enc).
               putComponentValue(compName, compValue.trim());

         } catch (IllegalArgumentException iae) {
            throw new DicomRuntimeException("PN encoding not valid",iae,DicomException.DT_INVALID_VALUE);
         }
      }
      // concatenates all encodings, without trailing PNEncoding separators (=)

      public String toString() {
         String basyReprent = "";
         for (PN pn : encodings.values()) {
            basyReprent += pn;
         }
         // remove trailing PNEncodings separator (=)
         int len = basyReprent.length()-1;
         // Empty ideographic and phonetic PNs print as a bare "=", so "John==" is cut back to
         // "John". An inner "=" stays, as in "John==Jon".
         while ((len >= 0) && (CHAR_EQUAL == basyReprent.charAt(len))) {
            len--;
         }
         if (len >= 0)
            return basyReprent.substring(0,len+1);
         else
            return "";
      }
      /**
       *  Formats the components of a single PN value as XML elements.
       *  
       * @param doc XML document where this PN is belonging to 
       * @param parent parent element inside the DICOM node where this PN 
       *               is contained in.
       */
      void toXML(Document doc, Element parent) {
         assertNotNull(doc);
         assertNotNull(parent);
         // Create two element: <NAME/> and <VALUE/>.
         // <NAME> element will have the unibyte representation 
         // child elements : <FAMILY/> , <GIVEN/>,  <MIDDLE/>, 
         //                  <PREFIX/>, <SUFFIX/> 
         // if the ideographic or phonetics element is not empty 
         // it will create two additional <NAME/> elements.
         // <VALUE> element will have the PersonName value as PN string. 
         try {
            PNEncoding uni = PNEncoding.unibyte;
            Element nameElem =
               (Element) parent.appendChild(doc.createElementNS(DicomUtil.getRootElemNS(doc),
                                                                "NAME"));
            Attr att = doc.createAttribute("type");
            att.setValue(uni.toString());
            nameElem.setAttributeNodeNS(att);

            encodings.get(uni).toXML(doc, nameElem);
            PNEncoding ide = PNEncoding.ideographic;
            boolean kan = encodings.get(ide).isEmpty();
            PNEncoding pho = PNEncoding.phonetic;
            boolean roma = encodings.get(pho).isEmpty();

            // The ideographic NAME is also written when only phonetic is non-empty, so readers see
            // the encodings in order.
            if (! (kan && roma)) {
               Element kaElem =
                  (Element) parent.appendChild(doc.createElementNS(DicomUtil.getRootElemNS(doc),
                                                                   "NAME"));
               Attr kanatt = doc.createAttribute("type");
               kanatt.setValue(ide.toString());
               kaElem.setAttributeNodeNS(kanatt);
               encodings.get(ide).toXML(doc, kaElem);
            }
            if (! roma) {
               Element phoElem =
                  (Element) parent.appendChild(doc.createElementNS(DicomUtil.getRootElemNS(doc),
                                                                   "NAME"));
               Attr romatt = doc.createAttribute("type");
               romatt.setValue(pho.toString());
               phoElem.setAttributeNodeNS(romatt);

               encodings.get(pho).toXML(doc, phoElem);
            }
            // Value Tag
            Element valueElem =
               (Element) parent.appendChild(doc.createElementNS(DicomUtil.getRootElemNS(doc),
                                                                "VALUE"));
            // VALUE holds the full group string, which read(Element) prefers over the NAME
            // elements.
            valueElem.appendChild(doc.createTextNode(toString()));
         } catch (DOMException de) {
            throw new DicomRuntimeException("could not create element", de, DicomException.DICOM_EXCEPTION_XML);
         }
      }

      byte[] toBytes(String unibyteCs, String extCs) {
         byte [] unibytes = encodings.get(PNEncoding.unibyte).
            toBytes(unibyteCs);

         byte [] ideographics = encodings.get(PNEncoding.ideographic).
            toBytes(extCs);

         byte [] phonetics = encodings.get(PNEncoding.phonetic).
            toBytes(extCs);

         // The unibyte string has no leading separator, so any byte at all means that part is
         // present.
         boolean usesUnibytes = (unibytes.length > 0 );
         // A non-unibyte PN always begins with its "=" separator, so a length of 1 means the
         // phonetic part is empty.
         boolean usesPhonetics = (phonetics.length > 1);
         // When phonetic is present, the ideographic part, even if it is only "=", must still be
         // written so the phonetic part lands in the third position, e.g. "A==C".
         boolean usesIdeographics = (ideographics.length > 1) || usesPhonetics;

         byte [] basyReprentByteArray = new byte[unibytes.length +
                                             ((usesIdeographics)?ideographics.length:0) +
                                             ((usesPhonetics)?phonetics.length:0)];
         int destPos = 0;
         if (usesUnibytes) {
            System.arraycopy(unibytes, 0, basyReprentByteArray,
                             destPos, unibytes.length);
            destPos += unibytes.length;
         }
         if (usesIdeographics) {
            System.arraycopy(ideographics, 0, basyReprentByteArray,
                             destPos,
                             ideographics.length);
            destPos += ideographics.length;
         }
         if (usesPhonetics) {
            System.arraycopy(phonetics, 0, basyReprentByteArray,
                             destPos,
                             phonetics.length);
         }
         return basyReprentByteArray;
      }
   }

   //stores the PN components (Family, Given, Middle, etc) of one encoding
   private class PN
   {
      PNEncoding encoding;
      boolean empty;
      EnumMap<PNComponent, String> components;

      PN(PNEncoding enc) {
         assertNotNull(enc);
         encoding = enc;
         empty = true;
         components =
            new EnumMap<PNComponent, String>(PNComponent.class);
         for (PNComponent comp : PNComponent.values()) {
            components.put(comp, "");
         }
      }

      PN(String val, PNEncoding enc) {
         assertNotNull(val);
         assertNotNull(enc);
         encoding = enc;
         String value = val.trim();
         checkDefaultLength(value.length());
         // Only one leading "=" is removed, which is the encoding separator that PNGroup leaves in
         // front of non-unibyte slices.
         if ((value.length() > 0) && (value.charAt(0) == CHAR_EQUAL) ) {
            // exclude the leading encoding separator
            value = value.substring(1);
         }
         empty = true;
         components =
            new EnumMap<PNComponent, String>(PNComponent.class);
         // The limit of -1 keeps trailing empty strings, so "a^^" gives three entries. More than
         // five components is rejected.
         String[] compArr = value.split("\\^",-1);

         int len = compArr.length;
         if (len > 5) {
            throw new DicomRuntimeException("invalid value", DicomException.DT_INVALID_VALUE);
         }
         for (PNComponent comp: PNComponent.values()) {
            int i = comp.ordinal();
            if (i < len) {
               components.put(comp, compArr[i].trim());
               // Emptiness is tested on the untrimmed text, so a component holding only spaces
               // still marks the PN as non-empty.
               if (compArr[i].length() > 0) {
                  empty = false;
               }
            } else {
               components.put(comp,"");
            }
         }
      }

      String get(PNComponent comp) {
         // A PN with no non-empty component returns null for every component and not "", which
         // notEmpty() depends on.
         return empty ? null : components.get(comp);
      }

      PN (Element element, PNEncoding enc) {
         try {
            assertNotNull(element);
            assertNotNull(enc);
            encoding = enc;
            empty = true;
            components =
               new EnumMap<PNComponent, String>(PNComponent.class);
            for (PNComponent comp: PNComponent.values()) {
               components.put(comp,"");
            }
            Node child = element.getFirstChild();
            for (; child != null; child = child.getNextSibling()) {
               if (child.getNodeType() == Node.ELEMENT_NODE) {
                  Element eChild = (Element) child;
                  String q = eChild.getLocalName();
                  String content = DicomUtil.getTextNodeValue(eChild).trim();
                  // Separator characters inside a component would corrupt the "^"/"=" string form,
                  // so they are rejected here.
                  if ((content.indexOf(CHAR_EQUAL) != -1) ||
                      (content.indexOf(CHAR_CARET) != -1)) {
                        throw new DicomRuntimeException("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
                     }

                  // Element local names must match a PNComponent constant exactly, such as
                  // "FAMILY". Any other name becomes a DicomRuntimeException through the catch
                  // below.
                  components.put(PNComponent.valueOf(q),content);
                  if (content.length() > 0) {
                     empty = false;
                  }
               }
            }
            // The length is checked on the rebuilt string form, so it includes the "=" prefix and
            // the "^" separators.
            checkDefaultLength(toString().length());
         }catch(IllegalArgumentException iae){
            throw new DicomRuntimeException("PN component not valid",iae, DicomException.DT_INVALID_VALUE);
         }
      }
      void putComponentValue (String compName, String compValue) {
         try {
            // This rejects the same separator characters as the XML constructor, for the same
            // reason.
            if ((compValue.indexOf(CHAR_EQUAL) != -1) ||
                (compValue.indexOf(CHAR_CARET) != -1))
               {
                  throw new DicomRuntimeException("illegal character", DicomException.DT_ILLEGAL_CHARACTER);
               }
            PNComponent comp = PNComponent.valueOf(PNComponent.class,compName);
            components.put(comp, compValue);
            if (compValue.length() > 0) {
               empty = false;
            }
         } catch (IllegalArgumentException iae) {
            throw new DicomRuntimeException("PN component not valid",iae, DicomException.DT_INVALID_VALUE);
         }
      }

      boolean isEmpty() {
         return empty;
      }

      Element toXML(Document doc, Element parentElem) {
         assertNotNull(doc);
         assertNotNull(parentElem);
         try {
            for (PNComponent comp: PNComponent.values()) {
               String compStr = components.get(comp);
               if ((null != compStr) && !("".equals(compStr))) {
                  parentElem.appendChild(makeElement(doc,
                                                     comp.toString(),
                                                     compStr));
               }
            }
         } catch (DOMException de) {
            throw new DicomRuntimeException("could not create element", de, DicomException.DICOM_EXCEPTION_XML);
         }
         return parentElem;
      }

      public String toString() {
         String ret = "";
         // Non-unibyte encodings always begin with "=" even when empty, which is what gives the
         // group string its position markers.
         if (encoding != PNEncoding.unibyte) {
            ret += CHAR_EQUAL;
         }
         // An empty PN returns just its separator, or "" for unibyte. Components are never printed
         // for it.
         if (empty) {
            return ret;
         }
         for (String comp: components.values()) {
            ret += comp;
            ret += CHAR_CARET;
         }
         //remove trailing ^ separator
         int len = ret.length()-1;
         // This cuts the trailing "^" left by the loop and by empty trailing components, so
         // FAMILY="Doe" and GIVEN="John" give "Doe^John".
         while ((len >= 0) && (CHAR_CARET == ret.charAt(len))) {
            len--;
         }
         return ((len >= 0) ? ret.substring(0,len+1) : "");
      }

      byte[] toBytes(String charsetName) {
         try {
            return toString().getBytes(charsetName);
         } catch (UnsupportedEncodingException uee) {
            throw new DicomAssertion(uee, DicomException.DT_ASSERTION_ERROR);
         }
      }
   }

   /**
    * Constructs a DicomDtPN object.
    */
   public DicomDtPN()
   {
      // The two numbers are passed to DicomDtString as they stand, and this class does not use
      // them directly.
      super(PN, 64);
   }

   /**
    * Verifies if this component name group is valid.
    * @param val - String of PN to verify
    * @return String of cleaned PN group
    * @throws DicomException
    */
   String checkValue(String val)
      throws DicomException
   {      
      // Parsing and then reprinting normalizes the value. Components are trimmed and trailing
      // separators dropped, e.g. " Doe ^John^ " becomes "Doe^John".
      PNGroup pg = new PNGroup(val);
      return pg.toString();
   }

   /**
    * Gets a person name string of the index ocurrence.
    * @param idx - index of the PN within this instance
    * @return A new built string.
    */
   public String getAsString(int idx)
   {
      assertValid("getAsString(index)");
      assertIndex(0, m_count - 1, idx, "getAsString");
      return ((PNGroup[]) m_data)[idx].toString();
   }
   
   /**
    * Returns this person name as a String objects array.
    *
    * @return Array of Strings
    */
   public String[] getAsStrings()
   {
      assertValid("getAsStrings");
      PNGroup[] data = (PNGroup[]) m_data;
      String[] retVal = new String[data.length];
      for (int j = 0; j < data.length; j++) {
         retVal[j] = data[j].toString();
      }
      return retVal;
   }

   /**
    * creates internal representation of multi-valued PN
    * <p>
    * read length number of bytes. Does NOT check to see if the official maximum number of entries is exceeded
    * store values in arraylist
    * convert arraylist to array and set as value of this DMO
    *
    * @param stream - DicomInputStream
    * @param length - Number of bytes to read
    */
   void read(DicomInputStream stream, int length)
      throws DicomException
   {
      try {
          byte[] bytes;
          ArrayList<PNGroup> list = new ArrayList<PNGroup>();

          String asciiCS = stream.getReplacementCharset();
          String extendCS = stream.getExtendedCharset();
          bytes = stream.readBytes(length);
          int beginPos = -1;
          int len = -1;
          do {
             // The scan starts just past the previous backslash. At the end of the data it returns
             // -1, which is mapped to bytes.length so the last value runs to the end.
             int endPos = indexOf(bytes, beginPos + 1, BYTE_BACKSLASH);
             if (-1 == endPos)
                endPos = bytes.length;
             len = endPos - beginPos - 1;
             if (len < 0) {
                // Backslash-separated values never overlap, so a negative length here means the
                // scan position has moved past the next separator; it is treated as an internal
                // fault and not as bad input.
                throw new DicomAssertion("negative length value in PN",
                                         DicomException.DT_ASSERTION_ERROR);
             }
             byte [] comp = new byte[len];
             System.arraycopy(bytes, beginPos+1, comp, 0, len);
             // Only the last value in the attribute can carry the trailing pad byte, so only that
             // value is told to allow one extra character in the length check.
             boolean lastValue = (endPos==bytes.length);
             list.add(new PNGroup(comp, asciiCS, extendCS, lastValue));
             beginPos = endPos;
          }while (beginPos < bytes.length);
          m_count = list.size();
          m_data = new PNGroup[m_count];
          for (int i = 0; i < m_count; i++) {
             ((Object[]) m_data)[i] = list.get(i);
          }
          // This always yields at least one group, even for zero-length input, since the loop body
          // runs once.
          m_valid = m_count > 0;
      } catch (IOException e) {
          throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
      }

   }

   private int indexOf(byte [] dataArr, int beginPos, int Asciichar)
   {
      assertNotNull(dataArr);
      // An empty array returns -1 without reading, so the caller treats all of it as one empty
      // value.
      if (0 == dataArr.length) {
         return -1;
      }
      try {
         int i = beginPos;
         while (i < dataArr.length && dataArr[i] != Asciichar) {
            i++;
         }
         return (i==dataArr.length) ? -1 : i;
      } catch (ArrayIndexOutOfBoundsException oob) {
         throw new DicomAssertion(oob, DicomException.DICOM_EXCEPTION_ASSERTION);
      }  
   }

   /**
    * Asks the VL if its field is filled.  False indicates that it is NULL. 
    * Also returns false for out-of-bounds index and for null and length == 0
    *
    * @param idx  Index of String in the list of String produced by the VL.
    * @param comp Specifies which, if any, component of the String is desired.
    */
   public boolean notEmpty(int idx, UserAttrTag.TAG_FIELD comp)
   {
      // Only the upper bound is checked. A negative idx reaches getAsString, where assertIndex
      // handles it.
      if (idx >= m_count)
         return false;

      // These fields describe the attribute and not the name text, so they count as present
      // whenever idx is in range.
      if (comp == UserAttrTag.TAG_FIELD.NumEntry) return true;
      if (comp == UserAttrTag.TAG_FIELD.ByteLength) return true;
      if (comp == UserAttrTag.TAG_FIELD.ByteOffset) return true;
      if (comp == UserAttrTag.TAG_FIELD.VR) return true;

      String tmp = getAsString(idx,comp);
      return ((tmp != null) && (tmp.length() > 0));
   }
   /**
    * Gets a person name string of the index ocurrence.
    * @param idx - index of the PN within this instance
    * @param comp - component to fetch
    * @return A new built string.
    */
   public String getAsString(int idx, UserAttrTag.TAG_FIELD comp)
   {
      assertValid("getAsString(index, TAG_FIELD");
      assertIndex(0, m_count - 1, idx, "getAsString");
      PNGroup pnGrp = ((PNGroup[]) m_data)[idx];
      switch (comp) {
         case UnibyteFamily:
            return pnGrp.get(PNEncoding.unibyte).get(PNComponent.FAMILY);
         case UnibyteGiven:
            return pnGrp.get(PNEncoding.unibyte).get(PNComponent.GIVEN);
         case UnibyteMiddle:
            return pnGrp.get(PNEncoding.unibyte).get(PNComponent.MIDDLE);
         case UnibytePrefix:
            return pnGrp.get(PNEncoding.unibyte).get(PNComponent.PREFIX);
         case UnibyteSuffix:
            return pnGrp.get(PNEncoding.unibyte).get(PNComponent.SUFFIX);
         case IdeographicFamily:
            return pnGrp.get(PNEncoding.ideographic).get(PNComponent.FAMILY);
         case IdeographicGiven:
            return pnGrp.get(PNEncoding.ideographic).get(PNComponent.GIVEN);
         case IdeographicMiddle:
            return pnGrp.get(PNEncoding.ideographic).get(PNComponent.MIDDLE);
         case IdeographicPrefix:
            return pnGrp.get(PNEncoding.ideographic).get(PNComponent.PREFIX);
         case IdeographicSuffix:
            return pnGrp.get(PNEncoding.ideographic).get(PNComponent.SUFFIX);
         case PhoneticFamily:
            return pnGrp.get(PNEncoding.phonetic).get(PNComponent.FAMILY);
         case PhoneticGiven:
            return pnGrp.get(PNEncoding.phonetic).get(PNComponent.GIVEN);
         case PhoneticMiddle:
            return pnGrp.get(PNEncoding.phonetic).get(PNComponent.MIDDLE);
         case PhoneticPrefix:
            return pnGrp.get(PNEncoding.phonetic).get(PNComponent.PREFIX);
         case PhoneticSuffix:
            return pnGrp.get(PNEncoding.phonetic).get(PNComponent.SUFFIX);
         // PersonName falls through to NONE, and both return the whole group string.
         case PersonName:
            // returns the whole name
         case NONE:
            return pnGrp.toString();
         default: {
            throw new DicomAssertion("PN component not valid" + comp,
                                     DicomException.DICOM_EXCEPTION_ASSERTION);
         }
      }
   }
   
   /**
    * Parse and validate a PersonName string of the index ocurrence.
    * @param val - PN String value
    */
   public void read(String val)
      throws DicomException
   {
      invalidate();
      assertNotNull(val);
      // default encoding is unibyte,not having preceeding "=", but...
      PNGroup[] pnArr = {new PNGroup(val.trim())};
      m_data = pnArr;
      m_count = 1;
      m_valid = true;
   }

   /**
    *  parse in XML from the NAME and VALUE tags
    *  <p>
    *  Parses either <NAME></NAME> or <VALUE></VALUE>.  Note a value is only
    *  read from <NAME> if there is no <VALUE>.
    * @param element XML element contains PN information
    * @throws DicomException if something went wrong with the XML
    * @return true if success
    */
   public boolean read(Element element)
      throws DicomException
   {
      invalidate();
      assertNotNull(element);
      assertTagName(element.getLocalName(), "read(Element)");
      PNGroup[] pnArr;

      // A single VALUE element takes priority, and its text is parsed like a string value. NAME
      // elements are used only when no VALUE element is present.
      NodeList nl = element.getElementsByTagName("VALUE");
      if (nl.getLength() == 1) {
         read(DicomUtil.getTextNodeValue(nl.item(0)));
      } else if (nl.getLength() > 1) {
         throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
      } else {
         // read in all NAME tags, create PNGroup[1]
         NodeList nl0 = element.getElementsByTagName("NAME");
         int j = nl0.getLength();
         if (j > 0) {
            pnArr = new PNGroup[1];
            PNGroup pn = new PNGroup(nl0);
            pnArr[0] = pn;
            m_data = pnArr;
            m_count = 1;
            m_valid = true;
         } else {
            // presumably <VALUE></VALUE> empty value
            throw new DicomException("invalid value", DicomException.DT_INVALID_VALUE);
         }
      }

      return m_valid;
   }

   /**
    * Add a PersonName empty group or value
    */
   public void addPNGroup ()
   {
      invalidate();
      PNGroup pnObj = new PNGroup();
      PNGroup[] pnArr = {pnObj};
      m_data = pnArr;
      m_count = 1;
      m_valid = true;
   }
   /**
    * Add a PersonName string value
    */
   public void putPNValue (int pnIdx,
                           String enc,
                           String comp,
                           String val)
   {
      // These are Java assert statements, so they check only when assertions are enabled.
      assert(pnIdx >= 0);
      assert(pnIdx < m_count);
      assert(null != m_data);
      ((PNGroup[]) m_data)[pnIdx].
         putPNValue(enc, comp, val);
   }

   /**
    * Write a DMO in XML format.
    * @param doc XML document where this PN is belonging to 
    * @param parent parent element inside the DICOM node where this PN 
    *               is contained in.
    * @param idx - index of data
    * @throws DicomException if something went wrong with the XML
    */
   public void write(Document doc, Element parent, int idx)
      throws DicomException
   {
      assertValid("write");
      assertNotNull(doc);
      assertNotNull(parent);
      assertIndex(0, m_count - 1, idx, "write");

      try  {
         ((PNGroup[]) m_data)[idx].toXML(doc,parent);
      } catch (DOMException e) {
         throw new DicomException(e, DicomException.DICOM_EXCEPTION_XML);
      }
   }

   /**
    * Writes the contents of the Object[] as a single dicom attribute.  Delimits
    * the values with backslash and pads if necessary. The String is 
    * intact, containing any ='s, ^'s or spaces.
    *
    * @param stream - output stream
    * @param padVal - number of bytes to write
    */
   public int write(DicomOutputStream stream, int padVal)
      throws DicomException
   {
      int written;
      int remaining;
      try {
         assertNotNull(stream);
         assertValid("write");
         // write contents of m_data one by one to stream
         String asciiCS = stream.getReplacementCharset();
         String extendCS = stream.getExtendedCharset();

         if (padVal < 0) {
            throw new DicomAssertion("negative length to write", DicomException.DICOM_EXCEPTION_ASSERTION);
         }
         remaining = padVal;
         // Values are written only while budget remains. Each value after the first costs one
         // backslash, and a value longer than the remaining budget is cut off at the budget.
         for (int i = 0; (i < m_count && remaining > 0); i++) {
            if (i > 0) {
               stream.write(BYTE_BACKSLASH);
               remaining--;
            }

            byte [] pnBytes = ((PNGroup[]) m_data)[i].
               toBytes(asciiCS, extendCS) ;

            int cnt = (remaining < pnBytes.length) ? remaining : pnBytes.length;
            stream.write(pnBytes, 0, cnt);
            remaining -= cnt;
         }
         written = padVal - remaining;
         //Pad if necessary:
         // ODD value length must be padded one full length character
         if (1 == (padVal & 1)) {
            remaining ++;
         }
         if (remaining > 0) {
            byte [] pad = new byte[remaining];
            // The pad bytes are 0x20, the space character, and they also fill any unused budget
            // when the values are shorter than padVal.
            Arrays.fill(pad, (byte)0x20);
            stream.write(pad);
         }
      } catch (IOException ioe) {
         throw new DicomException(ioe, DicomException.DT_IO_WRITE);
      }
      return (written + remaining);
   }

   /**
    * returns the bytelength of the Object[] : essentially the length of
    * the string reprentation. Accounts for character sets.
    *
    * @param stream - output stream
    * @return int byte length
    */
   public int getByteLength(DicomOutputStream stream)
      throws DicomException
   {
      assertValid("getByteLength");
      String asciiCS = stream.getReplacementCharset();
      String extendCS = stream.getExtendedCharset();

      int byteLen = 0;
      for (int i = 0; i < m_count; i++) {
         // This counts one separator byte for every value except the first, as write() emits one
         // backslash before each of them. Keep both methods in mind when changing either.
         if (i > 0) {
            byteLen++;
         }
         byteLen += ((PNGroup[]) m_data)[i].toBytes(asciiCS, extendCS).length;
      }
      return byteLen;
   }

   /**
    * Compares two DicomDtPN, but presently only one-value comparisons.
    * @param obj - DMO to compare
    * @return 0 if equal, 1 otherwise
    */
   public int compareTo(Object obj)
   {
      assertNotNull(obj);
      DicomDtPN dmo = (DicomDtPN)obj;
      // only scalar values are compared
      if ((1 == getNumEntry()) && (1 == dmo.getNumEntry())) {
         // Equality is decided on the normalized string of the single value, and any difference
         // returns 1, never -1.
         return (getAsString(0).equals(dmo.getAsString(0)))?0:1;
      }
      throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);
   }

   PNGroup [] _merge(PNGroup[] data1s)
   {
      PNGroup[] data = (PNGroup[]) m_data;
      PNGroup[] mergData = new PNGroup[data1s.length + data.length];
      System.arraycopy(data1s, 0, mergData, 0, data1s.length );
      System.arraycopy(data, 0, mergData, data1s.length, data.length);
      return mergData;

   }

   /**
    * merge values of the same DicomDt into another.
    *
    * @param dmo - DMO to merge
    * @return true : transfered from 1 to another dmo -- false if failed
    */
   public boolean merge(DicomDt dmo)
   {
      try {
         if (!m_valid || !dmo.isValid()) {
            return false;
         }
         // Matching dt types are expected to mean the same class. A mismatch in class is turned
         // into a DicomAssertion by the catch below.
         if (m_dtType != dmo.getDtType()) {
            return false;
         } else {
            // The other object's values come first and this object's values follow, in the merged
            // array stored here.
            m_data = ((DicomDtPN)dmo)._merge(((PNGroup[]) m_data));
            m_count = ((Object[]) m_data).length;
            return true;
         }
      }
      catch (ClassCastException e) {
         s_log.logp(Level.FINEST, getDtClass(), "merge()", "ClassCastException: ", e);
         throw new DicomAssertion(e, DicomException.DT_ASSERTION_ERROR);
      }
   }

}
