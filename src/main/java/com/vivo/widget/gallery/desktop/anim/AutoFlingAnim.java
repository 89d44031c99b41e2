/*
 * Moves a float from a caller-set start to end over 600 ms with a cubic Bezier ease, and get()
 * returns the latest value. Call setStartEnd before starting, or the range stays 0 to 1.
 */
package com.vivo.widget.gallery.desktop.anim;

import android.view.animation.PathInterpolator;

public class AutoFlingAnim extends Animation {
  private static final int DURATION = 600;
  private float mStart = 0f;
  private float mEnd = 1f;
  private float mCur = 0f;

  public AutoFlingAnim() {
    setInterpolator(new PathInterpolator(
        0.25f, 0.1f, 0.25f, 1.0f));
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
    // Progress outside 0..1 snaps straight to the end value.
    if (progress > 1f || progress < 0f) {
      mCur = mEnd;
    } else {
      // Linear blend, e.g. start 100, end 300, progress 0.25 gives 150.
      mCur = mStart + progress * (mEnd - mStart);
    }
  }

}
