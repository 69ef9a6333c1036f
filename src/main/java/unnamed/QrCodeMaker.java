package unnamed;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.Hashtable;

public abstract class QrCodeMaker {

    public static int scale = 50;
    /**
     * Encodes the content as a QR code bitmap with the logo drawn over its center.
     */
    public static Bitmap createQrBitmap(String content, int widthPix, Bitmap logoBitmap) {
        try {
            scale = widthPix/10;
            Hashtable<xy, Object> hst = new Hashtable<xy, Object>();
            hst.put(xy.CHARACTER_SET, StringDecoder.decode("", ""));
            hst.put(xy.ERROR_CORRECTION, a00.H);
            jd bitMatrix;
            bitMatrix = new u61()
                    .a(content, oc.QR_CODE, widthPix, widthPix, hst);

            // Scale the logo: a square of side 2*scale, matching the central
            // occlusion window in the raster loop below.
            int width = bitMatrix.g();
            int height = bitMatrix.f();
            int centerX = width / 2;
            int centerY = height / 2;
            Matrix matrix = new Matrix();
            matrix.setScale(scale * 2f / logoBitmap.getWidth(), scale * 2f / logoBitmap.getHeight());
            logoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix,
                    false);

            int[] pixels = new int[widthPix * widthPix];
            for (int y = 0; y < widthPix; y++) {
                for (int x = 0; x < widthPix; x++) {
                    if (x > centerX - scale && x < centerX + scale && y > centerY - scale && y < centerY + scale) {
                        pixels[y * width + x] = logoBitmap.getPixel(x - centerX + scale, y - centerY + scale);
                    } else {
                        if (bitMatrix.e(x, y)) {
                            pixels[y * widthPix + x] = 0xff000000;
                        } else {
                            pixels[y * widthPix + x] = 0x00ffffff;
                        }
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(widthPix, widthPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, widthPix);
            return bitmap;
        } catch (ky1 e) {
            e.printStackTrace();
        }
        return null;
    }
}
