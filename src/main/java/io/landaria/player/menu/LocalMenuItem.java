/*
 * Menu controller for the on-device library tab. attachTo must run first: it reads the theme flags
 * and finds the tab views that every later call uses. onCreateItems lists the menu entries, and
 * createPage turns a chosen entry id into a fragment with a tag. getStateItemId maps a LocalState
 * back to its entry. onItemSelected and applyItemFilter then restyle the tab and set its click
 * action from the page index and the selected flag.
 */
package io.landaria.player.menu;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.dropp.player.R;
import io.landaria.player.Datas.states.AbsState;
import io.landaria.player.Datas.states.LocalState;
import io.landaria.player.Fragments.BaseFragment;
import io.landaria.player.Fragments.MenuFragment;
import io.landaria.player.Fragments.local.AlbumFragment;
import io.landaria.player.Fragments.local.ArtistFragment;
import io.landaria.player.Fragments.local.GenresFragment;
import io.landaria.player.Fragments.local.LocalFolderFragment;
import io.landaria.player.Fragments.local.PlaylistFragment;
import io.landaria.player.Fragments.local.TracksLocalFragment;
import io.landaria.player.Utils.ThemeUtils;

public final class LocalMenuItem extends MenuController {

    public LocalMenuItem(MenuFragment fragment, MenuSource<?> menuSource) {
        super(fragment, menuSource);
    }

    /**
     * Root tab view found in attachTo; its selected flag chooses which tint branch applyItemFilter
     * takes on pages other than 0.
     */
    private ViewGroup tabView;
    private TextView titleView;
    /**
     * Original title colors, saved only when onlyLocalIconTinted is set, because only that mode
     * later restores them.
     */
    private ColorStateList defaultTextColors;
    private ImageView iconView;
    private ImageView iconBackgroundView;
    /**
     * The four flags come from theme attributes and default to false, so a theme that omits them
     * gets no tinting.
     */
    private boolean selectedIconTinted;
    private boolean selectedBackgroundTinted;
    private boolean onlyLocalIconTinted;
    private boolean backgroundTinted;

    @Override
    public int getItemId() {
        return R.id.menuCurrent;
    }


    @Override
    public Integer getStateItemId(AbsState<?> state) {
        if (!(state instanceof LocalState)) return null;
        // A result from the superclass takes precedence over the local mapping below.
        Integer itemId = super.getStateItemId(state);
        if (itemId != null) return itemId;
        // States reached from a search get no menu entry.
        if (state.getPreviousFragmentInSearch() != null) return null;
        int item = state.getItem();
        // Several item ids can map to one entry. For example, ALL_ALBUMS_ALT_ID selects menuAlbums
        // just like ALL_ALBUMS_ID, and an unmatched item leaves the null from the superclass as
        // the result.
        if (item == AppSettings.ALL_SONGS_ID) {
            itemId = R.id.menuAllSongs;
        } else if (item == AppSettings.ALL_ALBUMS_ID
                || item == AppSettings.ALL_ALBUMS_ALT_ID) {
            itemId = R.id.menuAlbums;
        } else if (item == AppSettings.ALL_ARTISTS_ID
                || item == AppSettings.ALL_ARTISTS_ALT_ID) {
            itemId = R.id.menuArtists;
        } else if (item == AppSettings.ALL_GENRES_ID
                || item == AppSettings.ALL_GENRES_ALT_ID) {
            itemId = R.id.menuGenres;
        } else if (item == AppSettings.ALL_PLAYLISTS_ID
                || item == AppSettings.ALL_PLAYLISTS_ALT_ID
                || item == AppSettings.ALL_PLAYLISTS_FILES_ID) {
            itemId = R.id.menuPlaylists;
        } else if (item == AppSettings.ALL_FOLDERS_ID
                || item == AppSettings.ALL_FOLDERS_FILE_ID) {
            itemId = R.id.menuFolders;
        }
        return itemId;
    }

    @Override
    public void applyItemFilter(int color, ColorFilter filter) {
        // In this mode the icon and the title take the color only on page 0; on other pages they
        // fall back to no filter and the saved default colors.
        if (onlyLocalIconTinted) {
            if (getFragment().getCurrentPageIndex() == 0) {
                iconView.setColorFilter(filter);
                titleView.setTextColor(color);
            } else {
                iconView.clearColorFilter();
                titleView.setTextColor(defaultTextColors);
            }
        }
        // On pages other than 0, any background tint is removed and the icon and its background
        // follow the tab's selected flag. On page 0 only the background is tinted.
        if (getFragment().getCurrentPageIndex() != 0) {
            if (backgroundTinted) {
                tabView.getBackground().clearColorFilter();
            }
            if (tabView.isSelected()) {
                if (selectedIconTinted) {
                    iconView.setColorFilter(filter);
                }
                if (selectedBackgroundTinted) {
                    iconBackgroundView.setColorFilter(filter);
                }
            } else {
                if (selectedIconTinted) {
                    iconView.clearColorFilter();
                }
                if (selectedBackgroundTinted) {
                    iconBackgroundView.clearColorFilter();
                }
            }
        } else if (backgroundTinted) {
            tabView.getBackground().setColorFilter(filter);
        }
    }

    @Override
    public void attachTo(ViewGroup contentView) {
        // Each flag is resolved against the content view's theme, so they must be read before any
        // view lookup that depends on them.
        selectedIconTinted = ThemeUtils.INSTANCE.resolveBoolean(R.attr.menu_sliding_tab_local_ic_select_colored, contentView.getContext(), false);
        selectedBackgroundTinted = ThemeUtils.INSTANCE.resolveBoolean(R.attr.menu_sliding_tab_local_background_select_colored,
                        contentView.getContext(), false);
        onlyLocalIconTinted = ThemeUtils.INSTANCE.resolveBoolean(R.attr.menu_sliding_tab_only_local_ic_colored, contentView.getContext(), false);
        backgroundTinted = ThemeUtils.INSTANCE.resolveBoolean(R.attr.menu_sliding_tab_only_local_background_colored, contentView.getContext(),
                false);

        // The tab views are found inside the tabPhone container, so the supplied layout must
        // contain it.
        tabView = contentView.findViewById(R.id.tabPhone);
        titleView = tabView.findViewById(R.id.tabPhoneTitle);
        if (onlyLocalIconTinted) defaultTextColors = titleView.getTextColors();
        iconView = tabView.findViewById(R.id.tabPhoneIcon);
        iconBackgroundView = tabView.findViewById(R.id.tabPhoneIconBackground);
    }

    @Override
    public MenuEntry createPage(int position) {
        BaseFragment fragment;
        String tag;
        switch (position) {
            case R.id.menuCurrent:
                tag = "localCurrent";
                fragment = getHost().getStateSource().getFragment();
                break;
            case R.id.menuAllSongs:
                tag = "localAllSongs";
                fragment = new TracksLocalFragment().withState(
                        new LocalState(AppSettings.ALL_SONGS_ID, null, null, null, null, null, 1, null, null, null, 0));
                break;
            case R.id.menuAlbums:
                tag = "localAlbums";
                fragment = AlbumFragment.Companion.createFragment(null);
                break;
            case R.id.menuArtists:
                tag = "localArtists";
                fragment = new ArtistFragment();
                break;
            case R.id.menuGenres:
                tag = "localGenres";
                fragment = new GenresFragment();
                break;
            case R.id.menuPlaylists:
                tag = "localPlaylists";
                fragment = new PlaylistFragment();
                break;
            case R.id.menuFolders:
                tag = "localFolders";
                fragment = new LocalFolderFragment().withState(
                        new LocalState(AppSettings.ALL_FOLDERS_ID, null, null, null, null, null, 1, null, null, null, 0));
                break;
            default:
                // Any id outside the menu's entries fails fast.
                throw new IllegalArgumentException("Unknown view id!");
        }
        return new MenuEntry(fragment, tag);
    }

    @Override
    public void setActive(boolean selected) {
        tabView.setSelected(selected);
    }

    @Override
    public int getCount() {
        // Returns the menu layout resource id.
        return R.layout.menu_local;
    }

    @Override
    public void onItemSelected(int position) {
        // Page 0 shows the title and clears the activated flag; every other page activates the tab
        // and hides the title.
        switch (position) {
            case 0:
                tabView.setActivated(false);
                titleView.setVisibility(View.VISIBLE);
                break;
            default:
                tabView.setActivated(true);
                titleView.setVisibility(View.GONE);
                break;
        }

        // The click action is replaced only for positions 0 to 3. Higher positions keep whatever
        // listener was set before.
        switch (position) {
            case 0:
                tabView.setOnClickListener(NoOpClickListener.INSTANCE);
                break;
            case 1:
            case 2:
                tabView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View it) {
                        getFragment().dismissVkSetup();
                    }
                });
                break;
            case 3:
                tabView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public final void onClick(View it) {
                        // On page 3, tapping the tab jumps back to the first tab.
                        getFragment().selectTab(0);
                    }
                });
                break;
        }
    }

    @Override
    public void onCreateItems() {
        // Items are added in menu order; genres is hidden rather than added, so it gets no item
        // view.
        addItemView(R.id.menuCurrent);
        addItemView(R.id.menuAllSongs);
        addItemView(R.id.menuAlbums);
        addItemView(R.id.menuArtists);
        getContentView().findViewById(R.id.menuGenres).setVisibility(View.GONE);
        addItemView(R.id.menuPlaylists);
        addItemView(R.id.menuFolders);
    }
}
