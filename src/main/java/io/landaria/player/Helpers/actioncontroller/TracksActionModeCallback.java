/*
 * Drives the multi-select contextual action bar for a tracks fragment. start opens the action mode
 * and titles it for one selected track. onTrackSelected toggles rows, updates the title with the
 * count, and finishes the mode when no rows remain selected. onCreateActionMode inflates the
 * subclass menu, may add play-next and play-later items, and hands the mode to the activity.
 * Clicked items act on the adapter's selection, and onDestroyActionMode clears that selection.
 */
package io.landaria.player.Helpers.actioncontroller;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionBarContextView;

import io.dropp.player.R;
import io.landaria.player.AbsMainActivity;
import io.landaria.player.Adapters.AbsTrackAdapter;
import io.landaria.player.App;
import io.landaria.player.Datas.main.AbsAudio;
import io.landaria.player.Datas.states.AbsState;
import io.landaria.player.Fragments.AbsTracksFragment;
import io.landaria.player.MainActivity;

import java.util.List;

public abstract class TracksActionModeCallback implements ActionMode.Callback {
    /**
     * Set by start and cleared by finishActionMode and onDestroyActionMode; null means no mode is
     * showing, which isActive reports.
     */
    private ActionMode actionMode;
    private final AbsTracksFragment<?, ?> fragment;

    /**
     * Menu resource that onCreateActionMode inflates before addMenuItems runs.
     */
    protected abstract int getMenuRes();

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
    }

    public boolean onMenuItemClick(MenuItem menuItem) {
        return false;
    }

    public TracksActionModeCallback(AbsTracksFragment<?, ?> fragment) {
        this.fragment = fragment;
    }

    protected final AbsTracksFragment<?, ?> getFragment() {
        return this.fragment;
    }

    /**
     * Returns false when no mode is active. finish normally leads to onDestroyActionMode, which
     * clears the adapter selection as well.
     */
    public final boolean finishActionMode() {
        ActionMode mode = this.actionMode;
        if (mode == null) {
            return false;
        }
        mode.finish();
        this.actionMode = null;
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        // Inflates the subclass menu first, then lets addMenuItems add the queue actions.
        inflater.inflate(getMenuRes(), menu);
        addMenuItems(menu);
        AbsMainActivity activity = this.fragment.getMainActivity();
        if (activity == null) {
            throw null;
        }
        // Passes the mode to the activity; throws NullPointerException if the fragment has no main
        // activity.
        activity.hookActionMode(mode);
        return true;
    }

    protected void addMenuItems(Menu menu) {
        // Throws NullPointerException when the fragment has no adapter.
        AbsTrackAdapter adapter = getAdapter();
        if (adapter == null) {
            throw null;
        }
        AbsState<?> state = adapter.getAudios().getState();
        // The play-next and play-later items are added only when the list state is a playing
        // plugin and unmodified; both items use order 10.
        if (state.isPlayingPlugin() && state.isUnmodified()) {
            menu.add(0, R.id.itemPlayNext, 10, R.string.action_play_next);
            menu.add(0, R.id.itemPlayLater, 10, R.string.action_play_later);
        }
    }

    protected final AbsTrackAdapter getAdapter() {
        return (AbsTrackAdapter) this.fragment.getAdapter();
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
        AbsTrackAdapter adapter = getAdapter();
        if (adapter == null) {
            throw null;
        }
        boolean[] selectedItems = adapter.getSelectedItems();
        // Without a selection array there is nothing to act on, so the click is not consumed.
        if (selectedItems != null) {
            AbsTrackAdapter adapter2 = getAdapter();
            if (adapter2 == null) {
                throw null;
            }
            // Only act when the selection still matches the current track list
            if (adapter2.getAudios().size() == selectedItems.length) {
                // The mode closes only when onActionSelected reports the item as handled.
                if (onActionSelected(menuItem.getItemId(), selectedItems)) {
                    mode.finish();
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * The base version returns true for every id, including unknown ones, so onActionItemClicked
     * finishes the mode after any click whose selection matched. Subclasses override it to handle
     * their own items.
     */
    public boolean onActionSelected(int itemId, boolean[] selection) {
        switch (itemId) {
            case R.id.itemPlayLater: {
                MainActivity mainActivity = this.fragment.getMainActivity();
                if (mainActivity == null) {
                    throw null;
                }
                AbsTrackAdapter adapter = getAdapter();
                if (adapter == null) {
                    throw null;
                }
                // Here the selection array has the same length as the track list, as checked in
                // onActionItemClicked before this call.
                mainActivity.playLater((List<? extends AbsAudio>) adapter.getAudios().filterSelected(selection));
                break;
            }
            case R.id.itemPlayNext: {
                MainActivity mainActivity2 = this.fragment.getMainActivity();
                if (mainActivity2 == null) {
                    throw null;
                }
                AbsTrackAdapter adapter = getAdapter();
                if (adapter == null) {
                    throw null;
                }
                mainActivity2.playNext((List<? extends AbsAudio>) adapter.getAudios().filterSelected(selection));
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Toggles the row, then reads the new count: at zero the mode is finished; otherwise the title
     * becomes the tracks string followed by ": 3" for three selected tracks. start must have run
     * first, because a null mode throws NullPointerException.
     */
    public final void onTrackSelected(View view, int position) {
        AbsTrackAdapter adapter = getAdapter();
        if (adapter == null) {
            throw null;
        }
        adapter.toggleSelection(position, view);
        AbsTrackAdapter adapter2 = getAdapter();
        if (adapter2 == null) {
            throw null;
        }
        int selectedCount = adapter2.getSelectedCount();
        if (selectedCount <= 0) {
            ActionMode mode = this.actionMode;
            if (mode == null) {
                throw null;
            }
            mode.finish();
        } else {
            ActionMode mode2 = this.actionMode;
            if (mode2 == null) {
                throw null;
            }
            mode2.setTitle(App.Companion.getInstance().getString(R.string.tracks) + ": " + String.valueOf(selectedCount));
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the selection only if an adapter exists. It then resets the field, so isActive
        // returns false, and detaches the action mode view from the activity.
        if (getAdapter() != null) {
            AbsTrackAdapter adapter = getAdapter();
            if (adapter == null) {
                throw null;
            }
            adapter.clearSelection();
        }
        this.actionMode = null;
        AbsMainActivity absMainActivity = this.fragment.getAbsMainActivity();
        if (absMainActivity == null) {
            throw null;
        }
        absMainActivity.setActionModeView((ActionBarContextView) null);
    }

    public final boolean isActive() {
        return this.actionMode != null;
    }

    /**
     * Opens the action mode with this object as its callback, which triggers onCreateActionMode.
     * The ": 1" title assumes one track is already selected. Throws NullPointerException if the
     * activity returns no mode.
     */
    public final void start() {
        AppCompatActivity activity = this.fragment.getAbsMainActivity();
        if (activity == null) {
            throw null;
        }
        this.actionMode = activity.startSupportActionMode(this);
        ActionMode mode = this.actionMode;
        if (mode == null) {
            throw null;
        }
        mode.setTitle(App.Companion.getInstance().getString(R.string.tracks) + ": 1");
    }
}
