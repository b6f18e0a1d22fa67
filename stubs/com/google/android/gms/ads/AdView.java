/*
 * Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView): a View the size
 * of its AdSize that shows a plain grey banner with the word "Ad". It loads nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    private final Paint mBackground = new Paint();
    private final Paint mText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize mAdSize;
    private String mAdUnitId;

    public AdView(Context context) {
        super(context);
        mBackground.setColor(Color.LTGRAY);
        mText.setColor(Color.DKGRAY);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setTextSize(20 * getResources().getDisplayMetrics().density);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
        requestLayout();
    }

    /**
     * There is no ad service: nothing is loaded and the grey banner stays.
     */
    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd: no ad service, showing the plain banner for " + mAdUnitId);
        invalidate();
    }

    /**
     * Drops the size, so the view takes no room and draws nothing from now on.
     */
    public void destroy() {
        mAdSize = null;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(mAdSize.getWidth() * density),
                Math.round(mAdSize.getHeight() * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mAdSize == null) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBackground);
        // Centres the text's vertical middle on the banner's.
        float y = getHeight() / 2f - (mText.descent() + mText.ascent()) / 2f;
        canvas.drawText("Ad", getWidth() / 2f, y, mText);
    }
}
