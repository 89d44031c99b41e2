/*
 * Moves a float from a caller-set start to end over 600 ms with a quintic ease-out curve, and
 * get() returns the latest value. Call setStartEnd first, or the range stays 0 to 1.
 */
package com.vivo.widget.gallery.desktop.anim;

import android.view.animation.Interpolator;

public class FlingAnim extends Animation {
  private static final int DURATION = 600;
  private float mStart = 0f;
  private float mEnd = 1f;
  private float mCur = 0f;

  public FlingAnim() {
    setInterpolator(new Interpolator() {
      @Override
      public float getInterpolation(float input) {
        // Computes 1-(1-t)^5, which rises fast and then flattens, e.g. t 0.5 gives 1-0.03125 =
        // 0.96875.
        return  1-(1-input)*(1-input)*(1-input)*(1-input)*(1-input);
      }
    });
    setDuration(DURATION);
  }


  @Override
  public void forceStop() {
    super.forceStop();
  }

  @Override
  public float get() {
    return mCur;
  }

  public void setStartEnd(float start, float end) {
    this.mStart = start;
    this.mEnd = end;
  }

  @Override
  protected void onCalculate(float progress) {
    if (progress > 1f || progress < 0f) {
      // Progress outside 0..1 snaps straight to the end value.
      mCur = mEnd;
    } else {
      // Linear blend, e.g. start 0, end -200, progress 0.5 gives -100.
      mCur = mStart + progress * (mEnd - mStart);
    }
  }


}
