/*
 * Gives every item a top gap and a left gap of the configured size, and adds a right gap for odd
 * layout positions.
 */
package life.axis.axisblinds.mainActivity.Device;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Class to manage margins between child views
 */

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public GridSpacingDecoration(int spacing) {
            space = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int pos = parent.getChildLayoutPosition(view);

            // Parity comes from the layout position. With space 8, position 0 gets left 8 and
            // position 1 gets left 8 and right 8. A view reporting -1 counts as odd.
            if (pos % 2 != 0) {
                outRect.left = space;
                outRect.right = space;
            } else {
                outRect.left = space;
            }
            outRect.top = space;
        }
    }
