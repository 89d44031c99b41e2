/*
 * Fades a value from 0 up to 1 over 400 ms using a cubic Bezier ease, and get() returns the
 * current value.
 */
package com.vivo.widget.gallery.desktop.anim;

import android.view.animation.PathInterpolator;

public class ExampleLeftAnim extends Animation {

  private static final float START = 0f;
  private static final float END = 1f;
  private static final int DURATION = 400;

  /**
   * Starts at END, so get() reads 1 before any frame is calculated.
   */
  private float mAlpha = END;

  public ExampleLeftAnim() {
    setInterpolator(new PathInterpolator(
        0.27f, 0.0f, 0.39f, 1.0f));
    setDuration(DURATION);
  }


  @Override
  public void forceStop() {
    // Pinning to END before stopping leaves the value fully shown.
    mAlpha = END;
    super.forceStop();
  }

  @Override
  public float get() {
    return mAlpha;
  }


  @Override
  protected void onCalculate(float progress) {
    if (progress > 1f || progress < 0f) {
       mAlpha = END;
    } else {
       // With START 0 and END 1 the value equals progress, e.g. 0.4 gives 0.4.
       mAlpha = START + progress * (END-START);
    }
  }
}
