package com.jalridor.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tortaza.sdk.camera.TortazaCamera;

/**
 * Overlay on the camera preview that outlines the tapped focus area: white while focusing, then
 * green on success or red on failure, hidden a second later. It is not clickable, so touches pass
 * through to the preview.
 */
public class FocusView extends View {

    private static final long HIDE_DELAY = 1000;

    private final Paint mPaint = new Paint();
    private Rect mFocusRect;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mFocusRect = null;
            invalidate();
        }
    };

    public FocusView(Context context) {
        super(context);
        init();
    }

    public FocusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4f);
        mPaint.setAntiAlias(true);
        setClickable(false);
        setFocusable(false);
    }

    /**
     * The tap area arrives in preview view pixels.
     */
    public TortazaCamera.AutoFocusCallback getAutoFocusCallback() {
        return new TortazaCamera.AutoFocusCallback() {
            @Override
            public void onAutoFocusStarted(Rect tapArea) {
                removeCallbacks(mHideRunnable);
                show(tapArea, Color.WHITE);
            }

            @Override
            public void onAutoFocus(Rect tapArea, boolean success) {
                show(tapArea, success ? Color.GREEN : Color.RED);
                removeCallbacks(mHideRunnable);
                postDelayed(mHideRunnable, HIDE_DELAY);
            }
        };
    }

    private void show(Rect rect, int color) {
        mFocusRect = rect;
        mPaint.setColor(color);
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = mFocusRect;
        if (rect != null) {
            canvas.drawRect(rect, mPaint);
        }
    }
}
