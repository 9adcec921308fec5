/*
 * Stateless easing curves and linear-interpolation helpers. Each interpolator constant is a single
 * shared instance for reuse across animations. The helpers map a fraction, or a point in an input
 * range, to a value between two ends.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public abstract class Interpolators {
    public static final TimeInterpolator LINEAR = new LinearInterpolator();
    public static final TimeInterpolator OVERSHOOT = new OvershootInterpolator();
    public static final TimeInterpolator ANTICIPATE = new AnticipateInterpolator();
    public static final TimeInterpolator ACCELERATE_DECELERATE = new AccelerateDecelerateInterpolator();
    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

    /**
     * A fraction of 0 gives start and 1 gives end. Fractions below 0 or above 1 extrapolate along
     * the same line, e.g. lerp(10, 20, 0.25) = 12.5.
     */
    public static float lerp(float start, float end, float fraction) {
        return start + (fraction * (end - start));
    }

    public static float clampedLerp(float start, float end, float inputStart, float inputEnd, float input) {
        // Maps input from [inputStart, inputEnd] onto [start, end], clamped at both ends:
        // clampedLerp(0, 100, 10, 20, 15) = 50. The end checks come first, so equal inputStart and
        // inputEnd never divide by zero.
        return input <= inputStart ? start : input >= inputEnd ? end : lerp(start, end, (input - inputStart) / (inputEnd - inputStart));
    }

    /**
     * Only the offset is rounded, and Math.round rounds halves upward: lerpInt(0, 10, 0.25) = 3,
     * but lerpInt(0, -10, 0.25) = -2.
     */
    public static int lerpInt(int start, int end, float fraction) {
        return start + Math.round(fraction * (end - start));
    }
}
