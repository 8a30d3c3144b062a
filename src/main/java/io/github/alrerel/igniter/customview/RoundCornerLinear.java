package io.github.alrerel.igniter.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose background and children are clipped to rounded corners (8dp).
 */
public class RoundCornerLinear extends LinearLayout {
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float radius;

    public RoundCornerLinear(Context context) {
        super(context);
        init();
    }

    public RoundCornerLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundCornerLinear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        radius = 8 * getResources().getDisplayMetrics().density;
        // draw() must run even without a background, so the clip covers the children too.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restore();
    }
}
