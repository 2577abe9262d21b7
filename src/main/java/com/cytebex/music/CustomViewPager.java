/*
 * Pager whose swiping can be switched off: while pagingEnabled is false it neither intercepts nor
 * handles touches, so they are left to its children or to the views above it. Children are not
 * clipped, so they can draw past the pager's bounds.
 */
package com.cytebex.music;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

  // When set, a touch disables paging and hides the side bar instead of
  // scrolling the pager
  public boolean lockPagingOnTouch = false;

  public boolean pagingEnabled = true;

  public CustomViewPager(Context context) {
    super(context);
    this.setClipChildren(false);
  }

  public CustomViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.setClipChildren(false);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // The touch is consumed and pagingEnabled is cleared, so interception also stays off until
    // setPagingEnabled(true) is called.
    if (lockPagingOnTouch) {
      pagingEnabled = false;
      MainActivity.instance.hideSideBar();
      return true;
    }

    if (pagingEnabled) {
      return super.onTouchEvent(ev);
    }
    return false;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (pagingEnabled) {
      return super .onInterceptTouchEvent(ev);
    }
    return false;
  }

  public void setPagingEnabled(boolean setting) {
    pagingEnabled = setting;
  }

}
