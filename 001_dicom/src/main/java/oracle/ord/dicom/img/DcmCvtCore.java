/*
 * Converts a DICOM object, or a plain image read through ImageIO when no source object is given,
 * into a DICOM object in another transfer syntax, writing it to a seekable output stream. The two
 * static entry points build an instance and run convert. convert first calls parse to fill ts,
 * frame, rows and cols, then picks the transfer syntax and codec and updates the header
 * attributes. Each frame is then either copied as its compressed stream or decoded, normalized,
 * scaled and encoded. The encoded frames are written after the header as native pixel data or as
 * encapsulated items whose offset table is patched at the end. The fields are shared state set in
 * that order, so an instance serves one conversion only.
 */
package oracle.ord.dicom.img;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import oracle.ord.dicom.attr.DicomAttrTag;
import oracle.ord.dicom.attr.DicomAttrValue;
import oracle.ord.dicom.dt.DicomDtUI;
import oracle.ord.dicom.engine.DicomException;
import oracle.ord.dicom.io.DicomInputStream;
import oracle.ord.dicom.io.DicomOutputStream;
import oracle.ord.dicom.obj.DicomObj;
import oracle.ord.dicom.util.Lazy;
import oracle.ord.dicom.util.LazyLogger;
import oracle.ord.media.img.RuntimeImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * DcmCvtCore converts a DICOM object (or, for createDicom, a plain image) into a DICOM object in
 * another transfer syntax. The command is either a transfer syntax UID or
 * "fileformat=dicm, compressionFormat=raw|jpeg|jpeg2000|dicomrle|deflate|mpeg[, frame=N|all]
 * [, fixedScale=rows cols]". Each frame is decoded through OrdDicomImage (or ImageIO), scaled when
 * asked, encoded and written as the pixel data of the destination object.
 */
public final class DcmCvtCore {
    /**
     * Messages are passed as Lazy objects, so the text is built inside force() instead of at the
     * call site.
     */
    private static LazyLogger s_logger =
        new LazyLogger(Logger.getLogger("oracle.ord.dicom.img.DcmCvtCore"));

    /**
     * Positions here match DEFAULT_TS: the family at index i defaults to the transfer syntax at
     * index i.
     */
    private static final List<String> FAMILIES =
        Arrays.asList("raw", "jpeg", "jpeg2000", "dicomrle", "deflate", "mpeg");

    /**
     * Index 0 is also used when the command names no compressionFormat.
     */
    private static final String[] DEFAULT_TS =
        { DicomDtUI.LE_TS_UID, "1.2.840.10008.1.2.4.50", "1.2.840.10008.1.2.4.90",
          "1.2.840.10008.1.2.5", DicomDtUI.DEFLATED_LE_TS_UID, "1.2.840.10008.1.2.4.100" };

    private final SeekableStream src;
    private final DicomObj srcObj;
    /**
     * Set only by largeImageConvert; decodeFrame then asks the decoder for strip reading, except
     * for RLE and deflate sources.
     */
    private final boolean large;
    /**
     * Destination object: either the caller's or a new one filled from the source; setAttr and
     * setImageAttrs modify it before it is written.
     */
    private DicomObj obj;
    private String ts;
    /**
     * Compression codec of ts, recomputed in convert once ts is final; it selects the encoder, the
     * header layout and the JPEG-specific narrowing in normalize.
     */
    private int codec;
    private int frame = 1; // 0 means all frames
    /**
     * -1 means no fixedScale was given and frames keep their decoded size.
     */
    private int rows = -1, cols = -1;
    /**
     * copy: frames are taken as the source's compressed stream without decoding; wide: the first
     * decoded frame has samples over 8 bits, which sets 16 bits allocated and an OW pixel header.
     */
    private boolean copy, wide;

    private DcmCvtCore(SeekableStream src, DicomObj srcObj, boolean large) {
        this.src = src;
        this.srcObj = srcObj;
        this.large = large;
    }

    /**
     * reserved is not used, and op only appears in the log message.
     */
    public static void Convert(SeekableStream src, DicomObj srcObj,
                               SeekableOutputStream dst, DicomObj dstObj,
                               String command, Object reserved,
                               String op) throws Exception {
        new DcmCvtCore(src, srcObj, false).convert(dst, dstObj, command, op);
    }

    /**
     * Same as Convert, but frames are read in strips where the source codec allows it; op is fixed
     * for logging.
     */
    public static void largeImageConvert(SeekableStream src, DicomObj srcObj,
                                         SeekableOutputStream dst, DicomObj dstObj,
                                         String command, Object reserved) throws Exception {
        new DcmCvtCore(src, srcObj, true).convert(dst, dstObj, command, "processCopy");
    }

    private void convert(SeekableOutputStream dst, DicomObj dstObj,
                         final String command, final String op) throws Exception {
        // parse must run before anything else here, because it sets ts, frame, rows and cols,
        // which every later step reads.
        String family = parse(command);
        obj = dstObj;
        // Without a destination object, the result starts as a copy of the source attributes via
        // supplementWith.
        if (obj == null) {
            obj = new DicomObj();
            obj.supplementWith(srcObj);
        }
        // Only a compressionFormat command leaves ts null. The object's own syntax is kept when no
        // family was asked for or its family matches. For example, if the own syntax maps to "raw"
        // and the command asks for jpeg, DEFAULT_TS[1] is used.
        if (ts == null) {
            String own = obj.contains(DicomAttrTag.TRANSFER_SYNTAX_UID, true) ?
                obj.getTransferSyntaxUID().getAsString(0) : null;
            if (own != null && (family == null || family.equals(family(codec(own)))))
                ts = own;
            else
                ts = DEFAULT_TS[family == null ? 0 : FAMILIES.indexOf(family)];
        }
        codec = codec(ts);
        // A plain image source counts as one frame.
        int nSrc = srcObj == null ? 1 : srcObj.getNumberOfFrames();
        // frame 0 (all) always passes; a frame number above the frame count is rejected before
        // anything is written.
        if (frame > nSrc)
            throw new DicomException("required frame " + frame + " is not in the image", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
        // Example: frame=0 on a 5-frame source gives first 1, count 5; frame=3 gives first 3,
        // count 1.
        int first = frame == 0 ? 1 : frame, count = frame == 0 ? nSrc : 1;
        // Stream copy needs the source to have the same JPEG or JPEG 2000 codec and no resize, or
        // a fixedScale equal to the source rows and columns.
        copy = srcObj != null && srcObj.getCompressionCodec() == codec &&
            (OrdDicomImage.isJPEGCompressed(codec) || OrdDicomImage.isJPEG2000Compressed(codec)) &&
            (rows < 0 || (rows == srcObj.getRows() && cols == srcObj.getColumns()));
        // Copied, JPEG, JPEG 2000 and RLE frames go into encapsulated items; the codecs accepted
        // below write native pixel data.
        final boolean encap = copy || codec == 3001 || codec == 3007 || codec == 3008 || codec == 3200;
        // Only the three native codecs and the deflate codec remain as non-encapsulated targets;
        // anything else has no encoder here.
        if (!copy && !encap && codec != 3000 && codec != 3201 && codec != 3202 && codec != 3203)
            throw new RuntimeImgException("no encoder for transfer syntax " + ts, 705);
        s_logger.fine(new Lazy<String>() {
            public String force() {
                return op + ": converting to <" + ts + ">" + (copy ? " by copying the stream" : "") +
                    " for command <" + command + ">";
            }
        });
        setAttr(DicomAttrTag.TRANSFER_SYNTAX_UID, ts);
        // A one-frame result keeps NUMBER_OF_FRAMES, set to 1, only when the object already had
        // it, so a stale multi-frame count is overwritten.
        if (count > 1 || obj.contains(DicomAttrTag.NUMBER_OF_FRAMES, true))
            setAttr(DicomAttrTag.NUMBER_OF_FRAMES, count);

        DicomOutputStream os = null;
        long botPos = 0, base = 0, total = 0;
        // offsets[i] holds the position of frame i's item relative to base; it is written into the
        // offset table after the loop.
        long[] offsets = new long[count];
        for (int i = 0; i < count; i++) {
            byte[] data;
            if (copy) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                OrdDicomImage.copyJPEGstream(src, srcObj, first + i, b);
                data = b.toByteArray();
            } else {
                WritableRaster r = decodeFrame(first + i);
                // Image attributes come from the first frame only; later frames are assumed to
                // have the same size and layout.
                if (i == 0)
                    setImageAttrs(r);
                data = encode(r);
            }
            // The header is written only after the first frame is encoded, because the native
            // pixel length needs data.length and the image attributes need the decoded raster.
            if (i == 0) {
                // writes everything before the pixel data; the deflate syntax swaps the stream
                obj.write(new DicomOutputStream(dst), DicomAttrTag.PIXEL_DATA);
                os = obj.getBinaryDataOutputStream();
                if (encap) {
                    // Encapsulated layout: pixel header with undefined length, then an
                    // offset-table item of 4 bytes per frame. The table is first written as zeros,
                    // and its position is kept in botPos for patching.
                    pixelHeader(os, false, DicomAttrValue.VAR_LEN_INDICATOR);
                    item(os, 0xE000, 4L * count);
                    botPos = os.getFilePointer();
                    os.write(new byte[4 * count]);
                    // base is where the first fragment item starts; stored offsets count from
                    // here.
                    base = os.getFilePointer();
                } else {
                    // The native length assumes every frame encodes to the same byte count.
                    // Example: three 5x5 byte frames give 25 bytes each, so total 75; the header
                    // says 76 and one pad byte follows the last frame.
                    total = (long)data.length * count;
                    pixelHeader(os, wide, total + (total & 1));
                }
            }
            if (encap) {
                offsets[i] = os.getFilePointer() - base;
                // Item lengths are kept even; the odd byte is padded right after the data.
                item(os, 0xE000, data.length + (data.length & 1));
            }
            os.write(data);
            if (encap && (data.length & 1) != 0)
                os.write(0);
        }
        if (encap) {
            // Sequence delimitation item, then a seek back to fill the offset table, then a seek
            // to end so that close sees the full written length.
            item(os, 0xE0DD, 0);
            long end = os.getFilePointer();
            os.seek(botPos);
            for (long o : offsets)
                os.writeUnsignedInt(o);
            os.seek(end);
        } else if ((total & 1) != 0) {
            os.write(0);
        }
        // closing finishes the deflater and cuts a reused destination BLOB to the written length
        os.close();
    }

    /*
     * Reads the command into ts, frame, rows and cols; returns the compressionFormat (or null).
     */
    private String parse(String command) throws DicomException {
        // A command made of digit groups joined by dots is taken as a transfer syntax UID and
        // converts all frames.
        if (command.matches("\\d+(\\.\\d+)+")) {
            ts = command;
            frame = 0;
            return null;
        }
        String key = null, family = null;
        // Example: "fileformat=dicm, compressionFormat=jpeg, fixedScale=256 200" splits into
        // tokens "fileformat=dicm", "compressionFormat=jpeg", "fixedScale=256" and "200".
        for (String tok : command.split("[,\\s]+")) {
            int eq = tok.indexOf('=');
            // With no '=', eq is -1 and v is the whole token.
            String v = tok.substring(eq + 1);
            // A token without '=' continues the previous key, so the first token must contain '='.
            // Only the key is lowercased, and the compressionFormat value stays as written.
            if (eq >= 0)
                key = tok.substring(0, eq).toLowerCase();
            else if (key == null)
                throw new DicomException("invalid conversion command <" + command + ">", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
            if (key.equals("compressionformat")) {
                family = v;
            } else if (key.equals("frame")) {
                // Any value other than "all" must be an integer, or parseInt throws
                // NumberFormatException.
                frame = v.equals("all") ? 0 : Integer.parseInt(v);
            } else if (key.equals("fixedscale")) {
                // "fixedScale=rows cols": the columns come as the next token
                if (eq >= 0)
                    rows = Integer.parseInt(v);
                else
                    cols = Integer.parseInt(v);
            } else if (!key.equals("fileformat")) {
                throw new DicomException("unsupported conversion operator <" + tok + ">", DicomException.DICOM_EXCEPTION_UNSUPPORTED_VALUE);
            }
        }
        return family;
    }

    /**
     * The UID is parsed as a UI value, and anything that is not a transfer syntax is rejected
     * before its codec is read.
     */
    private static int codec(String uid) throws DicomException {
        DicomDtUI ui = new DicomDtUI();
        ui.read(uid);
        if (!ui.isTransferSyntaxUID())
            throw new DicomException("not a transfer syntax UID <" + uid + ">", DicomException.DICOM_EXCEPTION_INVALID_VALUE);
        return ui.getCompressionCodec();
    }

    // the compressionFormat family of a codec, as DicomWriteMetaAdapter maps it
    private static String family(int codec) {
        // Any codec not listed here, including stream-copied JPEG variants, falls into "jpeg".
        switch (codec) {
        case 3000: case 3201: case 3202: return "raw";
        case 3007: case 3008: return "jpeg2000";
        case 3200: return "dicomrle";
        case 3203: return "deflate";
        default: return "jpeg";
        }
    }

    /*
     * Decodes one frame into an interleaved byte or ushort raster of 1 (gray, palette index) or
     * 3 (R,G,B) bands, scaled to the fixedScale size.
     */
    private WritableRaster decodeFrame(int f) throws Exception {
        Raster r;
        if (srcObj == null) {
            // The stream is rewound for each call, so the whole image is read again.
            src.seek(0);
            BufferedImage bi = ImageIO.read(src);
            if (bi == null)
                throw new DicomException("source is neither DICOM nor a readable image", DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE);
            r = bi.getRaster();
            // Palette images are expanded to RGB. The grey check covers every palette entry, so a
            // single coloured entry keeps all three bands.
            if (bi.getColorModel() instanceof IndexColorModel) {
                IndexColorModel icm = (IndexColorModel)bi.getColorModel();
                boolean grey = true;
                for (int i = 0; i < icm.getMapSize(); i++)
                    grey &= icm.getRed(i) == icm.getGreen(i) && icm.getRed(i) == icm.getBlue(i);
                r = icm.convertToIntDiscrete(bi.getRaster(), false).getRaster();
                // a grey palette (grey PNG of 1, 2 or 4 bits) stays one band of grey levels
                if (grey)
                    r = r.createChild(0, 0, r.getWidth(), r.getHeight(), 0, 0, new int[] { 0 });
            }
        } else {
            int c = srcObj.getCompressionCodec();
            int pi = srcObj.getPhotometricInterpretation(), ba = srcObj.getBitsAllocated();
            // the strip reader has no RLE or deflate path
            boolean big = large && c != 3200 && c != 3203;
            OrdDicomImage im = (OrdDicomImage)new OrdDicomImageDecoder(src,
                new OrdDicomDecodeParam(srcObj, f, big)).decodeAsRenderedImage(0);
            // Masking is requested only when encoding to the JPEG codec with more than 8 stored
            // bits; normalize then narrows the masked samples.
            im.setUseMask(codec == 3001 && srcObj.getBitsStored() > 8);
            // Strip reading can subsample while decoding when both fixedScale sides shrink the
            // image and the source codec and layout are among those listed; scale still brings the
            // result to the exact size.
            if (big && rows > 0 && rows < im.getHeight() && cols < im.getWidth() &&
                (OrdDicomImage.isJPEGCompressed(c) || OrdDicomImage.isJPEG2000Compressed(c) ||
                 (c == 3000 || c == 3201 || c == 3202) &&
                 (pi == 4 && ba == 8 || pi == 2 && (ba == 8 || ba == 16)))) {
                r = im.getSamplingImage((float)cols / im.getWidth(),
                                        (float)rows / im.getHeight()).getData();
            } else {
                r = im.getData();
            }
        }
        return scale(normalize(r));
    }

    /*
     * Copies the bands into a standard interleaved raster at 0,0. For baseline JPEG, samples
     * wider than 8 bits are narrowed: windowed data (useMask) by its top byte, raw data by the
     * bits above the high bit.
     */
    private WritableRaster normalize(Raster r) {
        // Rasters with 3 or more bands keep bands 0 to 2, and any other band count keeps only band
        // 0.
        int w = r.getWidth(), h = r.getHeight(), nb = r.getNumBands() >= 3 ? 3 : 1;
        boolean wideIn = r.getSampleModel().getSampleSize(0) > 8;
        int pi = srcObj == null ? 2 : srcObj.getPhotometricInterpretation();
        // Example: JPEG target, 16-bit input, interpretation other than 1 or 2, high bit 11 gives
        // shift 4, so sample 0x0ABC becomes 0xAB. A plain image or interpretation 1 or 2 shifts by
        // 8.
        int shift = !wideIn || codec != 3001 ? 0 :
            srcObj == null || pi == 1 || pi == 2 ? 8 : Math.max(0, srcObj.getHighBit() - 7);
        int[] px = r.createChild(r.getMinX(), r.getMinY(), w, h, 0, 0,
                                 nb == 3 ? new int[] { 0, 1, 2 } : new int[] { 0 }).getPixels(0, 0, w, h, (int[])null);
        if (shift > 0)
            for (int i = 0; i < px.length; i++)
                px[i] = (px[i] >> shift) & 0xff;
        // Wide samples stay 16-bit except for the JPEG codec, which always gets a byte raster.
        WritableRaster out = Raster.createInterleavedRaster(wideIn && codec != 3001 ?
            DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE, w, h, nb, null);
        out.setPixels(0, 0, w, h, px);
        return out;
    }

    private WritableRaster scale(WritableRaster r) {
        // No fixedScale, or a frame already at the asked size, is returned unchanged.
        if (rows < 0 || (r.getWidth() == cols && r.getHeight() == rows))
            return r;
        WritableRaster out = r.createCompatibleWritableRaster(cols, rows);
        // Bilinear scaling by separate x and y factors, so the aspect ratio is not kept.
        new AffineTransformOp(AffineTransform.getScaleInstance((double)cols / r.getWidth(),
                                                               (double)rows / r.getHeight()),
                              AffineTransformOp.TYPE_BILINEAR).filter(r, out);
        return out;
    }

    /*
     * Sets the image pixel module attributes for the decoded (and scaled) first frame.
     */
    private void setImageAttrs(WritableRaster r) throws DicomException {
        int nb = r.getNumBands();
        // wide also decides OW versus OB in the native pixel header written by convert.
        wide = r.getSampleModel().getSampleSize(0) > 8;
        int pi = srcObj == null ? 2 : srcObj.getPhotometricInterpretation();
        boolean signed = srcObj != null && srcObj.getPixelRepresentation() == 2001;
        int bs = 8, hb = 7, pr = 0;
        // Wide data from a plain image or from interpretation 1 is stored as full 16-bit unsigned.
        // Other wide data keeps the source bits stored, high bit and signedness. 8-bit output is
        // always unsigned with bits stored 8.
        if (wide && (srcObj == null || pi == 1)) {
            bs = 16;
            hb = 15;
        } else if (wide) {
            bs = srcObj.getBitsStored();
            hb = srcObj.getHighBit();
            pr = signed ? 1 : 0;
        }
        setAttr(DicomAttrTag.ROWS, r.getHeight());
        setAttr(DicomAttrTag.COLUMNS, r.getWidth());
        setAttr(DicomAttrTag.SAMPLES_PER_PIXEL, nb);
        // Three bands become YBR_FULL_422 for the JPEG codec and RGB otherwise; one band is
        // PALETTE COLOR only when the source interpretation is 3, otherwise MONOCHROME2.
        setAttr(DicomAttrTag.PHOTOMETRIC_INTERPRETATION,
                nb == 3 ? (codec == 3001 ? "YBR_FULL_422" : "RGB") : pi == 3 ? "PALETTE COLOR" : "MONOCHROME2");
        setAttr(DicomAttrTag.BITS_ALLOCATED, wide ? 16 : 8);
        setAttr(DicomAttrTag.BITS_STORED, bs);
        setAttr(DicomAttrTag.HIGH_BIT, hb);
        setAttr(DicomAttrTag.PIXEL_REPRESENTATION, pr);
        // Planar configuration 0 matches the interleaved rasters built by normalize; it is removed
        // for one band.
        if (nb == 3)
            setAttr(DicomAttrTag.PLANAR_CONFIGURATION, 0);
        else
            obj.remove(DicomAttrTag.PLANAR_CONFIGURATION);
    }

    private void setAttr(DicomAttrTag tag, Object value) throws DicomException {
        DicomAttrValue v = new DicomAttrValue(tag);
        // Each value is stored as a single child in its String.valueOf text form.
        v.addChild(String.valueOf(value));
        obj.addUnique(v, true);
    }

    private byte[] encode(WritableRaster r) throws Exception {
        switch (codec) {
        case 3200: return rle(r);
        case 3001: return writeImage(r, "jpeg");
        case 3007: case 3008: return writeImage(r, "jpeg2000");
        // The default covers the three native codecs and deflate. Deflate bytes are written raw
        // here and compressed by the stream the object hands out. Only codec 3202 is written
        // big-endian.
        default: return nativeBytes(r, codec == 3202);
        }
    }

    private static byte[] nativeBytes(Raster r, boolean bigEndian) {
        // Samples of up to 8 bits give one byte each. Wider ones give two, for example 0x1234 as
        // 34 12 little-endian or 12 34 big-endian.
        int[] px = r.getPixels(0, 0, r.getWidth(), r.getHeight(), (int[])null);
        if (r.getSampleModel().getSampleSize(0) <= 8) {
            byte[] b = new byte[px.length];
            for (int i = 0; i < px.length; i++)
                b[i] = (byte)px[i];
            return b;
        }
        byte[] b = new byte[px.length * 2];
        int lo = bigEndian ? 1 : 0;
        for (int i = 0; i < px.length; i++) {
            b[2 * i + lo] = (byte)px[i];
            b[2 * i + 1 - lo] = (byte)(px[i] >> 8);
        }
        return b;
    }

    /*
     * RLE (PS3.5 Annex G): a 64-byte header of little-endian segment count and offsets, then one
     * PackBits segment per byte plane, the most significant byte of each sample first.
     */
    private static byte[] rle(Raster r) {
        int w = r.getWidth(), h = r.getHeight(), nb = r.getNumBands();
        // One segment per band and byte. For example, 16-bit RGB gives 6 segments: band 0 high
        // byte, band 0 low byte, then band 1, then band 2.
        int bytes = r.getSampleModel().getSampleSize(0) > 8 ? 2 : 1, nseg = nb * bytes;
        int[] px = r.getPixels(0, 0, w, h, (int[])null);
        int[] header = new int[16];
        header[0] = nseg;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 64 zero bytes reserve the header, so the out.size() values stored as offsets count from
        // the start of the fragment.
        out.write(new byte[64], 0, 64);
        byte[] row = new byte[w];
        for (int s = 0; s < nseg; s++) {
            header[s + 1] = out.size();
            int band = s / bytes, shift = 8 * (bytes - 1 - s % bytes);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++)
                    row[x] = (byte)(px[(y * w + x) * nb + band] >> shift);
                // Each row is packed on its own, so no run crosses a row boundary.
                packBits(row, out);
            }
            // Each segment is padded to an even length.
            if ((out.size() & 1) != 0)
                out.write(0);
        }
        byte[] b = out.toByteArray();
        // The 16 header ints are written little-endian over the reserved bytes. For a 16-bit grey
        // frame this gives count 2, with the first offset 64.
        for (int i = 0; i < 64; i++)
            b[i] = (byte)(header[i / 4] >> (8 * (i % 4)));
        return b;
    }

    private static void packBits(byte[] b, ByteArrayOutputStream out) {
        int i = 0, n = b.length;
        while (i < n) {
            int run = 1;
            // A run is at most 128 equal bytes and is written as 257-run followed by the byte; for
            // example, a run of 5 writes 252.
            while (i + run < n && run < 128 && b[i + run] == b[i])
                run++;
            if (run > 1) {
                out.write(257 - run);
                out.write(b[i]);
            } else {
                // a literal ends where a run of two or more starts
                while (i + run < n && run < 128 && (i + run + 1 >= n || b[i + run] != b[i + run + 1]))
                    run++;
                out.write(run - 1);
                out.write(b, i, run);
            }
            i += run;
        }
    }

    /*
     * Baseline JPEG through the JDK writer, JPEG 2000 code streams through jai-imageio: reversible
     * 5/3 coding for .90 and .91 (which allows it; the writer codes lossy only at a given rate),
     * without the colour transform so that RGB stays RGB.
     */
    private byte[] writeImage(WritableRaster r, String format) throws Exception {
        // Uses the first writer registered for the format name; next() throws if none is
        // installed.
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam p = writer.getDefaultWriteParam();
        if (codec != 3001) {
            // J2KImageWriteParam is a runtime-only dependency
            p.getClass().getMethod("setWriteCodeStreamOnly", boolean.class).invoke(p, true);
            p.getClass().getMethod("setComponentTransformation", boolean.class).invoke(p, false);
            // the writer's 5 levels lose data on small images: keep the smaller side at 4 or more
            int levels = 0;
            // Example: a 32x48 image gets 3 levels (32 halves to 16, 8 and 4), and a side of 128
            // or more gets 5.
            while (levels < 5 && Math.min(r.getWidth(), r.getHeight()) >> (levels + 1) >= 4)
                levels++;
            p.getClass().getMethod("setNumDecompositionLevels", int.class).invoke(p, levels);
        }
        // Opaque sRGB or grey model without alpha, using the raster's own transfer type so 16-bit
        // rasters are written as 16-bit.
        ComponentColorModel cm = new ComponentColorModel(
            ColorSpace.getInstance(r.getNumBands() == 3 ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY),
            false, false, Transparency.OPAQUE, r.getTransferType());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(new BufferedImage(cm, r, false, null), null, null), p);
        } finally {
            // Closing the cache stream pushes its bytes into out, so out is read only after the
            // finally block; the writer is disposed even when writing fails.
            ios.close();
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static void pixelHeader(DicomOutputStream os, boolean ow, long len) throws IOException {
        // Pixel data tag (7FE0,0010); explicit VR adds the OW or OB code and two zero bytes before
        // the 4-byte length, while implicit VR writes the length straight after the tag.
        os.writeUnsignedShort(0x7FE0);
        os.writeUnsignedShort(0x0010);
        if (os.getVRType() == DicomInputStream.VR_EXPLICIT) {
            os.writeString(ow ? "OW" : "OB");
            os.writeUnsignedShort(0);
        }
        os.writeUnsignedInt(len);
    }

    private static void item(DicomOutputStream os, int element, long len) throws IOException {
        // Item tag (FFFE,element) with a 4-byte length: E000 for items and the offset table, E0DD
        // for the closing delimiter.
        os.writeUnsignedShort(0xFFFE);
        os.writeUnsignedShort(element);
        os.writeUnsignedInt(len);
    }
}
