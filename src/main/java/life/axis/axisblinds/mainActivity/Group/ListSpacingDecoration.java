package life.axis.axisblinds.mainActivity.Group;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Class to manage margins between the rows of a list
 */

public class ListSpacingDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public ListSpacingDecoration(int spacing) {
            space = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.top = space;
        }
    }
