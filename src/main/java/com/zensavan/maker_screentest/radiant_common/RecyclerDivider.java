/*
 * Reserves a strip below every RecyclerView item and paints a rectangle into it. The color is
 * resolved once from a resource in the constructor. getItemOffsets makes the room and onDraw fills
 * it for each attached child, so the two must agree on height.
 */
package com.zensavan.maker_screentest.radiant_common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A line under every row.
 */
public class RecyclerDivider extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int inset;
    private final int height;

    /**
     * inset: px left free before the line starts; height: the line's thickness in px.
     */
    public RecyclerDivider(Context context, int inset, int height, int colorRes) {
        this.inset = inset;
        this.height = height;
        paint.setColor(ContextCompat.getColor(context, colorRes));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom is offset, so every row gets the gap, including the last one.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // The line starts at the left padding plus inset. For example, padding 16 and inset 56
        // start it at x = 72, and it runs to the right padding edge.
        int left = parent.getPaddingLeft() + inset;
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            // Each child's bottom is where its reserved offset begins. onDraw paints beneath the
            // item views and only for children currently attached.
            int top = parent.getChildAt(i).getBottom();
            canvas.drawRect(left, top, right, top + height, paint);
        }
    }
}
