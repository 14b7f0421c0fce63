// Stand-in for ColorPickerView's afzkl.development.colorpickerview.view.ColorPanelView (served
// nowhere): a framed rectangle filled with its colour.
package afzkl.development.colorpickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View {
    private final Paint paint = new Paint();
    private final float border = getResources().getDisplayMetrics().density;
    private int color = 0xFF000000;

    public ColorPanelView(Context context) {
        super(context);
    }

    public ColorPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(0xFF6E6E6E);
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), paint);
        paint.setColor(color);
        canvas.drawRect(getPaddingLeft() + border, getPaddingTop() + border,
                getWidth() - getPaddingRight() - border, getHeight() - getPaddingBottom() - border, paint);
    }
}
