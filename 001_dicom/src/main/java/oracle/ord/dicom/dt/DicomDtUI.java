package oracle.ord.dicom.dt;

import java.io.IOException;
import java.util.logging.Level;

import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.engine.DicomRuntimeException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.repos.DicomContext;
import oracle.ord.dicom.repos.DicomUidDef;
import oracle.ord.dicom.repos.DicomUidDoc;

public class DicomDtUI extends DicomDtString {

  /** Transfer Syntax UID = Deflated Explicit VR Little Endian */
  public static final String DEFLATED_LE_TS_UID = "1.2.840.10008.1.2.1.99";
  /** Transfer Syntax UID = Explicit VR Little Endian */
  public static final String LE_TS_UID = "1.2.840.10008.1.2.1";

  private final static String UI_DELIMITER = ".";
  private static DicomUidDoc s_uidDoc = null;


  public DicomDtUI() {
    super(UI, 64);
    // The UID document is loaded once and shared by all instances until resetDataModel clears it
    // for a reload.
    uidDoc();
  }

  /** the shared UID document, loaded again after resetDataModel cleared it */
  private static DicomUidDoc uidDoc() {
    if (s_uidDoc == null) {
      s_uidDoc = DicomContext.getContext().getUidDocument();
    }
    return s_uidDoc;
  }

  public static void resetDataModel() {
    s_uidDoc = null;
  }

  /**
   * Checks if an UID is valid.<br>
   * Rules:<br>
   * a) max. 64 character<br>
   * b) only digits (0-9) and the character '.' are allowed<br>
   * c) characters '.' itself is a separator, it has to be preceeded by at least one<br>
   * digit; the last character has to be a digit<br>
   * d) each component cannot contain any leading zeros,<br>
   * thus a component shall be the single character '0'<br>
   * or must not have '0' as the first character<br>
   * e) every UID has to contain at least one '.' character, thus at least two<br>
   * components of d)<br>
   * @param uid the UID to check, must not be null
   * @return true if valid, false otherwise
   */
  public static boolean isValidUID(String uid) {
    if (uid == null) {
      throw new DicomAssertion(new NullPointerException(), DicomException.DT_ASSERTION_ERROR);
    }
    int length = uid.length();
    if (length <= 0 || length > 64) {
      return false;
    }

    char c = UI_DELIMITER.charAt(0);
    char old;
    boolean prevSeparator = false;
    boolean passed = true;
    boolean haveSeparator = false;
    // The previous character starts as the delimiter, so the first character is checked like the
    // start of a component and must be a digit; ".1" fails.
    for (int i = 0; passed && i < length; i++) {
      old = c;
      c = uid.charAt(i);
      // Two delimiters in a row fail here because '.' is not a digit, so "1..2" is rejected.
      if (old == UI_DELIMITER.charAt(0)) {
        if (! Character.isDigit(c)) {
          passed = false;
        } else {
          // prevSeparator here means the component began with '0'; the next character must then be
          // a delimiter, so "1.0.2" passes and "1.02" fails.
          prevSeparator = (c == '0');
        }
      } else {
        if (prevSeparator && c != UI_DELIMITER.charAt(0)) {
          passed = false;
        } else {
          passed = (Character.isDigit(c) || c == UI_DELIMITER.charAt(0));
          
          // Once set, haveSeparator stays true; a UID with no '.' such as "123" fails rule e).
          if (! haveSeparator)
            haveSeparator = (c == UI_DELIMITER.charAt(0));
        }
      }
    }

    // c holds the last character after the loop, so a trailing '.' fails rule c) even when every
    // component was accepted.
    return passed && haveSeparator && (c != UI_DELIMITER.charAt(0));
  }

  @Override
  String checkValue(String val) throws DicomException {
    assertNotNull(val);

    String tmpVal = val.trim();
    checkDefaultLength(tmpVal.length());

    if (!DicomDtUI.isValidUID(tmpVal)) {
      throw new DicomException("invalid UID value", DicomException.DT_INVALID_VALUE);
    }

    return tmpVal;
  }

  @Override
  void read(DicomInputStream stream, int paddedLen) throws DicomException {
    try {
      String tmp[];
      // The raw string may hold several values split by backslash; the -1 limit keeps empty
      // values, which then fail validation.
      String tmpStr = stream.readStringDefault(paddedLen);
      tmp = tmpStr.split(BACKSLASH, -1);
      // Only the last value may carry the one padding byte that makes the length even, so its
      // length is checked with one subtracted; with a single value no index matches and the full
      // length is checked.
      int trailing = tmp.length - 1;
      if (0 == trailing) {
        trailing = -1;
      }
      for (int i = 0; i < tmp.length; i++) {
        if (i != trailing) {
          checkDefaultLength(tmp[i].length());
        } else {
          // remove trailing SPACE or NULL
          checkDefaultLength(tmp[i].length() - 1);
        }

        // check length and value
        tmp[i] = checkValue(tmp[i]);
      }
      m_data = tmp;
      m_count = tmp.length;
      m_valid = true;
    } catch (IOException e) {
      s_log.logp(Level.FINEST, getDtClass(), "read", "IOException: ", e);
      throw new DicomRuntimeException(e, DicomException.DT_IO_READ);
    }
  }

  @Override
  public void read(String value) throws DicomException {
    invalidate();
    assertNotNull(value);
    String str = value.trim();
    str = checkValue(str);

    m_data = new String[] {str};
    m_count = 1;
    m_valid = true;
  }

  /**
   * Returns true if this UID is well known, i.e. it has a definition
   * in the UID document.
   * @return true if this UID is well known
   */
  public boolean knownSop() {
    assertValid("knownSop");
    DicomUidDef uidDef;
    // Lookups use only the first value; an unknown UID gives false here but makes the other
    // accessors below throw.
    uidDef = uidDoc().getDicomUidDef(this.getAsString(0));
    return (uidDef != null);
  }

  /**
   * Returns true for 'Image' SOP Classes.
   * @return true, if the content type of this UID is image
   */
  public boolean isImage() {
    assertValid("isImage");
    DicomUidDef uidDef;
    uidDef = uidDoc().getDicomUidDef(this.getAsString(0));
    if (uidDef == null) {
      throw new DicomRuntimeException("UIDDef not found",
                                      DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    }
    return (DicomUidDef.CONTENTTYPE_IMAGE == uidDef.getContentType());
  }

  public boolean isTransferSyntaxUID() {
    assertValid("isTransferSyntaxUID");
    DicomUidDef uidDef;
    uidDef = uidDoc().getDicomUidDef(this.getAsString(0));
    if (uidDef == null) {
      throw new DicomRuntimeException("UIDDef not found",
                                      DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    }
    return (DicomUidDef.CLASSIFICATION_TRANSFERSYNTAX == uidDef.getClassification());
  }

  public boolean isCompressed() {
    assertValid("isCompressed");
    DicomUidDef uidDef;
    uidDef = uidDoc().getDicomUidDef(this.getAsString(0));
    if (uidDef == null) {
      throw new DicomRuntimeException("UIDDef not found",
                                      DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    }
    return uidDef.isCompressed();
  }

  /** @return 0 if the UID is Little Endian, 1 otherwise */
  public int getByteOrder() {
    assertValid("getByteOrder");
    DicomUidDef uidDef;
    uidDef = uidDoc().getDicomUidDef(this.getAsString(0));
    if (uidDef == null) {
      throw new DicomRuntimeException("UIDDef not found",
                                      DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    }
    return uidDef.isLE() ? DicomInputStream.BYTE_ORDER_LE : DicomInputStream.BYTE_ORDER_BE;
  }

  /** @return 0 if the UID uses Implicit VR, 1 if Explicit VR */
  public int getVrType() {
    assertValid("getVrType");
    DicomUidDef uidDef;
    uidDef = uidDoc().getDicomUidDef(this.getAsString(0));
    if (uidDef == null) {
      throw new DicomRuntimeException("UIDDef not found",
                                      DicomException.DICOM_EXCEPTION_ITEM_NOT_FOUND);
    }
    return uidDef.isEVR() ? DicomInputStream.VR_EXPLICIT : DicomInputStream.VR_IMPLICIT;
  }

  public int getCompressionCodec() {
    int compression;
    try {
      assertValid("getCompressionCodec");
      String fullUid = this.getAsString(0);
      int uidLen = fullUid.length();
      // Dispatch on length first so most UIDs are rejected without string comparisons; 3000 means
      // not a recognised transfer syntax.
      switch (uidLen) {
        case 19:
          if (fullUid.equals("1.2.840.10008.1.2.5")) {
            compression = 3200;
          } else if (fullUid.equals(LE_TS_UID)) {
            compression = 3201;
          } else if (fullUid.equals("1.2.840.10008.1.2.2")) {
            compression = 3202;
          } else {
            compression = 3000;
          }
          break;
        case 22:
          if (fullUid.equals(DicomDtUI.DEFLATED_LE_TS_UID)) {
            compression = 3203;
          } else {
            // we have the DICOM standard defined JPEG codes
            String jpegUid = fullUid.substring(0, 20);  // top 20 chars
            String jpegVar =  fullUid.substring(20);    // last 2 chars
            if (! jpegUid.equals("1.2.840.10008.1.2.4.")) {
              compression = 3000;
            } else {
              switch (Integer.parseInt(jpegVar)) {
                case 50:
                  compression = 3001;
                  break;
                case 51:
                  compression = 3002;
                  break;
                case 57:
                  compression = 3003;
                  break;
                case 70:
                  compression = 3004;
                  break;
                case 80:
                  compression = 3005;
                  break;
                case 81:
                  compression = 3006;
                  break;
                case 90:
                  compression = 3007;
                  break;
                case 91:
                  compression = 3008;
                  break;
                default:
                  // A JPEG prefix with an unlisted suffix gives 3999, unlike the 3000 for a
                  // non-JPEG UID.
                  compression = 3999;
              }
            }
          }
          break;
        case 23:
          if (fullUid.equals("1.2.840.10008.1.2.4.100")) {
            compression = 3100;
          } else {
            compression = 3000;
          }
          break;
        default:
          compression = 3000;
      }
    } catch (NumberFormatException e) {
      compression = 3000;
    }

    return compression;
  }

  /** 
   * Returns an instance of <code>DicomDtUI</code><br>
   * with transfer syntax uid 1.2.840.10008.1.2<br>
   * (Implicit VR Little Endian). 
   */
  public static DicomDtUI getDefaultTSUid() {

    DicomDtUI defaultTSUid;
    try {
      defaultTSUid = new DicomDtUI();
      defaultTSUid.read("1.2.840.10008.1.2");
    } catch (DicomException e) {
      // The literal UID is valid, so a failure here means broken setup, not bad input.
      throw new DicomAssertion("reading default transfer syntax failed", DicomException.DT_ASSERTION_ERROR);
    }

    return defaultTSUid;
  }

  @Override
  public int compareTo(Object ent) {
    assertNotNull(ent);
    // Throws ClassCastException if ent is not a DicomDtUI.
    DicomDtUI o = (DicomDtUI)ent;
    if (this.getNumEntry() != 1 ||
        o.getNumEntry() != 1) {
      throw new DicomAssertion("comparing non-scalar DTs", DicomException.DT_ASSERTION_ERROR);
    }
    // Only equality is defined: unequal UIDs give 1 whichever way they are compared, so this
    // cannot be used for sorting.
    return (this.getAsString(0).equals(o.getAsString(0)) ? 0 : 1);
  }
}
