/*
 * Tracks the bottom edge of the window's visible area through a transparent popup that has zero
 * width and full height. The constructor builds the popup and attaches a global layout listener.
 * That listener reads the visible display frame and passes its bottom to the listener whenever the
 * value changes. show attaches the popup to the activity's content view, and clearListener drops
 * the callback and dismisses the popup.
 */
package io.landaria.player.Fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import kotlin.jvm.functions.Function1;

public final class KeyboardHeightPopup extends PopupWindow {

    private final Activity activity;
    private final View contentView;
    private Function1<? super Integer, kotlin.Unit> listener;
    private View anchorView;
    private int visibleBottom;

    public KeyboardHeightPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        contentView = createContentLayout();
        setContentView(contentView);
        // ADJUST_RESIZE makes the popup's window shrink when the keyboard opens. That shrinking is
        // what moves the visible frame's bottom that the layout listener reports.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        anchorView = this.activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering any content, while the full height lets it
        // follow the resize.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // reports the bottom of the visible window frame whenever it changes
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                Rect rect = new Rect();
                contentView.getWindowVisibleDisplayFrame(rect);
                int bottom = rect.bottom;
                // visibleBottom starts at 0, so the first layout reports unless bottom is 0; a
                // repeated value is never sent again.
                if (visibleBottom != bottom) {
                    visibleBottom = bottom;
                    Function1<? super Integer, kotlin.Unit> listener = KeyboardHeightPopup.this.listener;
                    if (listener != null) {
                        listener.invoke(bottom);
                    }
                }
            }
        });
    }

    private final View createContentLayout() {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setBackground(new ColorDrawable(Color.TRANSPARENT));
        return linearLayout;
    }

    public final void setListener(Function1<? super Integer, kotlin.Unit> listener) {
        this.listener = listener;
    }

    public final void show() {
        if (!isShowing()) {
            View view = anchorView;
            // Showing needs the content view to be attached to a window. Before that, show does
            // nothing and has to be called again later.
            if ((view != null ? view.getWindowToken() : null) != null) {
                setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
            }
        }
    }

    public final void clearListener() {
        // The listener is dropped before dismissing, so no later layout pass reports to it.
        listener = null;
        dismiss();
    }

}
