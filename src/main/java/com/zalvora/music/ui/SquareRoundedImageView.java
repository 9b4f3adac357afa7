package com.zalvora.music.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.zalvora.music.R;

/**
 * An ImageView that enforces a 1:1 aspect ratio and applies a rounded corner
 * outline using the platform View outline API.
 */
public class SquareRoundedImageView extends ImageView {

    /**
     * This value is in pixels. setRadius takes dp and converts it.
     */
    private int radius; // in pixels

    public SquareRoundedImageView(Context context) {
        super(context);
        init(context, null);
    }

    public SquareRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SquareRoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        // For example, density 2.75 gives 11 px, because the cast truncates.
        radius = (int) (4 * density); // default 4dp

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareRoundedImageView);
            // The cornerRadius attribute, when set, overrides the 4 dp default.
            radius = a.getDimensionPixelSize(R.styleable.SquareRoundedImageView_cornerRadius, radius);
            a.recycle();
        }

        // Use ViewOutlineProvider for rounded clipping.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Provide rounded outline using current view size.
                int left = 0;
                int top = 0;
                int right = view.getWidth();
                int bottom = view.getHeight();
                // The outline covers the full view bounds, padding included. radius is read on
                // each call, so a change shows only after invalidateOutline.
                outline.setRoundRect(left, top, right, bottom, radius);
            }
        });
        // Without clipToOutline the outline would only shape shadows, not clip the image.
        setClipToOutline(true);
    }

    public void setRadius(int dp) {
        radius = (int) (dp * getContext().getResources().getDisplayMetrics().density);
        // Trigger an outline invalidation so corners update.
        invalidateOutline();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Call super to let ImageView compute its content-based size first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int measuredW = getMeasuredWidth();
        final int measuredH = getMeasuredHeight();
        if (measuredW <= 0 || measuredH <= 0) {
            // Let the ImageView decide when sizes are not yet computed.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
            return;
        }

        // For example, a measured 300x200 becomes 200x200.
        int targetSize = Math.min(measuredW, measuredH);

        // If only width is EXACTLY, keep the measured width.
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        if (wMode == MeasureSpec.EXACTLY && hMode != MeasureSpec.EXACTLY) {
            // With width exact and height not, the square follows the width even if it is taller
            // than the measured height.
            targetSize = measuredW;
        } else if (wMode == MeasureSpec.EXACTLY && hMode == MeasureSpec.EXACTLY) {
            // both exact — keep smallest to fit inside parent's bounds
            targetSize = Math.min(measuredW, measuredH);
        }

        // Final square measurement
        setMeasuredDimension(targetSize, targetSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Ensure the outline is recalculated for the new size.
        invalidateOutline();
    }
}
