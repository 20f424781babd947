/*
 * Finds four dark round marks on a photographed form with OpenCV and returns them as corner
 * points, plus helpers to crop a logo region and to test a template match. detectForm finds
 * circles with a Hough transform, scores each one by its darkest k-means color and keeps the four
 * darkest. When only three are found it predicts the fourth. It then orders the corners by angle
 * around their centroid and checks them against a right-angle test and the expected aspect ratio.
 * computeFourthCorner, angle, isRectangle and angleComparator are the geometry steps it uses, and
 * crop and doTemplateMatching stand apart from it.
 */
package com.quavorix.docscanner.sdk.libraries;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.Log;
import android.util.Pair;

import com.quavorix.docscanner.sdk.enums.FormLogoPosition;
import com.quavorix.docscanner.sdk.helpers.ImageUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

public class CustomizedFormDetector {

    private static final String TAG = "CustomizedFormDetector";

    /**
     * Sorts by ascending score, so the darkest marks (lowest channel sum) come first. The
     * subtraction cannot overflow, because a score is a sum of three 0–255 channels and so is at
     * most 765.
     */
    public static final Comparator<ColumnScore> scoreComparator = new Comparator<ColumnScore>() {
        @Override
        public int compare(ColumnScore o1, ColumnScore o2) {
            return o1.score - o2.score;
        }
    };

    /**
     * Returns null when the gray conversion throws, when fewer than three circles get a score, or
     * when corners rebuilt after a failed angle test do not form a rectangle. Otherwise the map
     * keys 0 to 3 hold top-left, top-right, bottom-left and bottom-right. The Boolean is true only
     * when four circles were found and every checked corner is within cosine 0.1 of a right angle.
     * aspectRatio is compared with the height of a side over the width of the adjacent side.
     */
    public static Pair<Map<Integer, PointF>, Boolean> detectForm(Bitmap bitmap, double aspectRatio) {
        OpenCvHelper.INSTANCE.load();

        Mat orgColorMat = ImageUtils.bitmapToMat(bitmap);
        Mat grayMat = new Mat();
        try {
            Imgproc.cvtColor(orgColorMat, grayMat, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return null;
        }

        Mat grayBlur = new Mat();
        // A median blur with a 5-pixel kernel damps print noise before circle detection.
        Imgproc.medianBlur(grayMat, grayBlur, 5);
        Mat circles = new Mat();
        // Detects circles at full resolution with centers at least 200 px apart, a Canny upper
        // threshold of 50, an accumulator threshold of 30 and radii from 10 to 30 px. The result
        // is a 1×N matrix of (x, y, r).
        Imgproc.HoughCircles(grayBlur, circles, Imgproc.CV_HOUGH_GRADIENT, 1.0,
                200,
                50,
                30,
                10,
                30
        );
        ArrayList<PointF> points = new ArrayList<>();
        ArrayList<ColumnScore> colScores = new ArrayList<>();
        // score each detected circle by the color of its darkest cluster
        for (int i = 0; i < circles.cols(); i++) {
            double[] circleCoordinates = circles.get(0, i);

            PointF centerCoordinates = new PointF((float) Math.round(circleCoordinates[0]), (float) Math.round(circleCoordinates[1]));

            int radius = (int) Math.round(circleCoordinates[2]);

            // A square with side equal to the radius, centered on the circle, so it samples the
            // inside of the mark. For example, center (100, 80) with radius 20 gives x 90, y 70,
            // size 20×20.
            Rect roi = new Rect(
                    (int) (centerCoordinates.x - radius / 2),
                    (int) (centerCoordinates.y - radius / 2),
                    radius,
                    radius);
            // Clipped to the image, for a circle that crosses its edge
            roi = new Rect(new Point(Math.max(roi.x, 0), Math.max(roi.y, 0)), new Point(Math.min(roi.br().x, orgColorMat.cols()), Math.min(roi.br().y, orgColorMat.rows())));

            Mat imgROI = orgColorMat.submat(roi);
            try {
                // Converted in place to four channels. A region whose conversion throws is skipped
                // and gets no score.
                Imgproc.cvtColor(imgROI, imgROI, Imgproc.COLOR_BGR2BGRA, 3);
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                continue;
            }
            Mat samples = new Mat();
            // One row per pixel and one column per channel, scaled to floats from 0 to 1, because
            // kmeans needs CV_32F samples.
            imgROI.reshape(1, imgROI.cols() * imgROI.rows()).convertTo(samples, CvType.CV_32F, 1.0 / 255.0);
            int clusterCount = 4;
            Mat labels = new Mat();
            int attempts = 10;
            Mat centers = new Mat();
            // Groups the pixels into 4 color clusters. It stops after 10 iterations or a shift
            // under 1.0 and keeps the best of 10 random starts, so centers gets one row per
            // cluster.
            Core.kmeans(samples, clusterCount, labels, new TermCriteria(TermCriteria.COUNT + TermCriteria.EPS, 10, 1.0), attempts, Core.KMEANS_RANDOM_CENTERS, centers);

            Scalar black = new Scalar(0, 0, 0);
            // Starts above the largest possible distance (3 × 255 = 765), so the first cluster
            // always becomes the candidate.
            double minDif = 1000000;
            // Converts back to 0–255 bytes, so the distance and score below are in pixel units.
            centers.convertTo(centers, CvType.CV_8UC1, 255.0);
            centers.reshape(3);

            Scalar resultColor = null;
            double tempDif;
            Map<Integer, Integer> clusterCountMap = new HashMap<>();
            // one entry per cluster center
            for (int k = 0; k < centers.rows(); k++) {
                clusterCountMap.put(k, 0);
            }
            for (int k : clusterCountMap.keySet()) {
                int channel2 = (int) centers.get(k, 2)[0];
                int channel1 = (int) centers.get(k, 1)[0];
                int channel0 = (int) centers.get(k, 0)[0];
                Scalar currentColor = new Scalar(channel2, channel1, channel0);
                // Manhattan distance to black, which is simply the channel sum; the smallest
                // distance wins.
                tempDif = abs(currentColor.val[0] - black.val[0]) +
                        abs(currentColor.val[1] - black.val[1]) +
                        abs(currentColor.val[2] - black.val[2]);
                if (tempDif < minDif) {
                    minDif = tempDif;
                    resultColor = currentColor;
                }
            }
            if (resultColor != null) {
                // The score is the darkest cluster's channel sum, and lower means darker. For
                // example, a center of (30, 40, 50) scores 120.
                int sumColor = (int) resultColor.val[0] + (int) resultColor.val[1] + (int) resultColor.val[2];
                colScores.add(new ColumnScore(i, sumColor, centerCoordinates));
                Log.d(TAG, "colScore= " + sumColor);
            }
            imgROI.release();
            samples.release();
            labels.release();
            centers.release();
        }

        // Darkest circles come first, so when more than four are found only the four darkest are
        // used below.
        Collections.sort(colScores, scoreComparator);
        boolean isForced = true;
        // With exactly three marks, the three are put in angle order so computeFourthCorner gets
        // them around the perimeter. The predicted corner is inserted with score 0, and the result
        // is then never flagged as forced.
        if (colScores.size() == 3) {
            //try to predict the 4th point
            PointF centerPoint = new PointF(0, 0);
            ArrayList<PointF> pointList = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                PointF p = colScores.get(i).point;
                pointList.add(colScores.get(i).point);
                centerPoint.x += p.x / 4;
                centerPoint.y += p.y / 4;
            }
            Collections.sort(pointList, angleComparator(centerPoint));
            colScores.add(3, new ColumnScore(3, 0, computeFourthCorner(pointList)));
            isForced = false;
        }

        if (colScores.size() < 4) {
            return null;
        }
        // Centroid of the four corners. Sorting by angle around it in image coordinates (y down)
        // gives top-left, top-right, bottom-right, bottom-left.
        PointF centerPoint = new PointF(0, 0);
        for (int i = 0; i < 4; i++) {
            PointF p = colScores.get(i).point;
            points.add(colScores.get(i).point);
            centerPoint.x += p.x / 4;
            centerPoint.y += p.y / 4;
        }
        if (points.size() < 4) {
            return null;
        }
        Collections.sort(points, angleComparator(centerPoint));
        Log.d(TAG, Arrays.toString(points.toArray()));

        double maxCosine = 0;
        Pair<Boolean, Boolean> checkRect;

        if (points.size() < 4) {
            checkRect = new Pair<>(false, false);
        } else {
            // Takes the cosine magnitude at corners 1, 2 and 3, each measured between its two
            // neighbours; corner 0 is not checked. first allows up to 0.3 (about 72.5° to 107.5°)
            // and second allows up to 0.1 (about 84° to 96°).
            for (int j = 2; j < 5; j++) {
                double cosine = abs(angle(points.get(j % 4), points.get(j - 2), points.get(j - 1)));
                maxCosine = Math.max(cosine, maxCosine);
            }
            checkRect = new Pair<>(!(maxCosine >= 0.3), !(maxCosine >= 0.1));
        }
        // Forced stays true only if the strict 0.1 check also passed.
        isForced &= checkRect.second;
        List<PointF> listPoints;
        if (!checkRect.first) {
            // ar1 is left-side height over top width and ar2 is right-side height over bottom
            // width; each must lie strictly within ±15% of aspectRatio. For example, aspectRatio
            // 1.414 accepts values between about 1.202 and 1.626.
            double ar1 = (double) (points.get(3).y - points.get(0).y) / (points.get(1).x - points.get(0).x);
            double diff = aspectRatio * 0.15;
            double ar2 = (double) (points.get(2).y - points.get(1).y) / (points.get(2).x - points.get(3).x);
            Log.d(TAG, "ar1 " + ar1);
            Log.d(TAG, "ar2 " + ar2);
            double upper = aspectRatio + diff;
            double lower = aspectRatio - diff;
            boolean isAr1V = upper > ar1 && lower < ar1;
            boolean isAr2V = upper > ar2 && lower < ar2;
            // The sides whose ratio fits are trusted, so three corners touching them are kept and
            // computeFourthCorner appends a rebuilt fourth corner to listPoints itself. With
            // neither ratio fitting, top-left, top-right and bottom-right are kept; with both
            // fitting, the four found corners are kept.
            if (isAr1V && !isAr2V) {
                listPoints = new ArrayList<>();
                listPoints.add(points.get(0));
                listPoints.add(points.get(1));
                listPoints.add(points.get(3));
                computeFourthCorner(listPoints);
                Log.d(TAG, "Test valid points a4 " + Arrays.toString(listPoints.toArray()));
                // Clearing points leaves listPoints intact, because it is a separate list holding
                // the same corner objects.
                points.clear();

            } else {
                if (!isAr1V && isAr2V) {
                    listPoints = new ArrayList<>();
                    listPoints.add(points.get(1));
                    listPoints.add(points.get(2));
                    listPoints.add(points.get(3));
                    computeFourthCorner(listPoints);
                    Log.d(TAG, "Test valid points " + Arrays.toString(listPoints.toArray()));
                    points.clear();
                } else if (!isAr1V && !isAr2V) {

                    Log.d(TAG, "Test isAr1V " + isAr1V);
                    listPoints = new ArrayList<>();
                    listPoints.add(points.get(0));
                    listPoints.add(points.get(1));
                    listPoints.add(points.get(2));
                    computeFourthCorner(listPoints);
                    Log.i("Test valid points ", Arrays.toString(listPoints.toArray()));
                    points.clear();
                } else {
                    listPoints = points;
                }

            }
            // A rebuilt list holds its corners in the order they were picked, so it is put back in
            // perimeter order, starting top-left, for the rectangle test and the keys below.
            PointF listCenter = new PointF(0, 0);
            for (PointF p : listPoints) {
                listCenter.x += p.x / 4;
                listCenter.y += p.y / 4;
            }
            Collections.sort(listPoints, angleComparator(listCenter));
            boolean isRect = isRectangle(listPoints);
            // If the rebuilt shape fails the looser 0.3 test, the whole detection is rejected.
            if (!isRect) {
                Log.d(TAG, "Not a rectangle");
                return null;
            }
        } else {
            listPoints = points;
        }
        // Keys follow reading order rather than perimeter order: key 2 takes bottom-left (index 3)
        // and key 3 takes bottom-right (index 2).
        Map<Integer, PointF> mapPoint = new HashMap<>();
        mapPoint.put(0, listPoints.get(0));
        mapPoint.put(1, listPoints.get(1));
        mapPoint.put(2, listPoints.get(3));
        mapPoint.put(3, listPoints.get(2));

        return new Pair<>(mapPoint, isForced);
    }

    /**
     * Expects three corners and appends the fourth to listPoints as well as returning it, so the
     * list grows to four. It looks for a corner between 80° and 95° and places the new corner at
     * the axis-aligned point opposite it, then pushes that corner 50 px outward along x. For
     * example, with (100,100), (300,100), (100,400) the first corner is 90°. The first guess
     * (100,100) fails isRectangle, so (300,400) is used, and with center (200,250) it moves to
     * (350,400).
     */
    public static PointF computeFourthCorner(List<PointF> listPoints) {
        //check for the 4th points
        Log.d(TAG, " 3 points" + Arrays.toString(listPoints.toArray()));
        // angle1 is the angle at the first point and angle2 the angle at the second; the third
        // follows from the 180° sum.
        double angle1 = Math.toDegrees(Math.acos(angle(listPoints.get(1),
                listPoints.get(2), listPoints.get(0))));
        double angle2 = Math.toDegrees(Math.acos(angle(listPoints.get(0),
                listPoints.get(2), listPoints.get(1))));
        double angle3;
        PointF p4 = new PointF();
        int offSet = 50;
        if (angle1 > 80 && angle1 < 95) {
            p4.x = listPoints.get(2).x;
            p4.y = listPoints.get(1).y;
            listPoints.add(p4);
            boolean isR4 = isRectangle(listPoints);
            // The first axis-aligned guess is checked in the list's current order. If it fails,
            // the other pairing of x and y is tried in the same PointF object.
            if (!isR4) {
                p4.x = listPoints.get(1).x;
                p4.y = listPoints.get(2).y;
                listPoints.remove(3);
                listPoints.add(p4);
            }
        } else if (angle2 > 80 && angle2 < 95) {
            p4.x = listPoints.get(2).x;
            p4.y = listPoints.get(0).y;
            listPoints.add(p4);
            boolean isR4 = isRectangle(listPoints);
            if (!isR4) {
                p4.x = listPoints.get(0).x;
                p4.y = listPoints.get(2).y;
                listPoints.remove(3);
                listPoints.add(p4);
            }
        } else {
            angle3 = 180 - (angle1 + angle2);
            if (angle3 > 80 && angle3 < 95) {
                //calculate the 4th point
                p4.x = listPoints.get(0).x;
                p4.y = listPoints.get(1).y;
                listPoints.add(p4);
                boolean isR4 = isRectangle(listPoints);
                if (!isR4) {
                    p4.x = listPoints.get(1).x;
                    p4.y = listPoints.get(0).y;
                    listPoints.remove(3);
                    listPoints.add(p4);
                }
            }
            Log.d(TAG, "angl3 " + angle3);
        }

        Log.d(TAG, " angle1 " + angle1);
        Log.d(TAG, " angle2 " + angle2);
        Log.d(TAG, " point 4 " + p4.toString());

        // When no corner is near 90°, p4 stays at (0, 0) and is appended here so the list still
        // holds four. For points in positive coordinates it then ends up at (5, 0) after the shift
        // and clamp below.
        if (listPoints.size() == 3) {
            listPoints.add(p4);
        }
        PointF center = new PointF(0, 0);
        for (int i = 0; i < 4; i++) {
            PointF p = listPoints.get(i);
            center.x += p.x / 4;
            center.y += p.y / 4;
        }
        // Pushes the new corner 50 px away from the centroid along x only. A corner level with the
        // centroid on either axis is left where it is.
        if (p4.x > center.x && p4.y > center.y) {//bottom right
            p4.x += offSet;
        } else if (p4.x > center.x && p4.y < center.y) {//top right
            p4.x += offSet;
        } else if (p4.x < center.x && p4.y > center.y) {//bottom left
            p4.x -= offSet;
        } else if (p4.x < center.x && p4.y < center.y) {//top left
            p4.x -= offSet;
        }
        // A push past the left edge is clamped to x = 5; y is not clamped.
        if (p4.x < 0) {
            p4.x = 5;
        }
        return p4;
    }

    /**
     * Returns the cosine of the angle at pt0 between the rays to pt1 and pt2. The 1e-10 under the
     * root keeps coinciding points from dividing by zero, and such points give 0. For example, pt0
     * (0,0), pt1 (1,0), pt2 (0,1) gives 0, a right angle.
     */
    public static double angle(PointF pt1, PointF pt2, PointF pt0) {
        double dx1 = pt1.x - pt0.x;
        double dy1 = pt1.y - pt0.y;
        double dx2 = pt2.x - pt0.x;
        double dy2 = pt2.y - pt0.y;
        return (dx1 * dx2 + dy1 * dy2) / sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1e-10);
    }

    /**
     * Uses only the first four points, in list order, and checks the corners at indices 1, 2 and
     * 3. It returns true when every cosine magnitude is below 0.3. Points not in perimeter order
     * get their diagonals measured instead of their sides.
     */
    public static boolean isRectangle(List<PointF> points) {
        if (points.size() < 4) {
            return false;
        }
        double maxCosine = 0;
        for (int j = 2; j < 5; j++) {
            double cosine = abs(angle(points.get(j % 4), points.get(j - 2), points.get(j - 1)));
            maxCosine = Math.max(cosine, maxCosine);
        }
        return !(maxCosine >= 0.3);
    }

    /**
     * Sort a list of point using their relative position to the center.
     *
     * @param center the center point.
     * @return a comparator object to perform sort.
     */
    public static Comparator<PointF> angleComparator(PointF center) {

        return (p1, p2) -> CustomizedFormDetector.compareAngles(center, p1, p2);
    }

    /**
     * Compare two point relative to the center point.
     *
     * @param center The center point
     * @param p1     First point.
     * @param p2     Second point.
     */
    public static int compareAngles(PointF center, PointF p1, PointF p2) {
        // In image coordinates atan2 runs from -π at the left through up (-π/2), right (0) and
        // down (π/2). Ascending order therefore goes clockwise on screen, starting from the left.
        double angleP1 = Math.atan2((p1.y - center.y), (p1.x - center.x));
        double angleP2 = Math.atan2((p2.y - center.y), (p2.x - center.x));
        return Double.compare(angleP1, angleP2);
    }

    /**
     * Returns a region a quarter of the bitmap's width and height: the top-left corner by default,
     * the full-width top strip for TOP_CENTER, or the top-right corner for RIGHT_TOP. For example,
     * 1000×800 gives 250×200 at (0, 0), 1000×200, or 250×200 at x 750.
     */
    public static Bitmap crop(Bitmap srcBitmap, FormLogoPosition formLogoPosition) {
        OpenCvHelper.INSTANCE.load();
        double ratio = 0.25;
        Rect roiRect = new Rect();
        roiRect.x = 0;
        roiRect.y = 0;
        roiRect.height = (int) (srcBitmap.getHeight() * ratio);
        roiRect.width = (int) (srcBitmap.getWidth() * ratio);
        switch (formLogoPosition) {
            case TOP_CENTER:
                roiRect.width = srcBitmap.getWidth();
                break;
            case RIGHT_TOP:
                roiRect.x = srcBitmap.getWidth() - roiRect.width;
                break;
        }
        Mat matImage = new Mat();
        Utils.bitmapToMat(srcBitmap, matImage);
        Mat matTemp = matImage.submat(roiRect);
        return ImageUtils.matToBitmap(matTemp);
    }

    /**
     * Returns false if the gray conversion throws or if the template cannot fit even after
     * shrinking. Otherwise it returns true only when the best match lies right of column 0 and
     * below row 5.
     */
    public static Boolean doTemplateMatching(Bitmap orgBitmap, Bitmap templateBitmap) {
        Mat orgColorMat = ImageUtils.bitmapToMat(orgBitmap);
        Mat templateMat = ImageUtils.bitmapToMat(templateBitmap);

        int matchMethod = Imgproc.TM_SQDIFF;
        try {
            Imgproc.cvtColor(orgColorMat, orgColorMat, Imgproc.COLOR_BGR2GRAY);
            Imgproc.cvtColor(templateMat, templateMat, Imgproc.COLOR_BGR2GRAY);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
            return false;
        }
        // Size of the match map. For example, an 800×600 image and a 300×100 template give
        // 501×501.
        int resultCols = orgColorMat.cols() - templateMat.cols() + 1;
        int resultRows = orgColorMat.rows() - templateMat.rows() + 1;
        Log.d(TAG, "result_cols " + resultCols);
        Log.d(TAG, "result_rows " + resultRows);

        if (resultCols < 0 || resultRows < 0) {
            // An oversized template is scaled so its width becomes half its larger side: 400×200
            // becomes 200×100, and 200×400 becomes 50×100.
            double ratio = templateMat.size().width / 2.0 / Math.max(templateMat.width(), templateMat.height());
            Size sz = new Size(templateMat.width() * ratio, templateMat.height() * ratio);
            Mat temp = new Mat(sz, templateMat.type());
            Imgproc.resize(templateMat, temp, sz);
            templateMat = temp.clone();
            resultCols = orgColorMat.cols() - templateMat.cols() + 1;
            resultRows = orgColorMat.rows() - templateMat.rows() + 1;
            Log.d(TAG, "result_cols " + resultCols);
            Log.d(TAG, "result_rows " + resultRows);
            if (resultCols < 0 || resultRows < 0) {
                return false;
            }
        }
        // find the position of the template within the image
        Mat result = new Mat(resultRows, resultCols, CvType.CV_32FC1);
        Imgproc.matchTemplate(orgColorMat, templateMat, result, matchMethod);
        // Normalize the result
        Core.normalize(result, result, 0, 1, Core.NORM_MINMAX, -1, new Mat());

        // With TM_SQDIFF a lower value means a closer match, so the minimum location is the best
        // placement.
        Core.MinMaxLocResult mmr = Core.minMaxLoc(result);
        Point matchLoc = mmr.minLoc;
        Log.d(TAG, "matchLoc " + matchLoc);
        return matchLoc.x > 0 && matchLoc.y > 5;
    }

    /**
     * Pairs a circle's darkness score with its center point so the circles can be sorted by
     * darkness.
     */
    public static class ColumnScore {
        public int score;
        public PointF point;

        public ColumnScore(int index, int score, PointF point) {
            this.score = score;
            this.point = point;
        }
    }
}
