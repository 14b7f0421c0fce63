// Stand-in for ActionBar-PullToRefresh's OnRefreshListener (the fork this app used is served nowhere).
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** A pull on view went far enough: the refresh starts. */
    void onRefreshStarted(View view);
}
