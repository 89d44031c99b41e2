package com.vivo.widget.gallery.desktop.anim;

import android.view.animation.Interpolator;

/**
 * Base of the widget's time-driven animations. start() arms it, and the first calculate(now)
 * takes now as the start time. Each calculate feeds the interpolated progress of the elapsed time
 * over the duration to onCalculate, and the animation ends once the duration has passed.
 */
public abstract class Animation {
  private static final long ANIMATION_START = -1;
  private static final long NO_ANIMATION = -2;

  private long mStartTime = NO_ANIMATION;
  private int mDuration;
  private Interpolator mInterpolator;

  public void setInterpolator(Interpolator interpolator) {
    mInterpolator = interpolator;
  }

  public void setDuration(int duration) {
    mDuration = duration;
  }

  public void start() {
    mStartTime = ANIMATION_START;
  }

  public boolean isActive() {
    return mStartTime != NO_ANIMATION;
  }

  public void forceStop() {
    mStartTime = NO_ANIMATION;
  }

  /**
   * Returns whether the animation is still active after this frame.
   */
  public boolean calculate(long currentTimeMillis) {
    if (mStartTime == NO_ANIMATION) {
      return false;
    }
    if (mStartTime == ANIMATION_START) {
      mStartTime = currentTimeMillis;
    }
    long elapse = currentTimeMillis - mStartTime;
    float x = mDuration <= 0 ? 1f : clamp((float) elapse / mDuration, 0f, 1f);
    onCalculate(mInterpolator != null ? mInterpolator.getInterpolation(x) : x);
    if (elapse >= mDuration) {
      mStartTime = NO_ANIMATION;
    }
    return mStartTime != NO_ANIMATION;
  }

  public abstract float get();

  protected abstract void onCalculate(float progress);

  public static float clamp(float x, float min, float max) {
    return x > max ? max : (x < min ? min : x);
  }
}
