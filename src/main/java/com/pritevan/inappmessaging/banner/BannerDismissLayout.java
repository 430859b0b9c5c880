/*
 * Hosts a banner in a FrameLayout and lets the user swipe it vertically off screen. Touches pass
 * from onInterceptTouchEvent and onTouchEvent into a ViewDragHelper, whose DragCallback captures
 * one child, clamps its movement and, on release, either flings it off screen or settles it back.
 * computeScroll drives the settling frame by frame. When settling ends after a fling, the callback
 * notifies the OnDismissListener and removes the child; setPlacement decides whether the banner
 * leaves through the top or the bottom.
 */
package com.pritevan.inappmessaging.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import kotlin.jvm.internal.Intrinsics;

/**
 * Layout to support swipe-to-dismiss things.
 */
public final class BannerDismissLayout extends FrameLayout {

    /**
     * Called for a dismissed child after it has settled off screen, just before the layout removes
     * it.
     */
    public interface OnDismissListener {
        void onDismissed(View view);
    }

    /**
     * Layout placement.
     * If top - [placement] is `true`, otherwise - `false`.
     */
    private boolean placement = true;
    /**
     * Read through getListener when a dismissal completes; if it is null the child is still
     * removed but no one is notified.
     */
    private OnDismissListener listener;

    /**
     * Stays null in a layout-editor preview, which is why every touch and scroll method checks it.
     */
    private ViewDragHelper dragHelper;
    /**
     * In pixels per second, compared with the absolute vertical release speed.
     */
    private float minFlingVelocity;
    /**
     * How far the banner can be pulled from its captured position, in pixels.
     */
    private float dismissDistance;

    public BannerDismissLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerDismissLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupDragHelper(context);
    }

    private void setupDragHelper(Context context) {
        if (isInEditMode()) return;
        dragHelper = ViewDragHelper.create(this, new DragCallback());
        this.minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
        // Converts 24dp to pixels for the current screen density; for example, density 2.625 gives
        // 63px.
        this.dismissDistance = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                24,
                context.getResources().getDisplayMetrics()
        );
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        // While continueSettling reports more movement to do, another frame is requested. When
        // settling stops, the helper turns idle, which lets DragCallback complete a dismissal.
        if (dragHelper != null && dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public final OnDismissListener getListener() {
        return listener;
    }

    public final float getMinFlingVelocity() {
        return minFlingVelocity;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (dragHelper != null) {
            boolean interceptedByHelper = dragHelper.shouldInterceptTouchEvent(event);
            if (interceptedByHelper || super.onInterceptTouchEvent(event)) return true;

            // Besides the checks of the helper and of FrameLayout, this takes the gesture manually
            // once a vertical move passes the touch slop while no drag is active.
            if (dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE
                    && event.getActionMasked() == MotionEvent.ACTION_MOVE
                    && dragHelper.checkTouchSlop(ViewDragHelper.DIRECTION_VERTICAL)) {
                View captured = dragHelper.findTopChildUnder((int) event.getX(), (int) event.getY());
                // The slop is passed as the direction, so only its sign counts: a positive slop
                // asks whether the child can scroll down.
                if (captured != null && !captured.canScrollVertically(dragHelper.getTouchSlop())) { // Capture the child only if it can't scroll vertically itself
                    dragHelper.captureChildView(captured, event.getPointerId(0));
                    // Intercepts only if the capture actually put the helper into dragging;
                    // otherwise the child keeps the event.
                    return dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING;
                }
            }
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (dragHelper != null) {
            dragHelper.processTouchEvent(event);
            // Repeats the manual capture from onInterceptTouchEvent for gestures this layout
            // receives directly.
            if (dragHelper.getCapturedView() == null && event.getActionMasked() == MotionEvent.ACTION_MOVE && dragHelper.checkTouchSlop(ViewDragHelper.DIRECTION_VERTICAL)) {
                View captured = dragHelper.findTopChildUnder((int)event.getX(), (int)event.getY());
                if (captured != null && !captured.canScrollVertically(dragHelper.getTouchSlop())) { // Capture the child only if it can't scroll vertically itself
                    dragHelper.captureChildView(captured, event.getPointerId(0));
                }
            }
        }
        return dragHelper != null && dragHelper.getCapturedView() != null;
    }

    public final void setListener(OnDismissListener listener) {
        // Locks on the layout instance. setListenerUnsynchronized assigns without locking.
        synchronized (this) {
            setListenerUnsynchronized(listener);
        }
    }

    final void setListenerUnsynchronized(OnDismissListener listener) {
        this.listener = listener;
    }

    public final void setMinFlingVelocity(float minFlingVelocity) {
        this.minFlingVelocity = minFlingVelocity;
    }

    /**
     * true makes the banner a top banner swiped upward, and false a bottom banner swiped downward.
     * Clamping and release read this value on every call.
     */
    public final void setPlacement(boolean placement) {
        this.placement = placement;
    }

    /**
     * Keeps the state of each drag: the captured child, its rest and capture positions, how far it
     * has moved as a fraction of the layout height, and whether the release chose to dismiss.
     */
    private final class DragCallback extends ViewDragHelper.Callback {

        private View capturedView;
        /**
         * -1 means not yet recorded. The top of the first captured child becomes the rest position
         * and is kept for every later capture.
         */
        private int restTop = -1;
        private int capturedTop;
        private int capturedLeft;
        private boolean dismissing;
        private float dragFraction;

        // Only one child can be dragged at a time
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            Intrinsics.checkNotNullParameter(child, "view");
            // A new capture is allowed only after onViewDragStateChanged has cleared the previous child on settling.
            return capturedView == null;
        }

        // Remembers the captured child and where the drag started
        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            Intrinsics.checkNotNullParameter(capturedChild, "view");
            if (restTop == -1) {
                restTop = capturedChild.getTop();
            }
            capturedView = capturedChild;
            capturedTop = capturedChild.getTop();
            capturedLeft = capturedChild.getLeft();
            // Reset on each capture because onViewReleased assigns dismissing only when the child
            // moved toward the dismiss edge; otherwise this false stays.
            dismissing = false;
        }

        // The horizontal position stays fixed
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            Intrinsics.checkNotNullParameter(child, "child");
            return child.getLeft();
        }

        // The vertical position is limited by the placement and the rest position
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            Intrinsics.checkNotNullParameter(child, "child");
            // The child can't pass its rest position away from the dismiss edge. Top example, with
            // rest and capture at 0 and a distance of 63: top -80 gives min(-80, 63) = -80, which
            // is kept, while 40 gives 40, which is above rest and so becomes 0. Bottom example,
            // with rest 900: 950 is kept, but 870 becomes max(870, 837) = 870, below rest, so 900.
            if (placement) {
                int clampedTop = kotlin.math.MathKt.roundToInt(Math.min(top, capturedTop + dismissDistance));
                return clampedTop <= restTop ? clampedTop : restTop;
            } else {
                int clampedBottom = kotlin.math.MathKt.roundToInt(Math.max(top, capturedTop - dismissDistance));
                return clampedBottom >= restTop ? clampedBottom : restTop;
            }
        }

        // Tracks how far the child moved relative to the layout height
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            Intrinsics.checkNotNullParameter(changedView, "view");
            int height = getHeight();
            // Measured from the rest position against the whole layout height; for example, 50px
            // of travel in a 1000px layout gives 0.05. A zero height leaves the previous fraction.
            int offset = Math.abs(top - restTop);
            if (height > 0) {
                dragFraction = (float) offset / height;
            }
            invalidate();
        }

        // Removes the child once it has settled after a dismissing release
        @Override
        public void onViewDragStateChanged(int state) {
            // This check skips the lock on this callback when nothing is captured; the field is
            // read again under the lock.
            if (capturedView == null) {
                return;
            }
            synchronized (this) {
                View view = capturedView;
                if (view == null) return;
                if (state == ViewDragHelper.STATE_IDLE) { // Are we settled?
                    if (dismissing) { // Did we decide to dismiss the view?
                        OnDismissListener listener = getListener();
                        // The listener runs before removal, so it receives the view while it is
                        // still attached.
                        if (listener != null) listener.onDismissed(view);
                        removeView(capturedView);
                    }
                    // Cleared on every idle state, dismissed or not, which lets tryCaptureView
                    // accept the next capture.
                    capturedView = null;
                }
            }
        }

        // Either flings the child off the screen or settles it back at rest
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            Intrinsics.checkNotNullParameter(releasedChild, "view");
            float velocity = Math.abs(yvel);
            // A top child must sit at or above its capture position, and a bottom child at or
            // below it.
            boolean placementCondition = (placement ? capturedTop >= releasedChild.getTop() : capturedTop <= releasedChild.getTop());
            if (placementCondition) {
                // Needs a release faster than the minimum and travel of at least 3% of the layout
                // height. For example, 0.05 at speed dismisses, while 0.02 settles back at any
                // speed.
                dismissing = velocity > getMinFlingVelocity() && (dragFraction >= 0.03f || dragFraction > 0.03f);
            }

            if (dismissing) {
                // A negative child height puts the child's bottom at the layout top, and layout
                // height plus child height lies wholly below the layout.
                int top = (placement ? -releasedChild.getHeight() : getHeight() + releasedChild.getHeight());
                if (dragHelper != null) {
                    // Keeps the captured left edge; removal happens later, in
                    // onViewDragStateChanged, once settling is idle.
                    dragHelper.settleCapturedViewAt(capturedLeft, top);
                }
            } else {
                if (dragHelper != null) {
                    dragHelper.settleCapturedViewAt(capturedLeft, restTop);
                }
            }
            dragFraction = 0f;
            invalidate();
        }

    }
}
