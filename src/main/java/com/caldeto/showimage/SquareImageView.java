/*
 * An ImageView whose measured width is forced to equal its measured height, with a fade-in that
 * replaces any fade already running. The fade is a 0-to-1 alpha over 400 ms, held at full opacity
 * when it ends.
 */
package com.caldeto.showimage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
   private AlphaAnimation fadeAnimation = null;


   public SquareImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public void startFadeAnimation() {
      // reset the animation
      if (fadeAnimation != null) {
         fadeAnimation.reset();
         fadeAnimation = null;
      }

      fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
      fadeAnimation.setDuration(400);
      fadeAnimation.setFillAfter(true);
      startAnimation(fadeAnimation);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // override the default onMeasure method to force the measured dimensions to be the same
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      int measuredHeight = getMeasuredHeight();
      // The height sets both sides, not the smaller of the two, so a view first measured at
      // 300x200 ends up 200x200.
      setMeasuredDimension(measuredHeight, measuredHeight);
   }
}
