/*
 * Renders content as a square QR bitmap of widthPix pixels, with a logo pasted over its center.
 * Encoding uses the highest error-correction level, H, so the modules hidden under the logo can
 * still be recovered. Each call overwrites the static scale with widthPix/10, and both the logo
 * size and the hidden window depend on that value. The method returns null when encoding fails.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public abstract class QrCodeMaker {

    /**
     * All callers share this value, and each call replaces it.
     */
    public static int scale = 50;
    /**
     * Encodes the content as a QR code bitmap with the logo drawn over its center.
     */
    public static Bitmap createQrBitmap(String content, int widthPix, Bitmap logoBitmap) {
        try {
            // For example, a widthPix of 500 gives a scale of 50, so the logo becomes 100 by 100
            // pixels.
            scale = widthPix/10;
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, StringDecoder.decode("", ""));
            // Level H is the strongest correction level, which lets the QR code still scan with
            // its center covered.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix;
            bitMatrix = new QRCodeWriter()
                    .encode(content, BarcodeFormat.QR_CODE, widthPix, widthPix, hints);

            // Scale the logo: a square of side 2*scale, matching the central
            // occlusion window in the raster loop below.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int centerX = width / 2;
            int centerY = height / 2;
            Matrix matrix = new Matrix();
            // For example, a 200-pixel logo with a scale of 50 is scaled by 100/200, which is 0.5,
            // on each axis.
            matrix.setScale(scale * 2f / logoBitmap.getWidth(), scale * 2f / logoBitmap.getHeight());
            logoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix,
                    false);

            int[] pixels = new int[widthPix * widthPix];
            for (int y = 0; y < widthPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    // The inequalities are strict. With widthPix 500 the window spans x 201..299,
                    // which maps to logo columns 1..99, so every read stays inside the 100-pixel
                    // logo.
                    if (x > centerX - scale && x < centerX + scale && y > centerY - scale && y < centerY + scale) {
                        pixels[y * widthPix + x] = logoBitmap.getPixel(x - centerX + scale, y - centerY + scale);
                    } else {
                        if (bitMatrix.get(x, y)) {
                            // Dark modules are drawn as opaque black.
                            pixels[y * widthPix + x] = 0xff000000;
                        } else {
                            // Light modules have alpha 0, so they are transparent and whatever is
                            // behind the bitmap shows through.
                            pixels[y * widthPix + x] = 0x00ffffff;
                        }
                    }
                }
            }
            // ARGB_8888 is needed here to keep the alpha channel of the transparent pixels.
            Bitmap bitmap = Bitmap.createBitmap(widthPix, widthPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, widthPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }
}
