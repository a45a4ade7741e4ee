// Stands in for the phone's JPEG encoder of camera frames, which Robolectric lacks: YuvImage's
// native compress writes nothing there. This shadow encodes the NV21 frame for real.
package com.melvivex.projectorface;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImage {
    /**
     * YuvImage.compressToJpeg has already checked the rect and turned it into the offsets and the
     * size of the part to encode: offsets[0] into the Y plane, offsets[1] into the interleaved VU one.
     */
    @Implementation
    protected static boolean nativeCompressToJpeg(byte[] yuv, int format, int width, int height, int[] offsets,
            int[] strides, int quality, OutputStream stream, byte[] tempStorage) {
        // Reads every frame as NV21 and ignores format and tempStorage, unlike the phone's
        // encoder, which also takes YUY2 frames.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[offsets[0] + y * strides[0] + x] & 0xff;
                int vu = offsets[1] + (y / 2) * strides[1] + (x / 2) * 2;
                int v = (yuv[vu] & 0xff) - 128;
                int u = (yuv[vu + 1] & 0xff) - 128;
                pixels[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }
    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
