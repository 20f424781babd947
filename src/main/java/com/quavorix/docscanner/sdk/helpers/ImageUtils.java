package com.quavorix.docscanner.sdk.helpers;

import android.graphics.Bitmap;

import com.quavorix.docscanner.sdk.libraries.OpenCvHelper;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Bitmap and OpenCV Mat conversions. Mats are RGBA (CV_8UC4), as Android's bitmap bridge gives.
 */
public class ImageUtils {

    public static Mat bitmapToMat(Bitmap bitmap) {
        OpenCvHelper.INSTANCE.load();
        Mat mat = new Mat();
        Utils.bitmapToMat(bitmap, mat);
        return mat;
    }

    /**
     * Takes a gray (one channel), RGB (three) or RGBA (four) Mat.
     */
    public static Bitmap matToBitmap(Mat mat) {
        OpenCvHelper.INSTANCE.load();
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        Bitmap bitmap = Bitmap.createBitmap(rgba.cols(), rgba.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(rgba, bitmap);
        return bitmap;
    }
}
