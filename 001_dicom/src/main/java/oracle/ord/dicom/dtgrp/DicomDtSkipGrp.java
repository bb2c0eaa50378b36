package oracle.ord.dicom.dtgrp;

import java.io.IOException;

import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.engine.DicomAssertion;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomMetadataDocument;
import oracle.ord.dicom.io.DicomOutputStream;

import org.w3c.dom.Element;

/**
 * DicomDtSkipGrp is an concrete class that represents a dt group to skip
 * A Dicom Data Type consists of one or more Data Type items.
 * The number of items is the same as the value multiplicity (VM)
 * The value multiplicity (VM) can also be considered as the number of repeat in an attribute
 */
class DicomDtSkipGrp extends DicomDtGrp implements Cloneable{

    DicomDtSkipGrp(int dt_type, long len) {
        if (!checkType(dt_type, DT_GRP_TYPE.SKIP_GRP)) {
            throw new DicomAssertion("Invalid code path, wrong data type for Skip Grp", DicomException.DICOM_EXCEPTION_ASSERTION);
        }
        m_data_type = dt_type;
        m_len = len;

    }

    /**
     * method to calculate the length of the length field for a dt group
     * the skipped length padded to an even number of bytes
     * @param stream
     * @return
     */
    public long calcOutputLen(DicomOutputStream stream) throws DicomException {
        // The skipped length is padded to even because DICOM values have even length, e.g. 7
        // becomes 8.
        long out_len = 0;
        // m_len must be a definite length here. readVarLen replaces the undefined length with the
        // measured byte count.
        assert (m_len != DicomAttrValue.VAR_LEN_INDICATOR);
        out_len = m_len;

        if ((out_len & 0x1) == 0x1) {
            out_len++;
        }

        return out_len;
    }

  /**
   * return a new instance of DicomDtSkipGrp with the same initial settings -
   * data type and length of skipped attribute or value
   * @return
   * @throws CloneNotSupportedException
   */
    public Object clone() throws CloneNotSupportedException {
      // Only type and length are copied; skipped content is never kept.
      return new DicomDtSkipGrp(m_data_type, m_len);
    }


    /**
       method used to read a variable length SQ from file
       Note input stream is in the correct byte order, vr type when calling
       this function
       @param in_stream
    */
    public void readVarLen(final DicomInputStream in_stream) throws DicomException, IOException {
        final long off = in_stream.getFilePointer();

        // The returned SQ is ignored; only the distance the pointer moved matters, delimiters
        // included. A null result from the delimiter fallback still yields a length.
        trySkipSequence(in_stream);

        // set m_len = sq len
        m_len = in_stream.getFilePointer() - off;
    }

    /**
     * method to skip the data of this dt group in the stream
     *
     * @param in_stream
     * @param _len
     */
    public void read(final DicomInputStream in_stream, final long _len) throws DicomException, IOException {
        final long off = in_stream.getFilePointer();
        // m_len is measured from the file pointer, so it records the bytes actually passed, which
        // need not equal _len.
        in_stream.skip(_len);

        // set m_len = skipped len
        m_len = in_stream.getFilePointer() - off;
    }

    /**
     * write zero padding into output stream
     *
     * @param out_stream
     * @param max_len
     * @throws IOException
     */
    public void write(DicomOutputStream out_stream, long max_len) throws DicomException, IOException {
        // The skipped bytes are not kept, so output replaces them with max_len zero bytes.
        out_stream.padWithZero(max_len);
    }


  public void write(DicomMetadataDocument doc, Element attr_info, int attr_id) throws DicomException {
    addNilAttr(doc.getXmlDoc(), attr_info);
  }


  public boolean isLongAttr() {
        // An undefined length never counts as long; only a definite length above SKIP_LEN does.
        return ((m_len != DicomAttrValue.VAR_LEN_INDICATOR) && m_len > DicomAttrValue.SKIP_LEN);
    }

  /**
   *
   * method used to set skiped length for a non recognized dt grp
   * @param len max possible length of the skipped value
   */
  public void setSkipLength(long len) {
    m_len = len;
  }



  public boolean notEmpty() {
    return (m_len > 0);
  }

  public String toString() {
    return new String("DtSkipGrp with " + m_len + " bytes.");
  }


  long m_len; // attribute length
  DicomDtGrp.DT_GRP_TYPE getType() {
    return DicomDtGrp.DT_GRP_TYPE.SKIP_GRP;
  }
}
