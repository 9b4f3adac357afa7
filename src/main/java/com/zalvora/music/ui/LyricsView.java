/*
 * Shows timed lyrics, centred on the line whose timestamp was last reached, with a slide animation
 * and optional edge fading. Each lyric is laid out twice, as a normal and a larger highlight
 * StaticLayout, sized to the padded width; the layouts are rebuilt on size, gravity, text size or
 * spacing changes. setCurrentTimeMs finds the current line by binary search and, on a one-line
 * step, sets animOffset to the height of the line passed. onDraw then shrinks that offset each
 * frame while drawing the current line, the lines below it and, in scrolling mode, the lines
 * above. A fast vertical fling is forwarded to the song switch listener.
 */
package com.zalvora.music.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.zalvora.music.lyrics.LyricsLine;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom LyricsView with fluid scrolling animation and focus scrolling.
 */
public class LyricsView extends View {

    /**
     * Used for every line except the current one; its text size also sets lineHeight.
     */
    private final TextPaint normalTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Used only for the current line, at 1.1 times the normal text size.
     */
    private final TextPaint highlightTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private GestureDetector gestureDetector;

    public interface OnSongSwitchListener {
        void onNext();
        void onPrev();
    }

    private OnSongSwitchListener switchListener;

    public void setOnSongSwitchListener(OnSongSwitchListener listener) {
        this.switchListener = listener;
    }

    /**
     * Internal class to hold pre-calculated line data.
     */
    private static class DisplayLine {
        /**
         * Only the layouts and heights below are read when drawing.
         */
        LyricsLine originalLine;
        StaticLayout staticLayoutNormal;
        StaticLayout staticLayoutHighlight;
        /**
         * Heights are the wrapped line count times lineHeight, not the layout's own text height.
         * For example, a two-line wrap with lineHeight 57.6 gives 115.2.
         */
        float heightNormal;
        float heightHighlight;

        DisplayLine(LyricsLine line) {
            this.originalLine = line;
        }
    }

    /**
     * Must be sorted by ascending timestampMs for currentIndex to work.
     */
    private List<LyricsLine> lines = new ArrayList<>();
    /**
     * Holds one entry per lyric in the same order, so an index into lines is also an index here.
     * It stays empty while the view has no width.
     */
    private List<DisplayLine> displayLines = new ArrayList<>();
    private int offsetMs = 0;
    private int currentTimeMs = 0;
    
    private int gravity = Gravity.CENTER;
    private int maxLines = -1; // -1 means unlimited
    private float lineHeight;
    private float lineSpacingMultiplier = 1.0f;
    
    /**
     * Holds -1 until a current line has been recorded; setLyrics resets it so the first line after
     * a load does not animate.
     */
    private int lastIndex = -1;
    // Animation offset that decays toward 0 after a line change
    private float animOffset = 0f;

    private Shader maskShader;
    private Paint maskPaint;
    /**
     * When true, the fade mask is used in unlimited mode or when maxLines is at least 5.
     */
    private boolean enableGradient = true;


    public LyricsView(Context context) {
        super(context);
        init(context);
    }

    public LyricsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LyricsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // scaledDensity follows the user's font scale. For example, 16 at scale 2 gives a text
        // size of 32 px.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        float defaultTextSize = 16 * density;

        normalTextPaint.setTextSize(defaultTextSize);
        normalTextPaint.setColor(0x80FFFFFF); // Semi-transparent white
        
        highlightTextPaint.setTextSize(defaultTextSize * 1.1f);
        highlightTextPaint.setColor(Color.WHITE); // Solid white for highlight

        maskPaint = new Paint();
        // DST_IN keeps what is already drawn in the layer, multiplied by the mask's alpha, so the
        // gradient fades the lyrics rather than painting over them.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        
        updateLineHeight();

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (switchListener == null) return false;
                
                // Velocity is in pixels per second. A negative Y value means the finger moved up.
                if (velocityY < -1500) { // Fling Up -> Next
                    switchListener.onNext();
                    return true;
                } else if (velocityY > 1500) { // Fling Down -> Prev
                    switchListener.onPrev();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events the detector does not consume fall through to the normal View handling.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
        // The alignment is baked into each StaticLayout, so the layouts must be rebuilt.
        rebuildDisplayLines();
        invalidate();
    }

    public void setMaxLines(int maxLines) {
        // The layouts do not depend on maxLines, so a redraw is enough.
        this.maxLines = maxLines;
        invalidate();
    }

    public void setColors(int normalColor, int highlightColor) {
        // The layouts draw with these same paint objects, so a new color only needs a redraw.
        normalTextPaint.setColor(normalColor);
        highlightTextPaint.setColor(highlightColor);
        invalidate();
    }

    public void setTextSize(float size) {
        float density = getContext().getResources().getDisplayMetrics().scaledDensity;
        float finalSize = size * density;
        normalTextPaint.setTextSize(finalSize);
        highlightTextPaint.setTextSize(finalSize * 1.1f);
        updateLineHeight();
        rebuildDisplayLines();
        invalidate();
    }

    public void setLineSpacingMultiplier(float multiplier) {
        this.lineSpacingMultiplier = multiplier;
        updateLineHeight();
        rebuildDisplayLines();
        invalidate();
    }
    
    // 更新行高，基于文字大小乘以倍数
    private void updateLineHeight() {
        // For example, text size 32 with multiplier 1 gives 57.6 px per wrapped line.
        this.lineHeight = normalTextPaint.getTextSize() * 1.8f * lineSpacingMultiplier;
    }

    public void setLyrics(List<LyricsLine> lyricLines, int offsetMs) {
        // A null list becomes empty, so currentIndex returns -1 and nothing is drawn.
        this.lines = lyricLines != null ? lyricLines : new ArrayList<>();
        this.offsetMs = offsetMs;
        this.lastIndex = -1;
        this.animOffset = 0f;
        rebuildDisplayLines();
        invalidate();
    }

    /**
     * Does nothing until the view has a positive inner width. Lyrics set before layout are built
     * later by onSizeChanged.
     */
    private void rebuildDisplayLines() {
        displayLines.clear();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0 || lines == null) return;
        // Each wrapped line is centred within the layout unless the gravity is left.
        Layout.Alignment align = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT
                ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_CENTER;

        for (LyricsLine line : lines) {
            DisplayLine dl = new DisplayLine(line);
            
            // Pre-calculate normal layout with lineHeight
            dl.staticLayoutNormal = new StaticLayout(line.text, normalTextPaint, width, 
                align, 1.0f, 0, false);
            dl.heightNormal = dl.staticLayoutNormal.getLineCount() * lineHeight;

            // Pre-calculate highlight layout with lineHeight
            dl.staticLayoutHighlight = new StaticLayout(line.text, highlightTextPaint, width, 
                align, 1.0f, 0, false);
            dl.heightHighlight = dl.staticLayoutHighlight.getLineCount() * lineHeight;

            displayLines.add(dl);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layouts wrap to the new width.
        rebuildDisplayLines();

        if (h > 0) {
            // Create vertical shader mask: 
            // Transparent -> Faint -> Opaque -> Opaque -> Faint -> Transparent
            maskShader = new LinearGradient(0, 0, 0, h,
                    new int[]{0x00000000, 0x20000000, 0xFF000000, 0xFF000000, 0x20000000, 0x00000000},
                    new float[]{0.0f, 0.1f, 0.3f, 0.7f, 0.9f, 1.0f},
                    Shader.TileMode.CLAMP);
            // The gradient spans the full height: transparent at the edges, faint at 10% and 90%,
            // and fully opaque from 30% to 70%.
            maskPaint.setShader(maskShader);
        }
    }

    public void setCurrentTimeMs(int timeMs) {
        this.currentTimeMs = timeMs;
        int index = currentIndex();
        
        // The offset is set only when the line changes. The size checks skip the animation while
        // displayLines has not been built yet.
        if (index != lastIndex && index != -1) {
            if (lastIndex != -1 && index < displayLines.size() && lastIndex < displayLines.size()) {
                // Determine jump size and direction
                if (index == lastIndex + 1) {
                    // Next: Start lower by the height of the line that just finished
                    animOffset += displayLines.get(lastIndex).heightHighlight;
                } else if (index == lastIndex - 1) {
                    // Prev: Start higher by the height of the line that is coming back
                    animOffset -= displayLines.get(index).heightNormal;
                } else {
                    // Random jump (seek): reset logic
                    animOffset = 0;
                }
            }
            lastIndex = index;
        }
        invalidate();
    }

    // Binary search for the last line whose timestamp is not after the current time
    private int currentIndex() {
        // This requires lines sorted by ascending timestampMs. It returns 0 when the target
        // precedes the first timestamp. A positive offset shows lines sooner, as PlaybackService
        // reads it. Example: timestamps 0, 5000, 9000 with time 7000 and offset 2000 give target
        // 9000 and index 2.
        if (lines.isEmpty()) return -1;
        int target = currentTimeMs + offsetMs;
        int high = lines.size() - 1;
        int low = 0;
        int idx = 0;
        while (low <= high) {
            // The unsigned shift halves the sum without overflowing into a negative index.
            int mid = (low + high) >>> 1;
            if (lines.get(mid).timestampMs <= target) {
                idx = mid;
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return idx;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (displayLines.isEmpty()) return;

        int layerId = -1;
        // saveLayer draws the lyrics into an offscreen buffer so the DST_IN mask affects only them
        // and not the window behind.
        boolean useMask = enableGradient && (maxLines <= 0 || maxLines >= 5);
        if (useMask) {
            layerId = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        }

        // 1. Animate current animation offset back to 0
        if (Math.abs(animOffset) > 0.5f) {
            // Each frame multiplies the offset by 0.85 and schedules another frame. An offset of
            // 57.6 falls below 0.5 after about 30 frames.
            animOffset *= 0.85f; // Dampening factor
            invalidate();
        } else {
            // Snapping to zero ends the chain of invalidate calls.
            animOffset = 0f;
        }

        int currentIndex = currentIndex();
        int width = getWidth();
        int height = getHeight();
        boolean isLeft = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
        float x = getPaddingLeft();

        // Crowded mode applies when 1 to 4 lines are allowed or the view is shorter than four line
        // heights, for example under 230.4 px at lineHeight 57.6. It draws from the top with no
        // animation and no earlier lines.
        boolean isCrowded = (maxLines > 0 && maxLines < 5) || (getHeight() < lineHeight * 4);

        float startY;
        if (isCrowded) {
            if (maxLines == 1) {
                Paint.FontMetrics fontMetrics = highlightTextPaint.getFontMetrics();
                startY = (height / 2f) - (fontMetrics.descent + fontMetrics.ascent) / 2f;
            } else {
                startY = lineHeight; 
            }
        } else {
            startY = (height / 2f) + animOffset;
        }
        
        if (currentIndex >= 0 && currentIndex < displayLines.size()) {
            int maxVisible = maxLines > 0 ? maxLines : Integer.MAX_VALUE;

            for (int i = currentIndex; i < displayLines.size() && maxVisible > 0; i++) {
                if (!isCrowded && startY > height) break;
                canvas.save();
            }
        }

        // Clamps the index so the get call below stays within displayLines.
        if (currentIndex < 0) currentIndex = 0;
        if (currentIndex >= displayLines.size()) currentIndex = displayLines.size() - 1;

        // Focus Scrolling logic: current line is vertically centered, shifted by animOffset
        float focusY = (height - displayLines.get(currentIndex).heightHighlight) / 2f;
        if (isCrowded) {
            // With a single line the block stays centred; with 2 to 4 lines it starts at the top.
            if (maxLines != 1) focusY = 0f;
        } else {
            focusY += animOffset;
        }

        // Render current and upcoming lines (down)
        int maxVisible = maxLines > 0 ? maxLines : Integer.MAX_VALUE;
        float drawY = focusY;
        int count = 0;
        // Drawing stops at the end of the list, at maxLines, or once a line would start below the
        // view.
        for (int i = currentIndex; i < displayLines.size() && count < maxVisible && !(drawY > height); i++) {
            DisplayLine dl = displayLines.get(i);
            boolean isCurrent = (i == currentIndex);
            StaticLayout layout = isCurrent ? dl.staticLayoutHighlight : dl.staticLayoutNormal;
            float h = isCurrent ? dl.heightHighlight : dl.heightNormal;

            canvas.save();
            // Layouts are as wide as the padded area, so centring uses the view width. For
            // example, width 1080 and layout width 1000 give x = 40, the same as a left padding of
            // 40.
            float finalX = isLeft ? x : (width - layout.getWidth()) / 2f;
            canvas.translate(finalX, drawY);
            layout.draw(canvas);
            canvas.restore();

            // The current line advances by its highlight height and the others by their normal
            // height.
            drawY += h;
            count++;
        }

        // Render previous lines (Up) - Only in scrolling mode
        if (!isCrowded) {
            float topDrawY = focusY;
            int drawn = 0;
            // Walks upward from the current line. The line that crosses the top edge is still
            // drawn, and the loop stops before drawing the next one.
            for (int i = currentIndex - 1; i >= 0 && !(topDrawY < 0f); i--) {
                DisplayLine dl = displayLines.get(i);
                StaticLayout layout = dl.staticLayoutNormal;
                float h = dl.heightNormal;
                
                // Each earlier line is placed so that its bottom meets the top of the line below
                // it.
                topDrawY -= h;

                canvas.save();
                float finalX = isLeft ? x : (width - layout.getWidth()) / 2f;
                canvas.translate(finalX, topDrawY);
                layout.draw(canvas);
                canvas.restore();

                if (++drawn > 20 && topDrawY < -h) break;
            }
        }

        if (useMask && layerId != -1) {
            // The mask only takes effect through the layer saved at the start of onDraw.
            // restoreToCount then composites the faded result onto the canvas.
            canvas.drawRect(0, 0, width, height, maskPaint);
            canvas.restoreToCount(layerId);
        }
    }
}
