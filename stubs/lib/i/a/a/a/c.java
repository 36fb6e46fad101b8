/*
 * Replacement (the QR code library that the app calls is not served): a QR code as a Bitmap,
 * c(text).d(width, height).b(), drawn by ZXing. Only the members the app calls.
 */
package i.a.a.a;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class c {
    private final String text;
    private int width = 125;
    private int height = 125;

    private c(String text) {
        this.text = text;
    }

    public static c c(String text) {
        return new c(text);
    }

    public c d(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /** The QR code, black on white; null when the text doesn't fit one. */
    public Bitmap b() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
