/*
 * Draws a themed divider below each item the RecyclerView's layout manager currently holds and
 * reserves space for it. The constructor reads the theme's listDivider drawable once.
 * getItemOffsets adds that drawable's intrinsic height below every item, and onDraw paints the
 * divider into that gap, inset on both sides by the alarm_item_divider_padding dimension.
 */
package com.nordetra.nightclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.nordetra.nightclock.free.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    /**
     * Default divider will be used
     */
    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int paddingLeft = parent.getResources().getDimensionPixelOffset(R.dimen.alarm_item_divider_padding);
        final int left = paddingLeft;
        final int right = parent.getWidth() - paddingLeft;

        final RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        final int childCount = layoutManager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);

            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // Adding the child's translationY and copying its alpha makes the divider move and
            // fade with the item while it animates. Example: bottom 200, translationY 10.4 and
            // bottomMargin 0 give topInt 210; with a 2px divider, bottom is 212, and a child alpha
            // of 0.5 becomes round(127.5) = 128.
            final float translationY = child.getTranslationY();
            final float top = child.getBottom() + translationY;
            final int topInt = Math.round(top + params.bottomMargin);
            final int bottom = topInt + divider.getIntrinsicHeight();

            divider.setBounds(left, topInt, right, bottom);
            divider.setAlpha(Math.round(child.getAlpha() * 255));
            divider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }
}
