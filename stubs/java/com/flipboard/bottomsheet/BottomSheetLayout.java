package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for Flipboard's BottomSheetLayout (not served by the registries the build uses): shows
 * one sheet view at the bottom, over the content.
 */
public class BottomSheetLayout extends FrameLayout {
    private View sheet;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isSheetShowing() {
        return sheet != null;
    }

    public void showWithSheetView(View view) {
        dismissSheet();
        sheet = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void dismissSheet() {
        removeView(sheet);
        sheet = null;
    }
}
