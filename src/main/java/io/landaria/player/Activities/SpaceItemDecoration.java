/*
 * Adds gaps between grid cells. Every row except the first gets space above it, and with two or
 * more columns each cell gets half the space on the sides that face a neighbor.
 */
package io.landaria.player.Activities;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    private final int spanCount;

    public SpaceItemDecoration(int space, int spanCount) {
        this.space = space;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // For spanCount 3 and space 10, position 4 is row 1, column 1, so it gets top 10 and, as a
        // middle column, left 5 and right 5. Position 0 gets only right 5.
        int row = position / spanCount;
        if (row != 0) {
            outRect.top = space;
        }

        if (this.spanCount >= 2) {
            int column = position % this.spanCount;
            if (column == 0) {
                outRect.right = space / 2;
            }

            if (column == this.spanCount - 1) {
                outRect.left = space / 2;
            }

            int ss = spanCount;
            if (ss >= 3 && column > 0 && column < ss - 1) {
                outRect.right = space / 2;
                outRect.left = space / 2;
            }
        }

    }


}
