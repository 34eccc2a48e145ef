/*
 * WebView that acts as a nested-scrolling child, so a vertical drag is shared with a scrolling
 * parent. onTouchEvent starts nested scrolling on a press and offers each move to the parent both
 * before and after the page's own scroll. It shifts the event by any distance the parent moved the
 * view, and stops nested scrolling on release, cancel or an extra pointer. The
 * NestedScrollingChild methods delegate to one NestedScrollingChildHelper, which each constructor
 * creates before anything can call them.
 */
package com.evderel.ayahkukirimkan.doa.music.remix;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild{
	
	 public static final String TAG = NestedScrollWebView.class.getSimpleName();
	 /**
	  * Y of the last handled touch, corrected by the view's shift in the window so the next delta
	  * is measured in steady coordinates.
	  */
	 private int lastMotionY;
	 private NestedScrollingChildHelper childHelper;
	 private final int[] scrollConsumed = new int[2];
	 private final int[] scrollOffset = new int[2];
	 /**
	  * Sum of window shifts since the last ACTION_DOWN, which resets it.
	  */
	 private int nestedOffsetY;
	 
	    public NestedScrollWebView(final Context context, final AttributeSet attrs) {
	        super(context, attrs);
	        initNestedScrolling();
	    }
	 
	    public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyle) {
	        super(context, attrs, defStyle);
	        initNestedScrolling();
	    }
	 
	    private void initNestedScrolling() {
	        childHelper = new NestedScrollingChildHelper(this);
	        setNestedScrollingEnabled(true);
	    }
	    
	    
	    @Override
	    public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed) {
	        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	    }
	 
	    @Override
	    public boolean dispatchNestedPreFling(final float velocityX, final float velocityY) {
	        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	    }
	 
	    @Override
	    public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow) {
	        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	    }
	 
	    @Override
	    public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed,
	            final int dyUnconsumed, final int[] offsetInWindow) {
	        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed,
	        		dyUnconsumed, offsetInWindow);
	    }
	 
	    @Override
	    public boolean hasNestedScrollingParent() {
	        return childHelper.hasNestedScrollingParent(0);
	    }
	 
	    @Override
	    public boolean isNestedScrollingEnabled() {
	        return childHelper.isNestedScrollingEnabled();
	    }
		 
		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			
		// Copied before the offset below is applied; only ACTION_MOVE passes this copy to the
		// WebView.
		final MotionEvent eventCopy = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
	
			boolean returnValue = false;	
			if (action == MotionEvent.ACTION_DOWN) {
		        nestedOffsetY = 0;
		    }
		    int y = (int) event.getY();
		    event.offsetLocation(0, nestedOffsetY);//keep a collection of ACTION_MOVE events consistent regardless of how much offset was caused by a parent 
		    switch (action) {
	             case MotionEvent.ACTION_DOWN:
	                 lastMotionY = y;
					
	                 startNestedScroll(SCROLL_AXIS_VERTICAL);
	                 returnValue = super.onTouchEvent(event);
	                 break;
	             case MotionEvent.ACTION_MOVE:
	            	 int deltaY = lastMotionY - y;
	                   
	                 //call this event first because parent can consume the leftover
	                 if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
	                     // Per the helper's parameter order, scrollOffset receives what the parent
	                     // consumed and scrollConsumed receives the view's shift in the window, so
	                     // the parent's share is removed from deltaY here.
	                     deltaY -= scrollOffset[1];
	                     eventCopy.offsetLocation(0, scrollConsumed[1]);
	                     nestedOffsetY += scrollConsumed[1];
	                 }
	                 int oldY = getScrollY();
	                 lastMotionY = y - scrollConsumed[1];
	                 
	                 //internal webview scroll
	                 int newScrollY = Math.max(0, oldY + deltaY);
	                 // The scroll is clamped at 0. With oldY 0 and deltaY -20, newScrollY is 0,
	                 // dyConsumed is 0, and dyUnconsumed -20 goes to the parent. With oldY 100 and
	                 // deltaY 20, all 20 is consumed.
	                 int dyConsumed = newScrollY - oldY;
	                 int dyUnconsumed = deltaY - dyConsumed;
	                 
	                 // Offers the leftover to the parent after the page has taken its share;
	                 // scrollConsumed again receives the window shift.
	                 if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollConsumed)) {
	                     lastMotionY -= scrollConsumed[1];
	                     eventCopy.offsetLocation(0, scrollConsumed[1]);
	                     nestedOffsetY += scrollConsumed[1];
	                 }
	                 
	                 returnValue = super.onTouchEvent(eventCopy);//fires the webview scroll
	                 break;
	 			case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
	 			case MotionEvent.ACTION_CANCEL:
	             case MotionEvent.ACTION_UP:
						// Extra pointers end nested scrolling just as release and cancel do, so a
						// multi-touch gesture breaks the shared scroll.
						stopNestedScroll();
							returnValue = super.onTouchEvent(event);
							break;
	             default:
	                 break;
	        }
		    // The copy is recycled after every action, not only ACTION_MOVE.
		    eventCopy.recycle();
		    return returnValue;
		}
	    
		@Override
	    public void setNestedScrollingEnabled(final boolean enabled) {
	        childHelper.setNestedScrollingEnabled(enabled);
	    }
	 
	    @Override
	    public boolean startNestedScroll(final int axes) {
	        return childHelper.startNestedScroll(axes, 0);
	    }
	 
	    @Override
	    public void stopNestedScroll() {
	        childHelper.stopNestedScroll(0);
	    }
}
