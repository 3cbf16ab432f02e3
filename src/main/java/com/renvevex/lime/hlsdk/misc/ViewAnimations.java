/*
 * Provides static view animations. Height expand and collapse use a custom Animation that rewrites
 * layout params each frame, and size changes use a ValueAnimator. Scale and fade effects go
 * through the view's ViewPropertyAnimator, and a state-list drawable animates a capture button
 * between pressed and unpressed. The scale and fade helpers first cancel whatever runs on the
 * view. They then set visibility at start, end or cancel, so the view reaches the same final state
 * whether the animation finishes or is interrupted.
 */
package com.renvevex.lime.hlsdk.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimatedStateListDrawable;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

import com.renvevex.lime.hlsdk.R;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;

public class ViewAnimations {

    /**
     * Passing UNSET_DURATION leaves the animator's current duration in place instead of setting
     * one; the other durations are milliseconds.
     */
    public static final int UNSET_DURATION = -1;
    public static final int ENTER_DURATION = 195;
    public static final int EXIT_DURATION = 375;

    public static final int NO_DELAY = 0;

    /**
     * Cubic Bezier curves given as control points (x1, y1, x2, y2). The decelerate curve starts
     * fast and eases into the end; the accelerate curve does the reverse.
     */
    public static final Interpolator DECELERATE_INTERPOLATOR = PathInterpolatorCompat.create(0f, 0f, 0.2f, 1f);
    public static final Interpolator ACCELERATE_INTERPOLATOR = PathInterpolatorCompat.create(0.4f, 0f, 1f, 1f);
    public static final Interpolator STANDARD_INTERPOLATOR = PathInterpolatorCompat.create(0.4f, 0f, 0.2f, 1f);

    public interface ViewAnimationListener {
        void onEnd(View view);

        void onCancel(View view);
    }

    public static void expandVertically(final View view) {
        // The parent must already be laid out: its current width minus padding and the view's side
        // margins gives the exact width to measure at, while height is measured unconstrained to
        // find the natural target. Example: a parent 400 wide with 16 padding and 8 margin on each
        // side measures the view at 352.
        View parent = (View) view.getParent();
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            width -= margins.leftMargin + margins.rightMargin;
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(width, 0), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        // Height starts at 1 pixel before the view becomes visible, so the first frame grows from
        // almost nothing.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame switches to WRAP_CONTENT, so the view can still follow later
                // content changes instead of staying at the measured pixel height.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(500);
        view.startAnimation(animation);
    }

    public static void collapseVertically(final View view) {
        // Shrinks linearly from the last measured height, and the view is made GONE on the final
        // frame. The layout height keeps the last intermediate value, which expandVertically
        // resets when reopening.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(500);
        view.startAnimation(animation);
    }

    /**
     * Moves linearly from the current size to the target in pixels over the ValueAnimator default
     * duration; e.g. going from 100 to 300 wide, the halfway frame is 200. The layout params end
     * as fixed pixel sizes.
     */
    public static void resizeTo(final View view, final int newWidth, final int newHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f);
        int width = view.getWidth();
        int height = view.getHeight();
        int deltaWidth = newWidth - width;
        int deltaHeight = newHeight - height;
        valueAnimator.addUpdateListener(animation ->
                applyAnimatedSize(view, deltaWidth, width, deltaHeight, height, animation));
        valueAnimator.start();
    }

    public static void scaleDown(final View view, int duration) {
        // A cancel snaps to the same hidden, zero-scale state that the end would reach.
        animateScale(view, 1, 0, duration, NO_DELAY, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setVisibility(View.GONE);
                view.setScaleX(0f);
                view.setScaleY(0f);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        }, ACCELERATE_INTERPOLATOR);
    }

    public static void scaleUp(final View view, int duration, int delay) {
        // Visibility is set at animation start, so with a delay the view stays hidden until then;
        // a cancel snaps to full scale.
        animateScale(view, 0, 1, duration, delay, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                view.setScaleX(1f);
                view.setScaleY(1f);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        }, DECELERATE_INTERPOLATOR);
    }

    public static void fadeIn(final View view, int duration) {
        fadeInWithListener(view, duration, NO_DELAY, null);
    }

    public static void fadeOut(final View view, long delay, int duration) {
        fadeOutWithListener(view, delay, duration, null);
    }

    /**
     * Both fades run at the same time with the same duration, and the fade-out gets no delay.
     */
    public static void crossfade(View fadeIn, View fadeOut, int duration) {
        ViewAnimations.fadeIn(fadeIn, duration);
        ViewAnimations.fadeOut(fadeOut, NO_DELAY, duration);
    }

    public static void fadeInWithListener(final View view, int duration, int delay, final ViewAnimationListener listener) {
        // Alpha is forced to 0 before cancel(), so the fade always starts transparent. cancel()
        // fires the previous animation's cancel handler; a running fade-out's handler hides the
        // view, and onAnimationStart below undoes that.
        view.setAlpha(0f);
        ViewPropertyAnimator animator = view.animate();
        animator.cancel();
        animator.setStartDelay(delay);
        animator.alpha(1f).withLayer().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // An interrupted fade-in snaps to fully opaque before the listener hears of the
                // cancel.
                view.setAlpha(1f);
                if (listener != null) {
                    listener.onCancel(view);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onEnd(view);
                }
            }
        });
        if (duration != UNSET_DURATION) {
            animator.setDuration(duration);
        }
        animator.start();
    }

    public static void fadeOutWithListener(final View view, long delay, int duration, final ViewAnimationListener listener) {
        view.setAlpha(1f);
        ViewPropertyAnimator animator = view.animate();
        animator.cancel();
        if (delay > 0) {
            animator.setStartDelay(delay);
        }
        animator.alpha(0f).withLayer().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel and end both leave the view GONE; cancel also forces alpha to 0 so the
                // view never rests half faded.
                view.setAlpha(0f);
                view.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onCancel(view);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onEnd(view);
                }
            }
        });
        if (duration != UNSET_DURATION) {
            animator.setDuration(duration);
        }
        animator.start();
    }

    private static void animateScale(final View view, int initScale, int targetScale, int duration, int delay,
                                     AnimatorListenerAdapter animatorListenerAdapter, Interpolator interpolator) {
        view.setScaleX(initScale);
        view.setScaleY(initScale);

        ViewPropertyAnimator animator = view.animate();
        animator.cancel();

        // The interpolator and listener are set on the view's shared ViewPropertyAnimator,
        // replacing any earlier ones.
        animator.setInterpolator(interpolator)
                .scaleX(targetScale)
                .scaleY(targetScale)
                .setListener(animatorListenerAdapter)
                .withLayer();
        if (duration != UNSET_DURATION) {
            animator.setDuration(duration);
        }
        animator.setStartDelay(delay);
        animator.start();
    }

    private static void applyAnimatedSize(View view, int deltaWidth, int width, int deltaHeight, int height,
                                          ValueAnimator animation) {
        // The animated fraction runs from 0 to 1 and is applied as start + fraction × delta,
        // truncated to int.
        Float scale = (Float) animation.getAnimatedValue();
        view.getLayoutParams().width = (int) ((scale * deltaWidth) + width);
        view.getLayoutParams().height = (int) ((scale * deltaHeight) + height);
        view.requestLayout();
    }

    public static AnimatedStateListDrawable createCaptureButtonDrawable(Context context) {
        Drawable unpressed = ContextCompat.getDrawable(context, ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_capture_unpressed));
        Drawable transition = ContextCompat.getDrawable(context, ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_capture_transition));
        Drawable pressed = ContextCompat.getDrawable(context, ThemeManager.getInstance().getDrawableResourceId(R.drawable.hltheme_ic_capture_pressed));

        // Returns null when any of the three themed drawables cannot be loaded.
        if (unpressed == null || transition == null || pressed == null) {
            return null;
        }

        AnimatedStateListDrawable drawable = new AnimatedStateListDrawable();
        // The pressed state is added first because the empty state set matches every state, and
        // the first matching entry wins.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed, R.id.capture_pressed);
        drawable.addState(new int[]{}, unpressed, R.id.capture_unpressed);

        AnimationDrawable forward = new AnimationDrawable();
        // Each transition shows the shared intermediate frame and then the target image, 15 ms
        // each. The false argument marks the transitions as not reversible, so each direction gets
        // its own.
        forward.addFrame(transition, 15);
        forward.addFrame(pressed, 15);

        AnimationDrawable back = new AnimationDrawable();
        back.addFrame(transition, 15);
        back.addFrame(unpressed, 15);

        drawable.addTransition(R.id.capture_unpressed, R.id.capture_pressed, forward, false);
        drawable.addTransition(R.id.capture_pressed, R.id.capture_unpressed, back, false);

        return drawable;
    }

}
