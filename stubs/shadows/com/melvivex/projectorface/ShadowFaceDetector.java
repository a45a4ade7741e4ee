// Stands in for the phone's face detector, which Robolectric lacks: FaceDetector's natives do
// nothing there. Only fft_detect and fft_get_face are shadowed, so FaceDetector's own checks stay.
// A face is where two dark round spots of about the same size sit side by side on a lighter area:
// the eyes. Like the phone's, it reads only RGB_565 bitmaps.
package com.melvivex.projectorface;

import android.graphics.Bitmap;
import android.media.FaceDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(FaceDetector.class)
public class ShadowFaceDetector {
    /** midpoint x, midpoint y, eyes distance and confidence of the face found by fft_detect. */
    private float[] face;

    /**
     * Reports at most one face, the highest-scoring pair, however many faces FaceDetector was
     * built to find, unlike the phone's detector, which can report up to that many. Confidence
     * runs from just above 0.4 up to 1 for a level pair of equal spots.
     */
    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        if (bitmap.getConfig() != Bitmap.Config.RGB_565)
            throw new IllegalArgumentException("only RGB_565 bitmaps are supported");
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] luma = new int[width * height];
        bitmap.getPixels(luma, 0, width, 0, 0, width, height);
        long sum = 0;
        for (int i = 0; i < luma.length; i++) {
            int p = luma[i];
            luma[i] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
            sum += luma[i];
        }
        // Darker than half the mean brightness counts as dark.
        int dark = (int) (sum / luma.length / 2);
        List<float[]> spots = spots(luma, width, height, dark);
        face = null;
        for (int i = 0; i < spots.size(); i++) {
            for (int j = i + 1; j < spots.size(); j++) {
                float[] a = spots.get(i), b = spots.get(j);
                float dx = Math.abs(a[0] - b[0]), dy = Math.abs(a[1] - b[1]);
                float distance = (float) Math.hypot(dx, dy);
                float size = Math.min(a[2], b[2]) / Math.max(a[2], b[2]);
                float diameter = (a[3] + b[3]) / 2;
                float midX = (a[0] + b[0]) / 2, midY = (a[1] + b[1]) / 2;
                if (dx <= dy || size < 0.5f || distance < 1.5f * diameter || distance > 8 * diameter
                        || luma[Math.round(midY) * width + Math.round(midX)] < dark)
                    continue;
                float confidence = 0.4f + 0.6f * size * (1 - dy / dx);
                if (face == null || confidence > face[3])
                    face = new float[] {midX, midY, distance, confidence};
            }
        }
        return face == null ? 0 : 1;
    }

    /**
     * The dark round spots that touch no edge, each as centre x, centre y, area and diameter.
     */
    private static List<float[]> spots(int[] luma, int width, int height, int dark) {
        List<float[]> spots = new ArrayList<>();
        boolean[] seen = new boolean[luma.length];
        int[] stack = new int[luma.length];
        for (int start = 0; start < luma.length; start++) {
            if (seen[start] || luma[start] >= dark)
                continue;
            seen[start] = true;
            int top = 0, area = 0, sumX = 0, sumY = 0;
            int minX = width, maxX = 0, minY = height, maxY = 0;
            stack[top++] = start;
            while (top > 0) {
                int p = stack[--top], x = p % width, y = p / width;
                area++;
                sumX += x;
                sumY += y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1, p - width, p + width};
                for (int q : next) {
                    if (q >= 0 && q < luma.length && !seen[q] && luma[q] < dark) {
                        seen[q] = true;
                        stack[top++] = q;
                    }
                }
            }
            int w = maxX - minX + 1, h = maxY - minY + 1;
            boolean round = area >= 9 && w < 2 * h && h < 2 * w && area >= 0.6f * w * h;
            boolean inside = minX > 0 && minY > 0 && maxX < width - 1 && maxY < height - 1;
            if (round && inside)
                spots.add(new float[] {(float) sumX / area, (float) sumY / area, area, (w + h) / 2f});
        }
        return spots;
    }

    /**
     * Ignores index and always copies the single face from the latest fft_detect, so every index
     * gives the same face.
     */
    @Implementation
    protected void fft_get_face(FaceDetector.Face result, int index) {
        ReflectionHelpers.setField(result, "mMidPointX", face[0]);
        ReflectionHelpers.setField(result, "mMidPointY", face[1]);
        ReflectionHelpers.setField(result, "mEyesDist", face[2]);
        ReflectionHelpers.setField(result, "mConfidence", face[3]);
    }
}
