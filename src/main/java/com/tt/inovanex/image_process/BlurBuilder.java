package com.tt.inovanex.image_process;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A blurred, scaled-down copy of a picture for the screen's background: a box blur in plain Java,
 * across the rows and then down the columns.
 */
public class BlurBuilder {

    /**
     * Each side shrinks to a quarter: 400x300 becomes 100x75. Math.max keeps at least one pixel a
     * side.
     */
    private static final float BITMAP_SCALE = 0.25f;
    /**
     * Up to 9 pixels per window: 4 on either side, fewer at the edges.
     */
    private static final int BLUR_RADIUS = 4;

    public static Bitmap blur(Context context, Bitmap image) {
        int width = Math.max(1, Math.round(image.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(image.getHeight() * BITMAP_SCALE));
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(image, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows first: lines are width apart and their pixels 1 apart. Then columns: lines are 1
        // apart and their pixels width apart.
        pixels = pass(pixels, height, width, width, 1);
        pixels = pass(pixels, width, height, 1, width);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each pixel with its BLUR_RADIUS neighbours on its line; lineStep and step are the
     * distances between lines and between pixels of a line.
     */
    private static int[] pass(int[] src, int lines, int length, int lineStep, int step) {
        int[] dst = new int[src.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // n counts the pixels actually in the window, so edge pixels divide by fewer.
                for (int k = Math.max(0, i - BLUR_RADIUS); k <= Math.min(length - 1, i + BLUR_RADIUS); k++, n++) {
                    int c = src[line * lineStep + k * step];
                    // The unsigned >>> keeps alpha from 0 to 255; a sum of 9 such values fits
                    // easily in an int.
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                }
                // Integer division truncates each channel's average.
                dst[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
            }
        }
        return dst;
    }
}
