/*
 * Builds Data Matrix images with zxing's writer and checks that the reader decodes them both by
 * locating the symbol and with the pure-barcode hint, and throws NotFoundException on a blank
 * image.
 */
package datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;

import org.junit.Test;

import java.util.Collections;

public class DataMatrixReaderTest {

    /** A Data Matrix made with zxing's writer, 6 pixels a module, with a white border. */
    private static BinaryBitmap image(String text) {
        // Requested size 0 gives the matrix at one pixel per module; scaling happens in the loop
        // below.
        BitMatrix code = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        int scale = 6;
        int border = 24;
        // A 16-module-wide code gives 16 * 6 + 2 * 24 = 144 pixels.
        int width = code.getWidth() * scale + 2 * border;
        int height = code.getHeight() * scale + 2 * border;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Integer division truncates toward zero, so inside the left border (x = 20,
                // border 24) cx is still 0; the x >= border check keeps such pixels white.
                int cx = (x - border) / scale;
                int cy = (y - border) / scale;
                boolean dark = x >= border && y >= border && cx < code.getWidth() && cy < code.getHeight() && code.get(cx, cy);
                pixels[y * width + x] = dark ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }

    @Test
    public void decodesWithAndWithoutPureBarcodeAndFindsNothingInABlankImage() throws Exception {
        String text = "X1LOTTO-QUITTUNG-4711";
        Result detected = new DataMatrixReader().decode(image(text));
        assertEquals(text, detected.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, detected.getBarcodeFormat());
        // Locating the symbol reports four result points, where the pure path reports none.
        assertEquals(4, detected.getResultPoints().length);

        Result pure = new DataMatrixReader().decode(image(text), Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals(text, pure.getText());
        assertEquals(0, pure.getResultPoints().length);
        // The pure path also sets the Data Matrix symbology identifier.
        assertEquals("]d1", pure.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));

        int[] white = new int[100 * 100];
        java.util.Arrays.fill(white, 0xFFFFFFFF);
        BinaryBitmap blank = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(100, 100, white)));
        try {
            // Even with the pure hint, an all-white image yields no symbol and throws
            // NotFoundException.
            new DataMatrixReader().decode(blank, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
            fail("a blank image was decoded");
        } catch (NotFoundException expected) {
        }
    }
}
