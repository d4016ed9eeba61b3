/*
 * Reserves a gap after each RecyclerView child and paints the theme's list divider into it.
 * getItemOffsets opens the gap and onDraw fills it, and both size it from the same intrinsic
 * height or width of the drawable. Any value other than HORIZONTAL or VERTICAL is rejected when
 * the object is built.
 */
package com.ixvonix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a line of the theme's listDivider drawable after each child of a RecyclerView, below it
 * for a vertical list and to its right for a horizontal one.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Holds a single attribute, so the constructor reads the drawable at index 0.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    // LinearLayoutManager.HORIZONTAL: 水平列表, LinearLayoutManager.VERTICAL: 垂直列表
    private int orientation;

    public DividerItemDecoration(Context context, int orientation) {
        // Resolves the attribute against the context's theme; the TypedArray is recycled right
        // after the one read, so it must not be used after that.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        a.recycle();
        setOrientation(orientation);
    }



    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than VERTICAL takes the horizontal branch, but setOrientation only
        // lets HORIZONTAL or VERTICAL through.
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                  RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Only the bottom edge gets an inset, equal to the drawable's height, so a 2 px
            // divider pushes each following item down by 2 px and drawVertical paints exactly into
            // that gap.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    private void setOrientation(int orientation) {
        // Other values are refused here, so the constructor throws on them and no half-built
        // decoration is left behind.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    private void drawVertical(Canvas c, RecyclerView parent) {
        // The line spans the parent's width inside its padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Anchors to the child's drawn position, including margin and any translation, so the
            // line follows animated items: bottom 100, margin 4 and translationY 10.4 (rounded to
            // 10) give top 114 and, for a 2 px drawable, bottom 116.
            final int top = child.getBottom() + params.bottomMargin +
                    Math.round(ViewCompat.getTranslationY(child));
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }

    private void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Mirrors the vertical case on the x axis: right edge plus right margin plus rounded
            // translationX, with the width taken from the drawable's intrinsic width.
            final int left = child.getRight() + params.rightMargin +
                    Math.round(ViewCompat.getTranslationX(child));
            final int right = left + divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
