/*
 * Fades a value from 1 down to 0 over 450 ms using a cubic Bezier ease, and get() returns the
 * current value.
 */
package com.vivo.widget.gallery.desktop.anim;

import android.view.animation.PathInterpolator;

public class ExampleRightAnim extends Animation {

  private static final float START = 1f;
  private static final float END = 0f;
  private static final int DURATION = 450;

  /**
   * Starts at END, so get() reads 0 before any frame is calculated.
   */
  private float mAlpha = END;

  public ExampleRightAnim() {
    setInterpolator(new PathInterpolator(
        0.2f, 0.04f, 0.3f, 1.0f));

    setDuration(DURATION);
  }


  @Override
  public void forceStop() {
    // Pinning to END before stopping leaves the value at 0.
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
       // With START 1 and END 0 this is 1 minus progress, e.g. 0.25 gives 0.75.
       mAlpha = START + progress * (END-START);
    }
  }
}
