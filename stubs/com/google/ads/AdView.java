/* Stand-in for the AdMob banner view (an ad service, not rebuilt): loads no ads and takes no room. */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AdSize size, String adUnitId) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }

    /**
     * Fetches nothing here, unlike AdMob's AdView, which requests and shows a banner.
     */
    public void loadAd(AdRequest request) {
    }

    public void stopLoading() {
    }
}
