/*
 * Declares the read-only image attributes a decoder needs, all as argument-free getters except the
 * two per-frame pixel getters, which take a frame number and return a long or an array of longs;
 * it holds no state and requires no call order.
 */
package oracle.ord.dicom.img;

/**
 * The image attributes OrdDicomImage reads from a DICOM object (DicomObj implements it).
 */
public interface DicomImageMetadataProvider
{
  int getSamplesPerPixel();
  int getPhotometricInterpretation();
  int getRows();
  int getColumns();
  int getBitsAllocated();
  int getBitsStored();
  int getHighBit();
  int getPixelRepresentation();
  long getPixelData(int frameNumber);
  long[] getCompressedImage(int frameNumber);
  int getCompressionCodec();
  boolean mapStoredValues();
  double getStoredValueMappingSlope();
  double getStoredValueMappingIntercept();
  boolean bracketPixelValues();
  double getWindowCenter();
  double getWindowWidth();
  int[] getRedPaletteColorLookupTableDescriptor();
  int[] getRedPaletteColorLookupTableData();
  int[] getGreenPaletteColorLookupTableDescriptor();
  int[] getGreenPaletteColorLookupTableData();
  int[] getBluePaletteColorLookupTableDescriptor();
  int[] getBluePaletteColorLookupTableData();
}
