/*
 * Square TextView that draws a shaded disc and ring, a progress arc, its own text centered and an
 * optional icon. setProgress turns a value in [min, max] into a fraction of the circle, and onDraw
 * turns that fraction into degrees. startAnimation runs a runnable that plays a ValueAnimator from
 * 0 to mEndAngle over mInterval milliseconds and reposts itself every mInterval. That drives a
 * translucent 45-degree arc around the ring until stopAnimation removes the runnable. Touches
 * shade the disc while pressed, and clicks pass through the view's own listener, which forwards to
 * the wrapped one and then toggles mbChecked.
 */
package app.gui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

public class ProgressCircle extends TextView implements View.OnClickListener {


    /**
     * Receives clicks forwarded by onClick. The view registers itself as the real listener in the
     * constructor.
     */
    View.OnClickListener _wrappedOnClickListener;


    private final RectF mOval = new RectF();
    /**
     * Fraction of a full circle, from 0 to 1, that the progress arc covers.
     */
    private float mSweepAngle = 0;
    /**
     * Animated fraction from 0 to mEndAngle that positions the indeterminate arc. onDraw
     * multiplies it by 360.
     */
    private float mIndeterminateSweepAngle = 0;
    /**
     * Subtracted from the arc's start. Canvas angles start at 3 o'clock and run clockwise, so -90
     * puts progress at 12 o'clock.
     */
    private int startAngle = 90;
    /**
     * Degrees trimmed from the start of a partial progress arc.
     */
    private int angleGap = 4;
    public boolean mbChecked = false;
    private boolean mbAnimation = false;
    /**
     * The fraction at which setProgress stops the animation, and the animator's end value.
     */
    float mEndAngle = 1;
    private Bitmap icon;
    Paint progressPaint = new Paint();
    Paint ringPaint = new Paint();
    Paint indeterminatePaint = new Paint();
    Paint bgrPaint = new Paint();
    Paint shadowPaint = new Paint();
    TextPaint textPaint = new TextPaint();
    /**
     * Pixels per millimetre for this display, computed in the constructor. Stroke widths and
     * insets are expressed in millimetres through it.
     */
    private float pxof1mm = 1.0f;
    float min = 0;
    float max = 100;

    private Handler mIndeterminateHandler;
    private int mInterval = 1000;

    boolean pressed = false;

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Goes to View's own method, because this class overrides setOnClickListener to only store
        // the wrapped listener.
        super.setOnClickListener(this);
        mIndeterminateHandler = new Handler();
        pxof1mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1, getResources().getDisplayMetrics());

        bgrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        shadowPaint.setStyle(Paint.Style.FILL);
        shadowPaint.setColor(Color.argb(255, 0, 0, 0));
        shadowPaint.setStrokeWidth(1.0f);
        shadowPaint.setAntiAlias(true);


        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.argb(255, 50, 50, 50));
        ringPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setAntiAlias(true);

        progressPaint.setColor(Color.argb(255, 29, 158, 73));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setDither(true);
        progressPaint.setStrokeJoin(Paint.Join.ROUND);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);


        indeterminatePaint.setColor(Color.argb(100, 29, 158, 73));
        indeterminatePaint.setStyle(Paint.Style.STROKE);
        indeterminatePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        indeterminatePaint.setAntiAlias(true);

        textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Text color and size are copied from the TextView attributes once. Later text color
        // changes must go through setTextColor, which updates textPaint.
        textPaint.setColor(this.getCurrentTextColor());
        textPaint.setTextSize(getTextSize());
    }

    public void setRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /**
     * The width is used for both centre coordinates and both diameters, which relies on onMeasure
     * keeping the view square.
     */
    protected void onDraw(Canvas canvas) {
        float x = getWidth() / 2;
        float y = getWidth() / 2;
        float outerDia = getWidth();
        float inDia = getWidth();

        float lineWidth = 2.6f * pxof1mm;
        float ringWidth = 1.6f * pxof1mm;
        inDia -= 1.5f * pxof1mm;
        // The ring's centre line sits half a stroke inside the inset diameter. With 10 px per mm
        // and a width of 200, lineWidth is 26, inDia is 185 and the radius is 79.5.
        float radius = (inDia - lineWidth) / 2.0f;


        Shader shadowShader = new RadialGradient(x, y, outerDia / 2.0f + 10.0f, Color.argb(255, 0, 0, 0),
                Color.argb(0, 0, 0, 0), Shader.TileMode.CLAMP);
        shadowPaint.setShader(shadowShader);
        canvas.drawCircle(x, y, outerDia / 2.0f, shadowPaint);

        // The disc is drawn darker while a finger is down.
        if (!pressed)
            bgrPaint.setColor(Color.argb(255, 200, 200, 200));
        else
            bgrPaint.setColor(Color.argb(255, 160, 160, 160));


        canvas.drawCircle(x, y, radius - lineWidth / 2.0f, bgrPaint);


        Shader shader = new RadialGradient(x, y, inDia / 2.0f, Color.argb(255, 0, 0, 0), Color
                .argb(255, 192, 188, 173), Shader.TileMode.CLAMP);
        ringPaint.setColor(Color.argb(255, 192, 188, 173));
        ringPaint.setStrokeWidth(lineWidth);
        ringPaint.setShader(shader);
        canvas.drawCircle(x, y, radius, ringPaint);
        ringPaint.setColor(Color.argb(70, 100, 100, 100));
        ringPaint.setStrokeWidth(0.3f * pxof1mm);
        ringPaint.setShader(null);
        canvas.drawCircle(x, y, radius - lineWidth / 2.0f, ringPaint);

        ringPaint.setColor(Color.argb(70, 100, 100, 100));
        ringPaint.setStrokeWidth(0.3f * pxof1mm);
        ringPaint.setShader(null);
        canvas.drawCircle(x, y, inDia / 2.0f, ringPaint);


        if (mbAnimation) {

            indeterminatePaint.setColor(Color.argb(100, 29, 158, 73));
            indeterminatePaint.setStrokeWidth(ringWidth);

            // mOval is set further down in this method, so this arc uses the bounds left by the
            // previous draw. Its start moves from -90 degrees through a full turn as the fraction
            // goes from 0 to 1.
            canvas.drawArc(mOval, mIndeterminateSweepAngle * 360 - 90, 45, false, indeterminatePaint);

        }


        progressPaint.setStrokeWidth(ringWidth);
        float offset = 0;
        // The gap applies only to a partial arc. At 0.25 the arc starts at -86 degrees and sweeps
        // 86, ending at 3 o'clock.
        if (mSweepAngle == 1 || mSweepAngle == 0)
            offset = 0;
        else
            offset = angleGap;

        mOval.set(x - radius, y - radius, x + radius, y + radius);
        canvas.drawArc(mOval, 0 - startAngle + offset, mSweepAngle * 360 - offset, false, progressPaint);

        drawText(canvas, textPaint, getText().toString());


        if (icon != null) {
            Rect s = new Rect();
            s.set(0, 0, icon.getWidth(), icon.getHeight());
            Rect t = new Rect();

            // The icon is a square half the radius wide, centred horizontally and sitting just
            // above the centre. With a radius of 80 it is 40 px, from x-20 to x+20 and from y-40
            // to y.
            int size = (int) radius / 2;
            int cx = (int) (x - radius / 4);
            int cy = (int) (y - radius / 2);
            t.set(cx, cy, cx + size, cy + size);

            canvas.drawBitmap(icon, s, t, null);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, no pressed shading is applied.
        if (isEnabled() == false)
            return super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                pressed = false;
                invalidate();
                break;
        }
        // Calling super keeps the normal click handling, which reaches onClick.
        return super.onTouchEvent(event);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // the height follows the width so the view stays square
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }


    private void drawText(Canvas canvas, Paint paint, String text) {

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Centres the text's bounds. The baseline sits half the text height below the canvas
        // centre.
        int x = canvas.getWidth() / 2 - bounds.width() / 2;
        int y = canvas.getHeight() / 2 + bounds.height() / 2;

        canvas.drawText(text, x, y, paint);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }


    public void setBitmap(Bitmap bmp) {
        icon = bmp;
        invalidate();
    }

    public void setProgress(float progress) {

        // The value is clamped to [min, max] first, so the fraction stays within 0..1.
        if (progress > max)
            progress = max;
        if (progress < min)
            progress = min;

        // max must differ from min. The clamped progress's distance from min is divided by the
        // range: with range 0..100, progress 20 gives 0.2, which is a 72-degree arc.
        mSweepAngle = (progress - min) / (max - min);

        // Reaching mEndAngle, for example progress 100 in a 0..100 range, ends any running
        // animation.
        if (mSweepAngle == mEndAngle) {

            if (isAnimation())
                stopAnimation();
        }
        invalidate();
    }

    public void startAnimation() {
        mbAnimation = true;
        // Running the runnable directly starts the first sweep at once, and it then repeats every
        // mInterval.
        indeterminateProgress.run();
    }

    public void stopAnimation() {
        mIndeterminateHandler.removeCallbacks(indeterminateProgress);
        mbAnimation = false;
        invalidate();
    }

    public boolean isAnimation() {
        return mbAnimation;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Once the view is off the screen, the animation would otherwise repost itself forever.
        stopAnimation();
        super.onDetachedFromWindow();
    }


    Runnable indeterminateProgress = new Runnable() {
        @Override
        public void run() {
            startAnimationProgress();

            // The runnable reposts itself indefinitely, and only stopAnimation removes it from the
            // handler.
            mIndeterminateHandler.postDelayed(indeterminateProgress, mInterval);
        }
    };

    public void startAnimationProgress() {
        // Each tick creates a new animator lasting mInterval, so one sweep plays per repost.
        ValueAnimator animator = ValueAnimator.ofFloat(0, mEndAngle);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mIndeterminateSweepAngle = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });

        animator.setDuration(mInterval);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }


    public void onClick(View v) {
        if (isEnabled() == false)
            return;

        if (_wrappedOnClickListener != null) {
            _wrappedOnClickListener.onClick(v);
        }

        // Toggled after the wrapped listener runs, so that listener still sees the previous value.
        mbChecked = !mbChecked;
    }

    /**
     * Only stores the listener. Registration with View stays on this object, so that onClick can
     * apply the enabled check and toggle mbChecked.
     */
    public void setOnClickListener(View.OnClickListener l) {
        _wrappedOnClickListener = l;
    }
}
