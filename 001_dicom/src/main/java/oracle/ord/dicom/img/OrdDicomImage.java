/*
 * Decodes one frame of DICOM pixel data into a JAI image, using a metadata provider for the
 * geometry, the bit depths, the photometric interpretation, the compression codec and the byte
 * offsets of each frame. setup turns that metadata into the width, the tile grid, the sample
 * model, the color model and a compression string, and getTile then decodes pixels in one of two
 * ways. Normal images are decoded once by doDecode into one cached tile. Big images are cut into
 * full-width horizontal strips that are read on demand into a five-slot round-robin cache. Both
 * paths pick a decoder by codec (JPEG, JPEG 2000, RLE, deflated or uncompressed) and pass every
 * decoded buffer through postProcess, which applies sign shifting, optional windowing and
 * MONOCHROME1 inversion. The decoders share s_instr, so most of them seek to an absolute offset
 * and then put the stream position back; getSamplingImage is a separate path that builds a
 * subsampled BufferedImage.
 */
package oracle.ord.dicom.img;

import com.sun.image.codec.jpeg.ImageFormatException;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.PlanarImage;
import javax.media.jai.RasterFactory;

import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.DebugPrinter;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.io.SeekableInputStream;
import oracle.ord.media.jai.codec.ImageIOAdapter;
import oracle.ord.media.jai.codec.JP2Codec;
import oracle.ord.media.jai.codec.JPEGHeadCodec;
import oracle.ord.media.jai.codec.JPEGHeadImage;
import oracle.ord.media.jai.io.OracleSegmentedSeekableStream;
import oracle.ord.media.jai.io.SeekableInputStreamAdapter;

/**
 * OrdDicomImage.java
 * <p>
 * OrdDicomImage is a JAI PlanarImage that decodes DICOM pixel data into one
 * tile, or into a set of row tiles for large images.
 */
public class OrdDicomImage extends PlanarImage {
    /**
     * Source of all image attributes and frame offsets; it is stored only when setup receives a
     * non-null provider, so every decoding method assumes setup got that far.
     */
    private DicomImageMetadataProvider s_dimr;

    /**
     * Stream holding the whole DICOM object; pixel and compressed-data offsets from the provider
     * are absolute positions in it, and the second constructor leaves it null, which doDecode
     * rejects with code 599.
     */
    private SeekableStream s_instr = null;

    /**
     * Inflating view over s_instr, built by doDecode only for the deflated codec (0x0C83);
     * positions in it are in inflated-byte coordinates, so the pixel-data offset is sought here
     * instead of in s_instr.
     */
    private SeekableInputStream m_deflated_stream = null;

    /**
     * Upper clamp for windowed 16-bit output, so mapped values land in 0..65535.
     */
    private static final int MAX_USHORT_VAL = 0xffff;

    /**
     * Budget that setup divides by the column count to get rows per strip in big mode; for 4096
     * columns, 8,388,608 / 4096 gives 2048 rows per strip.
     */
    private static final int MAX_BUFFER_SIZE = 8 * 1024 * 1024;

    /**
     * Number of decoded strips kept at once in big mode; it sizes both tile and cachedTileNums.
     */
    private static final int MAX_NUM_OF_CACHED_TILES = 5;

    /**
     * Chooses between strip decoding and one-tile decoding; setup reads it to lay out the tile
     * grid, so it must be set before setup runs to change the tile sizes.
     */
    private boolean isBig = false;

    /**
     * When true, 16-bit gray pixels are shifted, masked and windowed to the full 0..65535 range in
     * postProcess; when false the stored values are left as read (apart from MONOCHROME1
     * inversion).
     */
    private boolean useMask = false;

    /**
     * Decoded strip rasters, indexed by cache slot and not by strip number; cachedTileNums records
     * which strip each slot holds.
     */
    private WritableRaster tile[] = new WritableRaster[MAX_NUM_OF_CACHED_TILES];

    /**
     * Strip number held by each slot, with -1 meaning empty; getTile resets every entry to -1 on
     * its first big-mode call.
     */
    private int cachedTileNums[] = new int[MAX_NUM_OF_CACHED_TILES];

    /**
     * Slot filled most recently; readTile writes into this slot, so it must be advanced before
     * each cache miss is read.
     */
    private int beWrittenTileNum;

    /**
     * Becomes true after the first big-mode getTile has set up the reader and the cache, so that
     * setup work happens once.
     */
    private boolean isTileRead = false;

    /**
     * Number of strips; setup sets it from the tile grid in big mode, and readTile and
     * getBytes(int) use it to find the last, possibly shorter, strip.
     */
    private int numOfTiles;

    /**
     * ImageIO stream over the current frame's compressed bytes; resetSource closes the previous
     * one before building a new one.
     */
    private ImageInputStream source;

    /**
     * Compression kind chosen in setup (NONE, JPEG, JPEG2000, RLE, DEFLATED, MPEG2_MM, OTHER or
     * UNKNOWN); the big-image and sampling paths branch on these exact strings.
     */
    private String compressType;

    /**
     * ImageIO reader shared by getTile, readTile, resetSource and getSamplingImage; it is created
     * lazily and stays null for uncompressed data.
     */
    private ImageReader reader = null;

    /**
     * Read parameters tied to reader; readTile changes its source region for each strip before
     * reading.
     */
    private ImageReadParam param = null;

    /**
     * Frame number passed to getPixelData and getCompressedImage; it starts at 1 and the first
     * constructor takes it from the decode parameters.
     */
    private int current_frame = 1;

    /**
     * Byte order for 16-bit uncompressed samples; setup sets it false only for codec 3202 and
     * leaves the default true for the other codecs.
     */
    private boolean isLE = true;

    /**
     * Logger wrapper that accepts Lazy messages, so the strings built in force() are only made
     * when the level is enabled.
     */
    private static LazyLogger s_logger = 
        new LazyLogger(Logger.getLogger("oracle.ord.dicom.img.OrdDicomImage"));

    /**
     * Cached raster for the one-tile path; doDecode fills it on the first call and returns it on
     * later ones.
     */
    Raster theTile00 = null;

    /**
     * Number of segment offset slots in an RLE header.
     */
    static final int RLE_MAX_SEGMENTS = 15;

    /**
     * An RLE header is 16 little-endian 32-bit words, one segment count followed by 15 segment
     * start offsets, so it takes 64 bytes.
     */
    private static final int RLE_HEADER_SIZE =
        (RLE_MAX_SEGMENTS + 1);

    /**
     * Index of the segment count within the header words.
     */
    private static final int RLE_SEGMENT_COUNT_OFFSET = 0;

    /**
     * Index of the first segment's start offset within the header words; segment i starts at
     * header word 1 + i.
     */
    private static final int RLE_SEGMENT_START_OFFSET = 1;

    /**
     * Creates the image from a seekable stream and the decode parameters.
     * 
     * @param instr         the stream holding the DICOM data.
     * @param decodeParam   the DICOM decode parameters.
     */
    public OrdDicomImage(SeekableStream instr, OrdDicomDecodeParam decodeParam) {
        // The stream is required here because every decode path seeks in it.
        if (instr == null) {
            throw new IllegalArgumentException("null seekable stream");
        }
        DicomObj imageDicomObj = null;

        imageDicomObj = decodeParam.getDicomObject();
        // The frame and the big-image flag must be in place before setup, since setup uses isBig
        // to choose the strip layout.
        current_frame = decodeParam.getCurrentFrame();
        isBig = decodeParam.getIsBig();
        s_instr = instr;
        // Fill in the class variables:
        setup(imageDicomObj);
    }

    /**
     * Builds the image from metadata alone; isBig is still false and s_instr is null here, so
     * geometry is one tile and decoding needs a stream supplied some other way.
     */
    public OrdDicomImage(DicomImageMetadataProvider dicomIMP) {
        s_logger.fine("this is in construct");
        setup(dicomIMP);
    }

    /**
     * Do the set-up, given the input DicomImageMetadataProvider.
     * 
     * @param dicomIMP   the DICOM image metadata.
     */
    private void setup(DicomImageMetadataProvider dicomIMP) {
        /* marking invalid for error returns */
        width = -1;
        // Width and height stay -1 and both models stay null when any check below returns early,
        // so callers can tell that setup failed.
        tileWidth = -1;
        height = -1;
        tileHeight = -1;
        sampleModel = null;
        colorModel = null;

        if (dicomIMP == null) {
            return;
        }
        this.s_dimr = dicomIMP;

        // The provider reports a missing attribute as -1 and an invalid one as -2; both are tested
        // below before any value is used.
        int rows = s_dimr.getRows();
        int columns = s_dimr.getColumns();
        int bitsStored = s_dimr.getBitsStored();
        final int interpretation = s_dimr.getPhotometricInterpretation();
        int samplesPerPixel = s_dimr.getSamplesPerPixel();

        // -1 and -2 mark missing or invalid attributes
        if (!((rows == -1) || (rows == -2) || (columns == -1) || (columns == -2))) {
            // Big mode uses full-width strips starting at (0,0); the strip height is the buffer
            // budget divided by the column count.
            if (isBig == true) {
                width = columns;
                tileWidth = columns;
                height = rows;
                tileHeight = MAX_BUFFER_SIZE / tileWidth;
                // When the image is shorter than one budget strip, the whole image becomes a
                // single strip; e.g. 512 rows with 2048-row strips gives tileHeight 512 and one
                // tile.
                if (tileHeight > height)
                    tileHeight = height;
                minX = 0;
                minY = 0;
                tileGridXOffset = 0;
                tileGridYOffset = 0;
                // getNumYTiles counts strips covering the height, so 5000 rows with 2048-row
                // strips gives 3, with the last strip holding 5000 - 2 * 2048 = 904 rows.
                numOfTiles = getNumYTiles();
            } else {
                // One tile spans the whole frame, which is what doDecode builds and what
                // getTile(0, 0) returns.
                width = columns;
                tileWidth = columns;
                height = rows;
                tileHeight = rows;
            }
        }

        // Geometry may already be set at this point, but the models stay null when any of these
        // attributes is missing or invalid.
        if ((rows == -1) || (rows == -2) || (columns == -1) || (columns == -2) ||
            (bitsStored == -1) || (bitsStored == -2) ||
            (interpretation == -1) || (interpretation == -2) ||
            (samplesPerPixel == -1) || (samplesPerPixel == -2)) {
            DebugPrinter.staticDebugPrint("dcm:" +
                                         " needed attribute invalid or not present -- ERROR");
            return;
        }

        /* validate arguments */
        if ((bitsStored < 1) || (samplesPerPixel < 1) || (rows <= 0) ||
            (columns <= 0)) {
            DebugPrinter.staticDebugPrint("dcm:" +
                                         " argument validation check failed -- ERROR");
            return;
        }

        int dataType;

        // signed or unsigned handling
        if (bitsStored <= 8) {
            dataType = DataBuffer.TYPE_BYTE;
        } else
            dataType = DataBuffer.TYPE_USHORT;
        // Tile sizes rather than image sizes are used, so in big mode the sample model describes
        // one strip.
        int h = tileHeight, w = tileWidth;

        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "PHOTOMETRIC_INTERPRETATION: " + interpretation;
            }
        });
        // The provider encodes the photometric interpretation as small integers; the case comments
        // give the names the code treats them as.
        switch (interpretation) {
        case 1: // MONOCHROME1
        case 2: // MONOCHROME2
            if (samplesPerPixel != 1) {
                DebugPrinter.staticDebugPrint("dcm:" +
                                             " samp/pixel not 1 in monochrome -- ERROR");
                return;
            }
            if (bitsStored > 16) {
                DebugPrinter.staticDebugPrint("dcm:" +
                                             " bits/samp > 16 not supported in mono -- ERROR");
                return;
            }

            // packed bits
            if (bitsStored == 1) {
                sampleModel = new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE,
                                                              w, h, bitsStored);
                byte[] r = { (byte)0xff, 0 }, g = { (byte)0xff, 0 }, b =
                { (byte)0xff, 0 };
                colorModel = new IndexColorModel(1, 2, r, g, b);
            } else {
                // byte, ushort images
                int compBits = (bitsStored > 8) ? 16 : 8;
                sampleModel =
                        new PixelInterleavedSampleModel(dataType, w, h, 1, w,
                                                        new int[] {
                                                        0 });
                colorModel =
                        new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
                                                new int[] {
                                                compBits },
                                                false,
                                                true,
                                                Transparency.TRANSLUCENT,
                                                dataType);
            }
            break;

        // Palette color needs a single index sample; the three LUT descriptors and data arrays
        // must all be present and agree in size and entry width.
        case 3://LUT
            if (samplesPerPixel != 1) {
                DebugPrinter.staticDebugPrint("dcm:" +
                                             " invalid samplesPerPixel in lut dicom -- ERROR");
                s_logger.warning("dcm:" +
                                 " invalid samplesPerPixel in lut dicom -- ERROR");
                return;
            }
            sampleModel =
                    new PixelInterleavedSampleModel(dataType,
                                                    tileWidth,
                                                    tileHeight,
                                                    samplesPerPixel,
                                                    tileWidth *
                                                    samplesPerPixel,
                                                    new int[] {
                                                    0 });
            // Each descriptor is read as [number of entries, first mapped value, bits per entry];
            // only indexes 0 and 2 are used here.
            int[] r_lrd =
                s_dimr.getRedPaletteColorLookupTableDescriptor();
            final int red_color_LUT[] = s_dimr.getRedPaletteColorLookupTableData();
            int[] b_lrd =
                s_dimr.getBluePaletteColorLookupTableDescriptor();
            final int blue_color_LUT[] = s_dimr.getBluePaletteColorLookupTableData();
            int[] g_lrd =
                s_dimr.getGreenPaletteColorLookupTableDescriptor();
            final int green_color_LUT[] =
                s_dimr.getGreenPaletteColorLookupTableData();
            if (r_lrd == null || red_color_LUT == null || b_lrd == null ||
                blue_color_LUT == null || g_lrd == null ||
                green_color_LUT == null) {
                DebugPrinter.staticDebugPrint("ERROR" +
                                             ":lookup tables are not available");
                s_logger.warning("ERROR" +
                                 ":lookup tables are not available");

                return;
            } else if (r_lrd[0] != b_lrd[0] || r_lrd[0] != g_lrd[0] ||
                       g_lrd[0] != b_lrd[0]) {
                DebugPrinter.staticDebugPrint("ERROR" +
                                             ":RGB lookup tables do not have same number of entries");
                s_logger.warning("ERROR" +
                                 ":RGB lookup tables do not have same number of entries");
                return;
            } else {
                final int numEntries = r_lrd[0];
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "the number of entries in LUD is " +
                                numEntries;
                    }
                });
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "the number of entries in red LUT is " +
                                red_color_LUT.length;
                    }
                });
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "the number of entries in green LUT is " +
                                green_color_LUT.length;
                    }
                });
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "the number of entries in blue LUT is " +
                                blue_color_LUT.length;
                    }
                });
                // A zero entry count would make empty palettes, so it is rejected before any array
                // is allocated.
                if (numEntries == 0) {
                    DebugPrinter.staticDebugPrint("ERROR" +
                                                 ":Number of entries of lookup table can not be 0");
                    s_logger.warning("ERROR" +
                                     ":Number of entries of lookup table can not be 0");
                    return;
                }
                // Entry width comes from descriptor index 2 and must match across the three
                // palettes.
                if (r_lrd[2] != b_lrd[2] || r_lrd[2] != g_lrd[2] ||
                    g_lrd[2] != b_lrd[2]) {
                    DebugPrinter.staticDebugPrint("ERROR" +
                                                 ":RGB lookup table entries do not have same stored bits");
                    s_logger.warning("ERROR" +
                                     ":RGB lookup table entries do not have same stored bits");
                    return;
                }
                final int LUTBits = r_lrd[2];

                // Only 8- or 16-bit entries are mapped; in both cases each entry is reduced to one
                // byte taken from either its low or its high half.
                if (LUTBits == 16 || LUTBits == 8) {
                    byte r[], g[], b[];
                    r = new byte[numEntries];
                    g = new byte[numEntries];
                    b = new byte[numEntries];
                    // Which half to use is decided from the first red entry with a non-zero byte:
                    // a non-zero low byte selects the low half, a zero low byte with a non-zero
                    // high byte selects the high half; e.g. 0x3F00 selects high (0x3F), and an
                    // all-zero table keeps high.
                    boolean HighByte = true;
                    for (int i = 0; i < numEntries; i++) {
                        byte red_color_LUT_byte =
                            (byte)(red_color_LUT[i] & 0xff);
                        byte red_color_LUT_byte_H =
                            (byte)((red_color_LUT[i] >> 8) & 0xff);
                        // An entry whose two bytes are both non-zero and different, such as
                        // 0x3F20, cannot be reduced to one byte, so setup gives up and leaves
                        // colorModel null; equal halves such as 0x3F3F fall through and use the
                        // low byte.
                        if (red_color_LUT_byte != 0 &&
                            red_color_LUT_byte_H != 0 &&
                            red_color_LUT_byte != red_color_LUT_byte_H) {
                            DebugPrinter.staticDebugPrint("ERROR" +
                                                         ":can not handle 16bits lookup table");
                            s_logger.warning("ERROR" +
                                             ":can not handle 16bits lookup table");
                            return;
                        }
                        if (red_color_LUT_byte != 0) {
                            HighByte = false;
                            break;
                        } else if (red_color_LUT_byte_H != 0) {
                            HighByte = true;
                            break;
                        }
                    }
                    // The half chosen from the red table is applied to all three tables alike.
                    if (HighByte) {
                        for (int i = 0; i < numEntries; i++) {
                            r[i] = (byte)((red_color_LUT[i] >> 8) & 0xff);
                            g[i] = (byte)((green_color_LUT[i] >> 8) & 0xff);
                            b[i] = (byte)((blue_color_LUT[i] >> 8) & 0xff);
                        }
                    } else {
                        for (int i = 0; i < numEntries; i++) {
                            r[i] = (byte)(red_color_LUT[i] & 0xff);
                            g[i] = (byte)(green_color_LUT[i] & 0xff);
                            b[i] = (byte)(blue_color_LUT[i] & 0xff);
                        }
                    }
                    // The pixel size of the palette model is bitsStored, so for 8 stored bits and
                    // 256 entries each byte sample indexes one palette entry.
                    colorModel =
                            new IndexColorModel(bitsStored, numEntries, r, g,
                                                b);
                } else {
                    DebugPrinter.staticDebugPrint("ERROR" +
                                                 ":Bits of entries of lookup table can only be 8 or 16");
                    s_logger.warning("ERROR" +
                                     ":Bits of entries of lookup table can only be 8 or 16");
                    return;
                }
            }
            break;
        // RGB and the listed YBR and related codes share the three-sample interleaved layout; the
        // decoders either deliver them as three samples or reject them later.
        case 4: // RGB

        case 5:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            if (samplesPerPixel != 3) {
                DebugPrinter.staticDebugPrint("dcm:" +
                                             " invalid samplesPerPixel in rgb -- ERROR");
                return;
            }
            // Each of the three components is declared with bitsStored bits.
            int[] compBits = new int[3];
            for (int i = 0; i < compBits.length; i++)
                compBits[i] = bitsStored;
            sampleModel =
                    new PixelInterleavedSampleModel(dataType, w, h, 3, w * 3,
                                                    new int[] {
                                                    0, 1,
                                                    2 });
            // Linear RGB space with no alpha; sample order within a pixel is 0, 1, 2.
            colorModel =
                    new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
                                            compBits,
                                            false,
                                            true,
                                            Transparency.TRANSLUCENT,
                                            dataType);
            break;

        // Four-sample images use the same interleaved layout with an alpha component at offset 3.
        case 6: // RGBA
        case 7:
            if (samplesPerPixel != 4) {
                DebugPrinter.staticDebugPrint("dcm:" +
                                             " invalid samplesPerPixel in rgba -- ERROR");
                return;
            }
            int[] compBits4 = new int[4];
            for (int i = 0; i < compBits4.length; i++)
                compBits4[i] = bitsStored;
            sampleModel =
                    new PixelInterleavedSampleModel(dataType, w, h, 4, w * 4,
                                                    new int[] {
                                                    0, 1, 2,
                                                    3 });
            colorModel =
                    new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB),
                                            compBits4,
                                            true,
                                            true,
                                            Transparency.TRANSLUCENT,
                                            dataType);
            break;

        // Any other interpretation code leaves both models null.
        default:
            DebugPrinter.staticDebugPrint("dcm:" +
                                         " unknown pixel interp -- ERROR");
            return;
        }

        // The decimal codec codes here are the same values that the hex constants in getBytes and
        // the isXxx tests use, e.g. 3200 is 0x0C80 and 3203 is 0x0C83; a code not listed stays
        // UNKNOWN.
        String compType = "UNKNOWN";
        switch (s_dimr.getCompressionCodec()) {
        case 3000:
        case 3201:
            compType = "NONE";
            // 3000 and 3201 are both read as little-endian uncompressed.
            isLE = true;
            break;

        case 3001: // JPEG_BASE
        case 3002: // JPEG_EXTEND
        case 3003: // JPEG_LOSSLESS_NHF
        case 3004: // JPEG_LOSSLESS
        case 3005: // JPEG_LS_LOSSLESS
        case 3006: // JPEG_LS_NLOSSLESS
            compType = "JPEG";
            break;

        case 3007: // JPEG2000_LOSSLESS
        case 3008: // JPEG2000_NLOSSLESS
            compType = "JPEG2000";
            break;


        case 3100: // MPEG2_MM
            compType = "MPEG2_MM";
            break;

        case 3999: // OTHER
            compType = "OTHER";
            break;

        case 3200: // RLE
            compType = "RLE";
            break;

        // Big-endian uncompressed data is read through the NONE paths with isLE false, so
        // copy16BitUncompressed and the sampling path swap byte order.
        case 3202: // big endian
            compType = "NONE";
            isLE = false;
            break;

        case 3203: // DEFLATED_LE
            compType = "DEFLATED";
            isLE = true;
            break;
        }

        // The compression string is published as an image property and kept for the string
        // comparisons in getTile, readTile and getSamplingImage.
        setProperty("compression", compType);
        compressType = compType;
        final String compressTypeCopy = compressType;
        s_logger.fine(new Lazy<String>() {
            public String force() {
                return "Input dicom compresssion is " + compressTypeCopy;
            }
        });
    }

    public DicomImageMetadataProvider getDicomImageMetadataProvider() {
        return s_dimr;
    }

    /**
     * Only getTile's choice between strip and one-tile decoding follows this later change; the
     * tile sizes and numOfTiles computed in setup are not recomputed.
     */
    public void setBig(boolean b) {
        this.isBig = b;
    }

    /**
     * Takes effect on the next postProcess call, so it must be set before tiles are decoded to
     * apply to them.
     */
    public void setUseMask(boolean m) {
        this.useMask = m;
    }

    /**
     * Builds a reduced image by keeping every stepX-th column and stepY-th row, using the ImageIO
     * reader's subsampling for JPEG and JPEG 2000 and direct reads for some uncompressed layouts;
     * numOfTiles is forced to 1 for this path.
     */
    public RenderedImage getSamplingImage(float scl_x, float scl_y) {

        int stepX, stepY;
        RenderedImage image = null;
        numOfTiles = 1;
        s_logger.fine("scaling large dicom");
        // Steps are the truncated reciprocals of the scale factors, e.g. 0.25 gives 4 and 0.3
        // gives 3; a scale above 0.5 gives step 1, and the width and height divisions below need
        // steps of at least 1.
        stepX = (int)(1.0 / scl_x);
        stepY = (int)(1.0 / scl_y);
        try {
            // The reader gets a fresh source over the current frame, and its subsampling starts
            // half a step into the image, e.g. step 4 reads columns 2, 6, 10 and so on.
            if (compressType.equals("JPEG") ||
                compressType.equals("JPEG2000")) {
                reader = ImageIOAdapter.getImageReaderByFormat(compressType);
                if (reader == null) {
                    throw new RuntimeImgException("Cannot find imageio " +
                                                  compressType +
                                                  " reader!",
                                                  705);
                }
                resetSource();
                param = reader.getDefaultReadParam();
                param.setSourceSubsampling(stepX, stepY, stepX / 2,
                                           stepY / 2);
                image = reader.read(0, param);
            } else if (compressType.equals("NONE")) {
                final int bitsStored = s_dimr.getBitsStored();
                final int bitsAllocated = s_dimr.getBitsAllocated();
                final int interpretation =
                    s_dimr.getPhotometricInterpretation();
                final int samplesPerPixel = s_dimr.getSamplesPerPixel();
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return "the bitsStored is " + bitsStored;
                    }
                });
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return "the bitsAllocated is " + bitsAllocated;
                    }
                });
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return "the interpretation is " +
                                interpretation;
                    }
                });
                s_logger.finest(new Lazy<String>() {
                    public String force() {
                        return "the samplesPerPixel is " +
                                samplesPerPixel;
                    }
                });
                // Integer division drops leftover rows and columns, e.g. 1000 columns with step 3
                // gives 333 output columns.
                int dst_height = height / stepY;
                int dst_width = width / stepX;
                long pixelData =
                    s_dimr.getPixelData(current_frame);
                // The stream is left at the end of the sampled data after this branch.
                s_instr.seek(pixelData);
                // Only 8-bit RGB, 8-bit MONOCHROME2 and 16-bit MONOCHROME2 are sampled directly;
                // any other combination leaves image null and is rejected below.
                if (interpretation == 4 && // RGB
                    bitsAllocated == 8) {
                    BufferedImage dst =
                        new BufferedImage(dst_width, dst_height,
                                          BufferedImage.TYPE_3BYTE_BGR);
                    int c, r, b, g;
                    for (int i = 0; i < dst_height; i++) {
                        for (int j = 0; j < dst_width; j++) {
                            r = s_instr.read(); //r
                            g = s_instr.read(); //g
                            b = s_instr.read(); //b
                            // The three bytes are packed as 0xRRGGBB for setRGB, e.g. r=0x10,
                            // g=0x20, b=0x30 gives 0x102030.
                            c = (r << 8) | g;
                            c = (c << 8) | b;
                            dst.setRGB(j, i, c);
                            // After the last kept pixel of a row the stream skips to the start of
                            // the next row; for width 10, step 4 and 2 output columns, pixels 0
                            // and 4 are read, then 10 - 4 - 1 = 5 pixels are skipped, landing on
                            // pixel 10.
                            if (j == dst_width - 1) {
                                s_instr.skip(((width - j * stepX) -
                                              1) * 3);
                            } else {
                                s_instr.skip((stepX - 1) * 3);
                            }
                        }
                        // Whole skipped rows are passed over between kept rows, but not after the
                        // last one.
                        if (i != dst_height - 1)
                            s_instr.skip((stepY - 1) * width * 3);
                    }
                    image = dst;
                } else if (interpretation == 2 && // MONOCHROME2
                           bitsAllocated == 8) {
                    BufferedImage dst =
                        new BufferedImage(dst_width, dst_height,
                                          BufferedImage.TYPE_BYTE_GRAY);
                    WritableRaster wr = dst.getRaster();
                    int c;
                    for (int i = 0; i < dst_height; i++) {
                        for (int j = 0; j < dst_width; j++) {
                            c = s_instr.read();
                            wr.setSample(j, i, 0, c);
                            if (j == dst_width - 1) {
                                s_instr.skip((width - j * stepX) -
                                            1);
                            } else {
                                s_instr.skip(stepX - 1);
                            }
                        }
                        if (i != dst_height - 1)
                            s_instr.skip((stepY - 1) * width);
                    }
                    image = dst;
                } else if (interpretation == 2 && // MONOCHROME2
                           bitsAllocated == 16) {
                    BufferedImage dst =
                        new BufferedImage(dst_width, dst_height,
                                          BufferedImage.TYPE_USHORT_GRAY);
                    WritableRaster wr = dst.getRaster();
                    int c1, c2, c;
                    for (int i = 0; i < dst_height; i++) {
                        for (int j = 0; j < dst_width; j++) {
                            c1 = s_instr.read();
                            c2 = s_instr.read();
                            if (isLE)
                                c = (c1) | (c2 << 8);
                            else
                                c = (c2) | (c1 << 8);
                            wr.setSample(j, i, 0, c);
                            if (j == dst_width - 1) {
                                s_instr.skip(((width - j * stepX) -
                                              1) * 2);
                            } else {
                                s_instr.skip((stepX - 1) * 2);
                            }
                        }
                        if (i != dst_height - 1)
                            s_instr.skip((stepY - 1) * width * 2);
                    }
                    image = dst;
                }
            }
            // Compression kinds other than JPEG, JPEG2000 and the three direct uncompressed
            // layouts reach here with no image.
            if (image == null)
                throw new RuntimeImgException("Dicom: sampling not supported for compression " +
                                              compressType, 705);
            // The sampled pixels get the same sign shift, windowing and inversion as decoded
            // tiles, applied in place to the image's data buffer.
            postProcess(image.getTile(0, 0).getDataBuffer());
        } catch (IOException e) {
            // I/O failures are reported as code 703, the same code the tile readers use.
            DebugPrinter.staticPrint(1, e);
            throw new RuntimeImgException("Error reading DICOM Image data.",
                                          703);
        }
        return image;
    }

    /**
     * Gets a tile at x, y from the image.
     */
    public Raster getTile(int tileX, int tileY) {
        // Only the Y index picks a strip; in big mode tileX is ignored because strips span the
        // full width.
        int theTileY = tileY;
        if (isBig == true) {
            // For JPEG strips the sample model is rebuilt on every call, since the reader's
            // decoded pixels are interleaved with the band offsets given here rather than the ones
            // set in setup.
            if (compressType.equals("JPEG")) {

                final int bitsStored = s_dimr.getBitsStored();
                final int interpretation =
                    s_dimr.getPhotometricInterpretation();
                int dataType;

                // signed or unsigned handling
                if (bitsStored <= 8) {
                    dataType = DataBuffer.TYPE_BYTE;
                } else
                    dataType = DataBuffer.TYPE_USHORT;
                if (interpretation == 4 || interpretation == 8 ||
                    interpretation == 9) { // RGB; the reader returns YBR_FULL(_422) as RGB too

                    sampleModel =
                            new PixelInterleavedSampleModel(dataType, tileWidth,
                                                            tileHeight, 3,
                                                            tileWidth * 3,
                                                            new int[] {
                                                            2, 1, 0 });
                } else if (interpretation == 6) { // RGBA
                    sampleModel =
                            new PixelInterleavedSampleModel(dataType, tileWidth,
                                                            tileHeight, 4,
                                                            tileWidth * 4,
                                                            new int[] {
                                                            0, 3, 2, 1 });
                }


            }
            // The first big-mode call creates the reader for compressed data, clears every cache
            // slot and decodes the requested strip into slot 0.
            if (isTileRead == false) {
                if (compressType.equals("JPEG") ||
                    compressType.equals("JPEG2000")) {
                    reader =
                            ImageIOAdapter.getImageReaderByFormat(compressType);
                    if (reader == null) {
                        throw new RuntimeImgException("Cannot find imageio " +
                                                      compressType +
                                                      " reader!",
                                                      705);
                    }
                    resetSource();
                    param = reader.getDefaultReadParam();
                }
                // -1 marks a slot as empty, so isCached cannot match a strip number there.
                for (int i = 0; i < MAX_NUM_OF_CACHED_TILES; i++) {
                    cachedTileNums[i] = -1;
                }
                beWrittenTileNum = 0;
                readTile(theTileY);
                cachedTileNums[beWrittenTileNum] = theTileY;
                isTileRead = true;
            }

            // Hits return the cached raster without touching any stream.
            int cacheTileNum = 0;
            cacheTileNum = isCached(theTileY);
            // On a miss the write slot moves round-robin before reading, e.g. strips 0..6 read in
            // order land in slots 0, 1, 2, 3, 4, 0, 1, evicting strips 0 and 1.
            if (cacheTileNum == -1) {
                if (beWrittenTileNum < MAX_NUM_OF_CACHED_TILES - 1)
                    beWrittenTileNum++;
                else
                    beWrittenTileNum = 0;
                // JPEG 2000 reads need the source rebuilt before each new strip; JPEG keeps
                // reading from the same source.
                if (compressType.equals("JPEG2000")) {
                    // rewind the compressed stream before reading another tile
                    resetSource();
                }
                readTile(theTileY);
                cachedTileNums[beWrittenTileNum] = theTileY;
                return tile[beWrittenTileNum];
            }
            return tile[cacheTileNum];
        } else {
            // Only tile (0, 0) exists outside big mode; its decode errors are wrapped as code 2
            // with the cause kept.
            if ( tileX == 0 && tileY == 0 ) {
                try {
                    return doDecode(tileX, tileY);
                } catch (IOException e) {
                    s_logger.fine("Error decoding DICOM Image data!");
                    throw new RuntimeImgException("Error decoding DICOM Image data.",
                                                  2,
                                                  e); 
                }
            } else {
                throw new IllegalArgumentException("Illegal tile requested from single tile DICOMImage."); 
            }
        }
    }

    /**
     * Linear search over the slots; returns the slot holding strip i, or -1 when none does.
     */
    private int isCached(int i) {
        int cached = -1;
        for (int j = 0; j < MAX_NUM_OF_CACHED_TILES; j++)
            if (cachedTileNums[j] == i)
                return j;
        return cached;
    }

    /**
     * Decodes one strip into the current write slot, via the ImageIO reader for JPEG and JPEG 2000
     * or by direct offset reads for uncompressed data.
     */
    private void readTile(final int theTileY) {
        SampleModel sm = null;
        DataBuffer dbuff = null;
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "reading " + theTileY + "th tile";
            }
        });
        try {
            if (compressType.equals("JPEG") ||
                compressType.equals("JPEG2000")) {
                Rectangle rec = null;
                int imageIndex = 0;
                // Full strips use tileHeight rows; the last strip uses the remainder, e.g. 904
                // rows for a 5000-row image with 2048-row strips.
                if (theTileY < numOfTiles - 1) {
                    rec = new Rectangle(0, theTileY * tileHeight, tileWidth,
                                        tileHeight);
                }
                if (theTileY == numOfTiles - 1) {
                    rec =
                            new Rectangle(0, theTileY * tileHeight, tileWidth,
                                          height - (numOfTiles - 1) *
                                          tileHeight);
                }

                // The source region limits the read to the strip's rows, so each read decodes only
                // tileWidth by strip-height pixels.
                param.setSourceRegion(rec);
                BufferedImage tileImage = reader.read(imageIndex, param);
                dbuff = tileImage.getRaster().getDataBuffer();
                // A signed short buffer is rewrapped as unsigned over the same bank arrays, so it
                // matches the ushort sample model and postProcess's ushort branch.
                if (dbuff.getDataType() == DataBuffer.TYPE_SHORT) {
                    DataBufferShort dbs = (DataBufferShort)dbuff;
                    dbuff =
                            new DataBufferUShort(dbs.getBankData(), dbs.getSize());
                }

            }
            else if (compressType.equals("NONE")) {
                // Uncompressed strips are read at a computed byte offset; the other compression
                // kinds are rejected with code 3.
                dbuff = getBytes(theTileY);
            } else {
                throw new RuntimeImgException("out of memory when put image in one tile",
                                              3);

            }
            // The strip's buffer is post-processed before it is wrapped, so cached rasters already
            // hold final values.
            postProcess(dbuff);
            // The raster's origin is the strip's first row, e.g. strip 2 with 2048-row strips
            // starts at y = 4096.
            if (theTileY < numOfTiles - 1) {
                tile[beWrittenTileNum] =
                        RasterFactory.createWritableRaster(sampleModel, dbuff,
                                                           new Point(0, theTileY *
                                                                     tileHeight));
            }
            // The last strip needs a sample model sized to its shorter height, so the raster
            // matches the smaller buffer read for it.
            if (theTileY == numOfTiles - 1) {
                tile[beWrittenTileNum] =
                        RasterFactory.createWritableRaster(sampleModel.createCompatibleSampleModel(tileWidth,
                                                                                                   height -
                                                                                                   (numOfTiles -
                                                                                                    1) *
                                                                                                   tileHeight),
                                                           dbuff,
                                                           new Point(0, theTileY *
                                                                     tileHeight));
            }

        } catch (IOException e) {
            DebugPrinter.staticPrint(1, e);
            throw new RuntimeImgException("Error reading DICOM Image data.",
                                          703);
        } catch (OutOfMemoryError e) {
            DebugPrinter.staticPrint(1, e);
            throw new RuntimeImgException("out of memory when read tile",
                                          3,
                                          e);

        }
    }

    /**
     * Points the shared reader at a fresh stream over the current frame's compressed segments,
     * closing any earlier one first.
     */
    private void resetSource() {
        try {
            if (source != null)
                source.close();
            source =
                    ImageIO.createImageInputStream(getSegmentedStream(s_dimr.getCompressedImage(current_frame),
                                                                      s_instr));
            // The reader is told to seek forward only and ignore metadata, which is why JPEG 2000
            // needs a new source for each strip.
            reader.setInput(source, true, true);
        } catch (IOException e) {
            DebugPrinter.staticPrint(1, e);
            throw new RuntimeImgException("Error reading DICOM Image data.",
                                          703);
        }
    }

    /**
     * Copies the current frame's compressed bytes, gathered from their segments, to the given
     * output; I/O errors become code 703.
     */
    static void copyJPEGstream(SeekableStream instr,
                               DicomImageMetadataProvider dimr,
                               int current_frame, OutputStream os) {
        try {
            copyStreamFull(getSegmentedStream(dimr.getCompressedImage(current_frame),
                                              instr), os);
        } catch (IOException e) {
            DebugPrinter.staticPrint(1, e);
            throw new RuntimeImgException("Error reading DICOM Image data.",
                                          703);
        }
    }

    /**
     * Copies in 32 KB chunks until the stream returns -1; the output stream is neither flushed nor
     * closed here.
     */
    static void copyStreamFull(SeekableStream instr,
                               OutputStream os) throws IOException {
        byte[] buff = new byte[32768];
        int count = -1, sum = 0;
        while ((count = instr.read(buff, 0, 32768)) != -1) {
            os.write(buff, 0, count);
            sum += count;
        }
    }

    /**
     * Validates the metadata against what the one-tile decoders handle, then decodes the whole
     * frame once and caches the raster in theTile00.
     */
    private Raster doDecode(int x, int y) throws IOException {

        // Later calls skip all checks and decoding and return the same raster.
        if (theTile00 == null) {
            final int bitsStored = s_dimr.getBitsStored();
            final int bitsAllocated = s_dimr.getBitsAllocated();
            final int interpretation = s_dimr.getPhotometricInterpretation();
            final int samplesPerPixel = s_dimr.getSamplesPerPixel();
            final int compressionCodec = s_dimr.getCompressionCodec();

            // Interpretation codes 5, 6, 7 and 10 are rejected here even though setup builds
            // models for them.
            if (interpretation != 1 && // MONOCHROME1
                interpretation != 2 && // MONOCHROME2
                interpretation != 3 && // LUT
                interpretation != 4 && // RGB
                interpretation != 8 && // YBR_FULL
                interpretation != 9 && // YBR_FULL_422
                interpretation != 11 && // YBR_ICT
                interpretation != 12) { // YBR_RCT
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "Dicom: unsupported photometric interpretation: " +
                                interpretation;
                    }
                });
                throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " +
                                              interpretation,
                                              705);
            }


            // judge the pi_ycbcr_full here

            if (((interpretation == 8) || (interpretation == 9)) &&
                (!isJPEGCompressed(compressionCodec))) {
                s_logger.warning("YBR_FULL or YBR_FULL_422 is not supported " +
                                 "for non-JPEG encoded DICOM");
                throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " +
                                              interpretation,
                                              705);
            }

            // YBR_ICT and YBR_RCT are accepted only with a JPEG 2000 codec.
            if ((interpretation == 11 || interpretation == 12) &&
                (!isJPEG2000Compressed(compressionCodec))) {
                s_logger.warning("YBR_ICT or YBR_RCT is not supported " +
                                 "for non-JPEG2000 encoded DICOM");
                throw new RuntimeImgException("Dicom: unsupported photometric interpretation: " +
                                              interpretation,
                                              705);
            }

            // Stored bits must fit in the allocated container, e.g. 12 stored in 16 allocated is
            // fine but 16 stored in 12 allocated is not.
            if (bitsAllocated < bitsStored) {
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "Dicom: fewer bits allocated (" +
                                bitsAllocated + ") than stored (" +
                                bitsStored + ")";
                    }
                });
                throw new RuntimeImgException("Dicom: fewer bits allocated (" +
                                              bitsAllocated +
                                              ") than stored (" +
                                              bitsStored +
                                              ")",
                                              705);
            }

            // Only support 8-16 bit per sample.
            if (bitsStored < 8 || bitsStored > 16) {
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "Dicom: unsupported bit depth [" +
                                bitsStored + "](8 to 16 bit gray required)";
                    }
                });
                throw new RuntimeImgException("Dicom: unsupported bit depth [" +
                                              bitsStored +
                                              "](8 to 16 bit gray required)",
                                              705);
            }

            // 12 allocated bits means two samples packed into three bytes, which
            // copy16BitUncompressed unpacks.
            if (bitsAllocated != 8 && bitsAllocated != 12 &&
                bitsAllocated != 16) {
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "Dicom: unsupported bits allocated [" +
                                bitsAllocated + "](8, 12 or 16 bits-byte aligned)";
                    }
                });
                throw new RuntimeImgException("Dicom: unsupported bits allocated [" +
                                              bitsAllocated +
                                              "](8, 12 or 16 bits-byte aligned)",
                                              705);

            }

            // Codecs with no decoder here, such as MPEG2 or OTHER, fail before any stream work.
            if (!isJPEGCompressed(compressionCodec) &&
                !isJPEG2000Compressed(compressionCodec) &&
                !isRLECompressed(compressionCodec) &&
                !isDeflated(compressionCodec) &&
                !isUncompressed(compressionCodec)) {
                s_logger.fine(new Lazy<String>() {
                    public String force() {
                        return "Dicom: unsupported compression codec -- " +
                                compressionCodec +
                                " (jpeg, jpeg2000," +
                                " rle, uncompressed are supported)";
                    }

                });
                throw new RuntimeImgException("Dicom: unsupported compression codec -- " +
                                              compressionCodec +
                                              " (jpeg, jpeg2000," +
                                              " rle, uncompressed are supported)",
                                              705);
            }

            if (s_instr == null) {
                s_logger.fine("Dicom: null input stream!");
                throw new RuntimeImgException("Dicom: null input stream!",
                                              599);
            }

            // The deflated view is built over the whole input stream, so the pixel-data offset
            // below is a position in the inflated data.
            if (isDeflated(compressionCodec)) {
                s_logger.fine("construct a defated stream");
                SeekableInputStream tempSIS =
                    SeekableInputStreamAdapter.getSeekableInputStream(s_instr);
                try {
                    m_deflated_stream =
                            DicomInputStream.createInflaterInputStream(new DicomInputStream(tempSIS), true);
                } catch (Throwable e) {
                    throw new RuntimeImgException("create deflated stream error",
                                                  703,
                                                  e);

                }
            }
            // The caller's stream position is saved so it can be restored after decoding moves the
            // stream.
            long currentSISOffset = s_instr.getFilePointer();
            long offs = s_dimr.getPixelData(current_frame);
            if (offs < 0) {
                s_logger.fine("Dicom: pixel data pointer error!");
                throw new RuntimeImgException("Dicom: pixel data pointer error.",
                                              599);
            }
            // Uncompressed and RLE decoding start from the pixel-data offset in s_instr; the JPEG,
            // JPEG 2000 and RLE decoders also locate their data through getCompressedImage.
            if (isDeflated(compressionCodec)) {
                try {
                    m_deflated_stream.seek(offs);
                } catch (Throwable e) {
                    throw new RuntimeImgException("seek deflated stream error",
                                                  703,
                                                  e);
                }
            } else
                s_instr.seek(offs);


            DataBuffer db = null;

            // Each branch returns a buffer that has already been through postProcess.
            if (isJPEGCompressed(compressionCodec))
                db = getJPEGBytes();
            else if (isJPEG2000Compressed(compressionCodec)) {
                db = getJPEG2000Bytes();
            } else {
                db = getBytes();

            }
            // Puts the shared stream back where the caller left it.
            s_instr.seek(currentSISOffset);
            // The buffer is wrapped with the sample model from setup, so its type and size must
            // match what setup chose for this image.
            theTile00 =
                    RasterFactory.createWritableRaster(sampleModel, db, new Point(0,
                                                                                  0));
        }
        return theTile00;
    }

    /**
     * Decodes the frame's JPEG data through JPEGHeadImage over the gathered segments and returns
     * tile (0, 0)'s buffer after postProcess, restoring the stream position.
     */
    private final DataBuffer getJPEGBytes() throws IOException {
        DataBuffer db = null;
        try {
            long currentSISOffset = s_instr.getFilePointer();
            long[] compressedImage =
                s_dimr.getCompressedImage(current_frame);
            SeekableStream jpegStream =
                getSegmentedStream(compressedImage, s_instr);
            JPEGHeadImage img = new JPEGHeadImage(jpegStream);
            RenderedImage ren = img;
            // Pixels that the JPEG decoder returns packed into ints are converted to interleaved
            // bytes so the buffer matches the byte sample model.
            if (JPEGHeadCodec.isJpegPacked(ren)) {
                ren = JPEGHeadCodec.packedIntToInterleavedByte(ren, true);
            }
            db = ren.getTile(0, 0).getDataBuffer();
            postProcess(db);
            s_instr.seek(currentSISOffset);

            return db;

        } catch (ImageFormatException ife) {
            final ImageFormatException ifeCopy = ife;
            s_logger.fine(new Lazy<String>() {
                public String force() {
                    return "Dicom: unsupported jpeg format -- " +
                            ifeCopy.getMessage();
                }
            });
            DebugPrinter.staticDebugPrint(ife);
            throw new RuntimeImgException("Dicom: unsupported jpeg format -- " +
                                          ife.getMessage(),
                                          705);
        }
    }

    /**
     * Decodes the frame's JPEG 2000 data with an ImageIO decoder over the gathered segments and
     * returns the whole image's buffer after postProcess.
     */
    private final DataBuffer getJPEG2000Bytes() throws IOException {
        DataBuffer db = null;
        try {
            long currentSISOffset = s_instr.getFilePointer();

            long[] compressedImage =
                s_dimr.getCompressedImage(current_frame);
            SeekableStream j2kStream =
                getSegmentedStream(compressedImage, s_instr);
            // The memory cache makes the segmented stream usable as an ImageIO input that can move
            // backwards.
            MemoryCacheImageInputStream j2kSeekableStream =
                new MemoryCacheImageInputStream(j2kStream);
            ImageReader reader = JP2Codec.getJPEG2000Decoder();
            if (reader == null) {
                throw new RuntimeImgException("Dicom: Can't find jpeg2000 plugin",
                                              705);
            }
            reader.setInput(j2kSeekableStream, true, true);
            RenderedImage ren = null;

            // Image index 0 is read with default parameters, decoding the full frame.
            ren = reader.read(0, null);

            db = ren.getData().getDataBuffer();
            // signed data is returned as a short buffer
            if (db.getDataType() == DataBuffer.TYPE_SHORT) {
                DataBufferShort dbs = (DataBufferShort)db;
                db = new DataBufferUShort(dbs.getBankData(), dbs.getSize());
            }
            postProcess(db);
            s_instr.seek(currentSISOffset);
            return db;
        } catch (IOException e) {
            // Any failure whose message chain mentions running out of memory becomes code 3; other
            // I/O failures become code 705 and runtime exceptions and errors are rethrown
            // unchanged.
            DebugPrinter.staticDebugPrint(e);
            checkJ2KOOMmessage(e);
            throw new RuntimeImgException("Dicom IO error in jpeg 2000 decode",
                                          705);

        } catch (RuntimeException re) {
            DebugPrinter.staticDebugPrint(re);
            checkJ2KOOMmessage(re);
            throw re;
        } catch (Error re) {
            DebugPrinter.staticDebugPrint(re);
            s_logger.warning("error when decoding j2k image");
            checkJ2KOOMmessage(re);
            throw re;
        }
    }

    /**
     * Walks the cause chain and throws a code 3 exception at the first message containing "out of
     * memory" in any case, e.g. "Java heap: Out Of Memory"; it returns normally when none matches.
     */
    private void checkJ2KOOMmessage(Throwable t) {
        while (t != null) {
            if (t.getMessage() != null) {
                int getOOM = t.getMessage().toLowerCase().indexOf("out of memory");
                if (getOOM >= 0) {
                    s_logger.warning("out of memory when decoding j2k image");
                    throw new RuntimeImgException("out of memory when decoding j2k image",
                                                  3,
                                                  t);
                }
            }
            t = t.getCause();
        }
    }

    /*
     *   Get the data buffer for the RLE, deflated and uncompressed forms.
     *   This method determines which decode routine to call to read and
     *   return the bytes.
     */

    private final DataBuffer getBytes() throws IOException {

        // Decodes the whole frame for the RLE, deflated and uncompressed codecs into a buffer
        // created from the image's sample model, then post-processes it.
        DataBuffer dBuffer = null;

        final int bitsStored = s_dimr.getBitsStored();
        final int bitsAllocated = s_dimr.getBitsAllocated();
        final int compressionCodec = s_dimr.getCompressionCodec();

        try {
            // An allocation failure for the full-frame buffer becomes a code 3 image exception.
            dBuffer = sampleModel.createDataBuffer();
        } catch (OutOfMemoryError e) {
            throw new RuntimeImgException("out of memory when createDataBuffer",
                                          3,
                                          e);
        }
        if (s_instr == null)
            throw new RuntimeImgException("Null input stream in DICOMImage",
                                          2);

        short[] data16 = null;
        byte[] data8 = null;

        // The buffer type follows setup's choice: 9 to 16 stored bits gives a ushort buffer and 8
        // gives bytes; other depths are refused here.
        if (bitsStored <= 16 && bitsStored > 8) { //16 bit
            data16 = ((DataBufferUShort)dBuffer).getData();
        } else if (bitsStored == 8) { //8 bit
            data8 = ((DataBufferByte)dBuffer).getData();
        } else
            throw new RuntimeImgException("dicom: unknown bits/sample: " +
                                          bitsStored,
                                          2);

        // For these codecs s_instr is already at the pixel data, placed there by doDecode.
        switch (compressionCodec) {
        case 0x00000BB8: // NONE
        case 0x00000C81: // NONE LITTLE ENDIAN
        case 0x00000C82: // NONE BIG ENDIAN
            if (bitsStored <= 16 && bitsStored > 8)
                copy16BitUncompressed(s_instr, data16, bitsAllocated);
            if (bitsStored == 8)
                copy8BitUncompressed(s_instr, data8);
            break;

        // RLE decoding ignores the current position and reads the frame through its
        // compressed-segment offsets.
        case 0x00000C80: // RLE (A.4.2)
            if (bitsStored <= 16 && bitsStored > 8)
                decode16BitRLE(data16);
            if (bitsStored == 8)
                decode8BitRLE(data8);
            break;

        // Deflated data is read from the inflating stream that doDecode built and positioned.
        case 0x00000C83: //DEFLATED_LE
            if (bitsStored <= 16 && bitsStored > 8) {
                copy16BitUncompressed(m_deflated_stream, data16,
                                      bitsAllocated);
            }
            if (bitsStored == 8)
                copy8BitUncompressed(m_deflated_stream, data8);
            break;
        default: //can't reach here
            break;
        }
        // Full-frame buffers are post-processed here, unlike the strip buffers from getBytes(int),
        // which readTile post-processes.
        postProcess(dBuffer);
        return dBuffer;
    }

    /*
     *   Get the data buffer for one tile of uncompressed pixel data.
     */

    private final DataBuffer getBytes(int tileNum) throws IOException {

        // Reads one uncompressed strip into a new buffer sized for that strip; it does not
        // post-process, leaving that to readTile.
        DataBuffer dBuffer = null;


        final int bitsStored = s_dimr.getBitsStored();
        final int bitsAllocated = s_dimr.getBitsAllocated();
        final int compressionCodec = s_dimr.getCompressionCodec();


        SampleModel sm = null;

        // Full strips get the strip-sized model and the last strip gets one sized to the remaining
        // rows, matching the rasters readTile builds.
        if (tileNum < numOfTiles - 1) {
            sm = sampleModel.createCompatibleSampleModel(tileWidth, tileHeight);
        }
        if (tileNum == numOfTiles - 1) {
            sm =
                    sampleModel.createCompatibleSampleModel(tileWidth, height -
                                                            (numOfTiles -
                                                             1) * tileHeight);
        }
        dBuffer = sm.createDataBuffer();
        if (s_instr == null)
            throw new RuntimeImgException("Null input stream in DICOMImage",
                                          2);

        long offs = s_dimr.getPixelData(current_frame);//beginning of pixel data
        short[] data16 = null;
        byte[] data8 = null;

        if (bitsStored <= 16 && bitsStored > 8) { //16 bit
            data16 = ((DataBufferUShort)dBuffer).getData();
        } else if (bitsStored == 8) { //8 bit
            data8 = ((DataBufferByte)dBuffer).getData();
        } else
            throw new RuntimeImgException("dicom: unknown bits/sample: " +
                                          bitsStored,
                                          2);
        switch (compressionCodec) {
        case 0x00000BB8: // NONE
        case 0x00000C81: // NONE LITTLE ENDIAN
        case 0x00000C82: // NONE BIG ENDIAN
            if (bitsStored <= 16 && bitsStored > 8) {
                // Bytes before the strip are rows times width times bands times bytes per sample,
                // with the 3 or 4 over 2 giving 1.5 bytes for 12-bit and 2 bytes for 16-bit; e.g.
                // strip 2 of 2048 rows, 4096 columns, 1 band, 16 bits starts 33,554,432 bytes in.
                s_instr.seek(offs + (long)tileNum * tileHeight * tileWidth *
                             sampleModel.getNumBands() *
                             (bitsAllocated == 12 ? 3 : 4) / 2);
                copy16BitUncompressed(s_instr, data16, bitsAllocated);
            }
            if (bitsStored == 8) {
                // Eight-bit strips use one byte per sample, so strip 1 of 2048 rows by 4096
                // columns RGB starts 25,165,824 bytes in.
                s_instr.seek(offs + (long)tileNum * tileHeight * tileWidth *
                             sampleModel.getNumBands());
                copy8BitUncompressed(s_instr, data8);
            }
            break;



        default: //can't reach here
            break;
        }
        // Codecs other than the three uncompressed ones return an unfilled buffer.
        return dBuffer;
    }

    /*
     *   Applies sign shifting, masking/windowing and MONOCHROME1 inversion
     *   to the decoded pixels.
     */
    private final void postProcess(DataBuffer dBuffer) throws IOException {
        // Adjusts decoded samples in place according to the interpretation and bit depth; byte and
        // ushort buffers are handled and other buffer types leave both arrays null.
        final int bitsStored = s_dimr.getBitsStored();
        final int interpretation = s_dimr.getPhotometricInterpretation();
        byte[] data8 = null;
        short[] data16 = null;
        switch (dBuffer.getDataType()) {
        case (DataBuffer.TYPE_BYTE):
            data8 = ((DataBufferByte)dBuffer).getData();
            break;
        case (DataBuffer.TYPE_USHORT):
            data16 = ((DataBufferUShort)dBuffer).getData();
            break;
        default:
            break;
        }
        // Only MONOCHROME1 is inverted, so that after this step larger values are brighter for
        // both monochrome kinds.
        switch (interpretation) { // change Monochrome1 -> Monochrome2
        case 1: // MONOCHROME1
            if (bitsStored <= 16 && bitsStored > 8) {
                if (useMask == true) {
                    interpret16BitGray(s_dimr, data16);
                    mapAndBracket16BitGray(s_dimr, data16);
                }
                // Inversion runs after optional windowing, so a windowed MONOCHROME1 pixel mapped
                // to 65535 ends up as 0.
                changeMonochrome1(data16);
            }
            if (bitsStored == 8) {
                signShift8Bit(s_dimr, data8);
                changeMonochrome1(data8);
            }
            break;

        // MONOCHROME2 and palette data get the same handling: optional windowing for 16-bit and
        // sign shifting for 8-bit.
        case 2: // MONOCHROME2

        case 3: // LUT
            if (bitsStored <= 16 && bitsStored > 8) { //16 bit
                if (useMask == true) {
                    interpret16BitGray(s_dimr, data16);
                    mapAndBracket16BitGray(s_dimr, data16);
                }
            }
            if (bitsStored == 8) { //8 bit
                signShift8Bit(s_dimr, data8);
            }
            break;

        // Only 8-bit RGB is adjusted, by sign shifting; 16-bit RGB is left as decoded.
        case 4: // RGB
            if (bitsStored == 8) { //8 bit
                signShift8Bit(s_dimr, data8);
            }
            break;

        // These interpretations need no adjustment here, e.g. JPEG 2000 output for YBR_RCT and
        // YBR_ICT.
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12: // for jpeg 2000 YBR_RCT YBR_ICT decode
            break;
        default:
            return;
        }
    }


    // uncompressed data is read in offset order
    private static final void copy8BitUncompressed(SeekableStream inst,
                                                   byte[] data8) throws IOException {
        // readFully fills the whole array or fails, so a short stream raises an EOF error rather
        // than leaving trailing zeros.
        inst.readFully(data8);
    }

    private static final void copy8BitUncompressed(SeekableInputStream inst,
                                                   byte[] data8) throws IOException {
        // A single read must return the full length; a shorter count is treated as end of data and
        // wrapped as code 703.
        try {
            if (inst.read(data8, 0, data8.length) < data8.length)
                throw new EOFException("EOF reached in copy8BitUncompressed");
        } catch (Throwable e) {
            throw new RuntimeImgException("read deflated stream error",
                                          703,
                                          e);
        }

    }

    // execute the sign-shift logic for MONO8 images
    private static final void signShift8Bit(DicomImageMetadataProvider dimr,
                                            byte[] data8) {
        boolean isSignedByte;
        // Pixel representation 2001 marks two's-complement samples; unsigned data is left
        // unchanged.
        isSignedByte =
                dimr.getPixelRepresentation() == 2001; // two's complement
        if (isSignedByte) { //if signed byte values
            int i, byteVal;
            for (i = 0; i < data8.length; i++) {
                // Each signed byte v becomes v + 128 when stored back as an unsigned value, e.g.
                // -128 goes to 0, 0 to 128 and 127 to 255, which keeps the value order for
                // display.
                byteVal = data8[i];
                if (byteVal > 127)
                    byteVal = byteVal - 255 + 128;
                else
                    byteVal = byteVal + 128;
                data8[i] = (byte)byteVal;
            }
        }
    }

    // uncompressed data is read in offset order
    private final void copy16BitUncompressed(SeekableStream inst,
                                             short[] data16,
                                             int bitsAllocated) throws IOException {

        // Reads sz samples from the current position, either two bytes each or two samples packed
        // in three bytes, into the ushort array.
        int i;
        final int bytesPerPixel = 2;
        final int sz = data16.length;
        if (bitsAllocated == 16) {
            // Probing the last needed byte first makes a short stream fail with EOF before the
            // large array is allocated and read.
            long fp = inst.getFilePointer();
            inst.seek(fp + sz * bytesPerPixel - 1);
            int st = inst.read();
            if (st < 0)
                throw new EOFException("EOF reached in copy16BitUncompressed");
            inst.seek(fp);
            byte[] array16 = new byte[data16.length * bytesPerPixel];
            inst.readFully(array16);
            int a1, a2;
            byte a1_byte, a2_byte;
            // Byte pairs are combined by isLE, e.g. bytes 0xCD, 0xAB give 0xABCD little-endian and
            // 0xCDAB big-endian.
            for (i = 0; i < sz; i++) {
                a1_byte = array16[i * 2];
                a2_byte = array16[(i * 2) + 1];
                if (isLE) {
                    //little-endian; LSB:MSB
                    a1 = a1_byte & 0xFF;
                    a2 = a2_byte & 0xFF;
                    data16[i] = (short)(a1 | (a2 << 8));
                } else {
                    //big-endian; MSB:LSB
                    a1 = a1_byte & 0xFF;
                    a2 = a2_byte & 0xFF;
                    data16[i] = (short)(a2 | (a1 << 8));
                }
            }
        } else if (bitsAllocated == 12) {
            int a1, a2;
            long fp = inst.getFilePointer();
            int bytes = 0;
            // Two samples take three bytes and an odd final sample takes two, e.g. 5 samples need
            // 2 * 3 + 2 = 8 bytes and 4 samples need 6.
            if (((sz) & 1) == 1)
                bytes = (sz - 1) / 2 * 3 + 2;
            else
                bytes = (sz) / 2 * 3;
            inst.seek(fp + bytes - 1);
            int st = inst.read();
            if (st < 0)
                throw new EOFException("EOF reached in copy16BitUncompressed");
            inst.seek(fp);
            byte[] array12 = new byte[bytes];
            inst.readFully(array12);
            byte b1, b2, b3;
            for (i = 0; i < sz - 1; i += 2) {
                b1 = array12[(i / 2) * 3];
                b2 = array12[(i / 2) * 3 + 1];
                b3 = array12[(i / 2) * 3 + 2];
                // Each byte triple b1, b2, b3 yields b1 plus b2's low nibble shifted up 8, then
                // b2's high nibble plus b3 shifted up 4; e.g. 0xCD, 0xAB, 0x12 gives 0xBCD and
                // 0x12A.
                data16[i] = (short)((b1 & 0xff) | ((b2 & 0xf) << 8));
                data16[i + 1] =
                        (short)(((b2 & 0xf0) >> 4) | ((b3 & 0xff) << 4));

            }
            // The odd final sample uses the last two bytes, taking only the low nibble of the
            // second.
            if (((sz) & 1) == 1) {
                a1 = array12[bytes - 2] & 0xFF;
                a2 = array12[bytes - 1] & 0xFF;
                data16[sz - 1] = (short)(a1 | ((a2 & 0xF) << 8));
            }
        }
    }

    private final void copy16BitUncompressed(SeekableInputStream inst,
                                             short[] data16,
                                             int bitsAllocated) throws IOException {

        int i;
        final int bytesPerPixel = 2;
        final int sz = data16.length;
        if (bitsAllocated == 16) {

            int a1, a2;
            byte a1_byte, a2_byte;
            byte[] array16 = new byte[data16.length * bytesPerPixel];
            try {
                // The same two-byte and 12-bit unpacking as the seekable version, but a single
                // read must return everything because the inflating stream is not probed ahead.
                if (inst.read(array16, 0, array16.length) < array16.length)
                    throw new EOFException("EOF reached in copy16BitUncompressed");
            } catch (Throwable e) {
                throw new RuntimeImgException("read deflated stream error",
                                              703,
                                              e);
            }
            for (i = 0; i < sz; i++) {
                a1_byte = array16[i * 2];
                a2_byte = array16[(i * 2) + 1];
                if (isLE) {
                    //little-endian; LSB:MSB
                    a1 = a1_byte & 0xFF;
                    a2 = a2_byte & 0xFF;
                    data16[i] = (short)(a1 | (a2 << 8));
                } else {
                    //big-endian; MSB:LSB
                    a1 = a1_byte & 0xFF;
                    a2 = a2_byte & 0xFF;
                    data16[i] = (short)(a2 | (a1 << 8));
                }
            }
        } else if (bitsAllocated == 12) {
            int a1, a2;
            int bytes = 0;
            if (((sz) & 1) == 1)
                bytes = (sz - 1) / 2 * 3 + 2;
            else
                bytes = (sz) / 2 * 3;
            byte[] array12 = new byte[bytes];
            try {
                // A short read of the packed 12-bit bytes is reported as code 703 like the other
                // deflated read failures.
                if (inst.read(array12, 0, array12.length) < array12.length)
                    throw new EOFException("EOF reached in copy16BitUncompressed");
            } catch (Throwable e) {
                throw new RuntimeImgException("read deflated stream error",
                                              703,
                                              e);
            }
            byte b1, b2, b3;
            for (i = 0; i < sz - 1; i += 2) {
                b1 = array12[(i / 2) * 3];
                b2 = array12[(i / 2) * 3 + 1];
                b3 = array12[(i / 2) * 3 + 2];
                data16[i] = (short)((b1 & 0xff) | ((b2 & 0xf) << 8));
                data16[i + 1] =
                        (short)(((b2 & 0xf0) >> 4) | ((b3 & 0xff) << 4));

            }
            if (((sz) & 1) == 1) {
                a1 = array12[bytes - 2] & 0xFF;
                a2 = array12[bytes - 1] & 0xFF;
                data16[sz - 1] = (short)(a1 | ((a2 & 0xF) << 8));
            }
        }


    }


    /*
     *   interpret16BitGray Takes the 16 bit stored pixels instead masks off
     *   the higher order bits (if necessary) from getBitStored And shifts
     *   down getHighBit+1-getBitsStored bits Finally it replaces the pixel
     *   data with these resulting 16 bit pixels
     */
    private static final void interpret16BitGray(DicomImageMetadataProvider dimr,
                                                 short[] data16) throws IOException {
        final int highBit = dimr.getHighBit();
        final int bitsStored = dimr.getBitsStored();
        final int bitsAllocated = dimr.getBitsAllocated();
        s_logger.fine(new Lazy<String>() {
            public String force() {
                return "the highBit is " + highBit;
            }
        });
        int i, aVal, sz = data16.length;
        // Samples with 16 stored bits and high bit 15 already fill the container and are left
        // alone.
        if (!(highBit == 15 && bitsStored == 16)) {
            int mask = (1 << bitsStored) - 1;
            int shiftDif = highBit + 1 - bitsStored;
            // Values are shifted down so the stored bits start at bit 0 and then masked, e.g. 12
            // stored bits with high bit 15 shift by 4 and mask 0xFFF, turning 0xABC0 into 0xABC;
            // with shift 0 nothing is masked.
            if (shiftDif > 0)
                for (i = 0; i < sz; i++)
                    data16[i] = (short)((data16[i] >> shiftDif) & mask);
        }
    }

    /*
     *   mapAndBracket16BitGray Takes the interpreted 16 bit stored pixels
     *   and first maps the pixel value to output value using linear (m,b)
     *   parameters then it brackets the pixel value to a 16 bit integer
     *   (stored as short) using windowing (center, width) slope/intercept is
     *   only used if it is present in header center, width are used if
     *   present, otherwise a min/max pass is performed over data to
     *   determine center and width.
     */
    private static final void mapAndBracket16BitGray(DicomImageMetadataProvider dimr,
                                                     short[] data16) {
        int i, aVal, maxStoredVal, minStoredVal;
        boolean isSignedShort;
        // Maps each stored value through the rescale slope and intercept, then through a window
        // onto 0..65535, clamping values outside it; signed samples are sign-extended from
        // bitsStored bits first.
        isSignedShort =
                dimr.getPixelRepresentation() == 2001; // two's complement
        final boolean isSignedShortCopy = isSignedShort;
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "isSignedShort = " + isSignedShortCopy;
            }
        });
        final int bitsStored = dimr.getBitsStored();
        // For 12 stored bits, maskVal is 4096 and the largest positive signed value is 2047, so a
        // stored 4095 is read as 4095 - 4096 = -1.
        final int maskVal = 1 << bitsStored;
        final int max_stored_int = (maskVal / 2) - 1;
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "max_stored_int = " + max_stored_int;
            }
        });
        double m_offs, b_offs;
        double slope, intercept, center, width;
        // If the slope or intercept cannot be read, an identity mapping of slope 1 and intercept 0
        // is used.
        boolean doMap = dimr.mapStoredValues();
        if (doMap) {
            try {
                m_offs = dimr.getStoredValueMappingSlope();
                b_offs = dimr.getStoredValueMappingIntercept();
            } catch (Throwable ige) {
                m_offs = 1.0;
                b_offs = 0.0;
                doMap = false;
            }
        } else {
            m_offs = 1.0;
            b_offs = 0.0;
        }
        slope = m_offs;
        intercept = b_offs;
        boolean doBracket = dimr.bracketPixelValues();
        center = -1;
        width = -1;
        boolean bracketErr = false;
        // A window width below 0.0001 or a failed lookup is treated as no usable window.
        if (doBracket) {
            try {
                center = dimr.getWindowCenter();
                width = dimr.getWindowWidth();
                if (width < 0.0001)
                    bracketErr = true;
            } catch (Throwable ige) {
                bracketErr = true;
            }
            // if there is an error specifying width/center then we should
            // compute them from data.
            if (bracketErr == true)
                doBracket = false;
        }
        final int sz = data16.length;
        boolean doWindowing = false;
        // Width still -1 here means no window was requested, so center and width are derived from
        // the data.
        doWindowing = (width > 0.0);
        int theExtreme = 0;
        // Auto windowing spans the minimum to maximum mapped values, e.g. mapped values from 100
        // to 1100 give center 600 and width 1000.
        if (!doWindowing) { // if auto window/center is required
            maxStoredVal = -(1 << 16);
            minStoredVal = (1 << 16);
            for (i = 0; i < sz; i++) {
                if (isSignedShort) { //handle signed shorts
                    theExtreme = data16[i]; //direct setting
                    if (bitsStored < 16 && theExtreme > max_stored_int)
                        theExtreme = theExtreme - maskVal;
                } else
                    theExtreme = data16[i] & 0x0000FFFF;
                aVal = (int)(m_offs * theExtreme + b_offs);
                if (aVal < minStoredVal)
                    minStoredVal = aVal;
                if (aVal > maxStoredVal)
                    maxStoredVal = aVal;
            }
            // set center to the center of mapped pixel range
            // set width to the width of the mapped pixel range
            center = maxStoredVal / 2.0 + minStoredVal / 2.0;
            width = maxStoredVal - minStoredVal;
            s_logger.finest("maxStoredVal = " + maxStoredVal);
            s_logger.finest("minStoredVal = " + minStoredVal);

        }
        double s_offs, l_offs;
        double c = center;
        double w = width;
        double m = m_offs;
        double b = b_offs;
        double s, l;
        s = 1;
        l = 0;
        // s and l fold the rescale and window into one linear step, output = 65535 * (m*v + b -
        // (center - width/2)) / width; with the example above, v = 600 gives 65535 * 500 / 1000 =
        // 32767.
        if (width > 0.0) {
            s = 65535.0 / width * m;
            l = 65535.0 / width * (b - (center - width / 2.0));
        }
        s_offs = s;
        l_offs = l;
        final double cCopy = c;
        final double wCopy = w;
        final double mCopy = m;
        final double bCopy = b;
        final double sCopy = s;
        final double lCopy = l;
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "c = " + cCopy;
            }
        });
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "w = " + wCopy;
            }
        });
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "m = " + mCopy;
            }
        });
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "b = " + bCopy;
            }
        });
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "s = " + sCopy;
            }
        });
        s_logger.finest(new Lazy<String>() {
            public String force() {
                return "l = " + lCopy;
            }
        });


        int lummy;
        for (i = 0; i < sz; i++) {
            if (isSignedShort) {
                //handle signed shorts
                aVal = data16[i]; //direct setting
                if (bitsStored < 16 && aVal > max_stored_int)
                    aVal = aVal - maskVal;
            } else
                aVal = data16[i] & 0x0000FFFF;
            // Results below 0 clamp to 0 and results at or above 65535 clamp to 65535, so values
            // outside the window saturate.
            lummy = (int)(s_offs * aVal + l_offs);
            if (lummy < 0)
                lummy = 0;
            else if (lummy >= MAX_USHORT_VAL)
                lummy = MAX_USHORT_VAL;
            data16[i] = (short)lummy;
        }

    }

    // perform run length decoding on an 8 bit image
    private final void decode8BitRLE(final byte contig8[]) throws IOException {
        // Byte images may have one to three segments, whose bytes are interleaved into the pixel
        // array.
        decodeRLE(contig8, null);
    }

    // perform run length decoding on a 16 bit image
    private final void decode16BitRLE(final short contig16[]) throws IOException {
        // Short images must have exactly two segments, holding the high and low bytes.
        decodeRLE(null, contig16);
    }

    // decode each RLE segment of the current frame into the given buffer
    private final void decodeRLE(final byte contig8[], final short contig16[]) throws IOException {
        // Reads the RLE header from the start of the frame's gathered segments, then decodes each
        // segment into the buffer, seeking to segment offsets given relative to the gathered
        // stream.
        long currentSISOffset = s_instr.getFilePointer();
        SeekableStream s_rleStream = getSegmentedStream(s_dimr.getCompressedImage(current_frame), s_instr);
        long segmentList[] = new long[RLE_HEADER_SIZE];
        
        // All 16 header words are read whether or not every segment offset is used.
        for (int i = 0; i < RLE_HEADER_SIZE; i++) {
            segmentList[i] = s_rleStream.readUnsignedIntLE();
        }

        long tmpOffs = segmentList[RLE_SEGMENT_COUNT_OFFSET];
        // Only 1 to 3 segments are decoded, matching one byte plane per color sample for 8-bit
        // data.
        if (tmpOffs > 3) {
            // decoder can do only 3
            throw new RuntimeImgException("dicom: invalid # RLE segments(max of 3):" +
                                          tmpOffs, 2);
        }
        if (tmpOffs < 1) {
            throw new RuntimeImgException("dicom: invalid # RLE segments:" +
                                          tmpOffs, 2);
        }
        final int numSegments = (int)tmpOffs;

        // Two segments are needed for 16-bit data, one per byte of each sample.
        if (contig16 != null && numSegments != 2)
            throw new RuntimeImgException("dicom: 2 segment RLE images -> sdata, not: " +
                                          numSegments, 2);

        // NB: This image reading loop can deal with striped images, but
        // not alternating bits ...
        final int szSegment =
            contig16 != null ? (contig16.length) : (contig8.length / numSegments);

        // Each 8-bit segment holds one byte per pixel, so the segment length is the array length
        // over the segment count, e.g. 300 bytes of RGB gives 100 per segment; a 16-bit segment
        // covers every sample.
        for (int i = 0; i < numSegments; i++) {
            // beginning of this segment
            s_rleStream.seek(segmentList[RLE_SEGMENT_START_OFFSET + i]);
            // Counts decoded bytes within this segment; the loop ends once the segment's byte
            // count is reached.
            int offsWithinSegment = 0;

            // stream MUST be positioned to beginning of segment
            while (offsWithinSegment < szSegment) {
                // The control byte is signed: 0..127 starts a literal run of n + 1 bytes, -1..-127
                // repeats the next byte 1 - n times, and -128 does nothing.
                final byte getByte = s_rleStream.readByte();
                int numByteRepeats = 0;
                byte byteToRepeat = 0;
                boolean literalTransfer;
                // Literal runs copy 1 to 128 bytes; e.g. control 0x02 copies the next 3 bytes.
                if (getByte >= 0x00 && getByte <= 0x7f) {
                    // literal run of 1 to 128 bytes
                    numByteRepeats = 1 + getByte;
                    literalTransfer = true;
                } else if (getByte <= 0xffffffff && getByte >= 0xffffff81) {
                    // repeat the next byte 2 to 128 times
                    numByteRepeats = ((-1 * getByte) + 1);
                    byteToRepeat = s_rleStream.readByte();
                    literalTransfer = false;
                } else if (getByte == (byte)0x80) {
                    numByteRepeats = 0;
                    literalTransfer = true;
                } else {
                    numByteRepeats = 0;
                    literalTransfer = true; //this is effectively a noop
                }

                // a run never extends past the end of the segment
                if (numByteRepeats > szSegment - offsWithinSegment) {
                    // A run longer than the bytes left in the segment is cut at the segment end,
                    // so writes cannot pass the buffer for this segment.
                    numByteRepeats = szSegment - offsWithinSegment;
                }

                int anOffs;
                int tmpOffsWithinSegment = offsWithinSegment;

                // Segment i fills byte i of each pixel, so with 3 segments output positions are i,
                // i + 3, i + 6 and so on, interleaving R, G and B.
                if (contig16 == null) {
                    // 8 bit pixel path
                    anOffs = (tmpOffsWithinSegment * numSegments) + i;
                    int limit = anOffs + numByteRepeats * numSegments;
                    if (literalTransfer) {
                        //then multiple 1 byte reads
                        byte bb;
                        for (; anOffs < limit; anOffs += numSegments) {
                            bb = s_rleStream.readByte(); //read 1 byte
                            contig8[anOffs] = bb;
                        }
                    } else {
                        for (; anOffs < limit; anOffs += numSegments)
                            contig8[anOffs] = byteToRepeat;
                    }
                    tmpOffsWithinSegment += numByteRepeats;
                } else {
                    // 16 bit
                    if (i == 0) { // first segment holds the high bytes
                        // Segment 0 supplies the high byte, overwriting the sample, so it must be
                        // decoded before segment 1 ORs in the low byte.
                        if (literalTransfer) {
                            // then multiple 1 byte reads
                            byte bb;
                            for (; tmpOffsWithinSegment < (numByteRepeats +
                                                           offsWithinSegment);
                                 tmpOffsWithinSegment++) {
                                bb = s_rleStream.readByte(); //read 1 byte
                                final int flipped = ((bb & 0x000000ff));
                                contig16[tmpOffsWithinSegment] =
                                        (short)((flipped << 8)); //store
                            }
                        } else {
                            final int flipped =
                                ((byteToRepeat & 0x000000ff) << 8);
                            for (; tmpOffsWithinSegment < (numByteRepeats +
                                                           offsWithinSegment);
                                 tmpOffsWithinSegment++)
                                contig16[tmpOffsWithinSegment] =
                                        (short)flipped;
                        }
                    } else { // second segment ORs in the low bytes
                        // Segment 1's low bytes are ORed into the high bytes from segment 0, e.g.
                        // 0x12 then 0x34 gives 0x1234.
                        if (literalTransfer) {
                            // then multiple 1 byte reads
                            byte bb;
                            for (; tmpOffsWithinSegment < (numByteRepeats +
                                                           offsWithinSegment);
                                 tmpOffsWithinSegment++) {
                                bb = s_rleStream.readByte(); //read 1 byte
                                final int flipped = ((bb & 0x000000ff));
                                contig16[tmpOffsWithinSegment] |= flipped; //OR-in
                            }
                        } else {
                            final int flipped = (byteToRepeat & 0x000000ff);
                            for (; tmpOffsWithinSegment < (numByteRepeats +
                                                           offsWithinSegment);
                                 tmpOffsWithinSegment++)
                                contig16[tmpOffsWithinSegment] |= flipped; //OR-in
                        }
                    }
                }
                // The within-segment position advances by the run just written, in both the 8-bit
                // and 16-bit paths.
                offsWithinSegment = tmpOffsWithinSegment;
            }
        }
        // restore mother stream pointer
        s_instr.seek(currentSISOffset);
    }


    /*
     *   determine if pixel data is JPEG compressed.
     */
    static final boolean isJPEGCompressed(int compressionCodec) {
        // True for the six JPEG family codes 0x0BB9 to 0x0BBE, which are 3001 to 3006 in setup.
        boolean res = false;
        if ((compressionCodec == 0x00000BB9) || //JPEG_BASE
            (compressionCodec == 0x00000BBA) || //JPEG_EXTEND
            (compressionCodec == 0x00000BBB) || //JPEG_LOSSLESS_NHF
            (compressionCodec == 0x00000BBC) || //JPEG_LOSSLESS
            (compressionCodec == 0x00000BBD) || //JPEG_LS_LOSSLESS
            (compressionCodec == 0x00000BBE)) { //JPEG_LS_NLOSSLESS
            res = true;
        }
        return res;
    }

    /**
     * True for the two JPEG 2000 codes 0x0BBF and 0x0BC0, which are 3007 and 3008 in setup.
     */
    static final boolean isJPEG2000Compressed(int compressionCodec) {
        boolean res = false;
        if ((compressionCodec == 0x00000BBF) || //JPEG2000_LOSSLESS
            (compressionCodec == 0x00000BC0)) { //JPEG2000_NLOSSLESS
            res = true;
        }
        return res;
    }

    /**
     * The three uncompressed codes are 3000, 3201 and 3202 in setup's decimal form.
     */
    private static final boolean isUncompressed(int compCode) {
        return compCode == 0x00000BB8 || //NONE
                compCode == 0x00000C81 || //LITTLE
                compCode == 0x00000C82; //BIG
    }


    /**
     * Deflated little-endian is 3203 in setup's decimal form.
     */
    private static final boolean isDeflated(int compCode) {
        return compCode == 0x00000C83;
    }


    /*
     *   RLE is IDENTIFIED via COMPRESSION CODEC which is basically a UID
     *   used by Codec handlers.
     */
    private static final boolean isRLECompressed(int compCode) {
        // RLE is 3200 in setup's decimal form.
        return compCode == 0x00000C80;
    }

    /*
     *   get segmented stream from a dicom source stream. Normalizes a group
     *   of dispersed offset/length pairs into a single seekable stream made
     *   of the corresponding sections of the source stream.
     */
    static final SeekableStream getSegmentedStream(final long[] compOffs,
                                                   final SeekableStream sstream) throws IOException {
        // compOffs holds alternating offset and length values; a null array has no compressed data
        // to read and fails with code 2.
        if (compOffs == null) {
            s_logger.fine("Dicom: compressed data array is null");
            throw new RuntimeImgException("Dicom: compressed data array is null",
                                          2);
        }
        // An odd count would leave an offset without a length, so it is rejected.
        if ((compOffs.length & 1) == 1) {
            throw new RuntimeImgException("Dicom: non-even number of elements in the offset/length array for compressed data decode",
                                          2);
        }
        // Pairs are split into offsets and int lengths, e.g. {1000, 500, 2000, 300} gives segments
        // of 500 bytes at 1000 and 300 bytes at 2000, 800 bytes in all.
        final int sz = compOffs.length / 2;
        long[] offsets = new long[sz];
        int[] lengths = new int[sz];
        for (int i = 0; i < sz; i++) {
            offsets[i] = compOffs[i * 2];
            long len = compOffs[i * 2 + 1];
            // Lengths must fit in an int and be non-negative before narrowing.
            if ((len > Integer.MAX_VALUE) || (len < 0)) {
                throw new RuntimeImgException("Dicom: bad length " + len +
                                              " in compressed data",
                                              2);
            }
            lengths[i] = (int)len;
        }
        return new OracleSegmentedSeekableStream(sstream,
                                                 offsets,
                                                 lengths);
    }

    // invert MONOCHROME1 pixels
    private void changeMonochrome1(short[] data16) {

        // Subtraction works on the unsigned 16-bit value, e.g. 0x0001 becomes 0xFFFE and 0xFFFF
        // (short -1) becomes 0x10000, which casts to 0; the full 16-bit range is inverted whatever
        // bitsStored is.
        for (int i = 0; i < data16.length; i++) {
            data16[i] = (short)(0xFFFF - data16[i]);

        }


    }

    private void changeMonochrome1(byte[] data8) {

        // Each byte is inverted across 0..255 in the same way, e.g. 0 becomes 255 and 255 (byte
        // -1) becomes 256, which casts to 0.
        for (int i = 0; i < data8.length; i++) {
            data8[i] = (byte)(0xFF - data8[i]);
        }


    }

}
