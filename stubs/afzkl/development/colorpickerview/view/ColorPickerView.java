// Stand-in for ColorPickerView's afzkl.development.colorpickerview.view.ColorPickerView (served
// nowhere): a saturation/value square, a hue bar beside it and, when visible, an alpha bar below;
// touching or dragging on them picks the colour and reports it to the OnColorChangedListener.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
    public interface OnColorChangedListener {
        void onColorChanged(int newColor);
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final float drawingOffset = 6 * density;
    private final float huePanelWidth = 30 * density;
    private final float alphaPanelHeight = 20 * density;
    private final float panelSpacing = 10 * density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint trackerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF satValRect = new RectF();
    private final RectF hueRect = new RectF();
    private final RectF alphaRect = new RectF();
    private OnColorChangedListener listener;
    private boolean alphaSliderVisible;
    private int alpha = 0xFF;
    private float hue = 360f, sat, val;
    private RectF touchedPanel;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackerPaint.setStyle(Paint.Style.STROKE);
        trackerPaint.setStrokeWidth(2 * density);
    }

    /** The margin around the panels, where the trackers may reach past them. */
    public float getDrawingOffset() {
        return drawingOffset;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
        requestLayout();
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return Color.HSVToColor(alpha, new float[]{hue, sat, val});
    }

    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        hue = hsv[0];
        sat = hsv[1];
        val = hsv[2];
        invalidate();
        if (callback && listener != null) listener.onColorChanged(getColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float extra = alphaSliderVisible ? panelSpacing + alphaPanelHeight : 0;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(260 * density) : MeasureSpec.getSize(widthMeasureSpec);
        float square = width - getPaddingLeft() - getPaddingRight() - 2 * drawingOffset - panelSpacing - huePanelWidth;
        int height = Math.round(square + extra + 2 * drawingOffset + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        float left = getPaddingLeft() + drawingOffset, top = getPaddingTop() + drawingOffset;
        float right = w - getPaddingRight() - drawingOffset, bottom = h - getPaddingBottom() - drawingOffset;
        float extra = alphaSliderVisible ? panelSpacing + alphaPanelHeight : 0;
        satValRect.set(left, top, right - huePanelWidth - panelSpacing, bottom - extra);
        hueRect.set(right - huePanelWidth, top, right, bottom - extra);
        alphaRect.set(left, bottom - alphaPanelHeight, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pure = Color.HSVToColor(new float[]{hue, 1f, 1f});
        paint.setShader(new LinearGradient(satValRect.left, 0, satValRect.right, 0, Color.WHITE, pure, Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);
        paint.setShader(new LinearGradient(0, satValRect.top, 0, satValRect.bottom, 0x00000000, Color.BLACK, Shader.TileMode.CLAMP));
        canvas.drawRect(satValRect, paint);

        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[]{360f - i * 60f, 1f, 1f});
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);

        float x = satValRect.left + sat * satValRect.width(), y = satValRect.top + (1f - val) * satValRect.height();
        trackerPaint.setColor(val > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, drawingOffset - density, trackerPaint);
        float hueY = hueRect.top + (360f - hue) / 360f * hueRect.height();
        trackerPaint.setColor(Color.DKGRAY);
        canvas.drawRect(hueRect.left - density, hueY - 2 * density, hueRect.right + density, hueY + 2 * density, trackerPaint);

        if (alphaSliderVisible) {
            int opaque = Color.HSVToColor(new float[]{hue, sat, val});
            paint.setShader(null);
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(alphaRect, paint);
            paint.setShader(new LinearGradient(alphaRect.left, 0, alphaRect.right, 0, opaque & 0x00FFFFFF, opaque, Shader.TileMode.CLAMP));
            canvas.drawRect(alphaRect, paint);
            float alphaX = alphaRect.left + alpha / 255f * alphaRect.width();
            canvas.drawRect(alphaX - 2 * density, alphaRect.top - density, alphaX + 2 * density, alphaRect.bottom + density, trackerPaint);
        }
        paint.setShader(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedPanel = near(satValRect, x, y) ? satValRect : near(hueRect, x, y) ? hueRect
                        : alphaSliderVisible && near(alphaRect, x, y) ? alphaRect : null;
                if (touchedPanel == null) return false;
                getParent().requestDisallowInterceptTouchEvent(true);
            case MotionEvent.ACTION_MOVE:
                if (touchedPanel == null) return false;
                float fx = clamp((x - touchedPanel.left) / touchedPanel.width());
                float fy = clamp((y - touchedPanel.top) / touchedPanel.height());
                if (touchedPanel == satValRect) {
                    sat = fx;
                    val = 1f - fy;
                } else if (touchedPanel == hueRect) {
                    hue = 360f - fy * 360f;
                } else {
                    alpha = Math.round(fx * 255);
                }
                invalidate();
                if (listener != null) listener.onColorChanged(getColor());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchedPanel = null;
                return true;
        }
        return false;
    }

    private boolean near(RectF rect, float x, float y) {
        return x >= rect.left - drawingOffset && x <= rect.right + drawingOffset && y >= rect.top - drawingOffset && y <= rect.bottom + drawingOffset;
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
