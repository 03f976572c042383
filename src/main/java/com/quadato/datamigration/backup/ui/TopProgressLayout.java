/*
 * Hosts the circular progress view and the completion panel inflated from anim_top_layout, and
 * drives them through one operation. startProgress can reset the percentage to 0, then puts the
 * ring in its rotating status and starts the animation. setProgress and stopAnimation pass
 * straight through to the ring, and showComplete fades the ring out and shows the result panel.
 */
package com.quadato.datamigration.backup.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.quadato.datamigration.R;

import interpolator.CubicBezierInterpolator;

public class TopProgressLayout extends RelativeLayout {
    private CompleteLayout completeLayout;
    private TopView topView;

    public TopProgressLayout(Context context, AttributeSet attrs) {
          this(context, attrs, 0);
      }

    public TopProgressLayout(Context context, AttributeSet attrs, int defStyleAttr) {
          super(context, attrs, defStyleAttr);

          initViews(context);
      }

    private void initViews(Context context) {
          LayoutInflater.from(context).inflate(R.layout.anim_top_layout, this, true);
          completeLayout = (CompleteLayout) findViewById(R.id.topProgress);
          topView = (TopView) findViewById(R.id.circleProgress);
      }

    public void startProgress(boolean needReset) {
          if (needReset) {
              topView.setProgress(0);
          }
          // Status 3 is the one TopView draws as rotating gradient arcs.
          topView.setStatus(3);
          topView.setVisibility(View.VISIBLE);
          topView.startAnimation();
      }

    public void stopAnimation(boolean b) {
          topView.stopAnimation(b);
      }

    public void setProgress(int progress) {
          topView.setProgress(progress);
      }

    public void showComplete(String s, boolean b) {
          // Fade out the progress ring and show the result
          topView.animate().alpha(0f).setDuration(80).setInterpolator(new CubicBezierInterpolator(0.33f, 0f, 0.67f, 1f));
          // The fade only changes alpha, so the ring keeps animating until stopAnimation is
          // called.
          completeLayout.showResult(s, b);
          completeLayout.setVisibility(View.VISIBLE);

      }
}
