// Stand-in for Google Mobile Ads' AdSize: an anchored banner size, 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerSize(Context context, int width) {
        return new AdSize(50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(heightDp * context.getResources().getDisplayMetrics().density);
    }
}
