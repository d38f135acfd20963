/*
 * Adds a fixed gap under every RecyclerView row, the last included, and sets no other offset.
 */
package misavia.com.aeps_lib;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves the given number of pixels below each row.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Gap in pixels, fixed at construction.
     */
    private final int space;

    public DividerItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.bottom = space;
    }
}
