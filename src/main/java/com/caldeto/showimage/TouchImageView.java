/*
 * Shows a drawable through an image matrix that fits it inside the view, lets the user pan and
 * pinch-zoom it, and refits it on double tap. onMeasure stores the view size and, when that size
 * changes, scales the drawable to fit, centres it and records its fitted on-screen size in
 * origWidth/origHeight. Touch events go first to the tap and scale detectors, then to a switch
 * that drags the matrix; each matrix change is followed by fixTranslation, which clamps the offset
 * using origWidth/origHeight times currentZoom. While a zoomed image is dragged sideways, the
 * parent is kept from intercepting touches so it does not page away.
 */
package com.caldeto.showimage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends ImageView {
   // for touch support
   private static final int NONE = 0;
   private static final int TOUCH = 1;
   private static final int ZOOM = 2;
   /**
    * Set to TOUCH on the first finger down, ZOOM when a pinch begins and NONE when a finger lifts;
    * only moves in TOUCH drag the image.
    */
   int touchMode = NONE;
   /**
    * Previous pointer position; each drag step moves by the distance from it and then overwrites
    * it.
    */
   PointF lastTouch = new PointF();
   PointF startTouch = new PointF();

   // for pinch-zoom and resizing
   Matrix matrix;
   /**
    * Nine-entry scratch array that fixTranslation fills from the matrix to read its translation.
    */
   float[] values;
   /**
    * Zoom is a factor over the fitted size and is clamped between these; 1.0 means the whole
    * drawable fits the view.
    */
   float minZoom = 1.0f;
   float maxZoom = 5.0f;
   float currentZoom = 1.0f;
   int viewWidth, viewHeight;
   /**
    * Size at the last refit; onMeasure refits only when the measured size differs from it.
    */
   int lastLayoutWidth, lastLayoutHeight;
   /**
    * On-screen size of the drawable at zoom 1.0, set by the last fit; times currentZoom it gives
    * the content size the clamps use.
    */
   protected float origWidth, origHeight;
   ScaleGestureDetector scaleDetector;
   private GestureDetector gestureDetector;
   private AlphaAnimation fadeAnimation = null;


   // set up pinch-zoom, double tap (reset to the default state) and drag handling
   private void init(Context context) {
      super.setClickable(true);

      scaleDetector = new ScaleGestureDetector(context, new ZoomListener());
      gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
         @Override
         public boolean onDoubleTap(MotionEvent e) {
            Drawable drawable = getDrawable();
            // With no drawable or a zero intrinsic size the fit would divide by zero, so the tap
            // is consumed without change.
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
               return true;
            }

            int bW = drawable.getIntrinsicWidth();
            int bH = drawable.getIntrinsicHeight();

            // reset the image to the initial zoom value
            float scale = Math.min(((float) viewWidth / (float) bW),
                     ((float) viewHeight / (float) bH));
            // The smaller ratio fits the whole drawable: a 1000x500 bitmap in a 400x400 view gets
            // min(0.4, 0.8) = 0.4 and shows as 400x200.
            matrix.setScale(scale, scale);

            // center the image
            float redundantYSpace = (float) viewHeight - (scale * (float) bH);
            float redundantXSpace = (float) viewWidth - (scale * (float) bW);
            redundantYSpace /= 2f;
            redundantXSpace /= 2f;

            // Half the leftover space centres the image; in that example the shift is (0, 100) and
            // origWidth/origHeight become 400 and 200.
            matrix.postTranslate(redundantXSpace, redundantYSpace);
            origWidth = viewWidth - redundantXSpace * 2;
            origHeight = viewHeight - redundantYSpace * 2;
            setImageMatrix(matrix);

            currentZoom = 1.0f;
            // currentZoom must be back at 1.0 before fixTranslation, since the clamp multiplies
            // the fitted size by it.
            fixTranslation();

            return super.onDoubleTap(e);
         }
      });

      matrix = new Matrix();
      values = new float[9];
      setImageMatrix(matrix);
      // MATRIX makes the view draw through the image matrix, so fitting, panning and zooming are
      // all done on that matrix.
      setScaleType(ScaleType.MATRIX);

      setOnTouchListener(new OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent motionEvent) {
            // detect any double/single finger taps
            gestureDetector.onTouchEvent(motionEvent);

            // detect any pinch-zooms
            scaleDetector.onTouchEvent(motionEvent);

            // current touch point
            PointF curr = new PointF(motionEvent.getX(), motionEvent.getY());

            // Both detectors have already seen this event, so a pinch's onScaleBegin may have set
            // ZOOM, which turns off dragging below.
            switch(motionEvent.getAction()) {
               case MotionEvent.ACTION_DOWN:
                  // we're using a single-finger touch
                  lastTouch.set(curr);
                  startTouch.set(lastTouch); // .set(curr) could also be used
                  touchMode = TOUCH;
                  // The parent is blocked at once so it cannot start paging before the move shows
                  // whether the image can be panned.
                  disallowParentTouch();
                  break;

               case MotionEvent.ACTION_MOVE:
                  if (touchMode == TOUCH)
                  {
                     // a "drag" touch mode - translate the image
                     float deltaX = curr.x - lastTouch.x;
                     float deltaY = curr.y - lastTouch.y;

                     // A pan on an axis applies only when the zoomed content is larger than the
                     // view there, so a fitted image does not drag.
                     float fixTransX = getFixDragTrans(deltaX, viewWidth, origWidth * currentZoom);
                     float fixTransY = getFixDragTrans(deltaY, viewHeight, origHeight * currentZoom);

                     // keep the touch while a zoomed image is moved horizontally, otherwise
                     // let the parent move to the next photo
                     if ((fixTransX != 0) && (currentZoom > 1.0f)) {
                        disallowParentTouch();
                     } else {
                        // Any other move lets the parent take the gesture, so a fitted image or a
                        // vertical drag hands the swipe to the pager.
                        allowParentTouch();
                     }

                     matrix.postTranslate(fixTransX, fixTransY);
                     // fixTranslation trims the move so content larger than the view never shows a
                     // gap at its edge.
                     fixTranslation();
                     lastTouch.set(curr.x, curr.y);
                  }
                  break;

               case MotionEvent.ACTION_UP:
                  touchMode = NONE;
                  allowParentTouch();
                  // A release at exactly zoom 1.0, as after pinching down to the minimum, refits
                  // and recentres the drawable the same way onMeasure does.
                  if (currentZoom == 1.0f)
                  {
                     // reset the image to the initial zoom value
                     Drawable drawable = getDrawable();
                     if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                        break;
                     }

                     int bW = drawable.getIntrinsicWidth();
                     int bH = drawable.getIntrinsicHeight();

                     float scale = Math.min(((float) viewWidth / (float) bW),
                              ((float) viewHeight / (float) bH));
                     matrix.setScale(scale, scale);

                     // center the image
                     float redundantYSpace = (float) viewHeight - (scale * (float) bH);
                     float redundantXSpace = (float) viewWidth - (scale * (float) bW);
                     redundantYSpace /= 2f;
                     redundantXSpace /= 2f;

                     matrix.postTranslate(redundantXSpace, redundantYSpace);
                     origWidth = viewWidth - redundantXSpace * 2;
                     origHeight = viewHeight - redundantYSpace * 2;
                  }
                  break;

               case MotionEvent.ACTION_POINTER_UP:
                  // After one of two fingers lifts, no drag resumes until all fingers are up and a
                  // new one touches down.
                  touchMode = NONE;
                  break;
            }

            // The matrix is reapplied after every event, whichever case ran.
            setImageMatrix(matrix);

            invalidate();
            return true; // indicate event was handled
         }
      });
   }

   // let the parent layout (ViewPager) intercept touch events again
   private void allowParentTouch() {
      getParent().requestDisallowInterceptTouchEvent(false);
   }

   // prevent the parent layout (ViewPager) from stealing touch events
   private void disallowParentTouch() {
      getParent().requestDisallowInterceptTouchEvent(true);
   }

   /**
    * Returns the delta unchanged only when the content exceeds the view on that axis; 300 px of
    * content in a 400 px view gives 0.
    */
   float getFixDragTrans(float delta, float viewSize, float contentSize) {
      if (contentSize <= viewSize) {
         return 0;
      }
      return delta;
   }

   void fixTranslation() {
      matrix.getValues(values);

      // MTRANS_X/Y are the image's left and top offsets in view pixels.
      float transX = values[Matrix.MTRANS_X];
      float transY = values[Matrix.MTRANS_Y];

      float fixTransX = getFixTrans(transX, viewWidth, origWidth * currentZoom);
      float fixTransY = getFixTrans(transY, viewHeight, origHeight * currentZoom);

      if ((fixTransX != 0) || (fixTransY != 0)) {
         matrix.postTranslate(fixTransX, fixTransY);
      }
   }

   /**
    * Returns the correction that brings trans into range: smaller content must lie inside the
    * view, trans in [0, view - content]; larger content must cover it, trans in [view - content,
    * 0]. For view 400 and content 800, trans -500 gives 500 - 400 = 100, moving it back to -400.
    */
   float getFixTrans(float trans, float viewSize, float contentSize) {
      float minTrans, maxTrans;
      if (contentSize <= viewSize) {
         minTrans = 0;
         maxTrans = viewSize - contentSize;
      } else {
         minTrans = viewSize - contentSize;
         maxTrans = 0;
      }

      if (trans < minTrans) {
         return -trans + minTrans;
      }

      if (trans > maxTrans) {
         return -trans + maxTrans;
      }

      return 0;
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      // The spec sizes, not the measured dimensions, are taken as the view size.
      viewWidth = MeasureSpec.getSize(widthMeasureSpec);
      viewHeight = MeasureSpec.getSize(heightMeasureSpec);

      // if the view layout changes size, then adjust the image
      if (((lastLayoutWidth != viewWidth) || (lastLayoutHeight != viewHeight)) && (viewWidth != 0) && viewHeight != 0) {
         // The size is recorded before the drawable check, so a refit is tried once per size
         // change.
         lastLayoutWidth = viewWidth;
         lastLayoutHeight = viewHeight;

         Drawable drawable = getDrawable();
         if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
         }

         int bW = drawable.getIntrinsicWidth();
         int bH = drawable.getIntrinsicHeight();

         // scale the image to fill the view
         float scale = Math.min(((float) viewWidth / (float) bW),
                  ((float) viewHeight / (float) bH));
         // Same fit and centring as the double tap, with zoom reset to 1.0.
         matrix.setScale(scale, scale);

         // center the image
         float redundantYSpace = (float) viewHeight - (scale * (float) bH);
         float redundantXSpace = (float) viewWidth - (scale * (float) bW);
         redundantYSpace /= 2f;
         redundantXSpace /= 2f;

         matrix.postTranslate(redundantXSpace, redundantYSpace);
         origWidth = viewWidth - redundantXSpace * 2;
         origHeight = viewHeight - redundantYSpace * 2;
         setImageMatrix(matrix);

         currentZoom = 1.0f;
         fixTranslation();
      }
   }

   /**
    * Only the upper bound can be changed; it applies from the next pinch step.
    */
   public void setMaxZoom(float max) {
      maxZoom = max;
   }

   /**
    * Any running fade is reset and dropped before a new 400 ms 0-to-1 fade starts, held at full
    * opacity afterwards.
    */
   public void startFadeIn() {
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

   // let the image be zoomed by a multiplication factor
   private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
         // Entering ZOOM stops ACTION_MOVE from dragging for the rest of the gesture.
         touchMode = ZOOM;
         return true;
      }

      @Override
      public boolean onScale(ScaleGestureDetector detector) {
         float mScaleFactor = detector.getScaleFactor();
         float origScale = currentZoom;
         // The detector's factor is per step, so currentZoom builds up the product of the steps.
         currentZoom *= mScaleFactor;

         // past our max or min, set the scale factor to reach it and keep the currentZoom factor
         // capped there
         if (currentZoom > maxZoom) {
            currentZoom = maxZoom;
            // The step is cut so the matrix lands exactly on the bound: at zoom 4.0 a step of 1.5
            // would give 6.0, so the factor becomes 5.0 / 4.0 = 1.25.
            mScaleFactor = maxZoom / origScale;
         } else if (currentZoom < minZoom) {
            currentZoom = minZoom;
            mScaleFactor = minZoom / origScale;
         }

         // While the content on either axis does not exceed the view, scaling about the view
         // centre keeps it centred; once both are larger, scaling follows the fingers' focus
         // point.
         if (origWidth * currentZoom <= viewWidth
                  || origHeight * currentZoom <= viewHeight) {
            // zoom around the center of the view
            matrix.postScale(mScaleFactor, mScaleFactor,
                     viewWidth / 2,
                     viewHeight / 2);
         } else {
            // zoom around our pinched center point
            matrix.postScale(mScaleFactor, mScaleFactor,
                     detector.getFocusX(), detector.getFocusY());
         }

         // Scaling about a point can push an edge inside the view, which fixTranslation pulls
         // back.
         fixTranslation();
         return true;
      }
   }

   public TouchImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // This two-argument constructor, used for XML inflation, runs all setup through init.
      init(context);
   }
}
