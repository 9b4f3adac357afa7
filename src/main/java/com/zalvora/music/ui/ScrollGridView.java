package com.zalvora.music.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that wraps its content and disables its own scrolling.
 */
public class ScrollGridView extends GridView {
    public ScrollGridView(Context context) { super(context); }
    public ScrollGridView(Context context, AttributeSet attrs) { super(context, attrs); }
    public ScrollGridView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Create a measure spec with very large height to allow it to expand
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
