/*
 * ListView that works with SlideAdapter's shared state: while the adapter's intercepting flag is
 * set, it closes any opened row and swallows DOWN and MOVE events, then clears the flag on UP so
 * the next gesture reaches the list. setAdapter must be called with a SlideAdapter before the
 * first touch reaches this view.
 */
package com.ixvonix.view.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class HorizontalSlideListView extends ListView {
    private SlideAdapter slideAdapter;

    public HorizontalSlideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (slideAdapter.intercepting) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN
                    || ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (slideAdapter.openedItem != null) {
                    slideAdapter.scrollPage(slideAdapter.openedItem, HorizontalScrollView.FOCUS_LEFT);
                    slideAdapter.openedItem = null;
                }
                // Consuming the event without calling super keeps both the list and the row from
                // scrolling for the rest of this gesture.
                return true;
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // The UP event itself is not consumed and still goes on to super.
                slideAdapter.intercepting = false;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        slideAdapter = (SlideAdapter) adapter;
    }
}
