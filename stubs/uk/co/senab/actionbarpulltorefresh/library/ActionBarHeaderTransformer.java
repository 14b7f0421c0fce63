// Stand-in for the header transformer that the app's PullToRefresh fork joins to the action bar:
// it tells a hook when the header shows and hides (the app fades the toolbar under it), and can
// leave the progress bar in the theme's accent colour.
package uk.co.senab.actionbarpulltorefresh.library;

import android.view.View;

public class ActionBarHeaderTransformer extends DefaultHeaderTransformer {
    public interface ActionModeHook {
        void onHeaderShown();

        void onHeaderHidden();
    }

    private ActionModeHook hook;
    private boolean useAccentColor;
    private boolean actionBarColored;

    public void setActionModeHook(ActionModeHook hook) {
        this.hook = hook;
    }

    /** True: the progress bar keeps the theme's accent colour; false: it takes setProgressBarColor's. */
    public void setUseAccentColor(boolean useAccentColor) {
        this.useAccentColor = useAccentColor;
        applyProgressBarColor();
    }

    /** Over a coloured action bar the header lets that colour show through (no background of its own). */
    public void setActionBarColored(boolean colored) {
        actionBarColored = colored;
        applyBackground();
    }

    @Override
    protected Integer progressBarTint() {
        return useAccentColor ? null : super.progressBarTint();
    }

    @Override
    void onViewCreated(View headerView) {
        super.onViewCreated(headerView);
        applyBackground();
    }

    private void applyBackground() {
        if (actionBarColored && headerView != null) headerView.setBackground(null);
    }

    @Override
    void showHeaderView() {
        boolean wasShown = headerView != null && headerView.getVisibility() == View.VISIBLE;
        super.showHeaderView();
        if (hook != null && !wasShown) hook.onHeaderShown();
    }

    @Override
    public void hideHeaderView() {
        boolean wasShown = headerView != null && headerView.getVisibility() == View.VISIBLE;
        super.hideHeaderView();
        if (hook != null && wasShown) hook.onHeaderHidden();
    }
}
