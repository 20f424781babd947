/*
 * Stand-in for OpenCV's Android bitmap bridge (org.opencv.android.Utils), which the desktop OpenCV
 * package lacks: copies ARGB_8888 bitmap pixels to and from an RGBA CV_8UC4 Mat.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] bytes = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            bytes[i * 4] = (byte) (color >> 16);
            bytes[i * 4 + 1] = (byte) (color >> 8);
            bytes[i * 4 + 2] = (byte) color;
            bytes[i * 4 + 3] = (byte) (color >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, bytes);
    }

    /**
     * The Mat must be CV_8UC4 (RGBA) of the bitmap's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        int width = mat.cols();
        int height = mat.rows();
        if (mat.type() != CvType.CV_8UC4 || width != bitmap.getWidth() || height != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat must be CV_8UC4 of the bitmap's size");
        }
        byte[] bytes = new byte[width * height * 4];
        mat.get(0, 0, bytes);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ((bytes[i * 4 + 3] & 0xff) << 24) | ((bytes[i * 4] & 0xff) << 16)
                    | ((bytes[i * 4 + 1] & 0xff) << 8) | (bytes[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
