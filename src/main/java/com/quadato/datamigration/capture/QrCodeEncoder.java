/*
 * Renders a string as a QR code bitmap with ZXing: encode() builds a bit matrix of the configured
 * square size, paints each module as an ARGB pixel, then crops a centered margin and returns the
 * cropped copy. Empty content, or content ZXing rejects with IllegalArgumentException, gives null;
 * a WriterException goes to the caller.
 */
package com.quadato.datamigration.capture;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.quadato.datamigration.util.MzLog;

import java.util.HashMap;
import java.util.Map;

public final class QrCodeEncoder {
    private String content;
    private final int size;
    private boolean invert;
    private BarcodeFormat format = BarcodeFormat.QR_CODE;


    QrCodeEncoder(int size, String content) {
        this.size = size;
        this.content = content;
        invert = false;
    }

    Bitmap encode() throws WriterException {
        final String content = this.content;
        if (TextUtils.isEmpty(content)){
            return  null;
        }
        // The UTF-8 hint makes ZXing encode the content as UTF-8 bytes, so text outside Latin-1
        // keeps its characters.
        Map<EncodeHintType, String> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        BitMatrix encoded;
        try {
            MultiFormatWriter writer = new MultiFormatWriter();
            encoded = writer.encode(content, this.format, size, size, hints);
        } catch (IllegalArgumentException ex) {
            MzLog.errorMessage("QRCodeEncoder","Failed to encode: " + ex);
            return null;
        }

        // The matrix may not match the requested size, so the pixel loops use the matrix's own
        // width and height.
        final int width = encoded.getWidth();
        final int height = encoded.getHeight();
        final int[] pixels = new int[width * height];

        for (int y = 0; y < height; ++y) {
            final int offset = y * width;
            for (int x = 0; x < width; ++x) {
                boolean shouldDraw = encoded.get(x, y);
                if (shouldDraw) {
                    // Set modules become opaque black, or black at alpha 0x0C when invert is set;
                    // unset modules are opaque white.
                    pixels[offset + x] = invert ? 0x0C000000 : 0xFF000000;
                } else {
                    pixels[offset + x] = 0xFFFFFFFF;
                }
            }
        }

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        // Crop the quiet zone around the code
        int finalWidth =  (int)(width * 0.8695652f);
        int finalHeight = (int)(height * 0.8695652f);
        // For a 100-pixel matrix both sides become (int)(100 * 0.8695652f) = 86 and the crop
        // starts at (100 - 86) / 2 = 7, so 7 pixels go from each edge.
        Bitmap finalBmp = Bitmap.createBitmap(bitmap, (width - finalWidth) / 2, (height - finalHeight) / 2, finalWidth , finalHeight , null, false);
        // The source is recycled once the cropped copy exists; only finalBmp reaches the caller.
        bitmap.recycle();
        return finalBmp;

    }
}
