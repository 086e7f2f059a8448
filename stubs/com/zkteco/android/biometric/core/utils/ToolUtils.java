// Stand-in for the ZKTeco biometric SDK, which no registry serves (see README): turns a sensor's raw
// 8-bit grey image into a Bitmap.
package com.zkteco.android.biometric.core.utils;

import android.graphics.Bitmap;

public class ToolUtils {
    public static Bitmap renderCroppedGreyScaleBitmap(byte[] grey, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | (grey[i] & 0xFF) * 0x010101;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
