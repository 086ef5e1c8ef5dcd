/*
 * Stand-in for the EqualizerView widget, which no registry here serves: written from its callers,
 * three bars that rise and fall while animated and rest low while stopped.
 */
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class EqualizerView extends View {

    private static final int BARS = 3;
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private final float[] heights = {0.2f, 0.2f, 0.2f};
    private boolean animating = false;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) {
                heights[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            if (animating) {
                postDelayed(this, 150);
            }
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            post(step);
        }
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(step);
        for (int i = 0; i < BARS; i++) {
            heights[i] = 0.2f;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++) {
            float left = i * 2 * barWidth;
            canvas.drawRect(left, getHeight() * (1 - heights[i]), left + barWidth, getHeight(), paint);
        }
    }
}
