/*
 * Shows its image center-cropped and clipped to a circle. The circle is rebuilt whenever the size
 * changes and applied as a canvas clip around the normal drawing.
 */
package com.dalrovia.widget.circleimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Center-cropped image clipped to the largest circle that fits the view.
 */
public class CircleImageView extends AppCompatImageView {

    private final Path circle = new Path();

    public CircleImageView(Context context) {

        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        setScaleType(ScaleType.CENTER_CROP);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

        super.onSizeChanged(width, height, oldWidth, oldHeight);

        circle.reset();
        // Example: a 200×120 view gives center (100, 60) and radius 60, so the circle touches the
        // top and bottom and the sides are cut off.
        circle.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Saved and restored by count so that the clip ends with this view's own drawing.
        int saved = canvas.save();

        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
