package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

/**
 * Operations on a fraction of progress; lerp does not clamp, so a fraction outside 0..1
 * extrapolates.
 */
public abstract class Interpolators {
    public static final TimeInterpolator LINEAR = new LinearInterpolator();
    public static final TimeInterpolator OVERSHOOT = new OvershootInterpolator();
    public static final TimeInterpolator ANTICIPATE = new AnticipateInterpolator();
    public static final TimeInterpolator ACCELERATE_DECELERATE = new AccelerateDecelerateInterpolator();
    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

    public static float lerp(float f10, float f11, float f12) {
        // lerp(10, 20, 0.25) = 12.5.
        return f10 + (f12 * (f11 - f10));
    }

    public static float clampedLerp(float f10, float f11, float f12, float f13, float f14) {
        // Maps f14 from [f12, f13] onto [f10, f11], clamped at both ends: clampedLerp(0, 100, 10,
        // 20, 15) = 50. The end checks come first, so equal f12 and f13 never divide by zero.
        return f14 <= f12 ? f10 : f14 >= f13 ? f11 : lerp(f10, f11, (f14 - f12) / (f13 - f12));
    }

    public static int lerpInt(int i10, int i11, float f10) {
        return i10 + Math.round(f10 * (i11 - i10));
    }
}
