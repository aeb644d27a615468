package com.evlavan.ext;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Set on a ListView: a sideways swipe of a row, farther than half its width or a fling, reports
 * that row's position through DismissCallbacks.onDismiss. The row follows the finger and snaps back
 * either way; removing the item is the callback's job.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		void onDismiss(int[] reverseSortedPositions);
	}

	/**
	 * Pauses swiping while the list scrolls or flings. Forward the list's scroll events to it.
	 */
	public class SwipeDismissScrollListener implements AbsListView.OnScrollListener {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			paused = (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int touchSlop;
	private final int minFlingVelocity;

	private boolean paused = false;
	private boolean swiping = false;
	private float downX;
	private float downY;
	private int downPosition = ListView.INVALID_POSITION;
	private View downView = null;
	private VelocityTracker velocityTracker = null;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		this.listView = listView;
		this.callbacks = callbacks;
		ViewConfiguration config = ViewConfiguration.get(listView.getContext());
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity() * 16;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				reset();
				if (paused)
					return false;
				downX = event.getX();
				downY = event.getY();
				downPosition = listView.pointToPosition((int) downX, (int) downY);
				if (downPosition != ListView.INVALID_POSITION)
					downView = listView.getChildAt(downPosition - listView.getFirstVisiblePosition());
				if (downView != null) {
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
				}
				return false;

			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null || paused)
					break;
				velocityTracker.addMovement(event);
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
					// The list stops its own click, long-press and scroll handling of this gesture.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping) {
					downView.setTranslationX(dx);
					return true;
				}
				break;
			}

			case MotionEvent.ACTION_UP: {
				if (velocityTracker == null)
					break;
				boolean wasSwiping = swiping;
				float dx = event.getX() - downX;
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float vx = velocityTracker.getXVelocity();
				boolean dismiss = wasSwiping && (Math.abs(dx) > downView.getWidth() / 2
						|| (Math.abs(vx) > minFlingVelocity && (vx < 0) == (dx < 0)));
				int position = downPosition;
				reset();
				if (dismiss)
					callbacks.onDismiss(new int[] { position });
				if (wasSwiping)
					return true;
				break;
			}

			case MotionEvent.ACTION_CANCEL:
				reset();
				break;
		}
		return false;
	}

	/**
	 * Puts the tracked row back in place and forgets the gesture.
	 */
	private void reset() {
		if (downView != null)
			downView.setTranslationX(0);
		if (velocityTracker != null)
			velocityTracker.recycle();
		velocityTracker = null;
		downView = null;
		downPosition = ListView.INVALID_POSITION;
		swiping = false;
	}
}
