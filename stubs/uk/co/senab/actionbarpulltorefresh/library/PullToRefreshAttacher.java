// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher: puts the header layout on top of a
// container; a downward pull on a refreshable view that is scrolled to its top shows the header and
// its progress, and one past half the view's height calls the OnRefreshListener and shows the
// refreshing state until setRefreshing(false).
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshAttacher {
    private final Options options;
    private final DefaultHeaderTransformer transformer;
    private final ViewGroup container;
    private final View headerView;
    private final int touchSlop;
    private final List<View> refreshableViews = new ArrayList<>();
    private OnRefreshListener listener;
    private boolean refreshing, tracking, pulling;
    private float initialY, progress;

    public PullToRefreshAttacher(Activity activity, Options options, ViewGroup container) {
        this.options = options;
        this.container = container;
        transformer = options.headerTransformer;
        touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        headerView = LayoutInflater.from(activity).inflate(options.headerLayout, container, false);
        headerView.setVisibility(View.GONE);
        container.addView(headerView);
        transformer.onViewCreated(headerView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void addRefreshableView(View view) {
        if (refreshableViews.contains(view)) return;
        refreshableViews.add(view);
        view.setOnTouchListener((v, event) -> onTouch(v, event) || event.getActionMasked() == MotionEvent.ACTION_DOWN);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        setRefreshing(null, refreshing, false);
    }

    public void destroy() {
        for (View view : refreshableViews) view.setOnTouchListener(null);
        refreshableViews.clear();
        container.removeView(headerView);
        listener = null;
    }

    /** Follows a gesture on view; true while a pull owns it. */
    boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = !refreshing && !view.canScrollVertically(-1);
                pulling = false;
                initialY = event.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return pulling;
                float dy = event.getY() - initialY;
                if (!pulling) {
                    if (dy < -touchSlop) tracking = false;
                    if (dy <= touchSlop) return false;
                    pulling = true;
                    initialY = event.getY();
                    dy = 0;
                    transformer.showHeaderView();
                }
                progress = Math.max(0f, Math.min(1f, dy / Math.max(1f, view.getHeight() * 0.5f)));
                transformer.onPulled(progress);
                if (progress >= 1f && !options.refreshOnUp) setRefreshing(view, true, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasPulling = pulling;
                if (pulling && !refreshing) {
                    if (progress >= 1f && event.getActionMasked() == MotionEvent.ACTION_UP) setRefreshing(view, true, true);
                    else reset();
                }
                tracking = pulling = false;
                return wasPulling;
        }
        return pulling;
    }

    private void setRefreshing(View view, boolean refreshing, boolean fromTouch) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        tracking = false;
        if (refreshing) {
            transformer.showHeaderView();
            transformer.onRefreshStarted();
            if (fromTouch && listener != null) listener.onRefreshStarted(view);
        } else {
            reset();
        }
    }

    private void reset() {
        progress = 0f;
        transformer.onReset();
        transformer.hideHeaderView();
    }
}
