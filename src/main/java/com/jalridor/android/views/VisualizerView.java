package com.jalridor.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the audio spectrum as bars. The bytes come packed as by TortazaAudioRecorder: byte 0 is
 * the real part of bin 0, byte 1 that of the last bin, then bin i fills bytes 2i and 2i+1 with its
 * real and imaginary parts.
 */
public class VisualizerView extends View {

    private static final int BARS = 32;

    /**
     * A byte pair's magnitude is at most about 181, which is 45 dB.
     */
    private static final float MAX_DB = 45f;

    private final Paint mPaint = new Paint();
    private byte[] mFft;

    public VisualizerView(Context context) {
        super(context);
        init();
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
    }

    /**
     * May be called from the recording thread; the view redraws on the UI thread.
     */
    public void updateVisualizer(byte[] fft) {
        mFft = fft;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        byte[] fft = mFft;
        if (fft == null || fft.length < 4) {
            return;
        }
        // The input is real, so only the first half of the bins carries information.
        int bins = fft.length / 4;
        int binsPerBar = Math.max(1, bins / BARS);
        float barWidth = getWidth() / (float) BARS;
        int height = getHeight();
        mPaint.setStrokeWidth(barWidth * 0.7f);
        for (int bar = 0; bar < BARS; bar++) {
            double peak = 0;
            for (int k = bar * binsPerBar; k < (bar + 1) * binsPerBar && k < bins; k++) {
                double im = k == 0 ? 0 : fft[2 * k + 1];
                peak = Math.max(peak, Math.hypot(fft[2 * k], im));
            }
            float db = peak > 1 ? (float) (20 * Math.log10(peak)) : 0f;
            float x = barWidth * (bar + 0.5f);
            canvas.drawLine(x, height, x, height - height * Math.min(1f, db / MAX_DB), mPaint);
        }
    }
}
