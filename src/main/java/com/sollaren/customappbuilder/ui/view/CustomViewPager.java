/*
 * A ViewPager that lets a Listener veto swipes by direction. Every touch event is checked both
 * when intercepted and when handled. A down event records its x position, and each move compares
 * the current x with it. A veto makes both methods return false before the pager sees the event.
 */
package com.sollaren.customappbuilder.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager
{
    private Listener listener;
    private float initialXValue;

    public interface Listener
    {
        boolean isSwipeAllowed(boolean direction);
    }

    public CustomViewPager(Context context)
    {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Example: a down at x 300 followed by a move to 250 gives −50, so the listener is passed
     * true. With no listener, every swipe is allowed. Other actions, including up, always pass.
     */
    private boolean isSwipeAllowed(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            initialXValue = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float direction = event.getX() - initialXValue;
            return listener == null || listener.isSwipeAllowed(direction < 0);
        }

        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return isSwipeAllowed(event) && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return isSwipeAllowed(event) && super.onTouchEvent(event);
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }
}
