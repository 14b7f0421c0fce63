// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer: shows the header view and its
// progress bar (the first ProgressBar in the header layout, best a horizontal one) as a pull goes
// on, and an indeterminate bar while refreshing.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class DefaultHeaderTransformer {
    protected View headerView;
    private ProgressBar progressBar;
    private Integer progressBarColor;

    public void setProgressBarColor(int color) {
        progressBarColor = color;
        applyProgressBarColor();
    }

    /** The tint of the progress bar; null keeps the theme's own. */
    protected Integer progressBarTint() {
        return progressBarColor;
    }

    protected final void applyProgressBarColor() {
        Integer tint = progressBarTint();
        if (progressBar != null) {
            ColorStateList list = tint == null ? null : ColorStateList.valueOf(tint);
            progressBar.setProgressTintList(list);
            progressBar.setIndeterminateTintList(list);
        }
    }

    void onViewCreated(View headerView) {
        this.headerView = headerView;
        progressBar = findProgressBar(headerView);
        if (progressBar != null) progressBar.setMax(100);
        applyProgressBarColor();
        onReset();
    }

    void onReset() {
        if (progressBar != null) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
        }
    }

    void onPulled(float percentage) {
        if (progressBar != null) progressBar.setProgress(Math.round(percentage * 100));
    }

    void onRefreshStarted() {
        if (progressBar != null) progressBar.setIndeterminate(true);
    }

    void showHeaderView() {
        if (headerView != null) headerView.setVisibility(View.VISIBLE);
    }

    public void hideHeaderView() {
        if (headerView != null) headerView.setVisibility(View.GONE);
    }

    private static ProgressBar findProgressBar(View view) {
        if (view instanceof ProgressBar) return (ProgressBar) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProgressBar found = findProgressBar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
