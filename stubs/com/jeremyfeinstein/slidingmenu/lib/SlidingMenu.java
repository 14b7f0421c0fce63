// Stand-in for SlidingMenu's com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (served nowhere): holds
// a menu view behind the content view of an activity; dragging the content to the right (or
// showMenu/toggle) slides it aside to reveal the menu, and back again; tells its open/close
// listeners. Only the LEFT mode is drawn.
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class SlidingMenu extends RelativeLayout {
    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int LEFT = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final Paint fadePaint = new Paint();
    private final Map<View, Boolean> ignoredViews = new HashMap<>();
    private final int touchSlop;
    private final int minFlingVelocity;
    private View menu;
    private View content;
    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int marginThreshold;
    private int behindOffset;
    private int behindWidth = -1;
    private boolean slidingEnabled = true;
    private boolean fadeEnabled;
    private float fadeDegree;
    private boolean contentFadeEnabled;
    private float contentFadeDegree;
    private int contentFadeColor = Color.BLACK;
    private Drawable innerShadow;
    private Drawable outerShadow;
    private int innerShadowWidth;
    private int outerShadowWidth;
    private CanvasTransformer canvasTransformer;
    private OnOpenListener openListener;
    private boolean menuShowing;
    private float openFraction;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downX, downY, downFraction;
    private boolean canDrag, dragging, touchOnContent;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setVisibility(INVISIBLE);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        marginThreshold = Math.round(48 * getResources().getDisplayMetrics().density);
    }

    /** Puts this menu in the activity: around the whole window, or around the content view only. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = slideStyle == SLIDING_WINDOW
                ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        View child = parent.getChildAt(0);
        if (child != null) {
            parent.removeView(child);
            if (child.getBackground() == null) {
                TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
                child.setBackgroundResource(a.getResourceId(0, 0));
                a.recycle();
            }
        }
        parent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContent(child);
    }

    public void setContent(View view) {
        above.removeAllViews();
        content = view;
        if (view != null) above.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return content;
    }

    public void setMenu(View view) {
        behind.removeAllViews();
        menu = view;
        behind.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(int layoutId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutId, behind, false));
    }

    public View getMenu() {
        return menu;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setTouchmodeMarginThreshold(int threshold) {
        marginThreshold = threshold;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setFadeEnabled(boolean enabled) {
        fadeEnabled = enabled;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    public void setContentFadeEnabled(boolean enabled) {
        contentFadeEnabled = enabled;
    }

    public void setContentFadeDegree(float degree) {
        contentFadeDegree = degree;
    }

    public void setContentFadeColor(int color) {
        contentFadeColor = color;
    }

    public void setInnerShadowDrawable(int resId) {
        innerShadow = getContext().getDrawable(resId);
    }

    public void setInnerShadowWidth(int width) {
        innerShadowWidth = width;
    }

    public void setOuterShadowDrawable(int resId) {
        outerShadow = getContext().getDrawable(resId);
    }

    public void setOuterShadowWidth(int width) {
        outerShadowWidth = width;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        canvasTransformer = transformer;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    /** Touches inside view never start a drag of the content; with onlyWhenShown, only while it is shown. */
    public void addIgnoredView(View view, boolean onlyWhenShown) {
        ignoredViews.put(view, onlyWhenShown);
    }

    public void removeIgnoredView(View view) {
        ignoredViews.remove(view);
    }

    public boolean isMenuOpen() {
        return isMenuShowing();
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu(boolean animate) {
        boolean wasShowing = menuShowing;
        menuShowing = true;
        slideTo(1f, animate);
        if (!wasShowing && openListener != null) openListener.onOpen();
    }

    public void showContent(boolean animate) {
        menuShowing = false;
        slideTo(0f, animate);
    }

    public void toggle(boolean animate) {
        if (menuShowing) showContent(animate);
        else showMenu(animate);
    }

    private int menuWidth(int width) {
        return behindWidth >= 0 ? Math.min(behindWidth, width) : Math.max(0, width - behindOffset);
    }

    private int menuWidth() {
        return menuWidth(getWidth());
    }

    private float contentLeft() {
        return above.getLeft() + above.getTranslationX();
    }

    private void slideTo(float target, boolean animate) {
        if (animator != null) animator.cancel();
        if (!animate || !isLaidOut()) {
            setOpenFraction(target);
            return;
        }
        animator = ValueAnimator.ofFloat(openFraction, target).setDuration(250);
        animator.addUpdateListener(a -> setOpenFraction((Float) a.getAnimatedValue()));
        animator.start();
    }

    private void setOpenFraction(float fraction) {
        openFraction = Math.max(0f, Math.min(1f, fraction));
        above.setTranslationX(openFraction * menuWidth());
        behind.setVisibility(openFraction > 0f ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        behind.getLayoutParams().width = menuWidth(MeasureSpec.getSize(widthMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        above.setTranslationX(openFraction * menuWidth());
    }

    private boolean inIgnoredView(MotionEvent event) {
        int[] origin = new int[2];
        getLocationInWindow(origin);
        float x = origin[0] + event.getX(), y = origin[1] + event.getY();
        int[] location = new int[2];
        for (Map.Entry<View, Boolean> entry : ignoredViews.entrySet()) {
            View view = entry.getKey();
            if (entry.getValue() && !view.isShown()) continue;
            view.getLocationInWindow(location);
            if (x >= location[0] && x < location[0] + view.getWidth() && y >= location[1] && y < location[1] + view.getHeight()) return true;
        }
        return false;
    }

    private boolean startsDrag(MotionEvent event) {
        float dx = event.getX() - downX, dy = event.getY() - downY;
        return Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && (menuShowing || dx > 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!slidingEnabled) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) animator.cancel();
                downX = event.getX();
                downY = event.getY();
                downFraction = openFraction;
                dragging = false;
                touchOnContent = menuShowing && downX >= contentLeft();
                canDrag = menuShowing ? touchOnContent
                        : touchModeAbove != TOUCHMODE_NONE && (touchModeAbove == TOUCHMODE_FULLSCREEN || downX <= marginThreshold) && !inIgnoredView(event);
                // With the menu open, the content only takes touches that close it.
                return touchOnContent;
            case MotionEvent.ACTION_MOVE:
                if (canDrag && startsDrag(event)) {
                    dragging = true;
                    return true;
                }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!slidingEnabled || !canDrag && !touchOnContent) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && canDrag && startsDrag(event)) dragging = true;
                if (dragging && menuWidth() > 0) setOpenFraction(downFraction + (event.getX() - downX) / menuWidth());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                boolean open = dragging
                        ? (Math.abs(velocity) > minFlingVelocity ? velocity > 0 : openFraction > 0.5f)
                        : !touchOnContent && menuShowing;
                dragging = false;
                if (open) showMenu(true);
                else showContent(true);
                break;
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == behind) {
            int save = canvas.save();
            if (canvasTransformer != null) canvasTransformer.transformCanvas(canvas, openFraction);
            boolean more = super.drawChild(canvas, child, drawingTime);
            canvas.restoreToCount(save);
            if (fadeEnabled) fill(canvas, Color.BLACK, fadeDegree * (1f - openFraction), behind.getLeft(), behind.getRight());
            return more;
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == above && openFraction > 0f) {
            int left = Math.round(contentLeft());
            if (contentFadeEnabled) fill(canvas, contentFadeColor, contentFadeDegree * openFraction, left, left + above.getWidth());
            if (innerShadow != null) {
                innerShadow.setBounds(left - innerShadowWidth, 0, left, getHeight());
                innerShadow.draw(canvas);
            }
            if (outerShadow != null) {
                outerShadow.setBounds(left, 0, left + outerShadowWidth, getHeight());
                outerShadow.draw(canvas);
            }
        }
        return more;
    }

    private void fill(Canvas canvas, int color, float amount, float left, float right) {
        fadePaint.setColor(color);
        fadePaint.setAlpha(Math.round(Color.alpha(color) * Math.max(0f, Math.min(1f, amount))));
        canvas.drawRect(left, 0, right, getHeight(), fadePaint);
    }
}
