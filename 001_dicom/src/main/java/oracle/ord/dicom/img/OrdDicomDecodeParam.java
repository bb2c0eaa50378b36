package oracle.ord.dicom.img;

import com.sun.media.jai.codec.ImageDecodeParam;

import oracle.ord.dicom.obj.DicomObj;

/**
 * Decode parameters for OrdDicomImageDecoder: the parsed DICOM object, the 1-based frame to decode
 * and whether the image is read in row strips (large images).
 */
public class OrdDicomDecodeParam implements ImageDecodeParam {
    /**
     * Transient, so a serialized and restored parameter has no DICOM object.
     */
    private final transient DicomObj dicomObj;

    /**
     * 1-based frame number.
     */
    private final int currentFrame;

    /**
     * DcmCvtCore never sets this for RLE or deflate sources.
     */
    private final boolean isBig;

    public OrdDicomDecodeParam(DicomObj dicomObj, int currentFrame, boolean isBig) {
        this.dicomObj = dicomObj;
        this.currentFrame = currentFrame;
        this.isBig = isBig;
    }

    public DicomObj getDicomObject() {
        return dicomObj;
    }

    public int getCurrentFrame() {
        return currentFrame;
    }

    public boolean getIsBig() {
        return isBig;
    }
}
