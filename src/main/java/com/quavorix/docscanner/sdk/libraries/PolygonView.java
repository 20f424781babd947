package com.quavorix.docscanner.sdk.libraries;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.quavorix.docscanner.sdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The crop frame drawn over the image: four corners (keys 0..3: top-left, top-right, bottom-left,
 * bottom-right) joined by lines, each of which can be dragged. Points are in the coordinates of
 * the image under the frame; the frame is drawn inset by scanPadding, as the view is sized to the
 * image plus that padding on each side.
 */
public class PolygonView extends FrameLayout {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float padding;
    private final float cornerRadius;
    private Map<Integer, PointF> points = new HashMap<>();
    private int draggedCorner = -1;

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        padding = getResources().getDimension(R.dimen.scanPadding);
        cornerRadius = padding;
        linePaint.setColor(Color.rgb(0, 188, 212));
        linePaint.setStrokeWidth(padding / 4);
        cornerPaint.setColor(Color.argb(200, 255, 255, 255));
    }

    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> copy = new HashMap<>();
        for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
            copy.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        return copy;
    }

    public void setPoints(Map<Integer, PointF> pointFMap) {
        if (pointFMap.size() == 4) {
            points = new HashMap<>();
            for (Map.Entry<Integer, PointF> entry : pointFMap.entrySet()) {
                points.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
            }
            invalidate();
        }
    }

    /**
     * Orders four points as top-left, top-right, bottom-left, bottom-right (keys 0..3): the two
     * upper ones are those above the points' centre.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> pointFs) {
        PointF centre = new PointF();
        for (PointF p : pointFs) {
            centre.x += p.x / pointFs.size();
            centre.y += p.y / pointFs.size();
        }
        List<PointF> top = new ArrayList<>();
        List<PointF> bottom = new ArrayList<>();
        for (PointF p : pointFs) {
            if (p.y < centre.y) {
                top.add(p);
            } else {
                bottom.add(p);
            }
        }
        Map<Integer, PointF> ordered = new HashMap<>();
        if (top.size() == 2 && bottom.size() == 2) {
            boolean topLeftFirst = top.get(0).x < top.get(1).x;
            boolean bottomLeftFirst = bottom.get(0).x < bottom.get(1).x;
            ordered.put(0, top.get(topLeftFirst ? 0 : 1));
            ordered.put(1, top.get(topLeftFirst ? 1 : 0));
            ordered.put(2, bottom.get(bottomLeftFirst ? 0 : 1));
            ordered.put(3, bottom.get(bottomLeftFirst ? 1 : 0));
        }
        return ordered;
    }

    /**
     * Four corners, each on its side: the left ones left of the right ones and the top ones above
     * the bottom ones.
     */
    public boolean isValidShape(Map<Integer, PointF> pointFMap) {
        if (pointFMap.size() != 4) {
            return false;
        }
        PointF topLeft = pointFMap.get(0);
        PointF topRight = pointFMap.get(1);
        PointF bottomLeft = pointFMap.get(2);
        PointF bottomRight = pointFMap.get(3);
        if (topLeft == null || topRight == null || bottomLeft == null || bottomRight == null) {
            return false;
        }
        return topLeft.x < topRight.x && bottomLeft.x < bottomRight.x
                && topLeft.y < bottomLeft.y && topRight.y < bottomRight.y;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.size() != 4) {
            return;
        }
        // perimeter order: top-left, top-right, bottom-right, bottom-left
        int[] perimeter = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            PointF from = points.get(perimeter[i]);
            PointF to = points.get(perimeter[(i + 1) % 4]);
            canvas.drawLine(from.x + padding, from.y + padding, to.x + padding, to.y + padding, linePaint);
        }
        for (PointF p : points.values()) {
            canvas.drawCircle(p.x + padding, p.y + padding, cornerRadius, cornerPaint);
        }
    }

    /**
     * A touch near a corner picks it up; moving drags it, kept inside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - padding;
        float y = event.getY() - padding;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                draggedCorner = -1;
                float nearest = cornerRadius * 3;
                for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
                    float distance = (float) Math.hypot(entry.getValue().x - x, entry.getValue().y - y);
                    if (distance < nearest) {
                        nearest = distance;
                        draggedCorner = entry.getKey();
                    }
                }
                return draggedCorner != -1;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner != -1) {
                    PointF p = points.get(draggedCorner);
                    p.x = Math.max(0, Math.min(x, getWidth() - 2 * padding));
                    p.y = Math.max(0, Math.min(y, getHeight() - 2 * padding));
                    invalidate();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedCorner = -1;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
