/*
 * A ListView whose children are drawn inside a clip that matches its own bounds but has rounded
 * bottom corners.
 */
package com.almero.app.fingerscan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ListView;

public class ApplinkList extends ListView {
    private Path path = new Path();

    public ApplinkList(Context context) {
        super(context);
    }

    public ApplinkList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Round only the bottom corners of the list
        float radius = 20;
        // Radii go as x,y pairs for top-left, top-right, bottom-right and bottom-left, so the four
        // leading zeros keep the top square and the bottom corners get 20.
        float[] round = new float[] { 0, 0, 0, 0, radius, radius, radius, radius };
        path.reset();
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        path.addRoundRect(rect, round, Path.Direction.CW);

        // Restoring to this save count removes the clip once the children are drawn.
        int i = canvas.save();
        canvas.clipPath(path);

        super.dispatchDraw(canvas);
        canvas.restoreToCount(i);
    }
}
